/*
 * Pushes the system state to the master-slave manager at most every 20 seconds, and only when edge
 * info exists and has an empty master.
 */
package com.jalnedex.edgehvac.hvac.computation.policy.action;

import com.elvishew.xlog.XLog;
import com.jalnedex.edgehvac.hvac.business.ReallinksEventBus;
import com.jalnedex.edgehvac.hvac.business.masterslave.MasterSlaveManage;
import com.jalnedex.edgehvac.hvac.common.RLProductInfo;
import com.jalnedex.edgehvac.hvac.common.model.SystemState;
import com.jalnedex.edgehvac.hvac.computation.policy.model.PolicyMode;
import com.jalnedex.edgehvac.hvac.computation.policy.model.PolicyType;

public class MasterSlavePolicy extends Policy {
    private Long sysStateTS = null;

    @Override
    public boolean matches(PolicyMode mode) {
        return mode.getType().equals(PolicyType.MS);
    }

    @Override
    public Object process(PolicyMode mode) {
        try {

            RLProductInfo edgeProductInfo = ReallinksEventBus.getProductInfo();
            RLProductInfo.Edge edgeSub = edgeProductInfo.getEdge();
            // Returns false without syncing when there is no edge info or a master is set;
            // otherwise the result is true.
            if (edgeSub == null || !edgeSub.getMaster().isEmpty())
                return false;

            // The first call only starts the timer, so the first sync comes more than 20000 ms
            // later.
            if (sysStateTS == null) {
                sysStateTS = System.currentTimeMillis();
            }

            if (System.currentTimeMillis() - sysStateTS > 20 * 1000) {
                sysStateTS = System.currentTimeMillis();
                SystemState sysSta = ReallinksEventBus.getSystemState();
                //send
                MasterSlaveManage.getInstance().syncSysState(sysSta);

            }

        } catch (Exception e) {
            XLog.e("MasterSlavePolicy process exception->", e);
        }

        return true;
    }
}
