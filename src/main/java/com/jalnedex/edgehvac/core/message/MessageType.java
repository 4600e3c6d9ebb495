/*
 * Message kinds with lowercase constant names, so name() gives strings such as properties_report.
 */
package com.jalnedex.edgehvac.core.message;

/**
 * 设备消息类型
 */
public enum MessageType {
    properties_write,
    properties_write_reply,
    properties_read_reply,
    properties_report,
    online,
    offline
}
