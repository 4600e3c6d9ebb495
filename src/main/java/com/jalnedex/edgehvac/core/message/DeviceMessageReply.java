/*
 * Base for messages coming from a device, adding an edge id, a return code and a return text. The
 * getters Lombok generates fulfil Message.
 */
package com.jalnedex.edgehvac.core.message;

import lombok.Data;

/**
 * 设备上报或回复的消息
 */
@Data
public abstract class DeviceMessageReply implements Message {
    private String deviceId;

    private String messageId;

    private String timestamp;

    private String edgeId;

    private Integer retCode;

    private String retMsg;

    public abstract MessageType getMessageType();
}
