/*
 * Builds a product configuration from JSON, taken either from a file or from an already parsed
 * tree. of reads the file and hands the tree to create, which copies a fixed set of keys from the
 * properties and services sections into string-keyed maps. The stored values are the raw JsonNode
 * objects, not numbers or booleans, so readers must unwrap them. Keys in the JSON that create does
 * not name are dropped.
 */
package com.jalnedex.edgehvac.hvac.common.model;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.jalnedex.edgehvac.core.metadata.Jsonable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.io.File;
import java.util.HashMap;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class ProductService implements Jsonable {
    /**
     * Each property section is a separate map, so a key such as suTarTempCo can hold different
     * values under host and under heatExchange.
     */
    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class Properties {
        HashMap<String, Object> host = new HashMap<>();
        HashMap<String, Object> freshAir = new HashMap<>();
        HashMap<String, Object> heatExchange = new HashMap<>();
        HashMap<String, Object> terminal = new HashMap<>();
    }

    /**
     * Only dynamicWater is filled by create.
     */
    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class Services {
        HashMap<String, Object> dynamicWater = new HashMap<>();
    }

    private Properties properties = new Properties();
    private Services services = new Services();

    /**
     * A null file yields null rather than an exception. A missing file or invalid JSON surfaces as
     * the exception thrown by readTree.
     */
    public static ProductService of(File configFile) throws Exception {
        if (configFile == null) {
            return null;
        }
        ObjectMapper objectMapper = new ObjectMapper();
        JsonNode node = objectMapper.readTree(configFile);
        return create(node);
    }

    /**
     * jsonNode must contain properties with host, freshAir, heatExchange and terminal objects, and
     * services with dynamicWater. If any of these is absent, get returns null and the next get
     * throws NullPointerException.
     */
    public static ProductService create(JsonNode jsonNode) {
        ProductService productService = new ProductService();
        JsonNode propertiesNode = jsonNode.get("properties");
        // A key missing inside a present section is not an error: get returns null and HashMap
        // stores it, so host.get("suTarTempCo") then returns null.
        productService.properties.host.put("suTarTempCo", propertiesNode.get("host").get("suTarTempCo"));
        productService.properties.host.put("suTarTempHe", propertiesNode.get("host").get("suTarTempHe"));
        productService.properties.host.put("reTarTempCo", propertiesNode.get("host").get("reTarTempCo"));
        productService.properties.host.put("reTarTempHe", propertiesNode.get("host").get("reTarTempHe"));

        // freshAir takes twelve keys, host four, heatExchange five and terminal four.
        productService.properties.freshAir.put("suAirTarTempCo", propertiesNode.get("freshAir").get("suAirTarTempCo"));
        productService.properties.freshAir.put("suAirTarTempHe", propertiesNode.get("freshAir").get("suAirTarTempHe"));
        productService.properties.freshAir.put("suAirTarHumiCo", propertiesNode.get("freshAir").get("suAirTarHumiCo"));
        productService.properties.freshAir.put("suAirTarHumiHe", propertiesNode.get("freshAir").get("suAirTarHumiHe"));
        productService.properties.freshAir.put("reAirTarTempCo", propertiesNode.get("freshAir").get("reAirTarTempCo"));
        productService.properties.freshAir.put("reAirTarTempHe", propertiesNode.get("freshAir").get("reAirTarTempHe"));
        productService.properties.freshAir.put("reAirTarHumiCo", propertiesNode.get("freshAir").get("reAirTarHumiCo"));
        productService.properties.freshAir.put("reAirTarHumiHe", propertiesNode.get("freshAir").get("reAirTarHumiHe"));
        productService.properties.freshAir.put("suAirTarDewP", propertiesNode.get("freshAir").get("suAirTarDewP"));
        productService.properties.freshAir.put("reAirTarDewP", propertiesNode.get("freshAir").get("reAirTarDewP"));
        productService.properties.freshAir.put("suAirAhNum", propertiesNode.get("freshAir").get("suAirAhNum"));
        productService.properties.freshAir.put("suAirDhNum", propertiesNode.get("freshAir").get("suAirDhNum"));

        productService.properties.heatExchange.put("suTarTempCo", propertiesNode.get("heatExchange").get("suTarTempCo"));
        productService.properties.heatExchange.put("suTarTempHe", propertiesNode.get("heatExchange").get("suTarTempHe"));
        productService.properties.heatExchange.put("reTarTempCo", propertiesNode.get("heatExchange").get("reTarTempCo"));
        productService.properties.heatExchange.put("reTarTempHe", propertiesNode.get("heatExchange").get("reTarTempHe"));
        productService.properties.heatExchange.put("coSuLowLimit", propertiesNode.get("heatExchange").get("coSuLowLimit"));

        productService.properties.terminal.put("coTempULim", propertiesNode.get("terminal").get("coTempULim"));
        productService.properties.terminal.put("coTempLLim", propertiesNode.get("terminal").get("coTempLLim"));
        productService.properties.terminal.put("heTempULim", propertiesNode.get("terminal").get("heTempULim"));
        productService.properties.terminal.put("heTempLLim", propertiesNode.get("terminal").get("heTempLLim"));

        JsonNode servicesNode = jsonNode.get("services");
        JsonNode dynamicWaterNode = servicesNode.get("dynamicWater");
        // A JSON true arrives here as a BooleanNode, not a Boolean, so callers need asBoolean to
        // test it.
        productService.services.dynamicWater.put("enable", dynamicWaterNode.get("enable"));
        return productService;

    }
}
