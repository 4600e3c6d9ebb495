/*
 * Names the debug operations a message's debugType can carry; DebugManage compares debugType
 * against these getName strings.
 */
package com.jalnedex.edgehvac.hvac.business.debug;

public enum DebugType {

    ADDDEVICES("addDevices"),
    DELETEDEVICES("deleteDevices"),
    UPDATEDEVICE("updateDevices"),
    ADDPROPERTY("addProperty"),
    DELETEPROPERTY("deleteProperty");

    String name;

    DebugType(final String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
