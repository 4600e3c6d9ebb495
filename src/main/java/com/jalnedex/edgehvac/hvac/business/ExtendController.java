/*
 * Drives a generic set of devices held in a map. The static factory stores the map and then runs
 * bind and enable handling on each device. Opening switches on the devices available in the
 * current mode and then writes the saved fan rates to fan-type devices. Closing switches every
 * device off and sets each fan's set rate to zero. While the system switch is on, fan rates
 * arriving through the event-bus subscriber are saved to a properties file and to the inherited
 * allProperties map, which initFanDevice later reads.
 */
package com.jalnedex.edgehvac.hvac.business;

import com.elvishew.xlog.XLog;
import com.google.common.eventbus.Subscribe;
import com.jalnedex.edgehvac.core.device.Device;
import com.jalnedex.edgehvac.hvac.business.scene.Scene;
import com.jalnedex.edgehvac.hvac.common.ModeType;
import com.jalnedex.edgehvac.hvac.common.utils.CommonUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import javax.annotation.Nonnull;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

@NoArgsConstructor
@Data
@ToString
@EqualsAndHashCode(callSuper = true)
public class ExtendController extends ControllerExtend {

    private Map<String, Device> devices;

    /**
     * The map is stored before the per-device loop. Passing null throws a NullPointerException at
     * devices.values() once createBaseSceneConfig returns.
     */
    public static ExtendController of(Map<String, Device> devices){
        ExtendController extendController = new ExtendController();
        extendController.setDevices(devices);
        extendController.createBaseSceneConfig();
        devices.values().forEach(device -> {
            extendController.handleBindRS(device);
            extendController.handleEnable(device);
        });
        return extendController;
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
        // Each device is tested against the string form of the current mode type, so devices not
        // available in that mode keep their switch state.
        devices.values().stream().filter(d ->d.isAvailable(getCurrentModeType().toStr())).forEach(device -> {
            setSwitch(device, true);
        });
        // Stored fan rates are written only after every available device has been switched on.
        initFanDevice();
    }

    @Override
    protected void close() {
        devices.values().forEach(device -> {
            setSwitch(device, false);
        });
        // 风机设置风机速度为0
        devices.values().stream().filter( d ->Objects.equals(d.getMetaExpand("deviceType").orElse(null), "fan")).forEach(device -> {
            setNumPropertyValue(device, "fanSetRate",0);
        });
    }

    @Override
    protected String getControllerType() {
        return "extend";
    }

    @Override
    public void syncRunProperties(){
        // Unlike open, this pushes the current mode to every device, whether or not it is
        // available in that mode.
        devices.values().forEach(device -> {
            syncMode(device, getCurrentModeType().toStr());
        });
    }

    @Override
    public void syncStopProperties(){
        // 风机设置风机速度为0
        devices.values().stream().filter( d ->Objects.equals(d.getMetaExpand("deviceType").orElse(null), "fan")).forEach(device -> {
            setNumPropertyValue(device, "fanSetRate",0);
        });
    }

    @Override
    protected void updateDeviceState(Device device, Boolean status) {
        setSwitch(device, status);
    }

    @Override
    public void changeScene(Scene scene){
        // Only records the scene as current; no device property is written here.
        setCurrentScene(scene);
    }

    @Override
    public void createBaseSceneConfig() {
    }

    @Subscribe
    public void noticeUpdatePropertyValue(HashMap<String, Object> content){
        // Updates that arrive while the system switch is off are dropped, not queued.
        if (!getCurrentSysState().getSystemSwitch()) {
            return;
        }

        try {
            if (content.get("fanRate") != null) {
                // The disk write comes before the map update. If it throws, allProperties keeps
                // its old value, and because both keys share one try, fanSetRate is skipped too.
                CommonUtils.setProperty(ReallinksEventBus.getPath() + "temp/custom.properties", "fanRate", String.valueOf(content.get("fanRate")));
                allProperties.put("fanRate", String.valueOf(content.get("fanRate")));
            }

            if (content.get("fanSetRate") != null) {
                CommonUtils.setProperty(ReallinksEventBus.getPath() + "temp/custom.properties", "fanSetRate", String.valueOf(content.get("fanSetRate")));
                allProperties.put("fanSetRate", String.valueOf(content.get("fanSetRate")));
            }

        } catch (Exception e){
            XLog.e("extend notice update propertyValue failure, exception->", e);
        }
    }

    private void initFanDevice(){
        devices.values().stream().filter( d -> Objects.equals(d.getMetaExpand("deviceType").orElse(null), "fan")).forEach( device -> {
            if (allProperties.get("fanRate") != null) {
                // allProperties holds text. Integer.parseInt throws NumberFormatException for
                // non-integer text such as "12.5", and nothing here catches it.
                setNumPropertyValue(device, "fanRate", Integer.parseInt(allProperties.get("fanRate")));
            }

            if (allProperties.get("fanSetRate") != null) {
                setNumPropertyValue(device, "fanSetRate", Integer.parseInt(allProperties.get("fanSetRate")));
            }
        });
    }

    /**
     * Entries in the device's bind.relevancy list whose funcType equals propertyId redirect the
     * same value to their sPropertyId on this device. The propertyId itself is then written too.
     * For example, an entry {funcType: fanSetRate, sPropertyId: speed} and a call with fanSetRate
     * = 0 write 0 to both speed and fanSetRate. Any property the device lacks is skipped silently.
     */
    public void setNumPropertyValue(Device device, String propertyId, @Nonnull Object sValue){
        // 同时处理此设备绑定的关联属性
        if (device.getMetaExpand("bind").isPresent()) {
            LinkedHashMap bind = (LinkedHashMap)device.getMetaExpand("bind").get();
            ArrayList<LinkedHashMap> relevancy = bind.get("relevancy") != null ? (ArrayList<LinkedHashMap>)bind.get("relevancy") : new ArrayList<>();
            for (LinkedHashMap relevancyItem : relevancy) {
                String funcType = relevancyItem.get("funcType") != null ? relevancyItem.get("funcType").toString() : "";
                String sPropertyId = relevancyItem.get("sPropertyId") != null ? relevancyItem.get("sPropertyId").toString() : "";

                if (Objects.equals(funcType, propertyId)) {
                    device.getPropertyMetadataWithId(sPropertyId).ifPresent( propertyMetadata -> {
                        XLog.i("set device->" + device.getDeviceId() + " sPropertyId->" + sPropertyId + " " + propertyId + ", value->" + propertyMetadata.getValue() + " svalue->" + sValue);
                        controlNumTypeProperty(device, propertyMetadata, sValue);
                    });
                }
            }
        }

        device.getPropertyMetadataWithId(propertyId).ifPresent( propertyMetadata -> {
            XLog.i("set device->" + device.getDeviceId() + " " + propertyId + ", value->" + propertyMetadata.getValue() + " svalue->" + sValue);
            controlNumTypeProperty(device, propertyMetadata, sValue);
        });
    }
}
