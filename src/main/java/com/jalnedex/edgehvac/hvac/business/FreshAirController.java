/*
 * Drives fresh-air units as one group, keyed by device id. On creation, and when a device is
 * added, it writes a default scene file for any device that has none. Opening sets each device
 * available in the current mode to that mode and switches it on; closing switches every device off
 * and turns off its auxiliary functions. A scene change pushes fan speed, valve states and air
 * targets from the scene to available devices, and property-change events copy the same values
 * back into the current scene.
 */
package com.jalnedex.edgehvac.hvac.business;

import cn.hutool.core.io.FileUtil;

import com.elvishew.xlog.XLog;
import com.google.common.eventbus.Subscribe;
import com.jalnedex.edgehvac.core.device.Device;
import com.jalnedex.edgehvac.core.metadata.PropertyMetadata;
import com.jalnedex.edgehvac.hvac.business.scene.AutoScene;
import com.jalnedex.edgehvac.hvac.business.scene.Scene;
import com.jalnedex.edgehvac.hvac.business.scene.SceneData;
import com.jalnedex.edgehvac.hvac.common.ModeType;
import com.jalnedex.edgehvac.hvac.common.SceneType;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
public class FreshAirController extends ControllerExtend {

    /**
     * The five scene parameters that createScene writes and that noticeUpdatePropertyValue copies
     * into scene data.
     */
    private static final String[] SCENE_KEYS = {"suAirSetFanSp", "frAirValStat", "reAirValStat", "suAirTarTemp", "suAirTarHumi"};

    /**
     * Keyed by device id; the lookups by deviceId rely on this.
     */
    private Map<String, Device> devices;

    public static FreshAirController of(Map<String, Device> devices) {
        FreshAirController freshAirController = new FreshAirController();
        // Devices must be set first, because scene creation iterates over them.
        freshAirController.setDevices(devices);
        freshAirController.createBaseSceneConfig();
        devices.values().forEach(device -> {
            freshAirController.handleBindRS(device);
            freshAirController.handleEnable(device);
        });
        return freshAirController;
    }

    @Override
    public Map<String, Device> getDevices() {
        return this.devices;
    }

    // 设备自身的同名属性，以及绑定关系中该功能类型对应的属性
    private List<PropertyMetadata> getFuncProperties(Device d, String funcType) {
        List<PropertyMetadata> properties = new ArrayList<>();
        // Collects the properties named by bind relevancy entries that match funcType and have an
        // sPropertyId, followed by the device's own property with id funcType. For example,
        // relevancy [{funcType "switch", sPropertyId "p3"}] plus an own "switch" property gives
        // [p3, switch]. Ids the device does not have are skipped, and a missing relevancy list
        // counts as empty.
        if (d.getMetaExpand("bind").isPresent()) {
            LinkedHashMap hashMap = (LinkedHashMap) d.getMetaExpand("bind").get();
            for (LinkedHashMap h : hashMap.get("relevancy") != null ? (ArrayList<LinkedHashMap>) hashMap.get("relevancy") : new ArrayList<LinkedHashMap>()) {
                if (Objects.equals(h.get("funcType"), funcType) && h.get("sPropertyId") != null) {
                    d.getPropertyMetadataWithId(h.get("sPropertyId").toString()).ifPresent(properties::add);
                }
            }
        }
        d.getPropertyMetadataWithId(funcType).ifPresent(properties::add);
        return properties;
    }

    private void setBoolProperty(Device d, String funcType, Boolean value) {
        getFuncProperties(d, funcType).forEach(p -> controlBoolTypeProperty(d, p, value));
    }

    @Override
    public void addDevice(Device device) {
        super.addDevice(device);
        // An existing scene file is left untouched, so settings saved for this device survive
        // being added again.
        if (!FileUtil.exist(Scene.getScenePath() + device.getDeviceId())) {
            createBaseSceneConfigWithDevice(device);
        }
        // Capacity is set up here only while the system switch is on.
        if (getCurrentSysState().getSystemSwitch()) {
            initDeviceCapacity(device);
        }
    }

    @Override
    protected void open(ModeType mainModeType) {
        devices.values().forEach(this::initDeviceCapacity);
    }

