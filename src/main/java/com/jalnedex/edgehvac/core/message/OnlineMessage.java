/*
 * Online notice for a device; its equality check also compares the inherited fields.
 */
package com.jalnedex.edgehvac.core.message;

import com.jalnedex.edgehvac.core.metadata.Jsonable;
import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 设备上线
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class OnlineMessage extends DeviceMessageReply implements Jsonable {
    private String onlineAt;

    public static OnlineMessage of(String messageId, String deviceId) {
        OnlineMessage message = new OnlineMessage();
        message.setMessageId(messageId);
        message.setDeviceId(deviceId);
        // The timestamp is epoch milliseconds as a string. onlineAt, edgeId and the return fields
        // stay null unless set later.
        message.setTimestamp(String.valueOf(System.currentTimeMillis()));
        return message;
    }

    @Override
    public MessageType getMessageType() {
        return MessageType.online;
    }
}
