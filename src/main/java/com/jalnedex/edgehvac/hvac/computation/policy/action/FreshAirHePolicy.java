/*
 * Runs the fresh-air control pass for heating mode in three stages, over every fresh-air device
 * that is available in the current mode and not switched off. It toggles suAirDhSetRate from the
 * supply temperature against its target, drives the supply temperature with a per-device PID that
 * sets wwwSetRate, and switches suAirAhSwitch from the average humidity of the tempHumiSensor
 * devices. Errors in the first stage are logged per device, and any other exception ends the pass
 * and is logged.
 */
package com.jalnedex.edgehvac.hvac.computation.policy.action;

import com.elvishew.xlog.XLog;
import com.jalnedex.edgehvac.core.device.Device;
import com.jalnedex.edgehvac.core.metadata.PropertyMetadata;
import com.jalnedex.edgehvac.hvac.business.FreshAirController;
import com.jalnedex.edgehvac.hvac.business.ReallinksEventBus;
import com.jalnedex.edgehvac.hvac.common.ModeType;
import com.jalnedex.edgehvac.hvac.common.PIDAlgo;
import com.jalnedex.edgehvac.hvac.computation.policy.model.PolicyMode;
import com.jalnedex.edgehvac.hvac.computation.policy.model.PolicyType;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

public class FreshAirHePolicy extends Policy {
    /**
     * PID controller per device id, kept across passes and rebuilt by getAlgo when the main mode
     * changes.
     */
    private final HashMap<String, PIDAlgo> algos = new HashMap<>();

    @Override
    public boolean matches(PolicyMode mode) {

        // Applies only to FRESHAIRHE policies while a mode is set and its main type is heating.
        return mode.getType().equals(PolicyType.FRESHAIRHE) && getCurrentModeType() != null && getCurrentModeType().getMain().equals(ModeType.HEATING.getMain());
    }

