/*
 * Runs one pass of room control for the devices held by the HMI controller: the devices are
 * grouped by their areaPath expand value, and each group is handled on its own. For every powered,
 * mode-available device that has a dew point, readings are gathered from its own properties, its
 * deviceLink entries and its bind relevancy list. The device then goes into a top list, a floor
 * list or both, depending on which equipment-status outputs it is found to drive. The highest
 * board temperature and dew point of each list decide condensation with a 0.5 hysteresis, and the
 * outputs are switched through HMIController, where hex devices on the same path can force or
 * suppress a change. The lists are kept per path in the static pathInfos map, so the next call can
 * carry over each device's condensation flag, and matches limits the pass to the HMI policy type,
 * a non-ventilate, non-dehumidify mode and an on system switch.
 */
package com.jalnedex.edgehvac.hvac.computation.policy.action;

import com.elvishew.xlog.XLog;
import com.google.common.util.concurrent.AtomicDouble;
import com.jalnedex.edgehvac.core.device.Device;
import com.jalnedex.edgehvac.core.metadata.PropertyMetadata;
import com.jalnedex.edgehvac.core.metadata.types.BooleanType;
import com.jalnedex.edgehvac.core.metadata.types.IntType;
import com.jalnedex.edgehvac.hvac.business.HMIController;
import com.jalnedex.edgehvac.hvac.business.ReallinksEventBus;
import com.jalnedex.edgehvac.hvac.common.ModeType;
import com.jalnedex.edgehvac.hvac.common.utils.CommonUtils;
import com.jalnedex.edgehvac.hvac.computation.policy.model.PolicyMode;
import com.jalnedex.edgehvac.hvac.computation.policy.model.PolicyType;
import lombok.Data;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Policy that drives the top and floor equipment outputs of HMI devices from temperature, set
 * point and condensation checks, one building path at a time.
 */
public class HMIPolicy extends Policy {
    /**
     * Latest top and floor lists per area path, keyed first by path and then by "top" or "floor".
     * process replaces a path's entry at the start of that path's pass and reads the replaced
     * entry back, so condensation flags persist between calls. The map is static, so it is shared
     * by every instance of this policy.
     */
    public static final Map<String, Map<String, ArrayList<TempControlInfo>>> pathInfos = new HashMap<>();
    /**
     * Area path to the devices in that path. It is rebuilt from scratch at the start of every
     * process call, so devices removed from the controller drop out on the next pass.
     */
    private final HashMap<String, ArrayList<Device>> group = new HashMap<>();
    /**
     * Equipment kind found so far for the device being processed: null, "topEquipStat" or
     * "frEquipStat". It is a field rather than a local so the lambdas below can assign it, since a
     * local would have to be effectively final. It is reset before each device.
     */
    private String deviceType = null;

