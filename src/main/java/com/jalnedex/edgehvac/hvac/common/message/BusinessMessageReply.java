/*
 * Builds the reply to a business message, carrying a return code and text beside the inherited
 * device id, message id and timestamp.
 */
package com.jalnedex.edgehvac.hvac.common.message;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
public class BusinessMessageReply extends BaseMessageReply{
    private Integer retCode;

    private String retMsg;

    /**
     * The inherited fields are private to the base, so they go through setters, while this class's
     * own fields are assigned directly.
     */
    public static BusinessMessageReply of(String deviceId, String messageId, String timestamp,Integer retCode, String retMsg){
        BusinessMessageReply businessMessageReply = new BusinessMessageReply();

        businessMessageReply.setDeviceId(deviceId);
        businessMessageReply.setMessageId(messageId);
        businessMessageReply.setTimestamp(timestamp);
        businessMessageReply.retCode = retCode;
        businessMessageReply.retMsg  = retMsg;
        return businessMessageReply;
    }
}
