/*
 * Reply to a smart car message that carries a return code, return message, type and subtype
 * besides the inherited id and timestamp.
 */
package com.jalnedex.edgehvac.hvac.common.message;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
public class SmartCarMessageReply extends BaseMessageReply {
    private Integer retCode;
    private String retMsg;
    private String type;
    private String subType;

    /**
     * Builds the reply in one call; null arguments are not checked and simply leave those fields
     * null.
     */
    public static SmartCarMessageReply of(String messageId,String timestamp,Integer retCode,String retMsg,String type,String subType){
        SmartCarMessageReply reply = new SmartCarMessageReply();
        reply.setMessageId(messageId);
        reply.setTimestamp(timestamp);
        reply.retCode = retCode;
        reply.retMsg = retMsg;
        reply.type = type;
        reply.subType = subType;
        return reply;
    }
}
