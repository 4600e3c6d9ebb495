/*
 * Holds one device's model: properties, functions and events keyed by id, plus id, name, remark,
 * protocol and a free-form expands map. The static of builds a whole model from a JSON tree. It
 * hands each entry to the matching Imp parser and picks the protocol class from the upper-cased
 * type text; resetProtocol makes the same choice from a type string and a plain map. The add
 * methods write into the maps, and the list getters return fresh copies of the values in insertion
 * order.
 */
package com.jalnedex.edgehvac.core.metadata;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

@NoArgsConstructor
@Getter
public class DeviceMetadata implements ThingMetadata {
    /**
     * Keyed by each entry's getId(); LinkedHashMap keeps first-insertion order, so a later entry
     * with the same id replaces the value but keeps the original position.
     */
    private final Map<String, PropertyMetadata> properties = new LinkedHashMap<>();
    private final Map<String, FunctionMetadata> functions = new LinkedHashMap<>();
    private final Map<String, EventMetadata> events = new LinkedHashMap<>();
    /**
     * Returned by getId; of never sets it, so it stays null until setDeviceId is called.
     */
    @Setter
    private volatile String deviceId;
    private volatile String name;
    private volatile String remark;
    @Setter
    private volatile Protocol protocol;
    @Setter
    private Map<String, Object> expands = new LinkedHashMap<>();

    @Override
    public void setName(String name) {
        this.name = name;
    }

    @Override
    public void setRemark(String remark) {
        this.remark = remark;
    }

    /**
     * Expects the keys properties, functions, events, protocol and name; if one is missing,
     * Jackson's get returns null and the following call throws NullPointerException.
     */
    public static DeviceMetadata of(JsonNode jsonNode) {
        DeviceMetadata metadata = new DeviceMetadata();

        // elements() yields array items, or field values if the node is an object, so both shapes
        // are read.
        Iterator<JsonNode> properties = jsonNode.get("properties").elements();
        while (properties.hasNext()) {
            JsonNode property = properties.next();
            metadata.addProperty(PropertyMetadataImp.of(property));
        }

        Iterator<JsonNode> functions = jsonNode.get("functions").elements();
        while (functions.hasNext()) {
            JsonNode function = functions.next();
            metadata.addFunction(FunctionMetadataImp.of(function));
        }

        Iterator<JsonNode> events = jsonNode.get("events").elements();
        while (events.hasNext()) {
            JsonNode event = events.next();
            metadata.addEvent(EventMetadataImp.of(event));
        }

        JsonNode protocolJson = jsonNode.get("protocol");

        Protocol protocol;
        // The left side is always upper-cased, so only a constant whose text is upper case can
        // match; the first match in the chain wins, and an unknown type throws with the original,
        // non-upper-cased text.
        if (protocolJson.get("type").asText().toUpperCase().equals(ModbusRtuProtocol.TYPE)) {
            protocol = ModbusRtuProtocol.of(protocolJson);
        } else if (protocolJson.get("type").asText().toUpperCase().equals(ModbusTcpProtocol.TYPE)) {
            protocol = ModbusTcpProtocol.of(protocolJson);
        } else if (protocolJson.get("type").asText().toUpperCase().equals(TuyaHttpProtocol.TYPE)) {
            protocol = TuyaHttpProtocol.of(protocolJson);
        } else if (protocolJson.get("type").asText().toUpperCase().equals(TeslaHttpProtocol.TYPE)) {
            protocol = TeslaHttpProtocol.of(protocolJson);
        } else if (protocolJson.get("type").asText().toUpperCase().equals(MIPYUdpProtocol.TYPE)) {
            protocol = MIPYUdpProtocol.of(protocolJson);
        } else if (protocolJson.get("type").asText().toUpperCase().equals(YYUdpProtocol.TYPE)) {
            protocol = YYUdpProtocol.of(protocolJson);
        } else {
            throw new IllegalStateException("Unexpected value: " + protocolJson.get("type").asText());
        }
        metadata.setProtocol(protocol);

        // If "expands" is absent, convertValue receives null and returns null, so expands becomes
        // null and later addExpand or getExpand calls throw NullPointerException.
        metadata.setExpands(new ObjectMapper().convertValue(jsonNode.get("expands"), new TypeReference<Map<String, Object>>() {
        }));

        // Remark is not read from the JSON, so it stays null after of.
        metadata.setName(jsonNode.get("name").asText());
        return metadata;
    }


