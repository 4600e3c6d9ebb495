/*
 * Builds a read command from a message id, a device id and a protocol; nothing else is set.
 */
package com.jalnedex.edgehvac.core.device;

import com.jalnedex.edgehvac.core.metadata.Protocol;

/**
 * 读取设备属性的命令
 */
public class ReadPropertyCommand extends CommonCommand {

    public static ReadPropertyCommand of(String messageId, String deviceId, Protocol protocol) {
        ReadPropertyCommand command = new ReadPropertyCommand();
        command.messageId = messageId;
        command.deviceId = deviceId;
        command.protocol = protocol;
        return command;
    }
}
