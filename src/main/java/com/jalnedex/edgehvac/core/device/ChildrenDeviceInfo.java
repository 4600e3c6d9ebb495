/*
 * Plain data holder for a child device's id, name, remark and state, with Lombok-generated
 * accessors.
 */
package com.jalnedex.edgehvac.core.device;

import lombok.Data;

@Data
public class ChildrenDeviceInfo {
    private String id;
    private String name;
    private String remark;
    private DeviceState state;
}
