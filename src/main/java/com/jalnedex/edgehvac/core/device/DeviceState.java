/*
 * Online state of a device; equal is an identity check, false for null.
 */
package com.jalnedex.edgehvac.core.device;

/**
 * 设备在线状态
 */
public enum DeviceState {
    UNKNOWN,
    ONLINE,
    OFFLINE;

    public boolean equal(DeviceState another) {
        return this == another;
    }
}
