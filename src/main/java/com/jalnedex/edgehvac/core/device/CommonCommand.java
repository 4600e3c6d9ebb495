/*
 * Partial command that stores its message id, target device id, protocol, the properties it acts
 * on and extra key-value data, and exposes them through getters. Subclasses are expected to set
 * the protected fields, since no setters or constructors are declared here.
 */
package com.jalnedex.edgehvac.core.device;

import com.jalnedex.edgehvac.core.metadata.PropertyMetadata;
import com.jalnedex.edgehvac.core.metadata.Protocol;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public abstract class CommonCommand extends Command {

    protected String messageId;

    /**
     * 操作的属性.
     */
    protected Map<String, PropertyMetadata> properties = new ConcurrentHashMap<>();

    protected Protocol protocol;

    protected String deviceId;

    /**
     * Backed by ConcurrentHashMap, so a null key or value passed to addExpand throws
     * NullPointerException.
     */
    protected Map<String, Object> expands = new ConcurrentHashMap<>();

    public Protocol getProtocol() {
        return this.protocol;
    }

    @Override
    public Map<String, Object> getExpands() {
        return this.expands;
    }

    @Override
    public String getMessageId() {
        return this.messageId;
    }

    public Map<String, PropertyMetadata> getProperties() {
        return this.properties;
    }

    public String getDeviceId() {
        return this.deviceId;
    }

    /**
     * Keyed by the metadata's id, so adding a second property with the same id replaces the first.
     */
    public void addProperty(PropertyMetadata metadata) {
        this.properties.put(metadata.getId(), metadata);
    }

    public void addExpand(String key, Object value) {
        this.expands.put(key,value);
    }
}
