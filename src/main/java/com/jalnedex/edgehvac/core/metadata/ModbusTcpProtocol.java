/*
 * Carries the extension parameters of a Modbus TCP device protocol in an insertion-ordered
 * string-keyed map and reports the MODBUS_TCP transport id as its type. Instances come from either
 * factory: one maps the "expands" object of a JSON node, the other copies entries from a given
 * map.
 */
package com.jalnedex.edgehvac.core.metadata;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.jalnedex.edgehvac.core.message.DefaultTransport;
import lombok.Data;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Modbus TCP协议元数据实现。
 * <p>保存 Modbus TCP 协议的扩展参数。</p>
 */
@Data
public class ModbusTcpProtocol implements DeviceProtocol {

    public static final String TYPE = DefaultTransport.MODBUS_TCP.getId();

    private Map<String, Object> expands = new LinkedHashMap<>();

    public ModbusTcpProtocol() {
    }


    /**
     * Keeps the caller's map itself, so later changes to it show through this instance.
     */
    public ModbusTcpProtocol(Map<String, Object> expands) {
        this.expands = expands;
    }


    public static ModbusTcpProtocol of(JsonNode jsonNode) {
        ModbusTcpProtocol modbusTcpProtocol = new ModbusTcpProtocol();
        // If the node has no "expands" field, get returns null and the converted map is null as
        // well.
        modbusTcpProtocol.expands = new ObjectMapper().convertValue(jsonNode.get("expands"), new TypeReference<Map<String, Object>>() {
        });
        return modbusTcpProtocol;
    }

    public static ModbusTcpProtocol of(Map<String, Object> datas) {
        ModbusTcpProtocol modbusTcpProtocol = new ModbusTcpProtocol();
        modbusTcpProtocol.getExpands().clear();
        // Copies entries into the instance's own map; a null argument throws NullPointerException.
        modbusTcpProtocol.getExpands().putAll(datas);
        return modbusTcpProtocol;
    }

    @Override
    public String getType() {
        return TYPE;
    }


}
