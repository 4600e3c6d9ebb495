/*
 * Drives the energy-controller switches by mode. Outside refrigeration, each available device has
 * both switches turned on. In refrigeration, a low suTemp reading latches both switches off until
 * the reading recovers. matches rejects keys while the mode is ventilation.
 */
package com.jalnedex.edgehvac.hvac.computation.policy.action;

import com.elvishew.xlog.XLog;
import com.jalnedex.edgehvac.hvac.business.EnergyController;
import com.jalnedex.edgehvac.hvac.common.ModeType;
import com.jalnedex.edgehvac.hvac.computation.policy.model.PolicyMode;
import com.jalnedex.edgehvac.hvac.computation.policy.model.PolicyType;

import java.math.BigDecimal;
import java.util.concurrent.atomic.AtomicBoolean;

public class EnergyPolicy extends Policy {

    //防止回差锁
    AtomicBoolean lock = new AtomicBoolean(false);
    //记录低于6的时间点
    private Long timestamp = null;

    @Override
    public boolean matches(PolicyMode input) {
        return input.getType().equals(PolicyType.ENERGY) && !getCurrentModeType().getMain().equals(ModeType.VENTILATE.getMain());
    }

    @Override
    public Boolean process(PolicyMode mode) {
        try {
            EnergyController energyController = (EnergyController) getEnergyController();

            energyController.getDevices().values().forEach(device -> {
                if (!device.isAvailable(getCurrentModeType().toStr())) {
                    return;
                }

                // 制冷模式，再处理防冻结
                if (!getCurrentModeType().getMain().equals(ModeType.REFRIGERATION.getMain())) {
                    energyController.setSwitch(device, true);
                    energyController.setOtherSwitch(device, true);
                } else {
                    // Readings between 6 and 7 change nothing, which gives hysteresis. Example:
                    // 5.5 at t=0 locks; 7.5 at four minutes stays locked; 7.5 at six minutes
                    // unlocks. Each new reading below 6 restarts the five minutes.
                    device.getPropertyMetadataWithId("suTemp").ifPresent(propertyMetadata -> {
                        // 低于6加锁；高于7且距上次低于6超过5分钟解锁
                        if (propertyMetadata.getValue() != null &&
                                new BigDecimal(String.valueOf(propertyMetadata.getValue())).floatValue() < 6.0F) {
                            timestamp = System.currentTimeMillis();
                            lock.set(true);
                        } else if (propertyMetadata.getValue() != null &&
                                new BigDecimal(String.valueOf(propertyMetadata.getValue())).floatValue() > 7.0F &&
                                timestamp != null && System.currentTimeMillis() - timestamp > 300 * 1000) {
                            lock.set(false);
                        }
                    });

                    // Both switches follow the lock together.
                    if (lock.get()) {
                        energyController.setSwitch(device, false);
                        energyController.setOtherSwitch(device, false);
                    } else {
                        energyController.setSwitch(device, true);
                        energyController.setOtherSwitch(device, true);
                    }
                }
            });
        } catch (Exception e) {
            // Failures are logged, and process still returns true.
            XLog.e("EnergyPolicy process exception->", e);
        }
        return true;
    }
}