    @Override
    public Boolean process(PolicyMode input) {
        // Margin added to a hex device's coTempMax or coTempMin before comparing it with an area
        // dew point, when no condensation is flagged.
        float dewProOffsetDefaultValue = 2f;
        // Fallback cooling threshold for hex devices whose setting map has no coTempMax.
        float coTempMax = 20f;
        // Dead band used by every on/off decision below: an output turns on beyond set point plus
        // or minus 0.5 and off on the other side of the set point, so between the two it keeps its
        // last state.
        final float hysteresis = 0.5F;
        // Fallback threshold for floor control when a hex device's setting has no coTempMin.
        float coTempMin = 16f;
        // Clears the previous call's grouping so each pass sees only the controller's current
        // devices.
        group.clear();
        try {

            // The cast assumes the base class returns an HMIController; any other type throws
            // ClassCastException, which the catch at the end logs, and the pass ends with nothing
            // switched.
            HMIController hmiController = (HMIController) getHMIController();

            Collection<Device> devices = hmiController.getDevices().values();
            for (Device d : devices) {
                // Devices with no areaPath expand value are never grouped, so they get no control
                // at all. The key is the string form of whatever object the expand holds.
                d.getDeviceExpand("areaPath").ifPresent(buildingStructId -> {
                    String key = String.valueOf(buildingStructId);
                    ArrayList<Device> devs = group.get(key);
                    if (devs != null) {
                        devs.add(d);
                    } else {
                        ArrayList<Device> ds = new ArrayList<>();
                        ds.add(d);
                        group.put(key, ds);
                    }

                });
            }
            //建筑路径分组
            for (Map.Entry<String, ArrayList<Device>> entry : group.entrySet()) {
                // Per-area accumulators. -1024.0 marks "no value yet", and computation and the
                // checks below compare against it exactly, which works because the marker is only
                // ever set, never derived.
                ArrayList<Device> areaDevices = entry.getValue();
                AtomicDouble topWorstBoardTemp = new AtomicDouble(-1024.0);
                AtomicDouble floorWorstBoardTemp = new AtomicDouble(-1024.0);
                AtomicDouble topDewpoint = new AtomicDouble(-1024.0);
                AtomicDouble floorDewpoint = new AtomicDouble(-1024.0);
                ArrayList<TempControlInfo> topDevices = new ArrayList<>();
                ArrayList<TempControlInfo> floorDevices = new ArrayList<>();
                Map<String, ArrayList<TempControlInfo>> deviceList = new HashMap<>();
                deviceList.put("top", topDevices);
                deviceList.put("floor", floorDevices);
                // put returns the lists stored by the previous pass for this path, or null on the
                // first pass, so lastInfos is the source for the carried-over condensation flags.
                // The new, still-empty lists are stored before they are filled, so readers of
                // pathInfos see them grow during this pass.
                Map<String, ArrayList<TempControlInfo>> lastInfos = pathInfos.put(entry.getKey(), deviceList);
                // Hex devices with role "hex" on the same path. They feed the fallback board
                // temperature and the cooling checks that can switch top or floor outputs.
                ArrayList<Device> hexList = getHexController().getRolePathDevices(entry.getKey(), "hex");
                XLog.i("process start, group.entrySet()->" + entry.getKey());
                // Only devices reported as available for the current mode's string form take part.
                // The others are neither listed nor counted in the area's worst values.
                areaDevices.stream().filter(d -> {
                    AtomicBoolean allow = new AtomicBoolean(true);
                    if (!d.isAvailable(getCurrentModeType().toStr())) {
                        allow.set(false);
                    }
                    return allow.get();
                }).forEach(d -> {
                    // Presence checks for each property id. The values are read afterwards, so a
                    // property that exists but holds null leaves the matching reading empty.
                    boolean hasDewpoint = d.getPropertyMetadataWithId("dewPoint").isPresent();
                    boolean hasTemp = d.getPropertyMetadataWithId("temperature").isPresent();
                    boolean hasTempSet = d.getPropertyMetadataWithId("tempSet").isPresent();
                    boolean hasCoTempSet = d.getPropertyMetadataWithId("coTempSet").isPresent();
                    boolean hasHeTempSet = d.getPropertyMetadataWithId("heTempSet").isPresent();
                    boolean hasHumidity = d.getPropertyMetadataWithId("humidity").isPresent();
                    boolean hasBoardTempValue = d.getPropertyMetadataWithId("boardTemp").isPresent();
                    boolean hasExtSensor = d.getPropertyMetadataWithId("extSensor").isPresent();
                    boolean hasExtSensorSet = d.getPropertyMetadataWithId("extSensorSet").isPresent();
                    boolean hasDewProOffset = d.getPropertyMetadataWithId("dewProOffset").isPresent();
                    boolean hasSecOffset = d.getPropertyMetadataWithId("secDeviceBandwidthSet").isPresent();
                    // Readings for this device. They are held in AtomicReference holders because
                    // the lambdas below assign them, not because of threading.
                    AtomicReference<Object> boardTempValue = new AtomicReference<>();
                    AtomicReference<Object> dewpoint = new AtomicReference<>();
                    AtomicReference<Object> temp = new AtomicReference<>();
                    AtomicReference<Object> tempSet = new AtomicReference<>();
                    AtomicReference<Object> dewProOffset = new AtomicReference<>();
                    AtomicReference<Object> secOffset = new AtomicReference<>();
                    // Whether the linked or own equipment output is currently on, and whether any
                    // equipment capacity was found at all, or two different kinds were found,
                    // which counts as a conflict.
                    AtomicBoolean topEquipStat = new AtomicBoolean(false);
                    AtomicBoolean frEquipStat = new AtomicBoolean(false);
                    AtomicBoolean hasTopCapacity = new AtomicBoolean(false);
                    AtomicBoolean hasTopCapacityConflict = new AtomicBoolean(false);
                    this.deviceType = null;
                    // Defaults to powered; only a switch property with a non-null value that does
                    // not parse as true turns it off.
                    AtomicBoolean isDevicePower = new AtomicBoolean(true);
                    d.getPropertyMetadataWithId("switch").ifPresent(p -> {
                        if (p.getValue() != null) {
                            if (!Boolean.parseBoolean(String.valueOf(p.getValue()))) {
                                isDevicePower.set(false);
                            }
                        }
                    });
                    // A switched-off device gets all five outputs forced off and is skipped. It
                    // then adds nothing to the area's worst values and is absent from the stored
                    // lists, so its condensation flag is not carried to the next pass.
                    if (!isDevicePower.get()) {
                        hmiController.setFREquipStat(d, false);
                        hmiController.setTopEquipStat(d, false);
                        hmiController.setDehumiEquipStat(d, false);
                        hmiController.setAuxiliaryHotEquipStat(d, false);
                        hmiController.setFrEquipStatFCool(d, false);
                        return;
                    }

                    // A dewPoint property wins. Without one, the dew point is computed from
                    // temperature and humidity, and only when both values are non-null; otherwise
                    // it stays null and the device is dropped at the dew-point check below unless
                    // a binding supplies one.
                    if (hasDewpoint) {
                        dewpoint.set(d.getPropertyMetadataWithId("dewPoint").get().getValue());
                    } else if (hasTemp && hasHumidity) {
                        temp.set(d.getPropertyMetadataWithId("temperature").get().getValue());
                        Object humidity = d.getPropertyMetadataWithId("humidity").get().getValue();
                        if (temp.get() != null && humidity != null) {
                            // String.valueOf on the AtomicReference yields the text of the value
                            // it holds, so this parses the temperature read on the line above.
                            dewpoint.set(CommonUtils.getDewpoint(Float.parseFloat(String.valueOf(temp)), Float.parseFloat(String.valueOf(humidity))));
                        }
                    }
                    if (hasBoardTempValue) {
                        boardTempValue.set(d.getPropertyMetadataWithId("boardTemp").get().getValue());
                    }
                    // Temperature is read again here so it is also set when the dew point came
                    // from a dewPoint property.
                    if (hasTemp) {
                        temp.set(d.getPropertyMetadataWithId("temperature").get().getValue());
                    }

                    // The set point depends on the mode's main type: coTempSet when cooling,
                    // heTempSet when heating, and the plain tempSet otherwise or when the
                    // mode-specific property is missing.
                    if (getCurrentModeType().getMain().equals(ModeType.REFRIGERATION.getMain()) && hasCoTempSet) {
                        tempSet.set(d.getPropertyMetadataWithId("coTempSet").get().getValue());
                    } else if (getCurrentModeType().getMain().equals(ModeType.HEATING.getMain()) && hasHeTempSet) {
                        tempSet.set(d.getPropertyMetadataWithId("heTempSet").get().getValue());
                    } else if (hasTempSet) {
                        tempSet.set(d.getPropertyMetadataWithId("tempSet").get().getValue());
                    }
                    if (hasDewProOffset) {
                        dewProOffset.set(d.getPropertyMetadataWithId("dewProOffset").get().getValue());

                    }
                    if (hasSecOffset) {
                        secOffset.set(d.getPropertyMetadataWithId("secDeviceBandwidthSet").get().getValue());

                    }
                    // An external-sensor flag drops the board temperature: extSensor present and
                    // not true, or, only when extSensor is absent, extSensorSet with a non-zero
                    // integer part. A dropped value is filled in later from the area's worst
                    // value, the hex devices or the energy devices.
                    if (hasExtSensor || hasExtSensorSet) {
                        if (hasExtSensor) {
                            PropertyMetadata extSensor = d.getPropertyMetadataWithId("extSensor").get();
                            if (extSensor.getValue() != null) {
                                if (!Boolean.parseBoolean(String.valueOf(extSensor.getValue()))) {
                                    boardTempValue.set(null);
                                }
                            }
                        } else {
                            PropertyMetadata extSensorSet = d.getPropertyMetadataWithId("extSensorSet").get();
                            if (extSensorSet.getValue() != null) {
                                String value = String.valueOf(extSensorSet.getValue());
                                // The value is parsed as a BigDecimal and truncated, so "0.7"
                                // counts as 0 and keeps the board temperature; a non-numeric value
                                // throws and ends the whole pass.
                                int v = new BigDecimal(value).intValue();
                                if (v != 0) {
                                    boardTempValue.set(null);
                                }
                            }
                        }

                    }
                    // deviceLink entries tie this device to equipment outputs on other devices.
                    // Each entry is read as funcType, deviceId and sPropertyId, and missing keys
                    // become empty strings, which match nothing below.
                    if (d.getDeviceExpand("deviceLink").isPresent()) {
                        // The unchecked cast assumes a list of maps; any other shape throws, and
                        // the outer catch ends the pass.
                        ArrayList<LinkedHashMap<String, String>> deviceLink = (ArrayList<LinkedHashMap<String, String>>) d.getDeviceExpand("deviceLink").get();
                        for (LinkedHashMap item : deviceLink) {
                            String funcType;
                            String sDeviceId;
                            String sPropertyId;
                            if (item.get("funcType") != null) {
                                funcType = item.get("funcType").toString();
                            } else {
                                funcType = "";
                            }
                            if (item.get("deviceId") != null) {
                                sDeviceId = item.get("deviceId").toString();
                            } else {
                                sDeviceId = "";
                            }
                            if (item.get("sPropertyId") != null) {
                                sPropertyId = item.get("sPropertyId").toString();
                            } else {
                                sPropertyId = "";
                            }
                            // The first equipment kind seen fixes deviceType; a later entry of the
                            // other kind marks a conflict but leaves deviceType as it was. For
                            // example, a topEquipStat link followed by a frEquipStat link gives
                            // deviceType "topEquipStat" with the conflict flag set.
                            if (Objects.equals(funcType, "topEquipStat")) {
                                hasTopCapacity.set(true);
                                if (this.deviceType != null && !this.deviceType.equals("topEquipStat")) {
                                    hasTopCapacityConflict.set(true);
                                } else {
                                    this.deviceType = "topEquipStat";
                                }
                                // The linked device is looked up in the event bus's global device
                                // map by id. If it or its property is missing, the capacity still
                                // counts, but the equipment is treated as off.
                                Device linkDevice = ReallinksEventBus.getDevices().get(sDeviceId);
                                if (linkDevice != null) {
                                    Optional<PropertyMetadata> propertyMetadata = linkDevice.getPropertyMetadataWithId(sPropertyId);
                                    propertyMetadata.ifPresent(v -> {
                                        if (v.getValue() == null) {
                                            return;
                                        }
                                        // Boolean properties count as on when they parse as true.
                                        // Any other type is parsed as a number and truncated, so
                                        // "1" and "1.6" count as on, "0" and "2" do not, and
                                        // non-numeric text throws.
                                        if (v.getMetaDataType() instanceof BooleanType) {
                                            boolean value = Boolean.parseBoolean(String.valueOf(v.getValue()));
                                            if (value) {
                                                topEquipStat.set(true);
                                            }
                                        } else if (new BigDecimal(String.valueOf(v.getValue())).intValue() == 1) {
                                            topEquipStat.set(true);
                                        }
                                    });
                                }
                            }
                            // auxiliaryHot and frEquipStatFCool links are treated the same as
                            // frEquipStat: they all make the device a floor device.
                            if (Objects.equals(funcType, "frEquipStat") || Objects.equals(funcType, "auxiliaryHot") || Objects.equals(funcType, "frEquipStatFCool")) {
                                hasTopCapacity.set(true);
                                if (this.deviceType != null && !this.deviceType.equals("frEquipStat")) {
                                    hasTopCapacityConflict.set(true);
                                } else {
                                    this.deviceType = "frEquipStat";
                                }
                                Device linkDevice = ReallinksEventBus.getDevices().get(sDeviceId);
                                if (linkDevice != null) {
                                    Optional<PropertyMetadata> propertyMetadata = linkDevice.getPropertyMetadataWithId(sPropertyId);
                                    propertyMetadata.ifPresent(v -> {
                                        if (v.getValue() == null) {
                                            return;
                                        }
                                        if (v.getMetaDataType() instanceof BooleanType) {
                                            boolean value = Boolean.parseBoolean(String.valueOf(v.getValue()));
                                            if (value) {
                                                frEquipStat.set(true);
                                            }
                                        } else if (new BigDecimal(String.valueOf(v.getValue())).intValue() == 1) {
                                            frEquipStat.set(true);
                                        }
                                    });
                                }

                            }

                        }
                    }
                    // The bind relevancy list maps reading kinds to properties on this same
                    // device. A missing relevancy key is read as an empty list.
                    if (d.getMetaExpand("bind").isPresent()) {
                        LinkedHashMap bind = (LinkedHashMap) d.getMetaExpand("bind").get();
                        ArrayList<LinkedHashMap<String, String>> array = (ArrayList<LinkedHashMap<String, String>>) (bind.get("relevancy") != null ? bind.get("relevancy") : new ArrayList<>());
                        for (LinkedHashMap item : array) {
                            String funcType;
                            String sPropertyId;
                            if (item.get("funcType") != null) {
                                funcType = item.get("funcType").toString();
                            } else {
                                funcType = "";
                            }
                            if (item.get("sPropertyId") != null) {
                                sPropertyId = item.get("sPropertyId").toString();
                            } else {
                                sPropertyId = "";
                            }
                            // Bound readings override whatever was read earlier, and a later entry
                            // of the same kind overrides an earlier one. Null values are ignored,
                            // so they never clear an earlier reading.
                            if (Objects.equals(funcType, "dewPoint")) {
                                d.getPropertyMetadataWithId(sPropertyId).ifPresent(v -> {
                                    if (v.getValue() != null) {
                                        dewpoint.set(v.getValue());
                                    }
                                });
                            }
                            if (Objects.equals(funcType, "temperature")) {
                                Optional<PropertyMetadata> propertyMetadata = d.getPropertyMetadataWithId(sPropertyId);
                                propertyMetadata.ifPresent(v -> {
                                    if (v.getValue() != null) {
                                        temp.set(v.getValue());
                                    }
                                });
                            }
                            // A bound boardTemp is applied after the external-sensor check above,
                            // so it restores a board temperature even when that check cleared it.
                            if (Objects.equals(funcType, "boardTemp")) {
                                Optional<PropertyMetadata> propertyMetadata = d.getPropertyMetadataWithId(sPropertyId);
                                propertyMetadata.ifPresent(v -> {
                                    if (v.getValue() != null) {
                                        boardTempValue.set(v.getValue());
                                    }
                                });
                            }
                            // A bound set point is used only when its funcType fits the current
                            // mode, except tempSet, which applies in any mode.
                            if (Objects.equals(funcType, "coTempSet") && getCurrentModeType().getMain().equals(ModeType.REFRIGERATION.getMain())) {
                                Optional<PropertyMetadata> propertyMetadata = d.getPropertyMetadataWithId(sPropertyId);
                                propertyMetadata.ifPresent(v -> {
                                    if (v.getValue() != null) {
                                        tempSet.set(v.getValue());
                                    }
                                });

                            } else if (Objects.equals(funcType, "heTempSet") && getCurrentModeType().getMain().equals(ModeType.HEATING.getMain())) {
                                d.getPropertyMetadataWithId(sPropertyId).ifPresent(v -> {
                                    if (v.getValue() != null) {
                                        tempSet.set(v.getValue());
                                    }
                                });
                            } else if (Objects.equals(funcType, "tempSet")) {
                                d.getPropertyMetadataWithId(sPropertyId).ifPresent(v -> {
                                    if (v.getValue() != null) {
                                        tempSet.set(v.getValue());
                                    }
                                });

                            }
                            // Bindings only supply equipment status when deviceLink found none,
                            // and the first matching binding sets hasTopCapacity, so later
                            // equipment bindings on the same device are skipped.
                            if (!hasTopCapacity.get() && Objects.equals(funcType, "topEquipStat")) {
                                hasTopCapacity.set(true);
                                if (this.deviceType != null && !this.deviceType.equals("topEquipStat")) {
                                    hasTopCapacityConflict.set(true);
                                } else {
                                    this.deviceType = "topEquipStat";
                                }
                                d.getPropertyMetadataWithId(sPropertyId).ifPresent(v -> {
                                    if (v.getValue() == null) {
                                        return;
                                    }
                                    if (v.getMetaDataType() instanceof BooleanType) {
                                        boolean value = Boolean.parseBoolean(String.valueOf(v.getValue()));
                                        if (value) {
                                            topEquipStat.set(true);
                                        }
                                    } else if (new BigDecimal(String.valueOf(v.getValue())).intValue() == 1) {
                                        topEquipStat.set(true);
                                    }
                                });
                            }
                            if (!hasTopCapacity.get() && (Objects.equals(funcType, "frEquipStat") || Objects.equals(funcType, "auxiliaryHot") || Objects.equals(funcType, "frEquipStatFCool"))) {
                                hasTopCapacity.set(true);
                                if (this.deviceType != null && !this.deviceType.equals("frEquipStat")) {
                                    hasTopCapacityConflict.set(true);
                                } else {
                                    this.deviceType = "frEquipStat";
                                }
                                d.getPropertyMetadataWithId(sPropertyId).ifPresent(v -> {
                                    if (v.getValue() == null) {
                                        return;
                                    }
                                    if (v.getMetaDataType() instanceof BooleanType) {
                                        boolean value = Boolean.parseBoolean(String.valueOf(v.getValue()));
                                        if (value) {
                                            frEquipStat.set(true);
                                        }
                                    } else if (new BigDecimal(String.valueOf(v.getValue())).intValue() == 1) {
                                        frEquipStat.set(true);
                                    }
                                });
                            }


                        }

                    }
                    // Last fallback: the device's own topEquipStat, frEquipStat and equipStat
                    // properties. Having both topEquipStat and frEquipStat marks a conflict. These
                    // two values are read only as booleans, so a numeric "1" counts as off here.
                    if (!hasTopCapacity.get()) {
                        d.getPropertyMetadataWithId("topEquipStat").ifPresent(v -> {
                            hasTopCapacity.set(true);
                            if (this.deviceType != null && !this.deviceType.equals("topEquipStat")) {
                                hasTopCapacityConflict.set(true);
                            } else {
                                this.deviceType = "topEquipStat";
                            }
                            if (v.getValue() != null) {
                                boolean value = Boolean.parseBoolean(String.valueOf(v.getValue()));
                                if (value) topEquipStat.set(true);
                            }
                        });
                        d.getPropertyMetadataWithId("frEquipStat").ifPresent(v -> {
                            hasTopCapacity.set(true);
                            if (this.deviceType != null && !this.deviceType.equals("frEquipStat")) {
                                hasTopCapacityConflict.set(true);
                            } else {
                                this.deviceType = "frEquipStat";
                            }
                            if (v.getValue() != null) {
                                boolean value = Boolean.parseBoolean(String.valueOf(v.getValue()));
                                if (value) frEquipStat.set(true);
                            }
                        });
                        // equipStat always marks a conflict, so the device is put in both lists
                        // with type ALL. A true boolean turns both stats on. An integer value with
                        // capabilities is decoded through the capability named topEquipStat or
                        // frEquipStat, and a result of 1 means on.
                        d.getPropertyMetadataWithId("equipStat").ifPresent(v -> {
                            hasTopCapacity.set(true);
                            hasTopCapacityConflict.set(true);
                            if (v.getMetaDataType() instanceof BooleanType) {
                                if (v.getValue() != null) {
                                    boolean value = Boolean.parseBoolean(String.valueOf(v.getValue()));
                                    if (value) {
                                        topEquipStat.set(true);
                                        frEquipStat.set(true);
                                    }
                                }
                            }
                            if (v.getMetaDataType() instanceof IntType) {
                                if (v.getValue() != null && !v.getCapabilities().isEmpty()) {
                                    hasTopCapacity.set(true);
                                    if (v.getCapabilities().get("topEquipStat") != null) {
                                        int value = v.getCapabilities().get("topEquipStat").getValue(v.getValue());
                                        if (value == 1) {
                                            topEquipStat.set(true);
                                        }
                                    }
                                    if (v.getCapabilities().get("frEquipStat") != null) {
                                        int value = v.getCapabilities().get("frEquipStat").getValue(v.getValue());
                                        if (value == 1) {
                                            frEquipStat.set(true);
                                        }
                                    }
                                }
                            }
                        });

                    }
                    // Devices with no dew point from any source are not controlled and add nothing
                    // to the area's worst values.
                    if (dewpoint.get() != null) {
                        // A device with a dew point but no equipment capacity of any kind still
                        // adds its board temperature and dew point to both the top and floor worst
                        // values, without being placed in either list.
                        if (!hasTopCapacityConflict.get()) {
                            if (this.deviceType == null) {
                                floorWorstBoardTemp.set(computation(floorWorstBoardTemp, boardTempValue.get()));
                                floorDewpoint.set(computation(floorDewpoint, dewpoint.get()));
                                topWorstBoardTemp.set(computation(topWorstBoardTemp, boardTempValue.get()));
                                topDewpoint.set(computation(topDewpoint, dewpoint.get()));
                            }
                        }
                        // Floor-only devices and conflicting devices go in the floor list. A
                        // conflicting device gets a separate TempControlInfo in each list, so its
                        // top and floor condensation flags are tracked apart.
                        if (hasTopCapacityConflict.get() || Objects.equals(this.deviceType, "frEquipStat")) {
                            TempControlInfo info = new TempControlInfo();
                            info.deviceId = d.getDeviceId();
                            info.boardTempValue = boardTempValue.get();
                            info.dewpoint = dewpoint.get();
                            info.temp = temp.get();
                            info.tempSet = tempSet.get();
                            info.dewProOffset = dewProOffset.get();
                            info.secOffset = secOffset.get();
                            info.topEquipStat = topEquipStat.get();
                            info.frEquipStat = frEquipStat.get();
                            if (hasTopCapacityConflict.get()) {
                                info.type = TempControlInfo.EquipStatType.ALL;
                            } else {
                                info.type = TempControlInfo.EquipStatType.FLOOR;
                            }
                            floorDevices.add(info);
                            floorWorstBoardTemp.set(computation(floorWorstBoardTemp, info.boardTempValue));
                            floorDewpoint.set(computation(floorDewpoint, info.dewpoint));
                        }
                        if (hasTopCapacityConflict.get() || Objects.equals(this.deviceType, "topEquipStat")) {
                            TempControlInfo info = new TempControlInfo();
                            info.deviceId = d.getDeviceId();
                            info.boardTempValue = boardTempValue.get();
                            info.dewpoint = dewpoint.get();
                            info.temp = temp.get();
                            info.tempSet = tempSet.get();
                            info.dewProOffset = dewProOffset.get();
                            info.secOffset = secOffset.get();
                            info.topEquipStat = topEquipStat.get();
                            info.frEquipStat = frEquipStat.get();
                            if (hasTopCapacityConflict.get()) {
                                info.type = TempControlInfo.EquipStatType.ALL;
                            } else {
                                info.type = TempControlInfo.EquipStatType.TOP;
                            }
                            topDevices.add(info);
                            topWorstBoardTemp.set(computation(topWorstBoardTemp, info.boardTempValue));
                            topDewpoint.set(computation(topDewpoint, info.dewpoint));
                        }
                    }
                });

                // Fills missing board temperatures for the top list. A known area worst value is
                // reused. Otherwise the hex devices of type default or top are tried, then the
                // energy devices on the path. For example, with no board readings and hex devices
                // giving 17.8, the first device gets 17.8, the worst becomes 17.8, and every later
                // device reuses it.
                for (TempControlInfo info : topDevices) {
                    Device d = hmiController.getDevices().get(info.deviceId);
                    // Devices that left the controller during the pass are skipped and keep a null
                    // board temperature.
                    if (d == null) continue;
                    if (topWorstBoardTemp.get() != -1024.0 && info.boardTempValue == null) {
                        info.boardTempValue = topWorstBoardTemp.get();
                    }
                    if (topWorstBoardTemp.get() == -1024.0 && info.boardTempValue == null) {
                        info.boardTempValue = getHexWorstBoardTemp(hexList, "top");
                        if (info.boardTempValue == null) {
                            info.boardTempValue = getEnergyWorstBoardTemp(getEnergyController().getRolePathDevices(entry.getKey(), "energy"));
                        }
                    }
                    // Folding the filled value back in means only the first device of the list
                    // queries the hex and energy fallbacks when those return a value.
                    topWorstBoardTemp.set(computation(topWorstBoardTemp, info.boardTempValue));
                }
                // Same fill for the floor list, using hex devices of type default or floor.
                for (TempControlInfo info : floorDevices) {
                    Device d = hmiController.getDevices().get(info.deviceId);
                    if (d == null) continue;
                    if (floorWorstBoardTemp.get() != -1024.0 && info.boardTempValue == null) {
                        info.boardTempValue = floorWorstBoardTemp.get();
                    }
                    if (floorWorstBoardTemp.get() == -1024.0 && info.boardTempValue == null) {
                        info.boardTempValue = getHexWorstBoardTemp(hexList, "floor");
                        if (info.boardTempValue == null) {
                            info.boardTempValue = getEnergyWorstBoardTemp(getEnergyController().getRolePathDevices(entry.getKey(), "energy"));
                        }
                    }
                    floorWorstBoardTemp.set(computation(floorWorstBoardTemp, info.boardTempValue));
                }

                topDevices.forEach(tempControlInfo -> {

                    Device d = hmiController.getDevices().get(tempControlInfo.deviceId);
                    if (d == null) {
                        return;
                    }
                    // dewProOffset raises the condensation limit and defaults to 0 when the device
                    // has none.
                    float offset = tempControlInfo.dewProOffset == null ? 0 : new BigDecimal(String.valueOf(tempControlInfo.dewProOffset)).floatValue();
                    // 沿用上次的凝露状态，回差才能生效
                    if (lastInfos != null) {
                        lastInfos.get("top").stream().filter(last -> Objects.equals(last.deviceId, tempControlInfo.deviceId)).findFirst().ifPresent(last -> tempControlInfo.tCondensation = last.tCondensation);
                    }
                    // Condensation needs both area values. Example with a dew point of 15 and an
                    // offset of 2: a board temperature of 17 sets the flag, 17.3 keeps a set flag,
                    // and 17.5 clears it. When either value is missing, the carried flag is kept.
                    if (topWorstBoardTemp.get() != -1024.0 && topDewpoint.get() != -1024.0) {
                        if (Float.parseFloat(String.valueOf(topWorstBoardTemp.get())) <= Float.parseFloat(String.valueOf(topDewpoint.get())) + offset) {
                            tempControlInfo.tCondensation = true;
                        } else if (tempControlInfo.tCondensation) {
                            if (Float.parseFloat(String.valueOf(topWorstBoardTemp.get())) >= Float.parseFloat(String.valueOf(topDewpoint.get())) + offset + hysteresis) {
                                tempControlInfo.tCondensation = false;
                            }
                        }
                    }
                    // Devices whose external-sensor setting flags them, per checkIsControlNtc,
                    // receive the area's worst top board temperature.
                    if (topWorstBoardTemp.get() != -1024.0) {
                        if (checkIsControlNtc(d)) {
                            hmiController.setNTCTemp(d, topWorstBoardTemp.floatValue());
                        }
                    }
                    // Condensation while cooling. If any hex device of type default or top reports
                    // a return temperature below its threshold, or, lacking a return temperature,
                    // a supply temperature that is still below it after adding 2, the device's
                    // outputs are left as they are. For example, with a threshold of 20, a supply
                    // of 17.5 (19.5 < 20) leaves them, while a return of 21 turns top off and
                    // dehumidification on.
                    if (tempControlInfo.tCondensation && getCurrentModeType().getMain().equals(ModeType.REFRIGERATION.getMain())) {
                        AtomicBoolean hasPowerOn = new AtomicBoolean(false);
                        hexList.forEach(e -> {
                            String type = "default";
                            float threshold = coTempMax;
                            boolean hasSetting = e.getDeviceExpand("setting").isPresent();
                            if (hasSetting) {
                                Map setting = (Map) e.getDeviceExpand("setting").get();
                                if (setting.get("type") != null) {
                                    type = String.valueOf(setting.get("type"));
                                }
                                if (setting.get("coTempMax") != null) {
                                    threshold = new BigDecimal(String.valueOf(setting.get("coTempMax"))).floatValue();
                                }
                            }
                            if (!type.equals("default") && !type.equals("top")) {
                                return;
                            }
                            Object sTemp = ReallinksEventBus.hexController.getDefaultSuTemp(e);
                            Object rTemp = ReallinksEventBus.hexController.getDefaultReTemp(e);
                            if (rTemp != null) {
                                if (new BigDecimal(String.valueOf(rTemp)).floatValue() < threshold) {
                                    hasPowerOn.set(true);
                                }
                            } else if (sTemp != null) {
                                if (new BigDecimal(String.valueOf(sTemp)).floatValue() + 2 < threshold) {
                                    hasPowerOn.set(true);
                                }
                            }

                        });
                        if (hasPowerOn.get()) return;

                        hmiController.setTopEquipStat(d, false);
                        hmiController.setDehumiEquipStat(d, true);

                    } else {
                        AtomicBoolean hasPowerOn = new AtomicBoolean(false);
                        // Without condensation, and only when cooling, a hex device of type
                        // default or top whose threshold plus 2 is below the area dew point forces
                        // top off and dehumidification on. With a threshold of 20, a dew point of
                        // 22.5 triggers it and 22 does not.
                        if (getCurrentModeType().getMain().equals(ModeType.REFRIGERATION.getMain())) {
                            hexList.forEach(e -> {
                                String type = "default";
                                float threshold = coTempMax;
                                boolean hasSetting = e.getDeviceExpand("setting").isPresent();
                                if (hasSetting) {
                                    Map setting = (Map) e.getDeviceExpand("setting").get();
                                    if (setting.get("coTempMax") != null) {
                                        threshold = new BigDecimal(String.valueOf(setting.get("coTempMax"))).floatValue();
                                    }
                                    if (setting.get("type") != null) {
                                        type = String.valueOf(setting.get("type"));
                                    }
                                }
                                if (!type.equals("default") && !type.equals("top")) {
                                    return;
                                }
                                // topDewpoint is known here because every device in the top list
                                // had a dew point when it was added.
                                float dewpointTemp = Float.parseFloat(String.valueOf(topDewpoint.get()));
                                if (dewpointTemp > threshold + dewProOffsetDefaultValue) {
                                    hasPowerOn.set(true);
                                }

                            });

                        }
                        if (hasPowerOn.get()) {
                            hmiController.setTopEquipStat(d, false);
                            hmiController.setDehumiEquipStat(d, true);
                            return;

                        } else {
                            // Dehumidification is turned off on this path in every mode, and it
                            // happens before the temperature check, so it applies even when
                            // temperature or set point is missing.
                            hmiController.setDehumiEquipStat(d, false);

                            // Without both a temperature and a set point the top output keeps its
                            // last state.
                            if (tempControlInfo.temp != null && tempControlInfo.tempSet != null) {
                                float temp = Float.parseFloat(String.valueOf(tempControlInfo.temp));
                                float tempSet = Float.parseFloat(String.valueOf(tempControlInfo.tempSet));
                                // secOffset is the wider band used for conflicting devices when
                                // heating; it defaults to 3.
                                float secOffset = tempControlInfo.secOffset == null ? 3f : new BigDecimal(String.valueOf(tempControlInfo.secOffset)).floatValue();
                                //制冷或者制冷除湿
                                if (getCurrentModeType().getMain().equals(ModeType.REFRIGERATION.getMain())) {
                                    // Cooling band example with a set point of 26: on at 26.5 or
                                    // above, off below 26, unchanged from 26 up to 26.5.
                                    if (temp >= tempSet + hysteresis) {
                                        hmiController.setTopEquipStat(d, true);
                                    }
                                    if (temp < tempSet) {
                                        hmiController.setTopEquipStat(d, false);
                                    }
                                } else {
                                    // Heating band for top-only devices, for example with a set
                                    // point of 22: on at 21.5 or below, off above 22.
                                    if (tempControlInfo.type != TempControlInfo.EquipStatType.ALL) {
                                        if (temp <= tempSet - hysteresis) {
                                            hmiController.setTopEquipStat(d, true);
                                        }
                                        if (temp > tempSet) {
                                            hmiController.setTopEquipStat(d, false);
                                        }
                                    } else {
                                        // Conflicting devices use a wider band when heating, for
                                        // example with a set point of 24 and secOffset 3: on at 21
                                        // or below, off above 23.5, unchanged in between.
                                        if (temp <= tempSet - secOffset) {
                                            hmiController.setTopEquipStat(d, true);
                                        }
                                        if (temp > tempSet - hysteresis) {
                                            hmiController.setTopEquipStat(d, false);
                                        }
                                    }
                                }

                            }
                        }
                    }


                });
                // Floor control follows the same steps as top control, using the floor worst
                // values and the fCondensation flag carried over from the previous floor list.
                floorDevices.forEach(tempControlInfo -> {
                    Device d = hmiController.getDevices().get(tempControlInfo.deviceId);
                    if (d == null) {
                        return;
                    }
                    float offset = tempControlInfo.dewProOffset == null ? 0 : new BigDecimal(String.valueOf(tempControlInfo.dewProOffset)).floatValue();
                    if (lastInfos != null) {
                        lastInfos.get("floor").stream().filter(last -> Objects.equals(last.deviceId, tempControlInfo.deviceId)).findFirst().ifPresent(last -> tempControlInfo.fCondensation = last.fCondensation);
                    }
                    if (floorWorstBoardTemp.get() != -1024.0 && floorDewpoint.get() != -1024.0) {
                        if (Float.parseFloat(String.valueOf(floorWorstBoardTemp.get())) <= Float.parseFloat(String.valueOf(floorDewpoint.get())) + offset) {
                            tempControlInfo.fCondensation = true;
                        } else if (tempControlInfo.fCondensation) {
                            if (Float.parseFloat(String.valueOf(floorWorstBoardTemp.get())) >= Float.parseFloat(String.valueOf(floorDewpoint.get())) + offset + hysteresis) {
                                tempControlInfo.fCondensation = false;
                            }
                        }
                    }
                    if (floorWorstBoardTemp.get() != -1024.0) {
                        if (checkIsControlNtc(d)) {
                            hmiController.setNTCTemp(d, floorWorstBoardTemp.floatValue());
                        }
                    }
                    // Condensation while cooling. The same hex check as for top decides whether to
                    // leave the outputs alone; otherwise floor, auxiliary heat and floor cooling
                    // are all turned off. Hex devices of type default or floor take part.
                    if (tempControlInfo.fCondensation && getCurrentModeType().getMain().equals(ModeType.REFRIGERATION.getMain())) {
                        AtomicBoolean hasPowerOn = new AtomicBoolean(false);
                        hexList.forEach(e -> {
                            String type = "default";
                            float threshold = coTempMax;
                            boolean hasSetting = e.getDeviceExpand("setting").isPresent();
                            if (hasSetting) {
                                Map setting = (Map) e.getDeviceExpand("setting").get();
                                if (setting.get("type") != null) {
                                    type = String.valueOf(setting.get("type"));
                                }
                                if (setting.get("coTempMax") != null) {
                                    threshold = new BigDecimal(String.valueOf(setting.get("coTempMax"))).floatValue();
                                }
                            }
                            if (!type.equals("default") && !type.equals("floor")) {
                                return;
                            }
                            Object sTemp = ReallinksEventBus.hexController.getDefaultSuTemp(e);
                            Object rTemp = ReallinksEventBus.hexController.getDefaultReTemp(e);

                            if (rTemp != null) {
                                if (new BigDecimal(String.valueOf(rTemp)).floatValue() < threshold) {
                                    hasPowerOn.set(true);
                                }
                            } else if (sTemp != null) {
                                if (new BigDecimal(String.valueOf(sTemp)).floatValue() + 2 < threshold) {
                                    hasPowerOn.set(true);
                                }
                            }

                        });
                        if (hasPowerOn.get()) return;

                        hmiController.setFREquipStat(d, false);
                        hmiController.setAuxiliaryHotEquipStat(d, false);
                        hmiController.setFrEquipStatFCool(d, false);

                    } else {
                        AtomicBoolean hasPowerOn = new AtomicBoolean(false);
                        // Without condensation and only when cooling, the threshold is coTempMin
                        // (default 16). For example, a floor dew point of 18.5 exceeds 16 + 2 and
                        // forces all three floor outputs off.
                        if (getCurrentModeType().getMain().equals(ModeType.REFRIGERATION.getMain())) {
                            hexList.forEach(e -> {
                                String type = "default";
                                float threshold = coTempMin;
                                boolean hasSetting = e.getDeviceExpand("setting").isPresent();
                                if (hasSetting) {
                                    Map setting = (Map) e.getDeviceExpand("setting").get();
                                    if (setting.get("coTempMin") != null) {
                                        threshold = new BigDecimal(String.valueOf(setting.get("coTempMin"))).floatValue();
                                    }
                                    if (setting.get("type") != null) {
                                        type = String.valueOf(setting.get("type"));
                                    }
                                }
                                if (!type.equals("default") && !type.equals("floor")) {
                                    return;
                                }
                                float dewpointTemp = Float.parseFloat(String.valueOf(floorDewpoint.get()));
                                if (dewpointTemp > threshold + dewProOffsetDefaultValue) {
                                    hasPowerOn.set(true);
                                }

                            });

                        }
                        if (hasPowerOn.get()) {
                            hmiController.setFREquipStat(d, false);
                            hmiController.setAuxiliaryHotEquipStat(d, false);
                            hmiController.setFrEquipStatFCool(d, false);
                            return;

                        } else {
                            // Unlike the top path, nothing here resets dehumidification, and
                            // missing temperature or set point leaves every floor output
                            // unchanged.
                            if (tempControlInfo.temp != null && tempControlInfo.tempSet != null) {
                                float temp = Float.parseFloat(String.valueOf(tempControlInfo.temp));
                                float tempSet = Float.parseFloat(String.valueOf(tempControlInfo.tempSet));
                                float secOffset = tempControlInfo.secOffset == null ? 3f : new BigDecimal(String.valueOf(tempControlInfo.secOffset)).floatValue();
                                //制冷或者制冷除湿
                                if (getCurrentModeType().getMain().equals(ModeType.REFRIGERATION.getMain())) {
                                    // Auxiliary heat is forced off before the band checks, so
                                    // between the set point and the set point plus 0.5 it ends up
                                    // off instead of holding its last state, while the floor
                                    // output holds.
                                    hmiController.setAuxiliaryHotEquipStat(d, false);
                                    if (tempControlInfo.type != TempControlInfo.EquipStatType.ALL) {
                                        if (temp >= tempSet + hysteresis) {
                                            hmiController.setFREquipStat(d, true);
                                        }
                                        if (temp < tempSet) {
                                            hmiController.setFREquipStat(d, false);
                                        }
                                    } else {
                                        // Conflicting devices use the wider cooling band, for
                                        // example with a set point of 26 and secOffset 3: floor on
                                        // at 29 or above, off below 26.5.
                                        if (temp >= tempSet + secOffset) {
                                            hmiController.setFREquipStat(d, true);
                                        }
                                        if (temp < tempSet + hysteresis) {
                                            hmiController.setFREquipStat(d, false);
                                        }
                                    }
                                    if (temp >= tempSet + hysteresis) {
                                        hmiController.setAuxiliaryHotEquipStat(d, true);
                                        hmiController.setFrEquipStatFCool(d, true);
                                    }
                                    if (temp < tempSet) {
                                        hmiController.setAuxiliaryHotEquipStat(d, false);
                                        hmiController.setFrEquipStatFCool(d, false);
                                    }
                                } else {
                                    // Heating switches floor, auxiliary heat and floor cooling
                                    // together. For example, with a set point of 22, all three go
                                    // on at 21.5 or below and off above 22.
                                    if (temp <= tempSet - hysteresis) {
                                        hmiController.setFREquipStat(d, true);
                                        hmiController.setAuxiliaryHotEquipStat(d, true);
                                        hmiController.setFrEquipStatFCool(d, true);
                                    }
                                    if (temp > tempSet) {
                                        hmiController.setFREquipStat(d, false);
                                        hmiController.setAuxiliaryHotEquipStat(d, false);
                                        hmiController.setFrEquipStatFCool(d, false);
                                    }

                                }
                            }
                        }
                    }

                });

                // The lists are printed through the toString that @Data generates for
                // TempControlInfo.
                XLog.i("topinfo->\n" + topDevices);
                XLog.i("floorinfo->\n" + floorDevices);

            }
        } catch (Exception e) {
            // Any exception stops the remaining area groups for this call. The current group's
            // entry in pathInfos has already been replaced by its partly filled lists.
            XLog.e("HMIPolicy process exception->", e);
        }

        // The result is true whether or not the pass completed.
        return true;
    }