    private void initDeviceCapacity(Device device) {
        ModeType modeType = getCurrentModeType();
        // Devices not available in the current mode are skipped entirely: they are neither set nor
        // switched on.
        if (!device.isAvailable(modeType.toStr())) {
            return;
        }
        XLog.i("set device->" + device.getDeviceId() + " mode type->" + modeType);
        // The mode is set before the switch is turned on.
        setMode(device, modeType);
        setSwitch(device, true);
    }

    @Override
    protected void close() {
        devices.values().forEach(d -> {
            // Each device is switched off first, and then the four functions in syncStopProperties
            // are driven to false.
            setSwitch(d, false);
            syncStopProperties(d);
        });
    }

    @Override
    public void createBaseSceneConfig() {
        devices.values().forEach(d -> {
            if (FileUtil.exist(Scene.getScenePath() + d.getDeviceId())) {
                return;
            }
            createBaseSceneConfigWithDevice(d);
        });
    }

    private void createBaseSceneConfigWithDevice(Device device) {
        try {
            SceneData sceneData = new SceneData();
            sceneData.setDeviceType(getControllerType());
            sceneData.setDeviceId(device.getDeviceId());
            // One auto scene per mode, keyed as the AUTO scene name, a hyphen and the mode string,
            // so each file holds four entries.
            for (ModeType modeType : new ModeType[]{ModeType.REFRIGERATION, ModeType.HEATING, ModeType.DEHUMIDITY, ModeType.VENTILATE}) {
                sceneData.getSceneContent().put(SceneType.AUTO.getName() + "-" + modeType.toStr(), createScene(modeType));
            }
            new AutoScene().storeDeviceSceneData(device.getDeviceId(), sceneData.toJson(SceneData.class));
        } catch (Exception e) {
            XLog.e("create baseScene config", e);
        }
    }

    private SceneData.Scene createScene(ModeType modeType) {
        SceneData.Scene scene = new SceneData.Scene();
        HashMap<String, Object> freshAir = getProductService().getProperties().getFreshAir();
        // Modes whose main mode matches HEATING's read the "He" settings and all others read "Co":
        // HEATING uses suAirTarTempHe, REFRIGERATION uses suAirTarTempCo.
        String suffix = modeType.getMain().equals(ModeType.HEATING.getMain()) ? "He" : "Co";
        scene.getParams().put("suAirSetFanSp", "lowWind");
        scene.getParams().put("frAirValStat", true);
        scene.getParams().put("reAirValStat", true);
        // Values are parsed as decimals and truncated, so a setting of 22.5 stores 22; a missing
        // setting parses "null" and throws.
        scene.getParams().put("suAirTarTemp", new BigDecimal(String.valueOf(freshAir.get("suAirTarTemp" + suffix))).intValue());
        scene.getParams().put("suAirTarHumi", new BigDecimal(String.valueOf(freshAir.get("suAirTarHumi" + suffix))).intValue());
        return scene;
    }

    @Override
    public void syncRunProperties() {
        devices.values().forEach(d -> {
            // The mode is synced for every device before availability is checked; unavailable
            // devices are then switched off.
            syncMode(d, getCurrentModeType().toStr());
            if (!d.isAvailable(getCurrentModeType().toStr())) {
                setSwitch(d, false);
                return;
            }
            for (String key : new String[]{"suAirSetFanSp", "suAirTarTemp", "suAirTarHumi"}) {
                // Re-sends the fan speed, temperature and humidity targets only where a set value
                // exists and differs from the reported value.
                getFuncProperties(d, key).stream()
                        .filter(p -> p.getSValue() != null && !p.getSValue().equals(p.getValue()))
                        .forEach(p -> {
                            XLog.i("sync device->" + d.getDeviceId() + " property->" + p.getId() + " svalue->" + p.getSValue());
                            controlNumTypeProperty(d, p, p.getSValue());
                        });
            }
        });
    }

    @Override
    public void syncStopProperties() {
        devices.values().forEach(this::syncStopProperties);
    }

    private void syncStopProperties(Device d) {
        // Each call drives every property bound to these functions to false.
        setSuAirDhSwitch(d, false);
        setSuAirAhSwitch(d, false);
        setSuAirRhSwitch(d, false);
        setSuAirDhSetRate(d, false);
    }

    @Override
    protected void updateDeviceState(Device device, Boolean flag) {
        setSwitch(device, flag);
    }

