/*
 * Requests a weather update at most once every 12 hours by posting a weather get message on the
 * event bus; the first call posts at once and records the time.
 */
package com.jalnedex.edgehvac.hvac.computation.policy.action;

import com.elvishew.xlog.XLog;
import com.jalnedex.edgehvac.core.utils.EventBusUtil;
import com.jalnedex.edgehvac.hvac.common.message.WeatherMessage;
import com.jalnedex.edgehvac.hvac.computation.policy.model.PolicyMode;
import com.jalnedex.edgehvac.hvac.computation.policy.model.PolicyType;

public class UpdateWeatherPolicy extends Policy {
    private Long timestamp = null;

    @Override
    public boolean matches(PolicyMode policyMode) {
        return policyMode.getType().equals(PolicyType.WEATHER);
    }

    @Override
    public Object process(PolicyMode policyMode) {
        try {
            if (timestamp == null) {
                timestamp = System.currentTimeMillis();
            } else {
                // 43,200,000 ms is 12 hours; an earlier call posts nothing and returns false,
                // while a posting or failing call returns true.
                if (System.currentTimeMillis() - timestamp < 60 * 60 * 12 * 1 * 1000) {
                    return false;
                }
                timestamp = System.currentTimeMillis();
            }
            EventBusUtil.post(WeatherMessage.of("", String.valueOf(System.currentTimeMillis()), "weather", "get"));
        } catch (Exception exp) {
            XLog.e("updateWeatherPolicy process exception->", exp);
            return true;
        }
        return true;
    }
}
