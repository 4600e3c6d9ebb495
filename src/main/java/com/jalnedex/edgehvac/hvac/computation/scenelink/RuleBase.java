/*
 * Gives rule classes static access to the shared system switch and device map held by
 * ReallinksEventBus, so every rule reads them from the one shared source instead of keeping its
 * own copies.
 */
package com.jalnedex.edgehvac.hvac.computation.scenelink;

import com.jalnedex.edgehvac.core.device.Device;
import com.jalnedex.edgehvac.hvac.business.ReallinksEventBus;

import java.util.Map;

/**
 * 规则引擎基类，提供获取设备列表和系统开关状态的方法
 */
public abstract class RuleBase {

    /**
     * 获取当前系统开关状态
     *
     * @return boolean 系统开关状态
     */
    protected static boolean getCurrentSysSwitch() {
        return ReallinksEventBus.getSystemSwitch();
    }

    /**
     * 获取所有设备
     *
     * @return Map<String, Device> 设备列表
     */
    protected static Map<String, Device> getAllDevices() {
        return ReallinksEventBus.getDevices();
    }

}
