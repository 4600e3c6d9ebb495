/*
 * Holds the current switch, mode, scene and fan speed, starting off in REFRIGERATION mode, AUTO
 * scene and lowWind fan.
 */
package com.jalnedex.edgehvac.hvac.common.model;

import com.jalnedex.edgehvac.hvac.common.ModeType;
import com.jalnedex.edgehvac.hvac.common.SceneType;

import lombok.Data;

@Data
public class SystemState {
    private Boolean systemSwitch = false;
    private ModeType mode = ModeType.REFRIGERATION;
    private SceneType sceneType = SceneType.AUTO;
    private String fanSpeed = "lowWind";

    @Override
    public String toString() {
        return "SystemState{" +
                "systemSwitch=" + systemSwitch +
                ", mode='" + mode + '\'' +
                ", scene=" + sceneType + '\'' +
                ", fanSpeed=" + fanSpeed +
                '}';
    }
}
