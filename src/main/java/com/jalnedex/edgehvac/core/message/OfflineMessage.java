/*
 * Offline notice for a device; its equality check also compares the inherited fields.
 */
package com.jalnedex.edgehvac.core.message;

import com.jalnedex.edgehvac.core.metadata.Jsonable;
import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 设备离线
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class OfflineMessage extends DeviceMessageReply implements Jsonable {
    private String offlineAt;

    public static OfflineMessage of(String messageId, String deviceId) {
        OfflineMessage message = new OfflineMessage();
        message.setMessageId(messageId);
        message.setDeviceId(deviceId);
        // The timestamp is epoch milliseconds as a string. offlineAt, edgeId and the return fields
        // stay null unless set later.
        message.setTimestamp(String.valueOf(System.currentTimeMillis()));
        return message;
    }

    @Override
    public MessageType getMessageType() {
        return MessageType.offline;
    }
}
