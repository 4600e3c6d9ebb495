/*
 * Holds one area's device state: the switch value with its true and false forms, humidity,
 * temperature, current mode with its options, and the temperature, wind-speed and runtime
 * settings. getTempByUnit formats a float for display according to tempSet.type.
 */
package com.app.devlib.models;

import android.text.TextUtils;

import com.app.devlib.base.BaseBean;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AreaDetailBean extends BaseBean {
    public String deviceNo;
    public int deviceId;
    public String name;
    public String switchValue;
    public String switchTrueValue;
    public String switchFalseValue;
    public String humidity;
    public String temperature;

    public ModeEleBean mode;
    public List<ModeEleBean> modeEleList;
    /**
     * Starts as an empty map so callers can add entries without a null check; nothing in this
     * class fills it.
     */
    public Map<String, ModeEleBean> modeEleMap = new HashMap<>();
    public TempSetBean tempSet;
    public WindSpeedSetBean windSpeedSet;
    public String coEquipType;
    public String heEquipType;
    public String tempConOffset;

    /**
     * Returns an empty string when tempSet is null or its type is empty. For example, 23.7 gives
     * "23" when the type is "int", because the cast truncates toward zero, and "23.7" for
     * "decimal" or any other type.
     */
    public String getTempByUnit(float value) {
        String tempStr = "";
        if (tempSet != null && !TextUtils.isEmpty(tempSet.type)) {
            switch (tempSet.type) {
                case "int":
                    tempStr = String.valueOf((int) value);
                    break;
                case "decimal":
                default:
                    tempStr = String.valueOf(value);
                    break;
            }
        }
        return tempStr;
    }

    public static class Runtime {
        public Boolean enable;
        public List<Map<String, Object>> list;
    }

    public Runtime runtime;


}
