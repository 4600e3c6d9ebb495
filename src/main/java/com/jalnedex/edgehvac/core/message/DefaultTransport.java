/*
 * Built-in transports; each id is the constant's name, such as "MODBUS_TCP".
 */
package com.jalnedex.edgehvac.core.message;

/**
 * 设备通讯方式
 */
public enum DefaultTransport implements Transport {
    MODBUS_RTU,
    MODBUS_TCP,
    TUYA_HTTP,
    TESLA_HTTP,
    MI_PY_UDP,
    UDP,
    YY_UDP;

    @Override
    public String getId() {
        return name();
    }
}
