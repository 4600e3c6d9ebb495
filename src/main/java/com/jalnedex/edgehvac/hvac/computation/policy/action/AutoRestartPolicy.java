/*
 * Switches the system back on from the mode and scene saved in the temp properties file, unless
 * sclose is "true" or closeSysAt is more than a week old.
 */
package com.jalnedex.edgehvac.hvac.computation.policy.action;

import com.jalnedex.edgehvac.hvac.business.ReallinksEventBus;
import com.jalnedex.edgehvac.hvac.common.ModeType;
import com.jalnedex.edgehvac.hvac.common.SceneType;
import com.jalnedex.edgehvac.hvac.common.utils.CommonUtils;
import com.jalnedex.edgehvac.hvac.common.utils.HVACFileUtil;
import com.jalnedex.edgehvac.hvac.computation.policy.model.PolicyMode;
import com.jalnedex.edgehvac.hvac.computation.policy.model.PolicyType;

import java.io.File;
import java.util.Map;

public class AutoRestartPolicy extends Policy {

    @Override
    public boolean matches(PolicyMode input) {
        // Applies only to RESTART keys, and only while the system switch is off.
        return input.getType().equals(PolicyType.RESTART) &&
                !ReallinksEventBus.getSystemSwitch();
    }

    @Override
    public Object process(PolicyMode input) {
        String tempFileStr = ReallinksEventBus.getPath() + "temp/tempconfig.properties";
        File tempFile = new File(tempFileStr);
        // If the file is missing, it is created and nothing is restored on this call.
        if (!tempFile.exists()) {
            HVACFileUtil.createFile(tempFileStr);
            return false;
        }
        Map<String, String> propMap = CommonUtils.getAllProperties(tempFileStr);
        String lmode = propMap.get("lmode");
        String scenetype = propMap.get("scenetype");
        String sclose = propMap.get("sclose");
        String fanSpeed = propMap.get("fanspeed");
        String closeSysAt = propMap.get("closeSysAt");
        // lmode, scenetype and sclose are all required, while fanspeed and closeSysAt are
        // optional.
        if (lmode == null || scenetype == null || sclose == null) {
            return false;
        }

        if(sclose.equals("true")){
            return false;
        }else {
            //如果当前时间与closeSysAt相比大于7天不需要自动重启
            Long closeSysAtTs = closeSysAt == null ? System.currentTimeMillis() : Long.parseLong(closeSysAt);
            Long oneWeekTs = 1000 * 60 * 60 * 24 *7l;
            if (System.currentTimeMillis() - closeSysAtTs > oneWeekTs){
                return false;
            }
        }
        // Changes go to newSysData, and fanspeed is copied only when it was stored.
        ReallinksEventBus.newSysData.setSystemSwitch(true);
        ReallinksEventBus.newSysData.setSceneType(SceneType.toSceneType(scenetype));
        ReallinksEventBus.newSysData.setMode(ModeType.toModeType(lmode));
        if(fanSpeed != null) {
            ReallinksEventBus.newSysData.setFanSpeed(fanSpeed);
        }
        return true;
    }
}
