/*
 * Controls a group of spray devices, keyed by id, on top of ControllerExtend. The factory stores
 * the map and runs bind, then enable handling, for each device. Running pushes the current mode to
 * every device. Closing and stop sync both turn every switch off. A scene change is only recorded.
 * setSprayProperty writes one property and picks the control helper by the property's metadata
 * type.
 */
package com.jalnedex.edgehvac.hvac.business;

import com.elvishew.xlog.XLog;
import com.jalnedex.edgehvac.core.device.Device;
import com.jalnedex.edgehvac.core.metadata.types.BooleanType;
import com.jalnedex.edgehvac.core.metadata.types.EnumType;
import com.jalnedex.edgehvac.core.metadata.types.NumberType;
import com.jalnedex.edgehvac.hvac.business.scene.Scene;
import com.jalnedex.edgehvac.hvac.common.ModeType;

import java.util.Map;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
public class SprayController extends ControllerExtend {

    private Map<String, Device> devices;

    public static SprayController of(Map<String, Device> devices) {
        SprayController controller = new SprayController();
        controller.setDevices(devices);
        devices.values().forEach(it-> {
            controller.handleBindRS(it);
            controller.handleEnable(it);
        });
        return controller;
    }

    @Override
    public Map<String, Device> getDevices() {
        return this.devices;
    }

    @Override
    public void addDevice(Device device) {
        super.addDevice(device);
    }

    @Override
    protected void open(ModeType modeType) {
        //do nothing
    }

    @Override
    protected void close() {
        // Opening is a no-op, but closing still switches every device off.
        devices.values().forEach(it -> {
            setSwitch(it, false);
        });
    }

    @Override
    public void syncRunProperties() {
        devices.values().forEach(it -> {
            syncMode(it, getCurrentModeType().toStr());
        });
    }

    @Override
    public void syncStopProperties() {
        devices.values().forEach(it -> {
            setSwitch(it, false);
        });
    }


    @Override
    protected void updateDeviceState(Device device, Boolean open) {
        setSwitch(device, open);
    }

    @Override
    public void changeScene(Scene scene) {
        // Only stores the scene in the parent. Nothing is sent to the devices here.
        super.setCurrentScene(scene);
    }

    @Override
    public void createBaseSceneConfig() {
        //do nothing
    }

    @Override
    protected String getControllerType() {
        return "spray";
    }


    /**
     * value must match the property's type: a String for enum properties and a Boolean for boolean
     * ones, otherwise the cast throws ClassCastException. Number properties take any object. An
     * unknown propertyId does nothing beyond the log line.
     */
    public void setSprayProperty(Device device, String propertyId, Object value) {
        XLog.i("control device->"+device.getDeviceId()+" property-> " + propertyId + " value->" + value);
        device.getPropertyMetadataWithId(propertyId)
                .ifPresent(it -> {
                    if(it.getMetaDataType() instanceof EnumType){
                        controlEnumTypeProperty(device, it, (String) value);
                    }else if(it.getMetaDataType() instanceof BooleanType){
                        controlBoolTypeProperty(device, it, (Boolean) value);

                    }else if(it.getMetaDataType() instanceof NumberType){
                        controlNumTypeProperty(device, it, value);
                    }else{
                        // Any metadata type other than these three is only logged, and the device
                        // is left unchanged.
                        XLog.e("don't support this metaDataType");
                    }
                });
    }
}
