/*
 * Plain data holder for a gateway's id, name, remark, state and its child devices.
 */
package com.jalnedex.edgehvac.core.device;

import java.util.List;

import lombok.Data;

@Data
public class GatewayDeviceInfo {
    private String id;
    private String name;
    private String remark;
    private DeviceState state;
    private List<ChildrenDeviceInfo> childrens;
}
