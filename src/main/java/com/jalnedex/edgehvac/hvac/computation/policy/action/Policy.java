/*
 * Base class for policy rules over PolicyMode. Its static getters give subclasses the controllers
 * and system state held as statics on ReallinksEventBus, so every policy works against the same
 * controllers, mode, switch and scene. The concrete subclasses supply matches and process, and
 * stop does nothing here.
 */
package com.jalnedex.edgehvac.hvac.computation.policy.action;

import com.jalnedex.edgehvac.core.rule.RuleI;
import com.jalnedex.edgehvac.hvac.business.ControllerExtend;
import com.jalnedex.edgehvac.hvac.business.ReallinksEventBus;
import com.jalnedex.edgehvac.hvac.common.ModeType;
import com.jalnedex.edgehvac.hvac.common.SceneType;
import com.jalnedex.edgehvac.hvac.common.model.ProductService;
import com.jalnedex.edgehvac.hvac.computation.policy.model.PolicyMode;

/**
 * 策略执行器
 *
 */
public abstract class Policy implements RuleI<PolicyMode, Object> {


    /**
     * Reads the static field on every call instead of caching it, so a controller reassigned on
     * ReallinksEventBus is seen by the next call.
     */
    protected static ControllerExtend getEnergyController() {
        return ReallinksEventBus.energyController;
    }

    protected static ControllerExtend getFreshAirController() {
        return ReallinksEventBus.freshAirController;
    }

    protected static ControllerExtend getHexController() {
        return ReallinksEventBus.hexController;
    }

    protected static ControllerExtend getHMIController() {
        return ReallinksEventBus.hmiController;
    }

    protected static ControllerExtend getSHController() {
        return ReallinksEventBus.shController;
    }

    protected static ControllerExtend getSCController() {
        return ReallinksEventBus.scController;
    }

    protected static ControllerExtend getExtendController() {
        return ReallinksEventBus.extendController;
    }

    protected static ControllerExtend getSprayController() {
        return ReallinksEventBus.sprayController;
    }

    /**
     * Unlike the controller getters above, this and the getters below go through ReallinksEventBus
     * accessor methods rather than its fields.
     */
    protected static ProductService getProductService() {
        return ReallinksEventBus.getProductService();
    }

    protected static ModeType getCurrentModeType() {
        return ReallinksEventBus.getCurrentModeType();
    }

    protected static boolean getCurrentSysSwitch() {
        return ReallinksEventBus.getSystemSwitch();
    }

    protected static SceneType getCurrentScene() {
        return ReallinksEventBus.getScene();
    }

    /**
     * The scene is stored on ReallinksEventBus, so the change is visible to every policy that
     * calls getCurrentScene.
     */
    protected static void setScene(SceneType sceneType) {
        ReallinksEventBus.setScene(sceneType);
    }

    /**
     * The base class holds no state to release, so stop is empty, and subclasses may override it.
     */
    @Override
    public void stop() {
    }
}
