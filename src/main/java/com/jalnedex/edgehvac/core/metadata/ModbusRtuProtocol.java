/*
 * Protocol for the MODBUS_RTU transport, holding its settings in an expands map. It is built from
 * a JSON node's "expands" field or from a plain map, and is selected by DeviceMetadata when the
 * upper-cased type text equals TYPE. @Data also generates a setter for expands.
 */
package com.jalnedex.edgehvac.core.metadata;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.jalnedex.edgehvac.core.message.DefaultTransport;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.LinkedHashMap;
import java.util.Map;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class ModbusRtuProtocol implements DeviceProtocol {
    /**
     * Taken from the transport id, so this protocol's type text comes from DefaultTransport.
     */
    public static final String TYPE = DefaultTransport.MODBUS_RTU.getId();
    private Map<String, Object> expands = new LinkedHashMap<>();

    public static ModbusRtuProtocol of(JsonNode jsonNode) {
        ModbusRtuProtocol protocol = new ModbusRtuProtocol();
        // The converted map replaces the default one; a missing "expands" key leaves the field
        // null.
        protocol.expands = new ObjectMapper().convertValue(jsonNode.get("expands"), new TypeReference<Map<String, Object>>() {
        });
        return protocol;
    }

    /**
     * Copies the entries into the default LinkedHashMap, so the caller's map is not shared; a null
     * datas makes putAll throw NullPointerException.
     */
    public static ModbusRtuProtocol of(Map<String, Object> datas) {
        ModbusRtuProtocol protocol = new ModbusRtuProtocol();
        protocol.expands.clear();
        protocol.expands.putAll(datas);
        return protocol;
    }

    @Override
    public String getType() {
        return TYPE;
    }
}
