/*
 * Builds the reply to a rule engine info message from a message id, timestamp, type and subtype.
 */
package com.jalnedex.edgehvac.hvac.common.message;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
public class RuleEngineInfoMessageReply extends BaseMessageReply{
    private String type;

    private String subType;

    /**
     * Unlike the other reply factories, this one sets no return code, text or content, and
     * deviceId stays null.
     */
    public static RuleEngineInfoMessageReply of(String messageId, String timestamp,String type,String subType){
        RuleEngineInfoMessageReply ruleEngineInfoMessageReply = new RuleEngineInfoMessageReply();
        ruleEngineInfoMessageReply.setMessageId(messageId);
        ruleEngineInfoMessageReply.setTimestamp(timestamp);
        ruleEngineInfoMessageReply.type = type;
        ruleEngineInfoMessageReply.subType = subType;
        return ruleEngineInfoMessageReply;
    }
}
