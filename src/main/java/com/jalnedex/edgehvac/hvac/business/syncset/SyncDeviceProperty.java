/*
 * Propagates a run or stop transition through one lazily created shared instance. On stop, each
 * device in the event bus's device map first has its power switch driven off and its cooling,
 * heating and ventilation flags cleared. Only after that are the subsystem controllers told to
 * apply their own stop settings, in a fixed order. On run, no device is touched directly, and the
 * same controllers apply run settings with the air-to-air controller ahead of floor heating.
 */
package com.jalnedex.edgehvac.hvac.business.syncset;

import com.jalnedex.edgehvac.core.device.Device;
import com.jalnedex.edgehvac.hvac.business.Controller;
import com.jalnedex.edgehvac.hvac.business.ReallinksEventBus;
import com.jalnedex.edgehvac.hvac.common.ModeType;
import com.jalnedex.edgehvac.hvac.common.PropertyType;

import java.util.Optional;

public class SyncDeviceProperty {

    /**
     * Volatile so that a thread seeing a non-null reference in the unlocked check also sees a
     * fully constructed object.
     */
    private static volatile SyncDeviceProperty instance;
    public static SyncDeviceProperty getInstance() {
        // Double-checked locking: the outer test skips the lock once the instance exists, and the
        // inner test stops two threads that both passed the outer test from each creating an
        // instance.
        if (instance == null) {
            synchronized (SyncDeviceProperty.class) {
                if (instance == null) {
                    instance = new SyncDeviceProperty();
                }
            }
        }
        return instance;
    }

    // 设备切换到停机状态时，同步处理各系统的参数设置
    public void syncPropertiesInStop(){
        // 直接关闭所有设备电源
        ReallinksEventBus.getDevices().values().forEach(device -> {
            syncStopSwitch(device);
            // 关闭所有模式
            setCoilMode(device, "close");
        });

        ReallinksEventBus.energyController.syncStopProperties();       // 能源系统处理
        ReallinksEventBus.freshAirController.syncStopProperties();     // 新风系统处理
        ReallinksEventBus.hexController.syncStopProperties();          // 换热系统处理
        ReallinksEventBus.hmiController.syncStopProperties();          // HMI系统处理
        ReallinksEventBus.extendController.syncStopProperties();       // 扩增系统处理
        ReallinksEventBus.shController.syncStopProperties();           // 地暖系统处理
        ReallinksEventBus.scController.syncStopProperties();           // 空空系统处理
        ReallinksEventBus.sprayController.syncStopProperties();        // 喷淋系统处理

    }

    // 设备切换到运行状态时，同步处理各系统的参数设置
    public void syncPropertiesInRunning(){
        ReallinksEventBus.energyController.syncRunProperties();        // 能源系统处理
        ReallinksEventBus.freshAirController.syncRunProperties();      // 新风系统处理
        ReallinksEventBus.hexController.syncRunProperties();           // 换热系统处理
        ReallinksEventBus.hmiController.syncRunProperties();           // HMI系统处理
        ReallinksEventBus.extendController.syncRunProperties();        // 扩增系统处理
        ReallinksEventBus.scController.syncRunProperties();            // 空空系统处理
        ReallinksEventBus.shController.syncRunProperties();            // 地暖系统处理
        ReallinksEventBus.sprayController.syncRunProperties();         // 喷淋系统处理
    }

    private void syncStopSwitch(Device device){
        // When a switch feedback value exists, it alone decides whether to act. That value must be
        // a Boolean, and only true leads to writing false through the variant without a check.
        if(device.getPropertyMetadataWithId(PropertyType.SWITCHFDBK).isPresent() && device.getPropertyMetadataWithId(PropertyType.SWITCHFDBK).get().getValue()!=null){
            Object value = device.getPropertyMetadataWithId(PropertyType.SWITCHFDBK).get().getValue();
            device.getPropertyMetadataWithId(PropertyType.SWITCH).ifPresent(property -> {
                if((Boolean) value){
                    Controller.controlBoolTypePropertyWithNoCheck(device, property, false);
                }
            });
        }else {
            // Without usable feedback, the switch's own last value is used instead, and false is
            // written only when that value is non-null and true.
            device.getPropertyMetadataWithId(PropertyType.SWITCH).filter(p -> Optional.ofNullable(p.getValue()).isPresent() && (Boolean) (p.getValue()))
                    .ifPresent(p -> Controller.controlBoolTypeProperty(device, p, false));
        }
    }

    /**
     * Each of the three mode flags is written only if the device has it and it is writable, and it
     * is set true only when mode equals that flag's ModeType string. For example, "heating" gives
     * cool false, heat true and vent false, while "close" makes all three false.
     */
    public void setCoilMode(Device device, String mode){
        // 制冷模式处理
        device.getPropertyMetadataWithId(PropertyType.COOLMODE).ifPresent(property -> {
            if(!property.isWritable()){return;}
            Controller.controlBoolTypeProperty(device, property, mode.equals(ModeType.REFRIGERATION.toStr()));
        });

        // 制热模式处理
        device.getPropertyMetadataWithId(PropertyType.HEATMODE).ifPresent(property -> {
            if(!property.isWritable()){return;}
            Controller.controlBoolTypeProperty(device, property, mode.equals(ModeType.HEATING.toStr()));
        });

        // 通风模式处理
        device.getPropertyMetadataWithId(PropertyType.VENTMODE).ifPresent(property -> {
            if(!property.isWritable()){return;}
            Controller.controlBoolTypeProperty(device, property, mode.equals(ModeType.VENTILATE.toStr()));
        });
    }
}
