/*
 * Wraps a device's metadata together with runtime state such as connection state, error type and a
 * device-level extension map. Most lookups (id, protocol, properties, functions, events, metadata
 * extensions) delegate to the wrapped DeviceMetadata, so it must be set before they are called.
 * Two separate extension maps exist: the device's own map, used by addDeviceExpand,
 * getDeviceExpand and isAvailable, and the metadata's map, returned by getExpands and used by the
 * meta methods.
 */
package com.jalnedex.edgehvac.core.device;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.jalnedex.edgehvac.core.common.ErrorType;
import com.jalnedex.edgehvac.core.metadata.DeviceMetadata;
import com.jalnedex.edgehvac.core.metadata.EventMetadata;
import com.jalnedex.edgehvac.core.metadata.FunctionMetadata;
import com.jalnedex.edgehvac.core.metadata.Jsonable;
import com.jalnedex.edgehvac.core.metadata.PropertyMetadata;
import com.jalnedex.edgehvac.core.metadata.Protocol;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;

import lombok.Data;

/**
 * 物对象,提供一些通用功能
 */

@Data
public class Device implements Jsonable {

    /**
     * Required by nearly every accessor below; when it is null they throw NullPointerException.
     */
    private DeviceMetadata deviceMetadata;
    /**
     * Written by setDeviceId, but getDeviceId reads the metadata instead, so this field is never
     * read through its getter.
     */
    private String deviceId;
    private String productName;
    private String deviceSecret;
    private String deviceIcon;
    private String modelId;
    private DeviceState state = DeviceState.UNKNOWN;
    private ErrorType errorType = ErrorType.NONE;
    private String detail = null; // 全局error详情
    /**
     * Device-level extensions, separate from the metadata's; getExpands does not return this map.
     */
    private Map<String, Object> expands = new LinkedHashMap<>();

    /**
     * Skips the assignment when the current value is already equal to the new one.
     */
    public void setErrorType(ErrorType errorType) {
        if (this.errorType.equal(errorType)) {
            return;
        }
        this.errorType = errorType;
    }

    /**
     * Builds the metadata from the whole node and copies only its "expands" child into the
     * device-level map; if that child is absent, Jackson's convertValue of null leaves expands
     * null.
     */
    public static Device of(JsonNode jsonNode) {
        Device device = new Device();
        ObjectMapper mapper = new ObjectMapper();
        DeviceMetadata deviceMetadata = DeviceMetadata.of(jsonNode);
        device.setDeviceMetadata(deviceMetadata);
        device.expands = mapper.convertValue(jsonNode.get("expands"), new TypeReference<Map<String, Object>>() {
        });
        return device;
    }

    /**
     * Reads the "enable" extension as a map from mode to Boolean. A missing extension or a missing
     * or null entry counts as enabled, e.g. enable={"read":false} gives false for "read" and true
     * for "write". The AtomicBoolean only serves as a mutable holder the lambda can write to.
     */
    public boolean isAvailable(String mode) {
        AtomicBoolean enable = new AtomicBoolean(true);
        getDeviceExpand("enable").ifPresent(
                o -> {
                    Boolean enabled = ((Map<String, Boolean>) o).get(mode);
                    enable.set(enabled == null || enabled);
                }
        );
        return enable.get();
    }

    public String getDeviceId() {
        return this.deviceMetadata.getDeviceId();
    }

    /**
     * Keeps the field and the metadata id in step.
     */
    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
        getDeviceMetadata().setDeviceId(deviceId);
    }

    public Optional<Protocol> getProtocol() {
        return Optional.ofNullable(this.deviceMetadata.getProtocol());
    }

    public void updateProtocol(Protocol protocol) {
        this.deviceMetadata.setProtocol(protocol);
    }

    public Optional<PropertyMetadata> getPropertyMetadataWithId(String pid) {
        return Optional.ofNullable(this.deviceMetadata.getPropertyOrNull(pid));
    }

    public List<PropertyMetadata> getProperties() {
        return deviceMetadata.getProperties();
    }

    /**
     * Returns the metadata's extension map, not the device-level expands field, overriding the
     * Lombok getter.
     */
    public Map<String, Object> getExpands() {
        return this.deviceMetadata.getExpands();
    }

    public Optional<FunctionMetadata> getFunctionMetadata(String id) {
        return Optional.ofNullable(this.deviceMetadata.getFunctionOrNull(id));
    }

    public Optional<EventMetadata> getEventMetadata(String id) {
        return Optional.ofNullable(this.deviceMetadata.getEventOrNull(id));
    }

    /**
     * The "modelId" key is silently ignored here and in addMetaExpand.
     */
    public void addDeviceExpand(String key, Object value) {
        if (key.equals("modelId")) {
            return;
        }
        this.expands.put(key, value);
    }

    public void addMetaExpand(String key, Object value) {
        if (key.equals("modelId")) {
            return;
        }
        // A "protocol" value must be a map holding a String "type"; it rebuilds the metadata
        // protocol instead of being stored as a plain extension.
        if (key.equals("protocol")) {
            Map<String, Object> protocol = (Map<String, Object>) value;
            String type = (String) protocol.get("type");
            this.deviceMetadata.resetProtocol(type, protocol);
        } else {
            this.deviceMetadata.addExpand(key, value);
        }
    }

    public Optional<Object> getDeviceExpand(String key) {
        return Optional.ofNullable(this.expands.get(key));
    }

    public Optional<Object> getMetaExpand(String key) {
        return Optional.ofNullable(this.deviceMetadata.getExpand(key));
    }
}
