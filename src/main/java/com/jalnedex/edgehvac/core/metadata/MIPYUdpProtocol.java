/*
 * Protocol for the MI_PY_UDP transport, whose settings are just a key-value expands map. It is
 * built either from a JSON node's "expands" field or by copying a plain map; getType returns the
 * transport id.
 */
package com.jalnedex.edgehvac.core.metadata;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.jalnedex.edgehvac.core.message.DefaultTransport;
import lombok.Getter;

import java.util.LinkedHashMap;
import java.util.Map;

public class MIPYUdpProtocol implements DeviceProtocol {
    /**
     * Compared with the upper-cased type text in DeviceMetadata, so the match depends on this id's
     * case.
     */
    public static final String TYPE = DefaultTransport.MI_PY_UDP.getId();
    @Getter
    private Map<String, Object> expands = new LinkedHashMap<>();

    public static MIPYUdpProtocol of(JsonNode jsonNode) {
        MIPYUdpProtocol protocol = new MIPYUdpProtocol();
        // Replaces the map outright; if "expands" is absent, the field becomes null.
        protocol.expands = new ObjectMapper().convertValue(jsonNode.get("expands"), new TypeReference<Map<String, Object>>() {
        });
        return protocol;
    }

    /**
     * Copies the entries into the instance's own LinkedHashMap, so later changes to datas do not
     * affect it; a null datas makes putAll throw NullPointerException.
     */
    public static MIPYUdpProtocol of(Map<String, Object> datas) {
        MIPYUdpProtocol protocol = new MIPYUdpProtocol();
        protocol.expands.clear();
        protocol.expands.putAll(datas);
        return protocol;
    }

    @Override
    public String getType() {
        return TYPE;
    }
}
