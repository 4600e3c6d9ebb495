/*
 * Runs the fresh-air control pass for refrigeration mode over every fresh-air device that is
 * available in the current mode and not switched off. The pass has three stages. First, per
 * device, it toggles suAirDhSetRate and suAirRhSwitch from the supply dew point (or the supply
 * temperature), and at most every two minutes picks the return or fresh air valve from the dew
 * points of the terminals in the device's areas. Then it drives suAirTemp toward suAirTarTempAlone
 * with a per-device PID that sets wwwSetRate. Finally it averages the humidity of the
 * tempHumiSensor devices and switches suAirDhSwitch from that average. Any exception ends the pass
 * early and is only logged.
 */
package com.jalnedex.edgehvac.hvac.computation.policy.action;

import com.elvishew.xlog.XLog;
import com.jalnedex.edgehvac.core.device.Device;
import com.jalnedex.edgehvac.core.metadata.PropertyMetadata;
import com.jalnedex.edgehvac.hvac.business.FreshAirController;
import com.jalnedex.edgehvac.hvac.business.HMIController;
import com.jalnedex.edgehvac.hvac.business.ReallinksEventBus;
import com.jalnedex.edgehvac.hvac.common.ModeType;
import com.jalnedex.edgehvac.hvac.common.PIDAlgo;
import com.jalnedex.edgehvac.hvac.common.utils.CommonUtils;
import com.jalnedex.edgehvac.hvac.computation.policy.model.PolicyMode;
import com.jalnedex.edgehvac.hvac.computation.policy.model.PolicyType;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;
import java.util.stream.Collectors;

public class FreshAirCoPolicy extends Policy {
    /**
     * Per-device flag for the current check: it is reset to false before the terminal scan and set
     * to true when any terminal's dew point exceeds the protection dew point.
     */
    private final HashMap<String, Boolean> lockMap = new HashMap<>();
    /**
     * PID controller per device id, created lazily by getAlgo and replaced when the main type of
     * the mode changes.
     */
    private final HashMap<String, PIDAlgo> algos = new HashMap<>();

    @Override
    public boolean matches(PolicyMode mode) {
        // Applies only to FRESHAIRCO policies while a mode is set and its main type is
        // refrigeration; the null check keeps getMain from being called when there is no mode.
        return mode.getType().equals(PolicyType.FRESHAIRCO) && getCurrentModeType() != null && getCurrentModeType().getMain().equals(ModeType.REFRIGERATION.getMain());
    }

    /**
     * Time in milliseconds of the last area dew-point check per device id; it is kept across
     * passes and limits that check to once per 120 seconds per device.
     */
    private final HashMap<String, Long> timestamps = new HashMap<>();

