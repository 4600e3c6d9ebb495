/*
 * Applies freeze protection to the energy devices' water circuits. Each call folds every device's
 * suTemp, reTemp and outsideTemp readings into three flags. Protection starts when water is below
 * 5 and no outdoor reading is above 5. Starting enables the FREEZEPRO rule and posts a system
 * warning. While active, the shared eventType is pinned to PROTECT. Ending restores the saved
 * type, disables the rule and switches every energy device off.
 */
package com.jalnedex.edgehvac.hvac.computation.policy.action;

import com.elvishew.xlog.XLog;
import com.jalnedex.edgehvac.core.utils.EventBusUtil;
import com.jalnedex.edgehvac.hvac.business.ReallinksEventBus;
import com.jalnedex.edgehvac.hvac.common.RLEventType;
import com.jalnedex.edgehvac.hvac.common.message.RuleEngineUploadMessage;
import com.jalnedex.edgehvac.hvac.computation.policy.PolicyManage;
import com.jalnedex.edgehvac.hvac.computation.policy.model.PolicyMode;
import com.jalnedex.edgehvac.hvac.computation.policy.model.PolicyType;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

import lombok.Getter;

public class SysProtectPolicy extends Policy {
    @Getter
    private boolean isProtected = false;
    /**
     * The last non-PROTECT event type seen while protected, restored when protection ends.
     */
    private RLEventType lastEventType = null;

    @Override
    public boolean matches(PolicyMode policyMode) {
        return policyMode.getType().equals(PolicyType.PROTECT);
    }

    @Override
    public Object process(PolicyMode policyMode) {
        try {
            // Turns false if any device has supply or return water below 5.
            AtomicBoolean supplyTempGtZero = new AtomicBoolean(true);
            // Turns true only if some device's supply water is at 25 or more, which is needed to
            // end protection.
            AtomicBoolean supplyTarGtZero = new AtomicBoolean(false);
            // Turns false if any outside reading is above 5; with no outsideTemp readings it stays
            // true.
            AtomicBoolean outTempGtZero = new AtomicBoolean(true);
            // Inspection status
            getEnergyController().getDevices().values().forEach(device -> {
                // The unit is outlet water temperature
                device.getPropertyMetadataWithId("suTemp").ifPresent(temp -> {
                    // A reading that does not parse as a float throws and is caught below,
                    // abandoning this pass.
                    if (temp.getValue() != null && Float.parseFloat(String.valueOf(temp.getValue())) >= 25.0f) {
                        supplyTarGtZero.set(true);
                    }
                    if (temp.getValue() != null && Float.parseFloat(String.valueOf(temp.getValue())) < 5.0f) {
                        supplyTempGtZero.set(false);
                    }
                });

                // This machine recycles the water temperature
                device.getPropertyMetadataWithId("reTemp").ifPresent(temp -> {
                    if (temp.getValue() != null && Float.parseFloat(String.valueOf(temp.getValue())) < 5.0f) {
                        supplyTempGtZero.set(false);
                    }
                });
                // Outside temperature test
                device.getPropertyMetadataWithId("outsideTemp").ifPresent(temp -> {
                    if (temp.getValue() != null && Float.parseFloat(String.valueOf(temp.getValue())) > 5.0f) {
                        outTempGtZero.set(false);
                    }
                });

            });

            // Example: return water at 4 with outside at 3 starts protection, while the same water
            // with outside at 6 does not.
            if (!supplyTempGtZero.get() && !isProtected && outTempGtZero.get()) {
                isProtected = true;
                PolicyManage.getInstance().enableRule(PolicyType.FREEZEPRO);
                RuleEngineUploadMessage message = new RuleEngineUploadMessage();
                message.setTimestamp(String.valueOf(System.currentTimeMillis()));
                message.setMessageId("");
                message.setType("systemLink");
                message.setSubType("uploadWarn");
                Map<String, Object> alarmContent = new HashMap<>();
                alarmContent.put("id", "preezePro" + ReallinksEventBus.getLicenseKey());
                alarmContent.put("mId", "");
                alarmContent.put("deviceId", "");
                alarmContent.put("type", "warn");
                alarmContent.put("name", "系统防冻保护告警");
                alarmContent.put("detail", "当前住宅的参数指标异常（温度过低），触发系统防冻保护机制，自动切换制热模式避免设备冻裂");
                alarmContent.put("level", "严重");
                alarmContent.put("enable", true);
                alarmContent.put("ruleType", "system");
                message.setContent(alarmContent);
                EventBusUtil.post(message);
                XLog.i("start execute sysProtect freezepro");
            }

            if (isProtected) {
                // Only a changed non-PROTECT type is saved, so the type that was active before
                // pinning survives repeated calls.
                if (!Objects.equals(ReallinksEventBus.eventType, RLEventType.PROTECT) && !Objects.equals(ReallinksEventBus.eventType, lastEventType)) {
                    XLog.i("update new eventType->" + ReallinksEventBus.eventType + " old eventType->" + lastEventType);
                    lastEventType = ReallinksEventBus.eventType;
                }
                ReallinksEventBus.eventType = RLEventType.PROTECT;
            }

            // Example: suTemp 26 with every water reading at 5 or more ends protection, while
            // suTemp 20 keeps it on.
            if (supplyTempGtZero.get() && supplyTarGtZero.get() && isProtected) {
                isProtected = false;
                ReallinksEventBus.eventType = lastEventType;
                lastEventType = null;
                PolicyManage.getInstance().disableRule(PolicyType.FREEZEPRO);
                getEnergyController().getDevices().values().forEach(device -> {
                    getEnergyController().setSwitch(device, false);
                });
                XLog.i("stop execute sysProtect freezepro");
            }
        } catch (Exception e) {
            XLog.e("sysProtectPolicy process exception->", e);
        }

        return true;
    }
}
