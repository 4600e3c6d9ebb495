/*
 * Handles FREEZEPRO policy modes by turning every energy device on in heating mode with a target
 * of 35 and switching every fresh-air device off. Any exception is logged, and the method still
 * returns true.
 */
package com.jalnedex.edgehvac.hvac.computation.policy.action;

import com.elvishew.xlog.XLog;
import com.jalnedex.edgehvac.hvac.business.Controller;
import com.jalnedex.edgehvac.hvac.common.ModeType;
import com.jalnedex.edgehvac.hvac.computation.policy.model.PolicyMode;
import com.jalnedex.edgehvac.hvac.computation.policy.model.PolicyType;

public class FreezeProPolicy extends Policy {
    @Override
    public boolean matches(PolicyMode policyMode) {
        return policyMode.getType().equals(PolicyType.FREEZEPRO);
    }

    @Override
    public Object process(PolicyMode policyMode) {
        try {
            //打开强制加热模式： 压缩机全部打开——切换到制热模式，温度设置35度——新风机全部关闭
            this.getEnergyController().getDevices().values().forEach(tempEnergyDevice -> {
                this.getEnergyController().setSwitch(tempEnergyDevice, true);
                this.getEnergyController().setMode(tempEnergyDevice, ModeType.HEATING);
                // Uses the heating-specific target suTarTempHe when the device defines it and
                // falls back to suTarTemp otherwise. If neither property exists, the temperature
                // is left unchanged.
                tempEnergyDevice.getPropertyMetadataWithId(tempEnergyDevice.getPropertyMetadataWithId("suTarTempHe").isPresent() ? "suTarTempHe" : "suTarTemp").ifPresent(propertyMetadata -> Controller.controlNumTypeProperty(tempEnergyDevice, propertyMetadata, 35));
            });
            this.getFreshAirController().getDevices().values().forEach(tempFreshAirDevice -> {
                this.getFreshAirController().setSwitch(tempFreshAirDevice, false);
            });
        } catch (Exception e) {
            XLog.e("freezeProPolicy process exception->", e);
        }
        // The result is true whether or not an exception was caught above.
        return true;
    }

}
