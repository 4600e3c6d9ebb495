/*
 * JSON model for a car scene record whose sceneContent is an ordered list of parameter maps rather
 * than a keyed map. The static factory of builds it from a raw JSON string.
 */
package com.jalnedex.edgehvac.hvac.business.scene;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.jalnedex.edgehvac.core.metadata.Jsonable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import lombok.Data;

@Data
public class CarSceneData implements Jsonable {
    /**
     * {"deviceType":"hmi","deviceId":"1111","sceneContent":[{"params":{"enable":"true","switchOpen":"close"}}]}
     */
    private String deviceType;
    private String deviceId;
    /**
     * Keeps entries in the order they appear in the JSON array.
     */
    private ArrayList<CarSceneData.Scene> sceneContent = new ArrayList<>();

    @Data
    public static class Scene {
        private Map<String, Object> params = new HashMap<>();
    }

    public static CarSceneData of(String content) throws Exception {
        if (content == null) {
            return null;
        }
        ObjectMapper objectMapper = new ObjectMapper();
        JsonNode jsonNode = objectMapper.readTree(content);
        CarSceneData sceneData = new CarSceneData();
        // Both header fields must be present; a missing one makes get return null, and the call
        // then throws to the caller of of.
        sceneData.deviceType = jsonNode.get("deviceType").asText();
        sceneData.deviceId = jsonNode.get("deviceId").asText();
        for (JsonNode node : jsonNode.get("sceneContent")) {
            Scene scene = objectMapper.convertValue(node, Scene.class);
            sceneData.sceneContent.add(scene);
        }
        return sceneData;
    }
}
