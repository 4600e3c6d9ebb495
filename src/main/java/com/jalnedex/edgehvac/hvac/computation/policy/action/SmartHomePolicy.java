/*
 * Matches SH policy modes only while the current mode's main part differs from VENTILATE's, and
 * processing just returns true.
 */
package com.jalnedex.edgehvac.hvac.computation.policy.action;

import com.jalnedex.edgehvac.hvac.common.ModeType;
import com.jalnedex.edgehvac.hvac.computation.policy.model.PolicyMode;
import com.jalnedex.edgehvac.hvac.computation.policy.model.PolicyType;

public class SmartHomePolicy extends Policy {
    @Override
    public boolean matches(PolicyMode policyMode) {
        // Only the main component is compared, so every sub-mode sharing VENTILATE's main value
        // blocks the match.
        return policyMode.getType().equals(PolicyType.SH) && !this.getCurrentModeType().getMain().equals(ModeType.VENTILATE.getMain());
    }

    @Override
    public Boolean process(PolicyMode policyMode) {
        return true;
    }
}
