/*
 * Carries a device protocol's extension parameters in an insertion-ordered map and reports the
 * matching DefaultTransport id as its type. The JSON factory maps the node's "expands" object; the
 * map factory copies entries into a fresh map.
 */
package com.jalnedex.edgehvac.core.metadata;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.jalnedex.edgehvac.core.message.DefaultTransport;
import lombok.Data;

import java.util.LinkedHashMap;
import java.util.Map;

@Data
public class TeslaHttpProtocol implements DeviceProtocol {

    public static final String TYPE = DefaultTransport.TESLA_HTTP.getId();

    private Map<String, Object> expands = new LinkedHashMap<>();

    public TeslaHttpProtocol() {
    }


    /**
     * Stores the given map by reference, so the caller's later edits show through.
     */
    public TeslaHttpProtocol(Map<String, Object> expands) {
        this.expands = expands;
    }


    public static TeslaHttpProtocol of(JsonNode jsonNode) {
        TeslaHttpProtocol teslaHttpProtocol = new TeslaHttpProtocol();
        // If the node has no "expands" field, get returns null and the converted map is null too.
        teslaHttpProtocol.expands = new ObjectMapper().convertValue(jsonNode.get("expands"), new TypeReference<Map<String, Object>>() {
        });
        return teslaHttpProtocol;
    }

    public static TeslaHttpProtocol of(Map<String, Object> datas) {
        TeslaHttpProtocol teslaHttpProtocol = new TeslaHttpProtocol();
        teslaHttpProtocol.getExpands().clear();
        teslaHttpProtocol.getExpands().putAll(datas);
        return teslaHttpProtocol;
    }

    @Override
    public String getType() {
        return TYPE;
    }


}
