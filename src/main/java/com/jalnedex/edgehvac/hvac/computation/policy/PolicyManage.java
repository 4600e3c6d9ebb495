/*
 * Holds the HVAC policies in one process-wide instance and runs them in four groups: running,
 * protect, stop and global. Each group pairs a RuleEngine, where its policies are registered, with
 * a map from PolicyMode key to policy. The execute methods walk a map's keys and hand each one to
 * that group's engine, and each policy's matches checks the key's type. The same policy objects
 * sit in both the engine and the map, so any state a policy keeps carries over from one execution
 * to the next. The protect group starts empty and changes at run time through enableRule and
 * disableRule.
 */
package com.jalnedex.edgehvac.hvac.computation.policy;

import com.jalnedex.edgehvac.core.rule.RuleEngine;
import com.jalnedex.edgehvac.core.utils.EventBusUtil;
import com.jalnedex.edgehvac.hvac.computation.policy.action.AutoRestartPolicy;
import com.jalnedex.edgehvac.hvac.computation.policy.action.CarPolicy;
import com.jalnedex.edgehvac.hvac.computation.policy.action.EnergyPolicy;
import com.jalnedex.edgehvac.hvac.computation.policy.action.FreezeProPolicy;
import com.jalnedex.edgehvac.hvac.computation.policy.action.FreshAirCoPolicy;
import com.jalnedex.edgehvac.hvac.computation.policy.action.FreshAirHePolicy;
import com.jalnedex.edgehvac.hvac.computation.policy.action.HMIPolicy;
import com.jalnedex.edgehvac.hvac.computation.policy.action.HexPolicy;
import com.jalnedex.edgehvac.hvac.computation.policy.action.IntelRunPolicy;
import com.jalnedex.edgehvac.hvac.computation.policy.action.MasterSlavePolicy;
import com.jalnedex.edgehvac.hvac.computation.policy.action.Policy;
import com.jalnedex.edgehvac.hvac.computation.policy.action.RestorePolicy;
import com.jalnedex.edgehvac.hvac.computation.policy.action.SmartHomePolicy;
import com.jalnedex.edgehvac.hvac.computation.policy.action.SprayPolicy;
import com.jalnedex.edgehvac.hvac.computation.policy.action.SuppliesPolicy;
import com.jalnedex.edgehvac.hvac.computation.policy.action.SysProtectPolicy;
import com.jalnedex.edgehvac.hvac.computation.policy.action.UpdateWeatherPolicy;
import com.jalnedex.edgehvac.hvac.computation.policy.model.PolicyMode;
import com.jalnedex.edgehvac.hvac.computation.policy.model.PolicyType;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PolicyManage {

    /**
     * Its keys are the only inputs executeRunningRule sends to runningRuleEngine, and stop reaches
     * only the policies held here.
     */
    private final Map<PolicyMode, Policy> runningRules = new ConcurrentHashMap<>();
    /**
     * Filled only by enableRule and emptied by disableRule, so executeProtectRule does nothing
     * until a rule is enabled.
     */
    private final Map<PolicyMode, Policy> protectRules = new ConcurrentHashMap<>();
    private final Map<PolicyMode, Policy> stopRules = new ConcurrentHashMap<>();
    private final Map<PolicyMode, Policy> globalRules = new ConcurrentHashMap<>();


    /**
     * volatile, so the double-checked locking in getInstance hands other threads a fully
     * constructed object.
     */
    private static volatile PolicyManage instance = null;
    private final RuleEngine runningRuleEngine;
    private final RuleEngine protectRuleEngine;
    private final RuleEngine stopRuleEngine;
    private final RuleEngine globalRuleEngine;

    /**
     * Creates the instance on first call. The second null check inside the lock stops two threads
     * that both saw null from building two managers.
     */
    public static PolicyManage getInstance() {
        if (null == instance) {
            synchronized (PolicyManage.class) {
                if (null == instance) {
                    instance = new PolicyManage();
                }
            }
        }
        return instance;
    }

    /**
     * Builds each policy once, registers it with its group's engine, and then keys it in the
     * matching map by its PolicyType.
     */
    private PolicyManage() {
        HMIPolicy hmiPolicy = new HMIPolicy();
        FreshAirCoPolicy freshAirCoPolicy = new FreshAirCoPolicy();
        FreshAirHePolicy freshAirHePolicy = new FreshAirHePolicy();
        HexPolicy hexPolicy = new HexPolicy();
        SuppliesPolicy suppliesPolicy = new SuppliesPolicy();
        SmartHomePolicy smartHomePolicy = new SmartHomePolicy();
        EnergyPolicy energyPolicy = new EnergyPolicy();
        AutoRestartPolicy autoRestartPolicy = new AutoRestartPolicy();
        CarPolicy carPolicy = new CarPolicy();
        // Only CarPolicy is put on the event bus, so that its @Subscribe handler receives
        // StrMessage posts.
        EventBusUtil.register(carPolicy);
        SprayPolicy sprayPolicy = new SprayPolicy();
        MasterSlavePolicy masterSlavePolicy = new MasterSlavePolicy();
        IntelRunPolicy intelRunPolicy = new IntelRunPolicy();
        UpdateWeatherPolicy updateWeatherPolicy = new UpdateWeatherPolicy();
        SysProtectPolicy sysProtectPolicy = new SysProtectPolicy();
        RestorePolicy restorePolicy = new RestorePolicy();


        runningRuleEngine = new RuleEngine<>();
        runningRuleEngine.registerRule(freshAirCoPolicy)
                .registerRule(freshAirHePolicy)
                .registerRule(hexPolicy)
                .registerRule(hmiPolicy)
                .registerRule(suppliesPolicy)
                .registerRule(smartHomePolicy)
                .registerRule(energyPolicy);

        // Starts with no rules; enableRule adds FreezeProPolicy on demand.
        protectRuleEngine = new RuleEngine<>();

        stopRuleEngine = new RuleEngine<>();
        stopRuleEngine.registerRule(autoRestartPolicy);

        globalRuleEngine = new RuleEngine<>();
        globalRuleEngine.registerRule(carPolicy)
                .registerRule(sprayPolicy)
                .registerRule(masterSlavePolicy)
                .registerRule(intelRunPolicy)
                .registerRule(updateWeatherPolicy)
                .registerRule(sysProtectPolicy)
                .registerRule(restorePolicy);

        // Each key carries the type that the paired policy's matches tests, for example ENERGY for
        // EnergyPolicy. A key of any other type would fail that test.
        runningRules.put(new PolicyMode(PolicyType.ENERGY), energyPolicy);
        runningRules.put(new PolicyMode(PolicyType.FRESHAIRCO), freshAirCoPolicy);
        runningRules.put(new PolicyMode(PolicyType.FRESHAIRHE), freshAirHePolicy);
        runningRules.put(new PolicyMode(PolicyType.HMI), hmiPolicy);
        runningRules.put(new PolicyMode(PolicyType.HEX), hexPolicy);
        runningRules.put(new PolicyMode(PolicyType.SUPPLIES), suppliesPolicy);
        runningRules.put(new PolicyMode(PolicyType.SH), smartHomePolicy);
        stopRules.put(new PolicyMode(PolicyType.RESTART), autoRestartPolicy);
        globalRules.put(new PolicyMode(PolicyType.CAR), carPolicy);
        globalRules.put(new PolicyMode(PolicyType.SPRAY), sprayPolicy);
        globalRules.put(new PolicyMode(PolicyType.MS), masterSlavePolicy);
        globalRules.put(new PolicyMode(PolicyType.INTELRUN), intelRunPolicy);
        globalRules.put(new PolicyMode(PolicyType.WEATHER), updateWeatherPolicy);
        globalRules.put(new PolicyMode(PolicyType.PROTECT), sysProtectPolicy);
        globalRules.put(new PolicyMode(PolicyType.RESTORE), restorePolicy);
    }

    /**
     * Scans for the PROTECT key and asks that policy whether protection is on, returning false if
     * no such key exists. The cast holds because the constructor stores SysProtectPolicy under
     * PROTECT.
     */
    public boolean getIsProtected(){
        boolean isprotected = false;
        Iterator<PolicyMode> iterator = globalRules.keySet().iterator();
        while (iterator.hasNext()){
            PolicyMode type = iterator.next();
            if (type.getType().equals(PolicyType.PROTECT)){
                isprotected = ((SysProtectPolicy)globalRules.get(type)).isProtected();
                break;
            }
        }
        return isprotected;
    }


    /**
     * Adds at most one protect entry per type: if an entry of that type already exists, repeat
     * calls register nothing. Only FREEZEPRO is acted on, and other types are ignored.
     */
    public void enableRule(PolicyType policyType) {
        boolean hasRule = false;
        Iterator<PolicyMode> iterator = protectRules.keySet().iterator();
        while (iterator.hasNext()) {
            PolicyMode type = iterator.next();
            if (type.getType().equals(policyType)) {
                hasRule = true;
                break;
            }
        }
        if (!hasRule) {
            if (policyType.equals(PolicyType.FREEZEPRO)) {
                Policy rule = new FreezeProPolicy();
                protectRules.put(new PolicyMode(PolicyType.FREEZEPRO), rule);
                protectRuleEngine.registerRule(rule);
            }
        }
    }

    /**
     * Removes every protect entry of the given type from both the engine and the map, and does
     * nothing when none match. Removing from a ConcurrentHashMap while iterating its key set does
     * not throw.
     */
    public void disableRule(PolicyType policyType) {
        Iterator<PolicyMode> iterator = protectRules.keySet().iterator();
        while (iterator.hasNext()) {
            PolicyMode type = iterator.next();
            if (type.getType().equals(policyType)) {
                Policy rule = protectRules.get(type);
                // 从引擎中移除规则
                protectRuleEngine.unregisterRule(rule);
                // 从集合中移除对象
                protectRules.remove(type);
            }
        }
    }

    /**
     * Stops only the running-group policies; protect, stop and global policies are not called.
     */
    public void stop() {
        runningRules.values().forEach(Policy::stop);
    }

    /**
     * Keys go out in ConcurrentHashMap iteration order, which is not fixed, so no policy can count
     * on running before another.
     */
    public void executeRunningRule() {
        runningRules.keySet().forEach(policyMode -> {
            runningRuleEngine.rule(policyMode);
        });
    }

    public void executeProtectRule() {
        protectRules.keySet().forEach(policyMode -> {
            protectRuleEngine.rule(policyMode);
        });
    }

    /**
     * The only key here is RESTART, which is handled by AutoRestartPolicy.
     */
    public void executeStopRule() {
        stopRules.keySet().forEach(policyMode -> {
            stopRuleEngine.rule(policyMode);
        });
    }

    public void executeGlobalRule() {
        globalRules.keySet().forEach(policyMode -> {
            globalRuleEngine.rule(policyMode);
        });
    }

}
