/*
 * Applies car-scene messages to a device's stored scene data and confirms them on the event bus.
 * realCarMsg parses the JSON text; for type scene with subType update or control it edits the
 * params maps of the device's scene contents, taken from ReallinksEventBus.scController, and saves
 * the whole CarSceneData through CarSceneUtil. A SmartCarMessageReply then follows, with an error
 * code on failure and NONE otherwise.
 */
package com.jalnedex.edgehvac.hvac.business.smartcar;

import com.elvishew.xlog.XLog;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.jalnedex.edgehvac.core.device.Device;
import com.jalnedex.edgehvac.core.utils.EventBusUtil;
import com.jalnedex.edgehvac.hvac.business.ReallinksEventBus;
import com.jalnedex.edgehvac.hvac.business.scene.CarSceneData;
import com.jalnedex.edgehvac.hvac.business.scene.CarSceneUtil;
import com.jalnedex.edgehvac.hvac.common.HVACError;
import com.jalnedex.edgehvac.hvac.common.message.SmartCarMessageReply;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SmartCarManage {
    /**
     * Volatile singleton reference for the double-checked locking in getInstance.
     */
    private static volatile SmartCarManage instance;
    private Map<String, Device> devices = new ConcurrentHashMap<>();

    private SmartCarManage() {}

    public static SmartCarManage getInstance() {
        if (instance == null) {
            synchronized (SmartCarManage.class) {
                if (instance == null) {
                    instance = new SmartCarManage();
                }
            }
        }
        return instance;
    }

    /**
     * Stores the caller's map reference itself and returns this for chaining.
     */
    public SmartCarManage setDevices(Map<String, Device> devices) {
        this.devices = devices;
        return this;
    }

    /**
     * Once parsing succeeds, a success reply is posted for every type and subType, including ones
     * that change nothing; only a failure inside the update or control branch sends ERROR_GLOBAL
     * instead. Text that is not JSON, or lacks messageId, type or subType, is only logged, with no
     * reply.
     */
    public void realCarMsg(String message) {
        String messageId = "";
        String type = "";
        String subType = "";

        try {
            ObjectMapper mapper = new ObjectMapper();
            JsonNode jsonNode = mapper.readTree(message);
            messageId = jsonNode.get("messageId").asText();
            type = jsonNode.get("type").asText();
            subType = jsonNode.get("subType").asText();
            JsonNode contentNode = jsonNode.get("content"); // 可能为空
            if (type.equals("scene")) {
                switch (subType) {
                    case "update":
                    case "control":
                        try {
                            // control carries no sType or params; both are read only for update.
                            boolean isUpdate = subType.equals("update");
                            String deviceId = contentNode.get("deviceId").asText();
                            String sType = isUpdate ? contentNode.get("sType").asText() : "";
                            // params is read from the message's top level, not from content, while
                            // deviceId and sType come from content.
                            JsonNode params = isUpdate ? jsonNode.get("params") : null;
                            CarSceneData sceneData = ReallinksEventBus.scController.getSceneDatas().get(deviceId);
                            sceneData.getSceneContent().forEach(sceneContent -> {
                                if (isUpdate) {
                                    // Only contents whose sceneType equals sType change; every
                                    // field of params is written into their params map, replacing
                                    // existing keys and adding new ones. Example: sType goHome
                                    // with params {"temp":26} sets temp to 26 in each goHome
                                    // content.
                                    if (sType.equals(sceneContent.getParams().get("sceneType"))) {
                                        params.fieldNames().forEachRemaining(field -> {
                                            JsonNode value = params.get(field);
                                            // convertValue turns the JSON value into plain Java
                                            // values (number, String, Boolean, List or Map), so
                                            // the map holds no JsonNode.
                                            Object newValue = mapper.convertValue(value, Object.class);
                                            sceneContent.getParams().put(field, newValue);
                                        });
                                    }
                                } else {
                                    // control sets status from the boolean goHome or leaveHome in
                                    // content, each only when present; contents of any other
                                    // sceneType are left alone.
                                    if ("goHome".equals(sceneContent.getParams().get("sceneType")) && (contentNode.get("goHome") != null)) {
                                        sceneContent.getParams().put("status", contentNode.get("goHome").asBoolean());
                                    }
                                    if ("leaveHome".equals(sceneContent.getParams().get("sceneType")) && (contentNode.get("leaveHome") != null)) {
                                        sceneContent.getParams().put("status", contentNode.get("leaveHome").asBoolean());
                                    }
                                }
                            });
                            // The whole scene data is stored again after the edits, even when no
                            // content matched.
                            CarSceneUtil.storeDeviceSceneData(deviceId, sceneData.toJson(CarSceneData.class));
                        } catch (Exception e) {
                            XLog.e("real scene content failure, exception->", e);
                            EventBusUtil.post(SmartCarMessageReply.of(messageId, String.valueOf(System.currentTimeMillis()), HVACError.ERROR_GLOBAL.code, "real scene content failure," + e, type, subType));
                            // Returning skips the success reply after the error reply.
                            return;
                        }
                        break;
                    default:
                        break;
                }
            }
            EventBusUtil.post(SmartCarMessageReply.of(messageId, String.valueOf(System.currentTimeMillis()), HVACError.NONE.code, "", type, subType));
        } catch (Exception e) {
            XLog.e("real smart car message failure, content->" + message, e);
        }
    }
}
