/*
 * Holds the extension parameters of an HTTP-based device protocol in an insertion-ordered map and
 * reports the matching DefaultTransport id as its type; instances come from a JSON node's
 * "expands" object or from a copied map.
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
public class TuyaHttpProtocol implements DeviceProtocol {

    public static final String TYPE = DefaultTransport.TUYA_HTTP.getId();
    private Map<String, Object> expands = new LinkedHashMap<>();

    public TuyaHttpProtocol() {
    }

    /**
     * Shares the caller's map rather than copying it.
     */
    public TuyaHttpProtocol(Map<String, Object> expands) {
        this.expands = expands;
    }


    public static TuyaHttpProtocol of(JsonNode jsonNode) {
        TuyaHttpProtocol tuyaHttpProtocol = new TuyaHttpProtocol();
        tuyaHttpProtocol.expands = new ObjectMapper().convertValue(jsonNode.get("expands"), new TypeReference<Map<String, Object>>() {
        });
        return tuyaHttpProtocol;
    }

    public static TuyaHttpProtocol of(Map<String, Object> datas) {
        TuyaHttpProtocol tuyaHttpProtocol = new TuyaHttpProtocol();
        // putAll copies each entry into the new map; a null argument throws NullPointerException.
        tuyaHttpProtocol.getExpands().clear();
        tuyaHttpProtocol.getExpands().putAll(datas);
        return tuyaHttpProtocol;
    }

    @Override
    public String getType() {
        return TYPE;
    }


}
