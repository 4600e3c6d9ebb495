/*
 * Reads, patches and stores car scene JSON, one file per device id under the scene folder below
 * the event bus path. getSceneFile confines every path to that folder. getSceneData and
 * updateSceneData parse the raw text from getDeviceSceneData with CarSceneData.of, and
 * storeDeviceSceneData writes it back. Failures are logged and become null or a silent no-op
 * rather than being thrown.
 */
package com.jalnedex.edgehvac.hvac.business.scene;

import cn.hutool.core.io.FileUtil;
import cn.hutool.core.io.file.FileReader;
import cn.hutool.core.io.file.FileWriter;

import com.elvishew.xlog.XLog;
import com.jalnedex.edgehvac.hvac.business.ReallinksEventBus;

import java.io.File;
import java.io.IOException;

public class CarSceneUtil {
    static String getScenePath() {
        return ReallinksEventBus.getPath() + "scene/";
    }

    private static File getSceneFile(String deviceId) throws IOException {
        File base = new File(getScenePath()).getCanonicalFile();
        File file = new File(getScenePath() + deviceId).getCanonicalFile();
        // Canonical paths resolve any ../ segments, so an id such as ../other is rejected. An
        // empty id resolves to the folder itself, which lacks the trailing separator, so it is
        // rejected too.
        if (!file.getPath().startsWith(base.getPath() + File.separator)) {
            throw new IOException("invalid scene file, deviceId->" + deviceId);
        }
        return file;
    }

    private static String getDeviceSceneData(String deviceId) {
        try {
            File file = getSceneFile(deviceId);
            if (!FileUtil.exist(file)) {
                return null;
            }
            FileReader fileReader = new FileReader(file);
            return fileReader.readString();
        } catch (Exception e) {
            XLog.e("read car scene data failure, deviceId->" + deviceId, e);
        }
        return null;
    }

    public static CarSceneData getSceneData(String deviceId) {
        try {
            return CarSceneData.of(getDeviceSceneData(deviceId));
        } catch (Exception e) {
            XLog.e("get car scene data failure, deviceId->" + deviceId, e);
        }
        return null;
    }

    static void updateSceneData(String deviceId, String sceneType, String key, Object value) {
        try {
            // With no stored file the parse returns null, so the next call throws and the
            // exception is logged, and nothing is written.
            CarSceneData sceneData = CarSceneData.of(getDeviceSceneData(deviceId));
            sceneData.getSceneContent().forEach(e -> {
                // Only entries whose params carry a matching sceneType value are changed; all
                // others are written back as they were.
                if (e.getParams().get("sceneType") != null && e.getParams().get("sceneType").equals(sceneType)) {
                    e.getParams().put(key, value);
                }
            });
            storeDeviceSceneData(deviceId, sceneData.toJson(SceneData.class));
        } catch (Exception e) {
            XLog.e("update car scene data failure, deviceId->" + deviceId + " key->" + key + " value->" + value, e);
        }
    }

    public static void storeDeviceSceneData(String deviceId, String data) {
        try {
            FileWriter writer = new FileWriter(getSceneFile(deviceId));
            writer.write(data);
        } catch (Exception e) {
            XLog.e("store car scene data failure, deviceId->" + deviceId + " data->" + data, e);
        }
    }
}
