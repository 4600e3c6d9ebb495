/*
 * Switches the whole system on or off from the edge runtime schedule and then, while the system is
 * on, lets each device controller run its intelligent step. The schedule applies only when edge
 * info exists and has an empty master. Turning on restores the last mode and scene from a saved
 * properties file, and turning off clears the system switch.
 */
package com.jalnedex.edgehvac.hvac.computation.policy.action;

import com.elvishew.xlog.XLog;
import com.jalnedex.edgehvac.hvac.business.ReallinksEventBus;
import com.jalnedex.edgehvac.hvac.common.ModeType;
import com.jalnedex.edgehvac.hvac.common.RLProductInfo;
import com.jalnedex.edgehvac.hvac.common.SceneType;
import com.jalnedex.edgehvac.hvac.common.utils.CommonUtils;
import com.jalnedex.edgehvac.hvac.computation.policy.model.PolicyMode;
import com.jalnedex.edgehvac.hvac.computation.policy.model.PolicyType;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

//系统开关策略
public class IntelRunPolicy extends Policy {

    @Override
    public boolean matches(PolicyMode mode) {
        // Matches every INTELRUN policy regardless of the current mode.
        return mode.getType().equals(PolicyType.INTELRUN);
    }

    @Override
    public Boolean process(PolicyMode mode) {
        try {
            if (ReallinksEventBus.getProductInfo().getEdge() != null && ReallinksEventBus.getProductInfo().getEdge().getMaster().isEmpty()) {
                Date curDate = new Date();
                curDate.setTime(curDate.getTime());
                // Current time as zero-padded HH:mm, so a plain string comparison orders times
                // correctly.
                String time = new SimpleDateFormat("HH:mm").format(curDate);
                RLProductInfo.Edge.RunTime runTime = ReallinksEventBus.getProductInfo().getEdge().getRuntime();
                AtomicBoolean inRunTime = new AtomicBoolean(false);
                if (runTime.getEnable()) {
                    runTime.getList().forEach(item -> {
                        //开始时间大于结束时间时按跨天时段处理
                        String start = item.getStart();//08:00
                        String end = item.getEnd();
                        int compareStart = time.compareTo(start);
                        int compareEnd = time.compareTo(end);

                        // A normal slot includes both ends; a slot whose start is not before its
                        // end wraps past midnight, so 22:00 to 06:00 includes 23:30 and 05:00, and
                        // equal start and end cover the whole day.
                        if (start.compareTo(end) < 0) {
                            if (compareStart >= 0 && compareEnd <= 0) {
                                inRunTime.set(true);
                            }
                        } else {
                            if (compareStart >= 0 || compareEnd <= 0) {
                                inRunTime.set(true);
                            }
                        }
                    });

                    // Any matching slot counts; if no slot matches, the system is turned off when
                    // it is on.
                    if (inRunTime.get()) {
                        //在执行时间 开机 恢复上次模式

                        if (!getCurrentSysSwitch()) {

                            recoverLastSysState();
                        }

                    } else {
                        //不在执行时间 关闭系统
                        if (getCurrentSysSwitch()) {
                            ReallinksEventBus.newSysData.setSystemSwitch(false);
                        }
                    }

                }
            }
            // Runs after the schedule step on every pass, also when no schedule or edge info
            // applies.
            if (getCurrentSysSwitch()) {
                getEnergyController().intelRunning();
                getExtendController().intelRunning();
                getFreshAirController().intelRunning();
                getHexController().intelRunning();
                getHMIController().intelRunning();
                getSCController().intelRunning();
                getSHController().intelRunning();
                getSprayController().intelRunning();
            }
        } catch (Exception e) {
            XLog.e("IntelRunPolicy process exception->", e);
        }
        return true;
    }


    //恢复上次状态
    private void recoverLastSysState() {
        String filePath = ReallinksEventBus.getPath() + "temp/tempconfig.properties";
        // With no saved file, or with lmode or scenetype missing, nothing is restored and the
        // system stays off.
        if (!new File(filePath).exists()) {
            return;
        }
        Map<String, String> properties = CommonUtils.getAllProperties(filePath);
        // The keys lmode and scenetype hold the strings that ModeType.toModeType and
        // SceneType.toSceneType convert.
        String modeStr = properties.get("lmode");
        String lsceneType = properties.get("scenetype");
        if (modeStr == null || lsceneType == null) {
            return;
        }
        ReallinksEventBus.newSysData.setSystemSwitch(true);
        ReallinksEventBus.newSysData.setSceneType(SceneType.toSceneType(lsceneType));
        ReallinksEventBus.newSysData.setMode(ModeType.toModeType(modeStr));
    }
}
