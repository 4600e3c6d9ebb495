/*
 * Describes a device protocol whose only state is an ordered map of extension settings. Two
 * factory methods build it, either from the "expands" field of a JSON node or from an existing
 * map, and getType always reports the fixed transport identifier.
 */
package com.jalnedex.edgehvac.core.metadata;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.jalnedex.edgehvac.core.message.DefaultTransport;

import java.util.LinkedHashMap;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Description: yyUdp
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class YYUdpProtocol implements DeviceProtocol {

    /**
     * type
     */
    public static final String TYPE = DefaultTransport.YY_UDP.getId();

    /**
     * expands
     */
    private Map<String, Object> expands = new LinkedHashMap<>();

    public static YYUdpProtocol of(JsonNode jsonNode) {
        YYUdpProtocol protocol = new YYUdpProtocol();
        ObjectMapper mapper = new ObjectMapper();
        // Replaces the default map with one built by Jackson from the "expands" field. If the node
        // has no such field, get returns null and the map becomes null.
        protocol.expands = mapper.convertValue(jsonNode.get("expands"), new TypeReference<Map<String, Object>>() {});
        return protocol;
    }

    public static YYUdpProtocol of(Map<String, Object> datas) {
        YYUdpProtocol protocol = new YYUdpProtocol();
        // Copies the entries into the protocol's own LinkedHashMap, so later puts or removes on
        // the caller's map do not change this protocol.
        protocol.expands.clear();
        protocol.expands.putAll(datas);
        return protocol;
    }

    @Override
    public String getType() {
        return TYPE;
    }

}