    @Override
    public Boolean process(PolicyMode mode) {
        try {
            HashMap freshAir = getProductService().getProperties().getFreshAir();
            FreshAirController freshAirController = (FreshAirController) getFreshAirController();
            HMIController hmiController = (HMIController) getHMIController();
            // Target supply dew point, truncated to an int, so a setting of 14.7 gives 14.
            int tar = new BigDecimal(String.valueOf(freshAir.get("suAirTarDewP"))).intValue();
            freshAirController.getDevices().values().stream().filter(item -> {
                boolean disable = item.getPropertyMetadataWithId("switch").isPresent() && Objects.equals(item.getPropertyMetadataWithId("switch").get().getValue(), false);
                return item.isAvailable(getCurrentModeType().toStr()) && !disable;
            }).forEach(item -> {
                // Records that a dew-point path applied, so the supply temperature fallback below
                // runs only when neither suAirDewP nor both suAirTemp and suAirHumi exist.
                AtomicBoolean hasDewpoint = new AtomicBoolean(false);
                //根据送风露点切换 suAirDhSetRate 与 suAirRhSwitch
                item.getPropertyMetadataWithId("suAirDewP").ifPresent(metadata -> {
                    hasDewpoint.set(true);
                    float val = new BigDecimal(String.valueOf(metadata.getValue())).floatValue();
                    // Hysteresis around the target: above tar turns suAirDhSetRate on and
                    // suAirRhSwitch off, at or below tar - 2 does the reverse, and values between
                    // leave both unchanged; with tar 14, readings of 15 and 12 switch, while 13
                    // keeps the last state.
                    if (val > tar) {
                        freshAirController.setSuAirDhSetRate(item, true);
                        freshAirController.setSuAirRhSwitch(item, false);
                    } else if (val <= tar - 2) {
                        freshAirController.setSuAirDhSetRate(item, false);
                        freshAirController.setSuAirRhSwitch(item, true);
                    }
                });
                //无露点时由送风温湿度计算露点
                if (!item.getPropertyMetadataWithId("suAirDewP").isPresent()) {
                    item.getPropertyMetadataWithId("suAirTemp").ifPresent(sup -> {
                        item.getPropertyMetadataWithId("suAirHumi").ifPresent(hum -> {
                            // Set as soon as both properties exist, even when a value is null, so
                            // a null reading skips both the switching here and the temperature
                            // fallback.
                            hasDewpoint.set(true);
                            Object tempValue = sup.getValue();
                            Object humValue = hum.getValue();
                            if (tempValue != null && humValue != null) {
                                float val = CommonUtils.getDewpoint(new BigDecimal(String.valueOf(tempValue)).doubleValue(), new BigDecimal(String.valueOf(humValue)).doubleValue()).floatValue();
                                if (val > tar) {
                                    freshAirController.setSuAirDhSetRate(item, true);
                                    freshAirController.setSuAirRhSwitch(item, false);
                                } else if (val <= tar - 2) {
                                    freshAirController.setSuAirDhSetRate(item, false);
                                    freshAirController.setSuAirRhSwitch(item, true);
                                }
                            }
                        });
                    });
                }
                //无法得到露点时按送风温度判断
                if (!hasDewpoint.get()) {
                    // Without both temperature values, this return skips the rest of this device,
                    // including the area valve check and its timestamp update, and moves on to the
                    // next device.
                    if (!(item.getPropertyMetadataWithId("suAirTemp").isPresent() && (item.getPropertyMetadataWithId("suAirTemp").get().getValue() != null) && item.getPropertyMetadataWithId("suAirTarTempAlone").isPresent() && (item.getPropertyMetadataWithId("suAirTarTempAlone").get().getValue() != null))) {
                        return;
                    }
                    float curTemp = new BigDecimal(String.valueOf(item.getPropertyMetadataWithId("suAirTemp").get().getValue())).floatValue();
                    float tarTemp = new BigDecimal(String.valueOf(item.getPropertyMetadataWithId("suAirTarTempAlone").get().getValue())).floatValue();
                    int deadband = 2;
                    // Same switching as the dew-point path, but with a band of 2 on each side of
                    // the supply target; with target 18, 21 turns suAirDhSetRate on, 15 turns it
                    // off and 17 changes nothing.
                    if (curTemp > tarTemp + deadband) {
                        freshAirController.setSuAirDhSetRate(item, true);
                        freshAirController.setSuAirRhSwitch(item, false);
                    } else if (curTemp < tarTemp - deadband) {
                        freshAirController.setSuAirDhSetRate(item, false);
                        freshAirController.setSuAirRhSwitch(item, true);
                    }
                }
                //区域露点每台新风机最多每2分钟检查一次
                Long timestamp = timestamps.get(item.getDeviceId());
                // The first time a device is seen, its time is recorded and the check runs at
                // once; later passes return early until 120000 ms have elapsed, then refresh the
                // stamp and run.
                if (timestamp == null) {
                    timestamps.put(item.getDeviceId(), System.currentTimeMillis());
                } else {
                    if (System.currentTimeMillis() - timestamp < 120 * 1000) {
                        return;
                    } else {
                        timestamps.put(item.getDeviceId(), System.currentTimeMillis());
                    }
                }
                // Only devices with a rolePath expansion get the valve decision; each entry is
                // matched against the areaPath of the HMI terminals.
                if (item.getDeviceExpand("rolePath").isPresent()) {
                    ArrayList<String> rolePath = (ArrayList<String>) item.getDeviceExpand("rolePath").get();

                    // The protection dew point defaults to 22 and is replaced by
                    // setting.proDewpoint when a setting expansion exists.
                    float proDewpoint = 22f;
                    if (item.getDeviceExpand("setting").isPresent()) {
                        Map<String, Object> setting = (Map<String, Object>) item.getDeviceExpand("setting").get();
                        proDewpoint = new BigDecimal(String.valueOf(setting.get("proDewpoint"))).floatValue();
                    }

                    float finalProDewpoint = proDewpoint;
                    // Cleared before the scan so that a lock from an earlier check does not carry
                    // over.
                    lockMap.put(item.getDeviceId(), false);
                    rolePath.forEach(r -> {
                        hmiController.getDevices().values().stream().filter(d -> Objects.equals(d.getDeviceExpand("areaPath").get(), r)).forEach(terminal -> {
                            boolean contains = terminal.getPropertyMetadataWithId("dewPoint").isPresent();
                            boolean tempContains = terminal.getPropertyMetadataWithId("temperature").isPresent();
                            boolean humContains = terminal.getPropertyMetadataWithId("humidity").isPresent();
                            AtomicReference<Object> dewp = new AtomicReference<>();
                            // Prefers the terminal's own dewPoint and otherwise computes one from
                            // temperature and humidity; a terminal with neither, or with a null
                            // reading, leaves dewp empty and cannot cause a lock.
                            if (contains) {
                                dewp.set(terminal.getPropertyMetadataWithId("dewPoint").get().getValue());
                            } else if (tempContains && humContains) {
                                Object tempValue = terminal.getPropertyMetadataWithId("temperature").get().getValue();
                                Object humValue = terminal.getPropertyMetadataWithId("humidity").get().getValue();
                                if (tempValue != null && humValue != null) {
                                    dewp.set(CommonUtils.getDewpoint(Float.parseFloat(String.valueOf(tempValue)), Float.parseFloat(String.valueOf(humValue))));
                                }

                            }
                            if (dewp.get() != null) {
                                float val = new BigDecimal(String.valueOf(dewp)).floatValue();
                                // One terminal in any listed area above the protection value is
                                // enough to lock the device.
                                if (val > finalProDewpoint) {
                                    lockMap.put(item.getDeviceId(), true);
                                }
                            }

                        });
                    });

                    // A locked device opens the return air valve and closes the fresh air valve;
                    // an unlocked device gets the opposite.
                    boolean lock = lockMap.getOrDefault(item.getDeviceId(), false);
                    if (lock) {
                        freshAirController.setReAirValStat(item, true);
                        freshAirController.setFrAirValStat(item, false);
                    } else {
                        freshAirController.setReAirValStat(item, false);
                        freshAirController.setFrAirValStat(item, true);
                    }

                }
            });

            //调温
            freshAirController.getDevices().values().stream().filter(item -> {
                boolean disable = item.getPropertyMetadataWithId("switch").isPresent() && Objects.equals(item.getPropertyMetadataWithId("switch").get().getValue(), false);
                // Second pass over the devices: the same enable filter, and both supply
                // temperature properties must also exist.
                return item.isAvailable(getCurrentModeType().toStr()) && item.getPropertyMetadataWithId("suAirTemp").isPresent() && item.getPropertyMetadataWithId("suAirTarTempAlone").isPresent() && !disable;
            }).forEach(item -> {
                if (item.getPropertyMetadataWithId("suAirTemp").get().getValue() == null ||
                        item.getPropertyMetadataWithId("suAirTarTempAlone").get().getValue() == null) {
                    return;
                }
                float cur = new BigDecimal(String.valueOf(item.getPropertyMetadataWithId("suAirTemp").get().getValue())).floatValue();
                float tarTemp = new BigDecimal(String.valueOf(item.getPropertyMetadataWithId("suAirTarTempAlone").get().getValue())).floatValue();
                // The PID output for the target and current supply temperature is truncated to an
                // int before it is written as the opening; the controller is built with a 0 to 100
                // range.
                int opening = getAlgo(getCurrentModeType().getMain(), item.getDeviceId()).execute(tarTemp, cur).intValue();
                //设置开度
                freshAirController.setWwwSetRate(item, opening);
            });

            //获取当前湿度
            List<Device> sensors = ReallinksEventBus.hmiController.getDevices().values().stream().filter(item -> item.getMetaExpand("deviceType").get().equals("tempHumiSensor")).collect(Collectors.toList());
            // Humidity from every HMI device whose deviceType is tempHumiSensor and whose value is
            // non-null is summed as a float and counted.
            int count = 0;
            float total = 0;
            for (Device sensor : sensors) {
                if (sensor.getPropertyMetadataWithId("humidity").isPresent()) {
                    PropertyMetadata metadata = sensor.getPropertyMetadataWithId("humidity").get();
                    if (metadata.getValue() != null) {
                        BigDecimal hum = new BigDecimal(String.valueOf(metadata.getValue()));
                        total = new BigDecimal(total).add(hum).floatValue();
                        count++;
                    }
                }
            }
            if (count != 0) {
                // The mean is rounded to one decimal with HALF_UP; readings of 48 and 53 give
                // 50.5.
                BigDecimal totalB = new BigDecimal(total);
                BigDecimal countB = new BigDecimal(count);
                //算术滤波
                float curValue = totalB.divide(countB, 1, RoundingMode.HALF_UP).floatValue();

                Function<Device, Boolean> averageFilter = item -> {
                    boolean disable = item.getPropertyMetadataWithId("switch").isPresent() && Objects.equals(item.getPropertyMetadataWithId("switch").get().getValue(), false);
                    return item.isAvailable(getCurrentModeType().toStr()) && !disable;
                };
                freshAirController.getDevices().values().stream().filter(averageFilter::apply).forEach(item -> {
                    // Band of 50 to 55: below 50 turns suAirDhSwitch off, above 55 turns it on,
                    // and 50.5 from the example leaves every device unchanged; with no readings
                    // this stage is skipped.
                    if (curValue < 50) {
                        freshAirController.setSuAirDhSwitch(item, false);
                    }
                    if (curValue > 55) {
                        freshAirController.setSuAirDhSwitch(item, true);
                    }
                });
            }

        } catch (Exception e) {
            // Devices handled before the exception keep their new settings.
            XLog.e("freshAirCoPolicy process exception->", e);
        }


        // The result is true whether or not the pass failed.
        return true;
    }

    private PIDAlgo getAlgo(String condition, String deviceId) {
        PIDAlgo algo = algos.get(deviceId);
        // A cached controller is discarded when its condition differs from the current main mode,
        // so a mode change restarts control with a new controller that takes the condition
        // argument.
        if (algo != null && !algo.getCondition().equals(getCurrentModeType().getMain())) {
            algo = null;
        }
        if (algo == null) {
            synchronized (PIDAlgo.class) {
                algo = new PIDAlgo();
                algo.setMax(100.0);
                algo.setMin(0.0);
                algo.setCondition(condition);
                algos.put(deviceId, algo);
            }
        }
        return algo;
    }
}
