/*
 * Runs spray devices on a timed cycle per outdoor unit, with two temperature thresholds so that
 * they do not switch on and off around a single value. Each process call regroups the spray
 * controller's devices under the host named in their bind metadata, or under "default". It then
 * reads outsideTemp from the energy device with that key and moves that group's SprayTask between
 * STOP, SPRAYING and PAUSE. controlSprayDevice then writes open or closed to the group's
 * spraySwitch properties. Tasks persist across calls so their timers keep running, and turning the
 * system switch off discards them all.
 */
package com.jalnedex.edgehvac.hvac.computation.policy.action;

import com.elvishew.xlog.XLog;
import com.jalnedex.edgehvac.core.device.Device;
import com.jalnedex.edgehvac.hvac.business.EnergyController;
import com.jalnedex.edgehvac.hvac.business.SprayController;
import com.jalnedex.edgehvac.hvac.computation.policy.model.PolicyMode;
import com.jalnedex.edgehvac.hvac.computation.policy.model.PolicyType;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import lombok.Data;

/**
 * Spray policy: switches spray devices by the outdoor temperature of their bound unit
 */
public class SprayPolicy extends Policy {
    /**
     * Rebuilt on every call, so devices that were removed or rebound to another host never stay in
     * an old group.
     */
    private final HashMap<String, ArrayList<Device>> group = new HashMap<>();
    /**
     * Keyed like the group map and kept between calls; entries are only added, and the whole map
     * is cleared when the system switch is off.
     */
    private final HashMap<String, SprayTask> tasks = new HashMap<>();

    @Override
    public boolean matches(PolicyMode policyMode) {
        return policyMode.getType().equals(PolicyType.SPRAY);
    }

    @Override
    public Object process(PolicyMode policyMode) {
        group.clear();
        try {
            SprayController sprayController = (SprayController) getSprayController();
            EnergyController energyController = (EnergyController) getEnergyController();

            // With the system switch off no device is commanded, and dropping the tasks makes
            // every group restart in STOP once the switch is back on.
            if (!getCurrentSysSwitch()) {
                tasks.clear();
                return true;
            }
            if (sprayController.getDevices().isEmpty()) {
                return true;
            }
            // Get all of the spraying equipment and the outdoor units of the equipment group
            for (Device device : sprayController.getDevices().values()) {
                // Devices with no bind metadata, or whose bind map has a null or empty host, are
                // collected under "default".
                if (!device.getMetaExpand("bind").isPresent()) {
                    ArrayList<Device> v = group.get("default");
                    if (v != null) {
                        v.add(device);
                    } else {
                        ArrayList<Device> deviceList = new ArrayList<>();
                        deviceList.add(device);
                        group.put("default", deviceList);
                    }
                    if (tasks.get("default") == null) {
                        tasks.put("default", new SprayTask());
                    }
                } else {
                    LinkedHashMap<String, Object> hostMap = (LinkedHashMap<String, Object>) device.getMetaExpand("bind").get();
                    String host = hostMap.get("host") != null ? hostMap.get("host").toString() : "";
                    if (host.isEmpty()) {
                        ArrayList<Device> v = group.get("default");
                        if (v != null) {
                            v.add(device);
                        } else {
                            ArrayList<Device> deviceList = new ArrayList<>();
                            deviceList.add(device);
                            group.put("default", deviceList);
                            // A task is created only when the group's list is first made, and a
                            // task left from an earlier call is reused.
                            if (tasks.get("default") == null) {
                                tasks.put("default", new SprayTask());
                            }
                        }
                    } else {
                        ArrayList<Device> v = group.get(host);
                        if (v != null) {
                            v.add(device);
                        } else {
                            ArrayList<Device> deviceList = new ArrayList<>();
                            deviceList.add(device);
                            group.put(host, deviceList);
                            if (tasks.get(host) == null) {
                                tasks.put(host, new SprayTask());
                            }
                        }
                    }
                }
            }
            // Get the outdoor unit temperature and trigger the spray equipment
            for (Map.Entry<String, ArrayList<Device>> item : group.entrySet()) {
                ArrayList<Device> devices = item.getValue();
                String deviceId = item.getKey();
                // The group key is used directly as the energy device id; if no device has that
                // id, or it has no outsideTemp value, the group's task and valves stay unchanged
                // this call.
                Device energyDevice = energyController.getDevices().get(deviceId);
                SprayTask task = tasks.get(item.getKey());
                if (energyDevice == null) {
                    continue;
                }
                energyDevice.getPropertyMetadataWithId("outsideTemp").ifPresent(temp -> {
                    if (temp.getValue() == null) {
                        return;
                    }
                    // The value is parsed from its string form, so numbers and numeric strings
                    // both work; any other value throws and is caught below.
                    double tempValue = new BigDecimal(String.valueOf(temp.getValue())).doubleValue();
                    // Spraying starts at 42 or above and stops below 40. Between 40 and 42 a
                    // spraying group keeps spraying without a new command, and a stopped group
                    // stays closed.
                    switch (task.stateType) {
                        case SPRAYING:
                            // After 3,600,000 ms (one hour) of spraying the group is forced into a
                            // pause whatever the temperature.
                            if (System.currentTimeMillis() - task.sprayingTime > 60 * 60 * 1000) { // works for one hour
                                task.sprayingTime = null;
                                task.stateType = SprayTask.StateType.PAUSE;
                                task.pauseTime = System.currentTimeMillis();
                                controlSprayDevice(devices, false);
                            } else {
                                if (tempValue >= 42) {
                                    controlSprayDevice(devices, true);
                                } else if (tempValue < 40) {
                                    task.sprayingTime = null;
                                    task.pauseTime = null;
                                    task.stateType = SprayTask.StateType.STOP;
                                    controlSprayDevice(devices, false);
                                }
                            }
                            break;
                        case PAUSE:
                            // After a 600,000 ms (ten minute) pause, spraying resumes without a
                            // temperature check; a reading below 40 is acted on at the next call,
                            // from SPRAYING.
                            if (System.currentTimeMillis() - task.pauseTime > 60 * 10 * 1000) { // intermittently 10-minute
                                task.pauseTime = null;
                                task.stateType = SprayTask.StateType.SPRAYING;
                                task.sprayingTime = System.currentTimeMillis();
                                controlSprayDevice(devices, true);
                            } else {
                                // A reading below 40 during the pause ends the cycle; in both
                                // branches the close command is sent again.
                                if (tempValue < 40) {
                                    task.sprayingTime = null;
                                    task.pauseTime = null;
                                    task.stateType = SprayTask.StateType.STOP;
                                }
                                controlSprayDevice(devices, false);
                            }
                            break;
                        case STOP:
                            // Example: at 43 a stopped group starts spraying and records its start
                            // time; at 41 it stays in STOP and is closed again.
                            if (tempValue >= 42) {
                                task.stateType = SprayTask.StateType.SPRAYING;
                                task.sprayingTime = System.currentTimeMillis();
                                controlSprayDevice(devices, true);
                            } else {
                                controlSprayDevice(devices, false);
                            }
                            break;
                    }
                });
            }
        } catch (Exception e) {
            // Any exception ends the pass for the groups not yet handled; process still returns
            // true.
            XLog.e("sprayPolicy process exception->", e);
        }
        return true;
    }

