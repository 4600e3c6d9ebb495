/*
 * Builds a write command carrying a message id, a device id, a protocol and the referDeviceId it
 * targets. capabilityId stays null unless setCapabilityId is called afterwards.
 */
package com.jalnedex.edgehvac.core.device;

import com.jalnedex.edgehvac.core.metadata.Protocol;

/**
 * 写入设备属性的命令；referDeviceId 为实际下发的关联设备
 */
public class WritePropertyCommand extends CommonCommand {

    private String referDeviceId;

    private String capabilityId;

    public static WritePropertyCommand of(String messageId, String deviceId, String referDeviceId, Protocol protocol) {
        WritePropertyCommand command = new WritePropertyCommand();
        command.messageId = messageId;
        command.deviceId = deviceId;
        command.referDeviceId = referDeviceId;
        command.protocol = protocol;
        return command;
    }

    public String getReferDeviceId() {
        return referDeviceId;
    }

    public String getCapabilityId() {
        return capabilityId;
    }

    public void setCapabilityId(String capabilityId) {
        this.capabilityId = capabilityId;
    }
}
