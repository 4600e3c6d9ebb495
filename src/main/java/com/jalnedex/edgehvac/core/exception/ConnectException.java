/*
 * Checked exception for a device that cannot be reached; it carries only a message.
 */
package com.jalnedex.edgehvac.core.exception;

/**
 * 设备连接失败
 */
public class ConnectException extends Exception {
    public ConnectException(String message) {
        super(message);
    }
}
