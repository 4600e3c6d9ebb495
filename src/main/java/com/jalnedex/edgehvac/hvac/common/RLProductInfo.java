package com.jalnedex.edgehvac.hvac.common;

import cn.hutool.core.io.FileUtil;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.jalnedex.edgehvac.core.metadata.Jsonable;
import com.jalnedex.edgehvac.hvac.business.ReallinksEventBus;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 网关产品配置（config/product.json）
 */
@Data
@NoArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class RLProductInfo implements Jsonable {

    @Data
    @NoArgsConstructor
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Edge {
        private String edgeId;
        /**
         * Defaults mean a product.json without these keys still gives non-null fields. An explicit
         * null in the JSON still sets null.
         */
        private String master = "";
        private RunTime runtime = new RunTime();
        private Location location = new Location();
        private Map<String, Object> expands = new LinkedHashMap<>();

        @Data
        @NoArgsConstructor
        @JsonIgnoreProperties(ignoreUnknown = true)
        public static class RunTime {
            private Boolean enable = false;
            private List<Item> list = new ArrayList<>();

            /**
             * Item and Location lack ignoreUnknown, so an unknown key inside a runtime entry or
             * the location makes parsing fail.
             */
            @Data
            @NoArgsConstructor
            public static class Item {
                private String start;
                private String end;
            }
        }

        @Data
        @NoArgsConstructor
        public static class Location {
            private double longitude;
            private double latitude;
        }
    }

    @Data
    @NoArgsConstructor
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class RLDevice {
        private String deviceId;
        private String deviceName;
        private String deviceIcon;
        private String deviceSecret;
        private Map<String, Object> expands = new LinkedHashMap<>();

        /**
         * Converts an already parsed tree node and builds a new ObjectMapper on each call.
         */
        public static RLDevice of(JsonNode node) {
            return new ObjectMapper().convertValue(node, RLDevice.class);
        }

        public void addExpand(String key, Object value) {
            expands.put(key, value);
        }
    }

    // 耗材
    @Data
    @NoArgsConstructor
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class RLCon {
        private String id;
        private String subType;
        private double rp;
        private List<Map<String, Object>> policy = new ArrayList<>();

        public static RLCon of(JsonNode node) {
            return new ObjectMapper().convertValue(node, RLCon.class);
        }
    }

    private Edge edge = new Edge();
    private List<RLDevice> host = new ArrayList<>();
    private List<RLDevice> freshAir = new ArrayList<>();
    private List<RLDevice> heatExchange = new ArrayList<>();
    private List<RLDevice> terminal = new ArrayList<>();
    private List<RLDevice> other = new ArrayList<>();
    private List<RLDevice> smartHome = new ArrayList<>();
    private List<RLDevice> smartCar = new ArrayList<>();
    private List<RLDevice> spray = new ArrayList<>();
    private List<RLCon> supplies = new ArrayList<>();
    private boolean processed;

    /**
     * Missing or malformed JSON throws IOException. Unknown top-level keys are skipped, and any
     * list absent from the file stays an empty list.
     */
    public static RLProductInfo of(File file) throws IOException {
        return new ObjectMapper().readValue(file, RLProductInfo.class);
    }

    /**
     * toJson runs before the write starts, so a JsonProcessingException leaves product.json as it
     * was. getPath() must end with a separator.
     */
    public void updateProductInfoToDisk() throws JsonProcessingException {
        FileUtil.writeUtf8String(toJson(RLProductInfo.class), ReallinksEventBus.getPath() + "config/product.json");
    }
}
