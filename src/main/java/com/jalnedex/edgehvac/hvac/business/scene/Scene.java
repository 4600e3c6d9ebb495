/*
 * Contract for scene handlers, plus shared default helpers that keep each device's scene record as
 * one JSON file under the scene folder of the event bus path. Implementations supply the scene
 * type and process. The helpers read the file, fetch the auto entry for the current mode, patch
 * one parameter of the handler's own entry and write the record back, logging failures instead of
 * throwing.
 */
package com.jalnedex.edgehvac.hvac.business.scene;

import cn.hutool.core.io.FileUtil;
import cn.hutool.core.io.file.FileReader;
import cn.hutool.core.io.file.FileWriter;

import com.elvishew.xlog.XLog;
import com.jalnedex.edgehvac.core.device.Device;
import com.jalnedex.edgehvac.hvac.business.ReallinksEventBus;
import com.jalnedex.edgehvac.hvac.common.ModeType;
import com.jalnedex.edgehvac.hvac.common.SceneType;

import java.io.File;
import java.io.IOException;

public interface Scene<T, O> {

    static String getScenePath() {
        return ReallinksEventBus.getPath() + "scene/";
    }

    SceneType getSceneType();

    O process(Device device, T input);

    /**
     * The mode is read on each call, so keys built in one method follow the mode current at that
     * moment.
     */
    default ModeType getCurrentMode() {
        return ReallinksEventBus.getCurrentModeType();
    }

    default String getDeviceSceneData(String deviceId) {
        try {
            File base = new File(getScenePath()).getCanonicalFile();
            File file = new File(getScenePath() + deviceId).getCanonicalFile();
            // Rejects ids that resolve outside the scene folder, such as ../x, or that resolve to
            // the folder itself.
            if (!file.getPath().startsWith(base.getPath() + File.separator)) {
                throw new IOException("invalid scene file, deviceId->" + deviceId);
            }
            if (!FileUtil.exist(file)) {
                return null;
            }
            FileReader fileReader = new FileReader(file);
            return fileReader.readString();
        } catch (Exception e) {
            XLog.e("read scene data failure, deviceId->" + deviceId + " sceneType->" + getSceneType().getName(), e);
        }
        return null;
    }

    default SceneData.Scene getCurrentModeAutoScene(String deviceId) {
        try {
            // With no file the chained call throws and is logged; with no matching auto entry the
            // map lookup gives null; both cases return null.
            return SceneData.of(getDeviceSceneData(deviceId)).getSceneContent().get(SceneType.AUTO.getName() + "-" + getCurrentMode().toStr());
        } catch (Exception e) {
            XLog.e("get current scene data failure, deviceId->" + deviceId, e);
        }
        return null;
    }

    default void updateSceneData(String deviceId, String key, Object value) {
        try {
            SceneData sceneData = SceneData.of(getDeviceSceneData(deviceId));
            SceneData.Scene scene = sceneData.getSceneContent().get(getSceneType().getName() + "-" + getCurrentMode().toStr());
            // Only the entry for this handler's scene type and the current mode changes; an absent
            // entry leaves the file untouched.
            if (scene == null) {
                return;
            }
            scene.getParams().put(key, value);
            storeDeviceSceneData(deviceId, sceneData.toJson(SceneData.class));
        } catch (Exception e) {
            XLog.e("update scene data failure, deviceId->" + deviceId + " key->" + key + " value->" + value, e);
        }
    }

    /**
     * Overwrites the whole file with data, so callers pass the full serialized record.
     */
    default void storeDeviceSceneData(String deviceId, String data) {
        try {
            File base = new File(getScenePath()).getCanonicalFile();
            File file = new File(getScenePath() + deviceId).getCanonicalFile();
            if (!file.getPath().startsWith(base.getPath() + File.separator)) {
                throw new IOException("invalid scene file, deviceId->" + deviceId);
            }
            FileWriter writer = new FileWriter(file);
            writer.write(data);
        } catch (Exception e) {
            XLog.e("store scene data failure, deviceId->" + deviceId + " sceneType->" + getSceneType().getName() + " data->" + data, e);
        }
    }
}
