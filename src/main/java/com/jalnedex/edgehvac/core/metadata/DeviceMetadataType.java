/*
 * Kinds of entries that a device model can hold.
 */
package com.jalnedex.edgehvac.core.metadata;

public enum DeviceMetadataType {
    property,
    function,
    event,

    tag,
    ;
}
