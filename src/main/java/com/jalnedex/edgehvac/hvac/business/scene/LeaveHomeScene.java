/*
 * Builds the leave-home scene for the current mode. It parses the input and returns it unchanged
 * if an entry for this scene and mode already exists. Otherwise it fills default parameters by
 * device type, stores the whole record in the device's file and returns it. Any parse or
 * conversion error is logged and yields null.
 */
package com.jalnedex.edgehvac.hvac.business.scene;

import com.elvishew.xlog.XLog;
import com.jalnedex.edgehvac.core.device.Device;
import com.jalnedex.edgehvac.hvac.common.ModeType;
import com.jalnedex.edgehvac.hvac.common.SceneType;

import java.math.BigDecimal;

public class LeaveHomeScene implements Scene<String, SceneData> {

    @Override
    public SceneType getSceneType() {
        return SceneType.LEAVEHOME;
    }

    @Override
    public SceneData process(Device device, String input) {
        try {
            SceneData sceneData = SceneData.of(input);
            // Keys join the scene name and the mode with a hyphen, as in the sample key
            // leaveHome-heating shown in SceneData.
            SceneData.Scene scene = sceneData.getSceneContent().get(getSceneType().getName() + "-" + getCurrentMode().toStr());
            if (scene != null) {
                return sceneData;
            }
            scene = new SceneData.Scene();
            switch (sceneData.getDeviceType()) {
                case "hmi":
                    // The value is 28 when the mode's main part matches refrigeration, otherwise
                    // 18.
                    scene.getParams().put("tempSet", getCurrentMode().getMain().equals(ModeType.REFRIGERATION.getMain()) ? 28 : 18);
                    scene.getParams().put("windSpeedSet", "lowWind");
                    scene.getParams().put("switch", true);
                    scene.getParams().put("deenergy", "open");
                    break;
                case "energy":
                    // The baseline comes from the device's stored file, not from the input; if
                    // there is none, an empty scene is still added and stored.
                    SceneData.Scene autoScene = getCurrentModeAutoScene(device.getDeviceId());
                    if (autoScene != null) {
                        // Worked example: a stored suTarTemp of 20 gives 25 in refrigeration and
                        // 15 otherwise. A missing value becomes the text null, and the BigDecimal
                        // constructor throws.
                        BigDecimal suTarTemp = new BigDecimal(String.valueOf(autoScene.getParams().get("suTarTemp")));
                        BigDecimal value = new BigDecimal(5);
                        if (getCurrentMode().getMain().equals(ModeType.REFRIGERATION.getMain())) {
                            scene.getParams().put("suTarTemp", suTarTemp.add(value).intValue());
                        } else {
                            scene.getParams().put("suTarTemp", suTarTemp.subtract(value).intValue());
                        }
                        scene.getParams().put("reTarTemp", autoScene.getParams().get("reTarTemp"));
                        scene.getParams().put("deenergy", "open");
                        scene.getParams().put("denoise", "open");
                    }
                    break;
                case "freshair":
                    scene.getParams().put("suAirSetFanSp", "lowWind");
                    scene.getParams().put("frAirValStat", false);
                    scene.getParams().put("reAirValStat", true);
                    scene.getParams().put("deenergy", "open");
                    scene.getParams().put("denoise", "open");
                    break;
                default:
                    // Unknown device types return null before anything is stored.
                    return null;
            }
            sceneData.getSceneContent().put(getSceneType().getName() + "-" + getCurrentMode().toStr(), scene);
            storeDeviceSceneData(sceneData.getDeviceId(), sceneData.toJson(SceneData.class));
            return sceneData;
        } catch (Exception e) {
            XLog.e("process failure, input->" + input + " exception->", e);
        }
        return null;
    }
}
