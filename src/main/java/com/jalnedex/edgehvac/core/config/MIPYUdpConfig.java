/*
 * Holds connection details for one device; sid accepts any type.
 */
package com.jalnedex.edgehvac.core.config;

import lombok.Data;

/**
 * 小米设备配置，字段名与协议扩展信息的键一致（由反射填入）
 */
@Data
public class MIPYUdpConfig {
    private String ip;
    private String token;
    private String deviceId;
    private Object sid;
}