    @Subscribe
    public void noticeUpdatePropertyValue(HashMap<String, Object> content) {
        // Events are ignored while the system is off, and also for device ids this controller does
        // not manage.
        if (!getCurrentSysState().getSystemSwitch()) {
            return;
        }
        try {
            String deviceId = (String) content.get("deviceId");
            if (Objects.isNull(devices.get(deviceId))) {
                return;
            }
            for (String key : SCENE_KEYS) {
                // Only keys present with non-null values are written into the current scene for
                // this device.
                if (content.get(key) != null) {
                    getCurrentScene().updateSceneData(deviceId, key, content.get(key));
                }
            }
        } catch (Exception e) {
            XLog.e("freshAir notice update propertyValue failure, exception->", e);
        }
    }

    @Override
    public void changeScene(Scene scene) {
        // The scene is stored even while the system is off. Devices are driven only when the
        // system is on, and only those available in the current mode.
        setCurrentScene(scene);
        if (!getCurrentSysState().getSystemSwitch()) {
            return;
        }
        devices.values().stream().filter(d -> d.isAvailable(getCurrentModeType().toStr())).forEach(this::updateDeviceCapacity);
    }

    private void updateDeviceCapacity(Device device) {
        String sceneData = getCurrentScene().getDeviceSceneData(device.getDeviceId());
        // process returns the device's scene data, or null, in which case nothing is sent.
        SceneData data = (SceneData) getCurrentScene().process(device, sceneData);
        if (Objects.isNull(data)) {
            return;
        }
        // Parameters come from the entry named by the scene type, a hyphen and the current mode,
        // which matches the keys that createBaseSceneConfigWithDevice writes.
        Map<String, Object> params = data.getSceneContent().get(getCurrentScene().getSceneType().getName() + "-" + getCurrentScene().getCurrentMode().toStr()).getParams();
        // Fan speed is sent only when present, while the valve states and the targets are passed
        // on even when null.
        if (params.get("suAirSetFanSp") != null) {
            getFuncProperties(device, "suAirSetFanSp").forEach(p -> controlEnumTypeProperty(device, p, String.valueOf(params.get("suAirSetFanSp"))));
        }
        setFrAirValStat(device, (Boolean) params.get("frAirValStat"));
        setReAirValStat(device, (Boolean) params.get("reAirValStat"));
        getFuncProperties(device, "suAirTarTemp").forEach(p -> controlNumTypeProperty(device, p, params.get("suAirTarTemp")));
        getFuncProperties(device, "suAirTarHumi").forEach(p -> controlNumTypeProperty(device, p, params.get("suAirTarHumi")));
    }

    // 全屋新风风速
    public void setSuAirFanSp(String fanSpeed) {
        // Applies the speed to every managed device, including its bound fan-speed properties.
        devices.values().forEach(d -> getFuncProperties(d, "suAirSetFanSp").forEach(p -> controlEnumTypeProperty(d, p, fanSpeed)));
    }

    public void setSuAirDhSetRate(Device d, boolean value) {
        setBoolProperty(d, "suAirDhSetRate", value);
    }

    public void setSuAirRhSwitch(Device d, boolean value) {
        setBoolProperty(d, "suAirRhSwitch", value);
    }

    public void setReAirValStat(Device d, Boolean value) {
        setBoolProperty(d, "reAirValStat", value);
    }

    public void setFrAirValStat(Device d, Boolean value) {
        setBoolProperty(d, "frAirValStat", value);
    }

    public void setSuAirDhSwitch(Device d, boolean value) {
        setBoolProperty(d, "suAirDhSwitch", value);
    }

    public void setSuAirAhSwitch(Device d, boolean value) {
        setBoolProperty(d, "suAirAhSwitch", value);
    }

    public void setWwwSetRate(Device d, int value) {
        getFuncProperties(d, "wwwSetRate").forEach(p -> controlNumTypeProperty(d, p, value));
    }

    public Optional<Boolean> getSwitchState(String deviceId) {
        Device device = devices.get(deviceId);
        if (device == null) {
            return Optional.empty();
        }
        // Empty for an unknown device, for a device without a switch property, or for a switch
        // value that is not Boolean, because map turns null into empty.
        return device.getPropertyMetadataWithId("switch").map(p -> p.getValue() instanceof Boolean ? (Boolean) p.getValue() : null);
    }

    @Override
    protected String getControllerType() {
        // Also written as deviceType in each scene file this controller creates.
        return "freshair";
    }
}
