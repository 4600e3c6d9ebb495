/*
 * Contract for servers that register devices singly or in bulk, remove them by id, and chain adds.
 */
package com.jalnedex.edgehvac.hvac.perception;

import com.jalnedex.edgehvac.core.device.Device;

import java.util.List;

public interface IOServer {
    public IOServer addDevice(Device device);

    public IOServer addDevices(List<Device> devices);

    public void removeDevice(String deviceId);
}
