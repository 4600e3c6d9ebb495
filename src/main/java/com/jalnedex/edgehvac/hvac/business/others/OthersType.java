/*
 * Pairs each operation kind in this group with a fixed string name, which getName returns.
 */
package com.jalnedex.edgehvac.hvac.business.others;

public enum OthersType {
    SUPPLIES("supplies"),

    UPDATESUPPLIES("update"),

    GET("get"),

    SYSRUNTIMESET("sysRuntimeSet"),

    DEVICERUNTIMESET("deviceRuntimeSet"),

    WEATHER("weather"),

    DEVICEAREA("deviceArea"),

    DEVICEENABLE("deviceEnable");

    String name;

    OthersType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
