/*
 * Builds the sleep scene for the current mode in the same way as the leave-home handler. An
 * existing entry is returned as is; otherwise defaults are derived by device type, added, stored
 * in the device's file and returned. Errors are logged and yield null.
 */
package com.jalnedex.edgehvac.hvac.business.scene;

import com.elvishew.xlog.XLog;
import com.jalnedex.edgehvac.core.device.Device;
import com.jalnedex.edgehvac.hvac.common.SceneType;

import java.math.BigDecimal;

public class SleepScene implements Scene<String, SceneData> {

    @Override
    public SceneType getSceneType() {
        return SceneType.SLEEP;
    }

    @Override
    public SceneData process(Device device, String input) {
        try {
            SceneData sceneData = SceneData.of(input);
            SceneData.Scene scene = sceneData.getSceneContent().get(getSceneType().getName() + "-" + getCurrentMode().toStr());
            if (scene != null) {
                return sceneData;
            }
            scene = new SceneData.Scene();
            switch (sceneData.getDeviceType()) {
                case "hmi":
                    // For hmi devices the baseline is the auto entry inside the input itself, not
                    // the stored file.
                    SceneData.Scene autoScene = sceneData.getSceneContent().get(SceneType.AUTO.getName() + "-" + getCurrentMode().toStr());
                    if (autoScene != null) {
                        // Worked example: a tempSet of 24.5 plus 1 gives 25.5, and intValue
                        // truncates it to 25.
                        BigDecimal tempSet = new BigDecimal(String.valueOf(autoScene.getParams().get("tempSet")));
                        BigDecimal value = new BigDecimal(1);
                        scene.getParams().put("tempSet", tempSet.add(value).intValue());
                        scene.getParams().put("windSpeedSet", autoScene.getParams().get("windSpeedSet"));
                        scene.getParams().put("switch", autoScene.getParams().get("switch"));
                    }
                    break;
                case "energy":
                    // For energy devices the baseline is read from the stored file; without it an
                    // empty scene is still stored.
                    autoScene = getCurrentModeAutoScene(device.getDeviceId());
                    if (autoScene != null) {
                        scene.getParams().put("reTarTemp", autoScene.getParams().get("reTarTemp"));
                        scene.getParams().put("suTarTemp", autoScene.getParams().get("suTarTemp"));
                        scene.getParams().put("deenergy", "close");
                        scene.getParams().put("denoise", "open");
                    }
                    break;
                case "freshair":
                    scene.getParams().put("suAirSetFanSp", "lowWind");
                    scene.getParams().put("deenergy", "close");
                    scene.getParams().put("denoise", "open");
                    break;
                default:
                    // Unknown device types return null, and nothing is written.
                    return null;
            }
            // The new entry is put in before serializing, so both the stored file and the returned
            // object include it.
            sceneData.getSceneContent().put(getSceneType().getName() + "-" + getCurrentMode().toStr(), scene);
            storeDeviceSceneData(sceneData.getDeviceId(), sceneData.toJson(SceneData.class));
            return sceneData;
        } catch (Exception e) {
            XLog.e("process failure, input->" + input + " exception->", e);
        }
        return null;
    }
}