    /**
     * Returns the larger of the running value and the new value, treating -1024 as "unset" and
     * null as "nothing to add". For example, -1024 and "18.5" give 18.5, 18.5 and 17 give 18.5,
     * and 18.5 and null give 18.5. A non-numeric value throws NumberFormatException.
     */
    private float computation(AtomicDouble worst, Object value) {
        if (value != null) {
            float temp = new BigDecimal(String.valueOf(value)).floatValue();
            if (worst.get() == -1024.0) {
                return temp;
            }
            if (worst.get() < temp) {
                return temp;
            }
        }
        return worst.floatValue();
    }


    /**
     * Estimates a board temperature from hex devices whose setting type is default or equals type,
     * and returns the highest estimate as a Float, or null when none gives one. Both supply and
     * return are averaged; with supply only, the estimate is supply + 1; with return only, it is
     * return - 1.
     */
    private Object getHexWorstBoardTemp(ArrayList<Device> devices, String type) {
        AtomicDouble worst = new AtomicDouble(-1024.0);
        devices.forEach(device -> {
            String t = "default";
            if (device.getDeviceExpand("setting").isPresent()) {
                Map setting = (Map) device.getDeviceExpand("setting").get();
                if (setting.get("type") != null) {
                    t = String.valueOf(setting.get("type"));
                }
            }
            if (!t.equals("default") && !t.equals(type)) {
                return;
            }
            Float value = null;
            Object suTmp = ReallinksEventBus.hexController.getDefaultSuTemp(device);
            Object reTmp = ReallinksEventBus.hexController.getDefaultReTemp(device);
            if (suTmp != null && reTmp != null) {
                // divide keeps the scale of the sum with HALF_UP rounding. For example, 16.0 and
                // 19.5 sum to 35.5, and half of that is 17.75, which rounds to 17.8.
                value = new BigDecimal(String.valueOf(suTmp)).add(new BigDecimal(String.valueOf(reTmp))).divide(new BigDecimal(2), RoundingMode.HALF_UP).floatValue();

            } else if (suTmp != null) {
                value = new BigDecimal(String.valueOf(suTmp)).add(new BigDecimal(1)).floatValue();

            } else if (reTmp != null) {
                value = new BigDecimal(String.valueOf(reTmp)).subtract(new BigDecimal(1)).floatValue();
            }
            if (value != null) {
                if (worst.floatValue() < value) {
                    worst.set(value);
                }
            }

        });
        // -1024 can only remain when no device produced an estimate, so it maps to null and tells
        // the caller to try the energy devices.
        return worst.get() == -1024 ? null : (float) worst.get();

    }

