/*
 * Marker type for a protocol that can also be serialized to JSON.
 */
package com.jalnedex.edgehvac.core.metadata;

public interface DeviceProtocol extends Protocol, Jsonable {
}
