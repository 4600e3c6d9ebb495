/*
 * Reply to a rule engine message: on top of the inherited id and timestamp it carries a return
 * code, message, type, subtype and a free-form content map, and its equality also compares the
 * base fields.
 */
package com.jalnedex.edgehvac.hvac.common.message;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

import java.util.Map;

@Data
@EqualsAndHashCode(callSuper = true)
@NoArgsConstructor
public class RuleEngineMessageReply extends BaseMessageReply {
    private Integer retCode;
    private String retMsg;
    private String type;
    private String subType;
    private Map<String,Object> content;
    /**
     * The content map is stored by reference, so later changes to the caller's map show up in the
     * reply.
     */
    public static RuleEngineMessageReply of(String messageId,String timestamp,Integer retCode,String retMsg,String type,String subType,Map<String,Object> content){
        RuleEngineMessageReply reply = new RuleEngineMessageReply();
        reply.setMessageId(messageId);
        reply.setTimestamp(timestamp);
        reply.retCode = retCode;
        reply.retMsg = retMsg;
        reply.type = type;
        reply.subType = subType;
        reply.content = content;
        return reply;
    }
}
