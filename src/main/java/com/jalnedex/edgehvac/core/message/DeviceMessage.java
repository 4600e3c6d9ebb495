/*
 * Base for messages sent to a device; the getters Lombok generates fulfil the Message contract.
 */
package com.jalnedex.edgehvac.core.message;

import lombok.Data;

/**
 * 发给设备的消息
 */
@Data
public abstract class DeviceMessage implements Message {
    private String deviceId;

    private String messageId;

    private String timestamp;

    public abstract MessageType getMessageType();
}
