/*
 * Reply to a rule engine upload that echoes only the type and subtype on top of the inherited id
 * and timestamp.
 */
package com.jalnedex.edgehvac.hvac.common.message;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
public class RuleEngineUploadMessageReply extends BaseMessageReply {
    private String type;
    private String subType;
    /**
     * Uses the implicit no-argument constructor, then fills the base fields through their
     * inherited setters.
     */
    public static RuleEngineUploadMessageReply of(String messageId,String timestamp,String type,String subType){
        RuleEngineUploadMessageReply reply = new RuleEngineUploadMessageReply();
        reply.setMessageId(messageId);
        reply.setTimestamp(timestamp);
        reply.type = type;
        reply.subType = subType;
        return reply;
    }
}