    /**
     * Controlling spraying equipment
     *
     * @param devices spray devices of one group
     * @param valve   switch state to set
     */
    private void controlSprayDevice(ArrayList<Device> devices, Boolean valve) {
        // A device is skipped when it is unavailable in the current mode type or lacks deviceType
        // or bind metadata. It is also skipped when its deviceType does not contain "spray" in any
        // letter case. So devices without bind metadata are never switched by this method.
        SprayController sprayController = (SprayController) getSprayController();
        devices.forEach(device -> {
            if (!device.isAvailable(getCurrentModeType().toStr())) {
                return;
            }
            if (!device.getMetaExpand("deviceType").isPresent()) {
                return;
            }
            // Get binding devices
            if (!device.getMetaExpand("bind").isPresent()) {
                return;
            }
            if (((String) device.getMetaExpand("deviceType").get()).toLowerCase().contains("spray")) {
                // only control spraying equipment
                LinkedHashMap<String, Object> bindMap = (LinkedHashMap<String, Object>) device.getMetaExpand("bind").get();
                // A missing relevancy list writes nothing; each entry names a function type and
                // the property id that receives the valve value.
                ArrayList<LinkedHashMap<String, Object>> relevancyItems = bindMap.get("relevancy") != null ? (ArrayList<LinkedHashMap<String, Object>>) bindMap.get("relevancy") : new ArrayList<>();
                relevancyItems.forEach(subItem -> {
                    String fType = subItem.get("funcType") != null ? subItem.get("funcType").toString() : "";
                    String pId = subItem.get("sPropertyId") != null ? subItem.get("sPropertyId").toString() : "";
                    // Only entries whose funcType is exactly spraySwitch are written; a missing
                    // sPropertyId is passed as an empty string.
                    if (Objects.equals(fType, "spraySwitch")) {
                        sprayController.setSprayProperty(device, pId, valve);
                    }
                });
            }
        });
    }

    /**
     * Per-group cycle state with Lombok accessors, though the policy uses the fields directly. New
     * tasks start in STOP. sprayingTime is non-null only in SPRAYING and pauseTime only in PAUSE,
     * both in epoch milliseconds.
     */
    @Data
    public static class SprayTask {
        private StateType stateType = StateType.STOP;
        private Long sprayingTime;
        private Long pauseTime;

        public enum StateType {
            SPRAYING, PAUSE, STOP
        }
    }
}