    /**
     * Same estimate as the hex version, over energy devices, with no setting-type filter.
     */
    private Object getEnergyWorstBoardTemp(ArrayList<Device> devices) {
        AtomicDouble worst = new AtomicDouble(-1024);
        devices.forEach(device -> {
            Float value = null;
            Object suTmp = ReallinksEventBus.energyController.getDefaultSuTemp(device);
            Object reTmp = ReallinksEventBus.energyController.getDefaultReTemp(device);
            if (suTmp != null && reTmp != null) {
                value = new BigDecimal(String.valueOf(suTmp)).add(new BigDecimal(String.valueOf(reTmp))).divide(new BigDecimal(2), RoundingMode.HALF_UP).floatValue();
            } else if (suTmp != null) {
                value = new BigDecimal(String.valueOf(suTmp)).add(new BigDecimal(1)).floatValue();

            } else if (reTmp != null) {
                value = new BigDecimal(String.valueOf(reTmp)).subtract(new BigDecimal(1)).floatValue();
            }
            if (value != null) {
                if (worst.floatValue() < value) {
                    worst.set(value);
                }
            }

        });
        return worst.get() == -1024 ? null : (float) worst.get();

    }

    /**
     * True when extSensor is present and not true, or when extSensorSet has a non-zero integer
     * part. extSensorSet is checked only if extSensor did not already decide. A non-numeric
     * extSensorSet throws, which ends the pass in process.
     */
    private boolean checkIsControlNtc(Device device) {
        AtomicBoolean isNtc = new AtomicBoolean(false);
        device.getPropertyMetadataWithId("extSensor").ifPresent(p -> {
            if (p.getValue() != null) {
                if (!Boolean.parseBoolean(String.valueOf(p.getValue()))) {
                    isNtc.set(true);
                }
            }
        });
        if (!isNtc.get()) {
            device.getPropertyMetadataWithId("extSensorSet").ifPresent(p -> {
                if (p.getValue() != null) {
                    String value = String.valueOf(p.getValue());
                    int v = new BigDecimal(value).intValue();
                    if (v != 0) {
                        isNtc.set(true);
                    }
                }
            });
        }
        return isNtc.get();
    }

