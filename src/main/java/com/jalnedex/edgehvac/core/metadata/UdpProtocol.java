/*
 * Holds UDP device protocol parameters in an insertion-ordered map and reports the UDP transport
 * id as its type. The map is protected, so subclasses and same-package classes can read it
 * directly.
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
public class UdpProtocol implements DeviceProtocol {

    public static final String TYPE = DefaultTransport.UDP.getId();

    protected Map<String, Object> expands = new LinkedHashMap<>();

    public UdpProtocol() {
    }


    /**
     * Keeps the given map itself; no copy is made.
     */
    public UdpProtocol(Map<String, Object> expands) {
        this.expands = expands;
    }


    public static UdpProtocol of(JsonNode jsonNode) {
        UdpProtocol udpProtocol = new UdpProtocol();
        udpProtocol.expands = new ObjectMapper().convertValue(jsonNode.get("expands"), new TypeReference<Map<String, Object>>() {
        });
        return udpProtocol;
    }

    public static UdpProtocol of(Map<String, Object> datas) {
        UdpProtocol udpProtocol = new UdpProtocol();
        // Adds entries to the new empty map, copying rather than sharing the argument; a null
        // argument throws NullPointerException.
        udpProtocol.getExpands().putAll(datas);
        return udpProtocol;
    }

    @Override
    public String getType() {
        return TYPE;
    }


}
