/*
 * Whole-system state: device number, scene, fan speed, mode, an int status, an on/off switch, the
 * runtime schedule and a list of air-quality readings. The constants give known string values for
 * scene, fanSpeed and mode, such as "leaveHome" or "heating".
 */
package com.app.devlib.models;

import com.app.devlib.base.BaseBean;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SystemStateBean extends BaseBean {
    public static final String SCENES_DEFAULT = "default";
    public static final String SCENES_LEAVEHOME = "leaveHome";

    public static final String FANSPEED_LOWWIND = "lowWind";
    public static final String FANSPEED_MEDIWIND = "mediWind";
    public static final String FANSPEED_HIGHWIND = "highWind";

    public static final String FANSPEED_S_LOWWIND = "sLowWind";
    public static final String FANSPEED_S_HIGHWIND = "sHighWind";

    public static final String MODE_REFRIGERATION = "refrigeration";
    public static final String MODE_HEATING = "heating";
    public static final String MODE_DEHUMIDITY = "dehumidity";
    public static final String MODE_VENTILATE = "ventilate";

    public String deviceNo;
    public String scene;
    public String fanSpeed;
    public String mode;
    public int status;
    public boolean systemSwitch;
    public Runtime runtime;
    public List<AirQualityBean> airQualitys = new ArrayList<>();

    /**
     * Runtime has its own nested type here; its list maps are String to String, unlike
     * AreaDetailBean.Runtime, whose maps hold Object values.
     */
    public static class Runtime {
        public Boolean enable;
        public List<Map<String, String>> list;
    }

}
