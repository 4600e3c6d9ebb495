/*
 * Controls a group of smart-home devices, keyed by id, using the control helpers inherited from
 * ControllerExtend. The factory stores the map and prepares each device. Running pushes the
 * current mode to every device. Device state changes are handed to setSwitch. Mode open and close,
 * stop sync, scene change and base scene config are left empty here.
 */
package com.jalnedex.edgehvac.hvac.business;

import com.elvishew.xlog.XLog;
import com.jalnedex.edgehvac.core.device.Device;
import com.jalnedex.edgehvac.hvac.business.scene.Scene;
import com.jalnedex.edgehvac.hvac.common.ModeType;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import javax.annotation.Nonnull;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
public class SmartHomeController extends ControllerExtend {

    private Map<String, Device> devices;

    /**
     * Each device gets bind handling before enable handling, after the map is already set on the
     * controller.
     */
    public static SmartHomeController of(Map<String, Device> devices) {
        SmartHomeController controller = new SmartHomeController();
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
    protected void open(ModeType modeType) {
        //do nothing
    }

    @Override
    protected void close() {
        //do nothing
    }

    @Override
    public void syncRunProperties() {
        // Every device receives the same string form of the current mode type.
        devices.values().forEach(it -> {
            syncMode(it, getCurrentModeType().toStr());
        });
    }

    @Override
    public void syncStopProperties() {
    }


    @Override
    protected void updateDeviceState(Device device, Boolean open) {
        setSwitch(device, open);
    }

    @Override
    public void changeScene(Scene scene) {
        //do nothing
    }

    @Override
    public void createBaseSceneConfig() {
        //do nothing
    }

    @Override
    protected String getControllerType() {
        return "smartHome";
    }

    /**
     * deviceId must be a key of devices, because the lookup result is dereferenced directly. A
     * device without a "switch" property is skipped without a log line.
     */
    public void setSwitch(String deviceId, Boolean value) {
        devices.get(deviceId).getPropertyMetadataWithId("switch")
                .ifPresent(it -> {
                    XLog.i("open device->"+deviceId+" switch, value->" + it.getValue() + " svalue->" + value);
                    controlBoolTypeProperty(devices.get(deviceId), it, value);
                });
    }

    /**
     * Writes one boolean to a property and to the properties linked to it. Each relevancy entry in
     * the device's "bind" metadata whose funcType equals propertyId names an sPropertyId, and that
     * property receives the same value first.
     */
    public void setBoolPropertyValue(Device device, String propertyId, @Nonnull Boolean value){
        //have metaExpand
        if(device.getMetaExpand("bind").isPresent()){
            LinkedHashMap bindMeta = (LinkedHashMap)device.getMetaExpand("bind").get();
            // Bind metadata without a relevancy list leaves only the direct write below.
            ArrayList relevancy = bindMeta.get("relevancy") != null ? (ArrayList)bindMeta.get("relevancy") : new ArrayList();
            relevancy.forEach(re -> {
                LinkedHashMap relevancyMap = (LinkedHashMap) re;
                Object type = relevancyMap.get("funcType");
                // A missing funcType becomes empty text, so that entry matches only an empty
                // propertyId. A missing sPropertyId likewise looks up an empty id.
                String funcType = type != null ? relevancyMap.get("funcType").toString() : "";
                String sPropertyId = "";
                if (relevancyMap.get("sPropertyId") != null) {
                    sPropertyId = relevancyMap.get("sPropertyId").toString();
                }
                if(Objects.equals(funcType, propertyId)){
                    // This copy exists because the lambda below cannot capture sPropertyId, which
                    // is reassigned above.
                    String finalSPropertyId = sPropertyId;
                    device.getPropertyMetadataWithId(sPropertyId)
                            .ifPresent(it -> {
                                XLog.i("set device->"+ device.getDeviceId()+" sPropertyId->" + finalSPropertyId +" "+propertyId+", value->" + it.getValue() + " svalue->" + value);
                                controlBoolTypeProperty(device, it, value);
                            });
                }
            });
        }
        // The named property itself is always written when present, whether or not a bind entry
        // matched, and after any linked writes.
        device.getPropertyMetadataWithId(propertyId)
                .ifPresent(it -> {
                    XLog.i("set device->" + device.getDeviceId() + " " + propertyId+", value->" + it.getValue() + " svalue->" + value);
                    controlBoolTypeProperty(device, it, value);
                });
    }
}