    /**
     * Both overrides only forward to the Jsonable defaults, so toJson serializes this object
     * whatever argument it is given.
     */
    @Override
    public <T> T fromJson(String jsonStr, Class<T> type) throws JsonProcessingException {
        return ThingMetadata.super.fromJson(jsonStr, type);
    }

    @Override
    public <T> String toJson(T type) throws JsonProcessingException {
        return ThingMetadata.super.toJson(type);
    }

    /**
     * 定义的唯一标识
     *
     * @return 全局唯一标识
     */
    @Override
    public String getId() {
        return deviceId;
    }

    /**
     * 定义的名称
     *
     * @return 名称
     */
    @Override
    public String getName() {
        return name;
    }

    /**
     * 定义的描述
     *
     * @return 描述
     */
    @Override
    public String getRemark() {
        return remark;
    }

    /**
     * 定义扩展的定义
     *
     * @return 扩展的定义 key value的形式
     */
    @Override
    public Map<String, Object> getExpands() {
        return expands;
    }

    @Override
    public List<PropertyMetadata> getProperties() {
        // Each call builds a new ArrayList, so changing the returned list leaves the model
        // untouched; use addProperty to change it.
        return new ArrayList<>(properties.values());
    }

    @Override
    public List<FunctionMetadata> getFunctions() {
        return new ArrayList<>(functions.values());
    }

    @Override
    public List<EventMetadata> getEvents() {
        return new ArrayList<>(events.values());
    }

    @Override
    public Protocol getProtocol() {
        return protocol;
    }

    /**
     * Uses the same selection as of, but from a map; a null type throws NullPointerException at
     * toUpperCase, and an unknown type throws before setProtocol, so the old protocol stays in
     * place.
     */
    public void resetProtocol(String type, Map<String, Object> datas) {
        Protocol protocol;
        if (type.toUpperCase().equals(ModbusRtuProtocol.TYPE)) {
            protocol = ModbusRtuProtocol.of(datas);
        } else if (type.toUpperCase().equals(ModbusTcpProtocol.TYPE)) {
            protocol = ModbusTcpProtocol.of(datas);
        } else if (type.toUpperCase().equals(TuyaHttpProtocol.TYPE)) {
            protocol = TuyaHttpProtocol.of(datas);
        } else if (type.toUpperCase().equals(TeslaHttpProtocol.TYPE)) {
            protocol = TeslaHttpProtocol.of(datas);
        } else if (type.toUpperCase().equals(MIPYUdpProtocol.TYPE)) {
            protocol = MIPYUdpProtocol.of(datas);
        } else if (type.toUpperCase().equals(YYUdpProtocol.TYPE)) {
            protocol = YYUdpProtocol.of(datas);
        } else {
            throw new IllegalStateException("Unexpected value: " + type);
        }
        this.setProtocol(protocol);
    }

    /**
     * A duplicate id overwrites the earlier entry; LinkedHashMap accepts a null id as a key.
     */
    public void addProperty(PropertyMetadata metadata) {
        this.properties.put(metadata.getId(), metadata);
    }

    public void addFunction(FunctionMetadata metadata) {
        this.functions.put(metadata.getId(), metadata);
    }

    public void addEvent(EventMetadata metadata) {
        this.events.put(metadata.getId(), metadata);
    }

    public void addExpand(String key, Object value) {
        this.expands.put(key, value);
    }

    /**
     * Returns null when no event with this id was added.
     */
    public EventMetadata getEventOrNull(String id) {
        return this.events.get(id);
    }

    public PropertyMetadata getPropertyOrNull(String id) {
        return this.properties.get(id);
    }

    public FunctionMetadata getFunctionOrNull(String id) {
        return this.functions.get(id);
    }

    public Object getExpand(String key) {
        return this.expands.get(key);
    }
}