    /**
     * The policy runs only for HMI policy input, while a mode is set whose main type is not
     * ventilate and whose full form is not dehumidify, and while the system switch is on.
     */
    @Override
    public boolean matches(PolicyMode input) {
        return input.getType().equals(PolicyType.HMI) && getCurrentModeType() != null && !getCurrentModeType().getMain().equals(ModeType.VENTILATE.getMain()) && !Objects.equals(getCurrentModeType().toStr(), ModeType.DEHUMIDITY.toStr()) && getCurrentSysSwitch();
    }


    @Data
    public static class TempControlInfo {
        /**
         * Board temperature, dew point, temperature, set point and offsets are kept as raw
         * property values and parsed as numbers only when used.
         */
        private Object boardTempValue;
        private Object dewpoint;
        private Object temp;
        private Object tempSet;
        private Object dewProOffset;
        private Object secOffset;
        private boolean topEquipStat = false;
        private boolean frEquipStat = false;
        /**
         * Top and floor condensation flags. They are held per list entry, so a device in both
         * lists keeps them separately.
         */
        private boolean tCondensation = false;
        private boolean fCondensation = false;
        private boolean flCoolCondensation = false;
        private String deviceId = null;

        /**
         * How the device was placed: ALL when it drives both kinds of output or reported
         * equipStat, TOP or FLOOR otherwise. NONE remains only on instances that were never
         * classified.
         */
        private EquipStatType type = EquipStatType.NONE;

        enum EquipStatType {
            NONE,
            ALL,
            TOP,
            FLOOR
        }
    }
}