    @Override
    public Boolean process(PolicyMode mode) {
        try {

            FreshAirController freshAirController = (FreshAirController) getFreshAirController();
            //按送风温度切换 suAirDhSetRate
            freshAirController.getDevices().values().stream().filter(item -> {
                boolean disable = item.getPropertyMetadataWithId("switch").isPresent() && Objects.equals(item.getPropertyMetadataWithId("switch").get().getValue(), false);
                return item.isAvailable(getCurrentModeType().toStr()) && !disable;
            }).forEach(item -> {
                try {
                    // Both supply temperature values must be present and non-null; otherwise the
                    // device is left as it is.
                    if (item.getPropertyMetadataWithId("suAirTemp").isPresent() && (item.getPropertyMetadataWithId("suAirTemp").get().getValue() != null) && item.getPropertyMetadataWithId("suAirTarTempAlone").isPresent() && (item.getPropertyMetadataWithId("suAirTarTempAlone").get().getValue() != null)) {
                        float curTemp = new BigDecimal(String.valueOf(item.getPropertyMetadataWithId("suAirTemp").get().getValue())).floatValue();
                        float tarTemp = new BigDecimal(String.valueOf(item.getPropertyMetadataWithId("suAirTarTempAlone").get().getValue())).floatValue();
                        int deadband = 2;
                        // Band of 2 around the target, with the direction opposite to the
                        // refrigeration fallback: with target 20, 23 turns suAirDhSetRate off, 17
                        // turns it on and 21 changes nothing.
                        if (curTemp > tarTemp + deadband) {
                            freshAirController.setSuAirDhSetRate(item, false);
                        } else if (curTemp < tarTemp - deadband) {
                            freshAirController.setSuAirDhSetRate(item, true);
                        }
                    }
                } catch (Exception ex) {
                    // Caught per device, so one bad reading does not stop the other devices or the
                    // later stages.
                    XLog.e("freshAirHePolicy process suAirDhSetRate exception->", ex);
                }

            });


            //调温
            freshAirController.getDevices().values().stream().filter(item -> {
                boolean disable = item.getPropertyMetadataWithId("switch").isPresent() && Objects.equals(item.getPropertyMetadataWithId("switch").get().getValue(), false);
                // Same enable filter as above, and both supply temperature properties must also
                // exist.
                return item.isAvailable(getCurrentModeType().toStr()) && item.getPropertyMetadataWithId("suAirTemp").isPresent() && item.getPropertyMetadataWithId("suAirTarTempAlone").isPresent() && !disable;
            }).forEach(item -> {
                if (item.getPropertyMetadataWithId("suAirTemp").get().getValue() == null ||
                        item.getPropertyMetadataWithId("suAirTarTempAlone").get().getValue() == null) {
                    return;
                }
                float cur = new BigDecimal(String.valueOf(item.getPropertyMetadataWithId("suAirTemp").get().getValue())).floatValue();
                float tar = new BigDecimal(String.valueOf(item.getPropertyMetadataWithId("suAirTarTempAlone").get().getValue())).floatValue();
                // The PID output, built with a 0 to 100 range, is truncated to an int opening.
                int opening = getAlgo(getCurrentModeType().getMain(), item.getDeviceId()).execute(tar, cur).intValue();
                //设置开度
                freshAirController.setWwwSetRate(item, opening);
            });

            //获取当前湿度
            List<Device> sensors = ReallinksEventBus.hmiController.getDevices().values().stream().filter(item -> item.getMetaExpand("deviceType").get().equals("tempHumiSensor")).collect(Collectors.toList());
            int count = 0;
            float total = 0;
            // Zero marks max and min as unset, so the first non-zero reading sets both.
            float maxVal = 0;
            float minVal = 0;
            for (Device sensor : sensors) {
                if (sensor.getPropertyMetadataWithId("humidity").isPresent()) {
                    PropertyMetadata metadata = sensor.getPropertyMetadataWithId("humidity").get();
                    if (metadata.getValue() != null) {
                        BigDecimal hum = new BigDecimal(String.valueOf(metadata.getValue()));
                        total = new BigDecimal(total).add(hum).floatValue();

                        if (minVal == 0) {
                            minVal = hum.floatValue();
                        }
                        if (maxVal == 0) {
                            maxVal = hum.floatValue();
                        }
                        if (hum.floatValue() > maxVal) {
                            maxVal = hum.floatValue();
                        }
                        if (hum.floatValue() < minVal) {
                            minVal = hum.floatValue();
                        }
                        count++;
                    }
                }

            }
            // Skipped entirely when no sensor has a humidity value.
            if (count != 0) {
                BigDecimal totalB = new BigDecimal(total);
                BigDecimal countB = new BigDecimal(count);
                //算术滤波
                float curValue = totalB.divide(countB, 1, RoundingMode.HALF_UP).floatValue();
                //去掉最大值和最小值后求平均
                if (count >= 5) {
                    // With five or more readings, the highest and lowest are removed before
                    // averaging; readings of 40, 45, 50, 55 and 60 give (250 - 60 - 40) / 3 =
                    // 50.0, rounded to one decimal with HALF_UP.
                    totalB = new BigDecimal(total - maxVal - minVal);
                    countB = new BigDecimal(count - 2);
                    curValue = totalB.divide(countB, 1, RoundingMode.HALF_UP).floatValue();
                }

                float finalCurValue = curValue;

                Function<Device, Boolean> averageFilter = item -> {
                    boolean disable = item.getPropertyMetadataWithId("switch").isPresent() && Objects.equals(item.getPropertyMetadataWithId("switch").get().getValue(), false);
                    return item.isAvailable(getCurrentModeType().toStr()) && !disable;
                };

                freshAirController.getDevices().values().stream().filter(averageFilter::apply).forEach(item -> {
                    // Band of 45 to 55: above 55 turns suAirAhSwitch off, below 45 turns it on,
                    // and values in between keep the last state.
                    if (finalCurValue > 55) {
                        freshAirController.setSuAirAhSwitch(item, false);
                    }
                    if (finalCurValue < 45) {
                        freshAirController.setSuAirAhSwitch(item, true);
                    }
                });
            }
        } catch (Exception e) {
            XLog.e("freshAirHePolicy process exception->", e);
        }

        // Always true, also after an exception.
        return true;
    }

    private PIDAlgo getAlgo(String condition, String deviceId) {
        PIDAlgo algo = algos.get(deviceId);
        // A cached controller whose condition no longer matches the current main mode is replaced
        // with a new one set to a 0 to 100 range.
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
