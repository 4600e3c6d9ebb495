/*
 * JSON model of one device's scene record, whose sceneContent maps scene-and-mode keys to
 * parameter maps; of builds it from a raw JSON string field by field.
 */
package com.jalnedex.edgehvac.hvac.business.scene;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.jalnedex.edgehvac.core.metadata.Jsonable;

import java.util.HashMap;
import java.util.Map;

import lombok.Data;

@Data
public class SceneData implements Jsonable {
    /**
     * {"deviceType":"hmi","deviceId":"1111","sceneContent":{"sleep-heating":{"params":{"tempSet":55.08,"windSpeedSet":0}},"leaveHome-heating":{"params":{"tempSet":55.08,"windSpeedSet":0}}}}
     */
    private String deviceType;
    private String deviceId;
    private Map<String, SceneData.Scene> sceneContent = new HashMap<>();

    @Data
    public static class Scene {
        private Map<String, Object> params = new HashMap<>();
    }

    /**
     * Null content gives null. An absent deviceType, deviceId or sceneContent field makes the
     * matching get return null, and the call throws to the caller.
     */
    public static SceneData of(String content) throws Exception {
        if (content == null) {
            return null;
        }
        ObjectMapper objectMapper = new ObjectMapper();
        JsonNode jsonNode = objectMapper.readTree(content);
        SceneData sceneData = new SceneData();
        sceneData.setDeviceType(jsonNode.get("deviceType").asText());
        sceneData.setDeviceId(jsonNode.get("deviceId").asText());
        jsonNode.get("sceneContent").fieldNames().forEachRemaining(e -> {
            JsonNode node = jsonNode.get("sceneContent").get(e);
            // Each value is bound to Scene, which holds only params.
            Scene scene = objectMapper.convertValue(node, Scene.class);
            sceneData.sceneContent.put(e, scene);
        });
        return sceneData;
    }
}
