/*
 * Builds a debug reply that holds a return code and text beside the inherited device id, message
 * id and timestamp.
 */
package com.jalnedex.edgehvac.hvac.common.message;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
public class DebugMessageReply extends BaseMessageReply{
    private Integer retCode;

    private String retMsg;

    /**
     * Stores every argument as given, so a null argument just leaves that field null.
     */
    public static DebugMessageReply of(String deviceId, String messageId, String timestamp,Integer retCode, String retMsg){
        DebugMessageReply debugMessageReply = new DebugMessageReply();
        debugMessageReply.setDeviceId(deviceId);
        debugMessageReply.setMessageId(messageId);
        debugMessageReply.setTimestamp(timestamp);
        debugMessageReply.retCode = retCode;
        debugMessageReply.retMsg  = retMsg;
        return debugMessageReply;
    }
}
