/*
 * Builds a general reply that adds a type, a subtype and a content map to a return code and text.
 */
package com.jalnedex.edgehvac.hvac.common.message;

import lombok.Data;
import lombok.EqualsAndHashCode;

import java.util.Map;

@Data
@EqualsAndHashCode(callSuper = true)
public class OthersMessageReply extends BaseMessageReply{
    private Integer retCode;

    private String retMsg;

    private String type;

    private String subType;

    private Map<String, Object> content;

    /**
     * Takes no device id, so deviceId stays null; the content map is stored by reference, so later
     * changes the caller makes to it show up in the reply.
     */
    public static OthersMessageReply of(String messageId, String timestamp,Integer retCode, String retMsg , String type, String subType, Map<String, Object> content){
        OthersMessageReply othersMessageReply = new OthersMessageReply();
        othersMessageReply.setMessageId(messageId);
        othersMessageReply.setTimestamp(timestamp);
        othersMessageReply.retCode = retCode;
        othersMessageReply.retMsg  = retMsg;
        othersMessageReply.type = type;
        othersMessageReply.subType = subType;
        othersMessageReply.content = content;
        return othersMessageReply;
    }
}
