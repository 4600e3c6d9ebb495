/*
 * Drives a group of heat-exchange devices from the system state held by the base controller. It
 * switches devices on and off as the system opens and closes, writes supply and return target
 * temperatures taken from the current scene, and keeps a default scene file for each device.
 * Almost every write happens twice: first to each property that the device's bind relevancy list
 * maps to the matching funcType, then to the device's own property of that name. A device takes
 * part in run-time control only while isAvailable accepts the current mode string; otherwise sync
 * turns it off. Property-update events edit the current scene's data, and changeScene pushes that
 * data to the devices.
 */
package com.jalnedex.edgehvac.hvac.business;

import cn.hutool.core.io.FileUtil;

import com.elvishew.xlog.XLog;
import com.google.common.eventbus.Subscribe;
import com.jalnedex.edgehvac.core.device.Device;
import com.jalnedex.edgehvac.hvac.business.scene.AutoScene;
import com.jalnedex.edgehvac.hvac.business.scene.Scene;
import com.jalnedex.edgehvac.hvac.business.scene.SceneData;
import com.jalnedex.edgehvac.hvac.common.ModeType;
import com.jalnedex.edgehvac.hvac.common.SceneType;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import javax.annotation.Nonnull;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * Lombok generates the accessors here; equals and hashCode also call the superclass versions, so
 * inherited state counts as well as the device map.
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class HexController extends ControllerExtend {

    /**
     * Devices under this controller. The event handler looks entries up by the deviceId it
     * receives, so keys are expected to be device ids. Every bulk operation walks the values in
     * the map's own iteration order.
     */
    private Map<String, Device> devices;

    /**
     * The map is set first because createBaseSceneConfig iterates it, so a null map throws in that
     * call. The Lombok setter assigns the reference, so later changes the caller makes to the map
     * are seen here. handleBindRS and handleEnable run per device only after the default scene
     * files exist.
     */
    public static HexController of(Map<String, Device> devices) {
        HexController hexController = new HexController();
        hexController.setDevices(devices);
        hexController.createBaseSceneConfig();
        devices.values().forEach(device -> {
            hexController.handleBindRS(device);
            hexController.handleEnable(device);
        });
        return hexController;
    }

    /**
     * Returns the live map, not a copy, so callers that change it change this controller's device
     * set.
     */
    @Override
    public Map<String, Device> getDevices() {
        return this.devices;
    }

    /**
     * Finds a supply temperature for one role. A device qualifies when its rolePath extension,
     * which must be a list, holds rolePath, its switch does not read as false, and it is available
     * in the current mode. Each qualifying device's suTemp, then each bound suTemp property,
     * overwrites the result, so the last non-null value met wins. Null means no qualifying device
     * had a value.
     */
    public Object getDefaultSuTemp(@Nonnull String rolePath) {
        AtomicReference result = new AtomicReference();
        getDevices().values().stream().filter(e -> {
            // Starts false, so a device without a rolePath extension is excluded.
            AtomicBoolean flag = new AtomicBoolean(false);
            e.getDeviceExpand("rolePath").ifPresent(r -> {
                ((ArrayList) r).forEach(p -> {
                    if (Objects.equals(rolePath, p)) {
                        flag.set(true);
                    }
                });
            });
            // Only a non-null switch value can veto. Boolean.parseBoolean accepts only the text
            // true in any case, so a value of 1 becomes the string 1, reads as false and drops the
            // device. A missing or null switch leaves the device in.
            e.getPropertyMetadataWithId("switch").ifPresent(propertyMetadata -> {
                if (propertyMetadata.getValue() != null) {
                    if (!Boolean.parseBoolean(String.valueOf(propertyMetadata.getValue()))) {
                        flag.set(false);
                    }
                }
            });
            // The mode check runs last and can only clear the flag, never set it.
            if (!e.isAvailable(getCurrentModeType().toStr())) {
                flag.set(false);
            }

            return flag.get();
        }).forEach(e -> {
            // For each qualifying device the plain suTemp comes first and any bound suTemp after
            // it, so a bound value replaces the plain one; the next device in iteration order then
            // replaces both.
            e.getPropertyMetadataWithId("suTemp").ifPresent(propertyMetadata -> {
                if (propertyMetadata.getValue() != null) {
                    result.set(propertyMetadata.getValue());
                }
            });
            // The bind extension is a map whose relevancy entry is a list of maps holding funcType
            // and sPropertyId. A missing relevancy list makes the loop run zero times.
            if (e.getMetaExpand("bind").isPresent()) {
                LinkedHashMap hashMap = (LinkedHashMap) e.getMetaExpand("bind").get();
                for (LinkedHashMap h : hashMap.get("relevancy") != null ? (ArrayList<LinkedHashMap>) hashMap.get("relevancy") : new ArrayList<LinkedHashMap>()) {
                    String funcType = h.get("funcType") != null ? h.get("funcType").toString() : "";
                    String sPropertyId = "";
                    if (h.get("sPropertyId") != null) {
                        sPropertyId = h.get("sPropertyId").toString();
                    }
                    if (Objects.equals(funcType, "suTemp")) {
                        e.getPropertyMetadataWithId(sPropertyId).ifPresent(propertyMetadata -> {
                            if (propertyMetadata.getValue() != null) {
                                result.set(propertyMetadata.getValue());
                            }
                        });
                    }
                }
            }
        });

        return result.get();
    }

    /**
     * Same lookup as the role-based overload, but for one given device and with no switch or
     * availability check. The device's own suTemp is read first, then each bound suTemp property
     * overrides it when non-null, so the last such binding wins. Null means none had a value.
     */
    public Object getDefaultSuTemp(@Nonnull Device device) {
        AtomicReference result = new AtomicReference();
        device.getPropertyMetadataWithId("suTemp").ifPresent(propertyMetadata -> {
            if (propertyMetadata.getValue() != null) {
                result.set(propertyMetadata.getValue());
            }
        });
        if (device.getMetaExpand("bind").isPresent()) {
            LinkedHashMap hashMap = (LinkedHashMap) device.getMetaExpand("bind").get();
            for (LinkedHashMap h : hashMap.get("relevancy") != null ? (ArrayList<LinkedHashMap>) hashMap.get("relevancy") : new ArrayList<LinkedHashMap>()) {
                String funcType = h.get("funcType") != null ? h.get("funcType").toString() : "";
                String sPropertyId = "";
                if (h.get("sPropertyId") != null) {
                    sPropertyId = h.get("sPropertyId").toString();
                }
                if (Objects.equals(funcType, "suTemp")) {
                    device.getPropertyMetadataWithId(sPropertyId).ifPresent(propertyMetadata -> {
                        if (propertyMetadata.getValue() != null) {
                            result.set(propertyMetadata.getValue());
                        }
                    });
                }
            }
        }

        return result.get();
    }

    /**
     * Return-temperature twin of getDefaultSuTemp(Device): the device's own reTemp is read first,
     * then each non-null bound reTemp value overrides it. Returns null when none is set.
     */
    public Object getDefaultReTemp(@Nonnull Device device) {
        AtomicReference result = new AtomicReference();
        device.getPropertyMetadataWithId("reTemp").ifPresent(propertyMetadata -> {
            if (propertyMetadata.getValue() != null) {
                result.set(propertyMetadata.getValue());
            }
        });
        if (device.getMetaExpand("bind").isPresent()) {
            LinkedHashMap hashMap = (LinkedHashMap) device.getMetaExpand("bind").get();
            for (LinkedHashMap h : hashMap.get("relevancy") != null ? (ArrayList<LinkedHashMap>) hashMap.get("relevancy") : new ArrayList<LinkedHashMap>()) {
                String funcType = h.get("funcType") != null ? h.get("funcType").toString() : "";
                String sPropertyId = "";
                if (h.get("sPropertyId") != null) {
                    sPropertyId = h.get("sPropertyId").toString();
                }
                if (Objects.equals(funcType, "reTemp")) {
                    device.getPropertyMetadataWithId(sPropertyId).ifPresent(propertyMetadata -> {
                        if (propertyMetadata.getValue() != null) {
                            result.set(propertyMetadata.getValue());
                        }
                    });
                }
            }
        }

        return result.get();
    }

    /**
     * Registers the device through the base class. It then writes a default scene file only when
     * none exists under the scene path, so a stored scene is not overwritten here. If the system
     * switch is already on, the device is started at once in the current mode.
     */
    @Override
    public void addDevice(Device device) {
        super.addDevice(device);
        if (!FileUtil.exist(Scene.getScenePath() + device.getDeviceId())) {
            createBaseSceneConfigWithDevice(device);
        }
        if (getCurrentSysState().getSystemSwitch()) {
            initDeviceCapacity(device);
        }
    }

    /**
     * Starts every device for the current mode. The mode is read through getCurrentModeType inside
     * initDeviceCapacity, and devices not available in that mode are skipped.
     */
    @Override
    protected void open(ModeType mainModeType) {
        devices.values().forEach(d -> initDeviceCapacity(d));

    }

    /**
     * Turns one device on in the current mode. A device that isAvailable rejects for that mode
     * string is left as it is, not switched off. Mode is written before switching on, so the
     * device has its mode before it starts; both pump outputs are enabled last.
     */
    private void initDeviceCapacity(Device device) {
        ModeType modeType = getCurrentModeType();
        if (!device.isAvailable(modeType.toStr())) {
            return;
        }
        XLog.i("set device->" + device.getDeviceId() + " mode type->" + modeType);
        setMode(device, modeType);

        XLog.i("open device->" + device.getDeviceId() + " switch");
        setSwitch(device, true);

        setPumpSetRate(device, true);
        setPumpSetRateHeat(device, true);
    }

    /**
     * Shuts down every device, available or not: switch and both pumps off, then the rate set to 0
     * before its switch is cleared. With value false, the inverted wwwSetRateSwitchC output takes
     * the system switch state as it reads at this point.
     */
    @Override
    protected void close() {
        devices.values().forEach(d -> {
            setSwitch(d, false);
            setPumpSetRate(d, false);
            setPumpSetRateHeat(d, false);
            setWwwSetRate(d, 0);
            setWwwSetRateSwitch(d, false);
        });

    }

    /**
     * Writes a default scene file for each device that has none at Scene.getScenePath() plus its
     * id. Existing files are kept, so repeated calls only fill gaps.
     */
    @Override
    public void createBaseSceneConfig() {
        devices.values().forEach(d -> {
            if (FileUtil.exist(Scene.getScenePath() + d.getDeviceId())) {
                return;
            }

            createBaseSceneConfigWithDevice(d);
        });
    }

    /**
     * Builds the default scene data for one device. It holds four entries, each keyed by the AUTO
     * name, a dash and a mode string, and each holding supply and return targets from createScene.
     * The data is serialized to JSON and stored through AutoScene. Any exception, including a
     * non-numeric target in the product properties, is logged and swallowed, so one device's
     * failure does not stop the loop in createBaseSceneConfig.
     */
    private void createBaseSceneConfigWithDevice(Device device) {
        try {
            SceneData sceneData = new SceneData();
            sceneData.setDeviceType("hex");
            sceneData.setDeviceId(device.getDeviceId());
            // 制冷
            SceneData.Scene sceneCo = createScene(ModeType.REFRIGERATION);
            sceneData.getSceneContent().put(SceneType.AUTO.getName() + "-" + ModeType.REFRIGERATION.toStr(), sceneCo);

            // 制热
            SceneData.Scene sceneHe = createScene(ModeType.HEATING);
            sceneData.getSceneContent().put(SceneType.AUTO.getName() + "-" + ModeType.HEATING.toStr(), sceneHe);
            // 除湿
            SceneData.Scene sceneDe = createScene(ModeType.DEHUMIDITY);
            sceneData.getSceneContent().put(SceneType.AUTO.getName() + "-" + ModeType.DEHUMIDITY.toStr(), sceneDe);
            // 新风
            SceneData.Scene sceneVe = createScene(ModeType.REFRIGERATION);
            sceneData.getSceneContent().put(SceneType.AUTO.getName() + "-" + ModeType.VENTILATE.toStr(), sceneVe);


            new AutoScene().storeDeviceSceneData(device.getDeviceId(), sceneData.toJson(SceneData.class));
        } catch (Exception e) {
            XLog.e("create baseScene config", e);
        }


    }

    /**
     * Reads the four targets from the product's heatExchange properties on every call. Conversion
     * goes through BigDecimal and intValue, which drops the fraction, so a stored 26.7 becomes 26.
     * A missing key turns into the text null, and new BigDecimal then throws
     * NumberFormatException.
     */
    private SceneData.Scene createScene(ModeType modeType) {
        SceneData.Scene scene = new SceneData.Scene();
        HashMap<String, Object> heatExchange = getProductService().getProperties().getHeatExchange();

        int suTarTempCo = new BigDecimal(String.valueOf(heatExchange.get("suTarTempCo"))).intValue();
        int suTarTempHe = new BigDecimal(String.valueOf(heatExchange.get("suTarTempHe"))).intValue();

        int reTarTempCo = new BigDecimal(String.valueOf(heatExchange.get("reTarTempCo"))).intValue();
        int reTarTempHe = new BigDecimal(String.valueOf(heatExchange.get("reTarTempHe"))).intValue();

        // Only a mode whose main part equals heating's gets the He pair; every other main part,
        // cooling among them, gets the Co pair.
        if (modeType.getMain().equals(ModeType.HEATING.getMain())) {
            scene.getParams().put("suTarTemp",suTarTempHe);
            scene.getParams().put("reTarTemp",reTarTempHe);
        } else {
            scene.getParams().put("suTarTemp",suTarTempCo);
            scene.getParams().put("reTarTemp",reTarTempCo);
        }


        return scene;
    }


    /**
     * Reconciles each device with the current mode, calling syncMode first for every device. For
     * an available device, each target-temperature property whose sValue is set and differs from
     * its value is rewritten to sValue, bound properties before the device's own. An unavailable
     * device is driven fully off instead.
     */
    @Override
    public void syncRunProperties() {
        devices.values().forEach(d -> {
            syncMode(d, getCurrentModeType().toStr());
            if (d.isAvailable(getCurrentModeType().toStr())) {

                if (d.getMetaExpand("bind").isPresent()) {
                    LinkedHashMap hashMap = (LinkedHashMap) d.getMetaExpand("bind").get();
                    for (LinkedHashMap h : hashMap.get("relevancy") != null ? (ArrayList<LinkedHashMap>) hashMap.get("relevancy") : new ArrayList<LinkedHashMap>()) {
                        String funcType = h.get("funcType") != null ? h.get("funcType").toString() : "";
                        String sPropertyId = "";
                        if (h.get("sPropertyId") != null) {
                            sPropertyId = h.get("sPropertyId").toString();
                        }
                        if (Objects.equals(funcType, "suTarTemp")) {
                            String propertyId = sPropertyId;
                            // The comparison uses equals, so the types must match too: an sValue
                            // of Integer 26 against a value of Double 26.0 counts as different and
                            // is written again on every sync.
                            d.getPropertyMetadataWithId(sPropertyId).filter(propertyMetadata -> propertyMetadata.getSValue() !=null && !propertyMetadata.getSValue().equals(propertyMetadata.getValue()))
                                    .ifPresent(propertyMetadata -> {
                                        XLog.i("set device->" + d.getDeviceId() + " sPropertyId->"+propertyId+ " suTarTemp, value->" + propertyMetadata.getValue() + " svalue->" + propertyMetadata.getSValue());
                                        controlNumTypeProperty(d, propertyMetadata, propertyMetadata.getSValue());
                                    });
                        }
                        if (Objects.equals(funcType, "reTarTemp")) {
                            String propertyId = sPropertyId;
                            d.getPropertyMetadataWithId(sPropertyId).filter(propertyMetadata -> propertyMetadata.getSValue() !=null && !propertyMetadata.getSValue().equals(propertyMetadata.getValue()))
                                    .ifPresent(propertyMetadata -> {
                                        XLog.i("set device->" + d.getDeviceId() + " sPropertyId->"+propertyId+ " reTarTemp, value->" + propertyMetadata.getValue() + " svalue->" + propertyMetadata.getSValue());
                                        controlNumTypeProperty(d, propertyMetadata, propertyMetadata.getSValue());
                                    });
                        }
                    }
                }

                d.getPropertyMetadataWithId("suTarTemp")
                        .filter(propertyMetadata -> propertyMetadata.getSValue() !=null && !propertyMetadata.getSValue().equals(propertyMetadata.getValue()))
                        .ifPresent(propertyMetadata -> {
                            XLog.i("sync device->" + d.getDeviceId() + " property->" + propertyMetadata.getId() + " svalue->" + propertyMetadata.getSValue());
                            controlNumTypeProperty(d, propertyMetadata, propertyMetadata.getSValue());
                        });

                d.getPropertyMetadataWithId("reTarTemp")
                        .filter(propertyMetadata -> propertyMetadata.getSValue() !=null && !propertyMetadata.getSValue().equals(propertyMetadata.getValue()))
                        .ifPresent(propertyMetadata -> {
                            XLog.i("sync device->" + d.getDeviceId() + " property->" + propertyMetadata.getId() + " svalue->" + propertyMetadata.getSValue());
                            controlNumTypeProperty(d, propertyMetadata, propertyMetadata.getSValue());
                        });
            } else {
                // Same off steps as close, except that here the rate switch is cleared before the
                // rate is set to 0.
                setSwitch(d, false);
                setPumpSetRate(d, false);
                setPumpSetRateHeat(d, false);
                setWwwSetRateSwitch(d, false);
                setWwwSetRate(d, 0);
            }
        });
    }

    /**
     * Stops pumping and rate output on every device, but leaves the main switch and the target
     * temperatures as they are.
     */
    @Override
    public void syncStopProperties() {
        devices.values().forEach(d -> {
            setPumpSetRate(d, false);
            setPumpSetRateHeat(d, false);
            setWwwSetRateSwitch(d, false);
            setWwwSetRate(d, 0);
        });
    }

    /**
     * Switches one device fully on or off. flag is unboxed, so a null flag throws
     * NullPointerException. The on path enables the switch and pumps but does not touch rate
     * output or mode; the off path matches close for a single device.
     */
    @Override
    protected void updateDeviceState(Device device, Boolean flag) {
        if (flag) {
            setSwitch(device, true);
            setPumpSetRate(device, true);
            setPumpSetRateHeat(device, true);
        } else {
            setSwitch(device, false);
            setPumpSetRate(device, false);
            setPumpSetRateHeat(device, false);
            setWwwSetRate(device, 0);
            setWwwSetRateSwitch(device, false);
        }
    }

    /**
     * Guava EventBus handler for property-update maps. It only edits the current scene's data for
     * the device and writes nothing to the device itself. It does nothing while the system switch
     * is off or when deviceId names no device of this controller. Any failure, such as a deviceId
     * that is not a String, is caught and logged.
     */
    @Subscribe
    public void noticeUpdatePropertyValue(HashMap<String, Object> content) {
        if (!getCurrentSysState().getSystemSwitch()) {
            return;
        }
        try {
            String deviceId = (String) content.get("deviceId");
            if (Objects.isNull(devices.get(deviceId))) {
                return;
            }

            // Updates run in the order suTarTemp, suTarTempCo, suTarTempHe, so a mode-specific
            // value overrides the plain one. In cooling, a map with suTarTemp 24 and suTarTempCo
            // 26 leaves 26 in the scene.
            if (content.get("suTarTemp") != null) {
                getCurrentScene().updateSceneData(deviceId, "suTarTemp", content.get("suTarTemp"));
            }

            // The Co value only counts while the current main mode is cooling; otherwise it is
            // dropped, not kept for later.
            if (content.get("suTarTempCo") != null) {
                if (getCurrentModeType().getMain().equals(ModeType.REFRIGERATION.getMain())) {
                    getCurrentScene().updateSceneData(deviceId, "suTarTemp", content.get("suTarTempCo"));
                }
            }

            if (content.get("suTarTempHe") != null) {
                if (getCurrentModeType().getMain().equals(ModeType.HEATING.getMain())) {
                    getCurrentScene().updateSceneData(deviceId, "suTarTemp", content.get("suTarTempHe"));
                }
            }

            // reTarTemp has no mode-specific variants and is applied as given.
            if (content.get("reTarTemp") != null) {
                getCurrentScene().updateSceneData(deviceId, "reTarTemp", content.get("reTarTemp"));
            }

        } catch (Exception e) {
            XLog.e("hex notice update propertyValue failure, exception->", e);
        }

    }

    /**
     * The new scene becomes current even while the system is off. Only with the system on is it
     * pushed at once to every device available in the current mode.
     */
    @Override
    public void changeScene(Scene scene) {
        setCurrentScene(scene);
        if (!getCurrentSysState().getSystemSwitch()) {
            return;
        }

        devices.values().stream().filter(d -> d.isAvailable(getCurrentModeType().toStr())).forEach(d -> {
            updateDeviceCapacity(d);
        });
    }

    /**
     * Lets the current scene compute its data for this device, then writes targets from the entry
     * keyed by the scene type name, a dash and the scene's current mode. A null result means there
     * is nothing to apply. The entry must exist, because a missing key makes getParams throw
     * NullPointerException. Writes go in order: supply target, then its cooling or heating copy,
     * then return target.
     */
    private void updateDeviceCapacity(Device device) {
        String sceneData = getCurrentScene().getDeviceSceneData(device.getDeviceId());
        SceneData data = (SceneData) getCurrentScene().process(device, sceneData);
        if (Objects.isNull(data)) {
            return;
        }

        setSuTarTemp(device, data.getSceneContent().get(getCurrentScene().getSceneType().getName() + "-" + getCurrentScene().getCurrentMode().toStr()).getParams().get("suTarTemp"));
        // Any main mode other than cooling's writes the same supply target into the heating copy.
        if(getCurrentModeType().getMain().equals(ModeType.REFRIGERATION.getMain())){
            setCoSuTarTemp(device, data.getSceneContent().get(getCurrentScene().getSceneType().getName() + "-" + getCurrentScene().getCurrentMode().toStr()).getParams().get("suTarTemp"));
        }else{
            setHeSuTarTemp(device, data.getSceneContent().get(getCurrentScene().getSceneType().getName() + "-" + getCurrentScene().getCurrentMode().toStr()).getParams().get("suTarTemp"));
        }

        setReTarTemp(device, data.getSceneContent().get(getCurrentScene().getSceneType().getName() + "-" + getCurrentScene().getCurrentMode().toStr()).getParams().get("reTarTemp"));

    }

    /**
     * Writes value to every bound property whose funcType is suTarTemp and then to the device's
     * own suTarTemp, each time with no change check, so a device with both gets two writes. A
     * binding whose property id is not found is skipped without notice.
     */
    public void setSuTarTemp(Device d, Object value) {
        if (d.getMetaExpand("bind").isPresent()) {
            LinkedHashMap hashMap = (LinkedHashMap) d.getMetaExpand("bind").get();
            for (LinkedHashMap h : hashMap.get("relevancy") != null ? (ArrayList<LinkedHashMap>) hashMap.get("relevancy") : new ArrayList<LinkedHashMap>()) {
                String funcType = h.get("funcType") != null ? h.get("funcType").toString() : "";
                String sPropertyId = "";
                if (h.get("sPropertyId") != null) {
                    sPropertyId = h.get("sPropertyId").toString();
                }
                if (Objects.equals(funcType, "suTarTemp")) {
                    String propertyId = sPropertyId;
                    d.getPropertyMetadataWithId(sPropertyId).ifPresent(propertyMetadata -> {
                        XLog.i("set device->" + d.getDeviceId() + " sPropertyId->"+propertyId+ " suTarTemp, value->" + propertyMetadata.getValue() + " svalue->" + value);
                        controlNumTypeProperty(d, propertyMetadata, value);
                    });
                }
            }
        }

        d.getPropertyMetadataWithId("suTarTemp").ifPresent(propertyMetadata -> {
            XLog.i("set device->" + d.getDeviceId() + " suTarTemp, value->" + propertyMetadata.getValue() + " svalue->" + value);
            controlNumTypeProperty(d, propertyMetadata, value);
        });
    }

    /**
     * Same double write as setSuTarTemp for the cooling supply target, matched by funcType and
     * property id suTarTempCo.
     */
    public void setCoSuTarTemp(Device d, Object value) {
        if (d.getMetaExpand("bind").isPresent()) {
            LinkedHashMap hashMap = (LinkedHashMap) d.getMetaExpand("bind").get();
            for (LinkedHashMap h : hashMap.get("relevancy") != null ? (ArrayList<LinkedHashMap>) hashMap.get("relevancy") : new ArrayList<LinkedHashMap>()) {
                String funcType = h.get("funcType") != null ? h.get("funcType").toString() : "";
                String sPropertyId = "";
                if (h.get("sPropertyId") != null) {
                    sPropertyId = h.get("sPropertyId").toString();
                }
                if (Objects.equals(funcType, "suTarTempCo")) {
                    String propertyId = sPropertyId;
                    d.getPropertyMetadataWithId(sPropertyId).ifPresent(propertyMetadata -> {
                        XLog.i("set device->" + d.getDeviceId() + " sPropertyId->"+propertyId+ " coSuTarTemp, value->" + propertyMetadata.getValue() + " svalue->" + value);
                        controlNumTypeProperty(d, propertyMetadata, value);
                    });
                }
            }
        }

        d.getPropertyMetadataWithId("suTarTempCo").ifPresent(propertyMetadata -> {
            XLog.i("set device->" + d.getDeviceId() + " coSuTarTemp, value->" + propertyMetadata.getValue() + " svalue->" + value);
            controlNumTypeProperty(d, propertyMetadata, value);
        });
    }

    /**
     * Heating counterpart of setCoSuTarTemp, matched by suTarTempHe.
     */
    public void setHeSuTarTemp(Device d, Object value) {
        if (d.getMetaExpand("bind").isPresent()) {
            LinkedHashMap hashMap = (LinkedHashMap) d.getMetaExpand("bind").get();
            for (LinkedHashMap h : hashMap.get("relevancy") != null ? (ArrayList<LinkedHashMap>) hashMap.get("relevancy") : new ArrayList<LinkedHashMap>()) {
                String funcType = h.get("funcType") != null ? h.get("funcType").toString() : "";
                String sPropertyId = "";
                if (h.get("sPropertyId") != null) {
                    sPropertyId = h.get("sPropertyId").toString();
                }
                if (Objects.equals(funcType, "suTarTempHe")) {
                    String propertyId = sPropertyId;
                    d.getPropertyMetadataWithId(sPropertyId).ifPresent(propertyMetadata -> {
                        XLog.i("set device->" + d.getDeviceId() + " sPropertyId->"+propertyId+ " heSuTarTemp, value->" + propertyMetadata.getValue() + " svalue->" + value);
                        controlNumTypeProperty(d, propertyMetadata, value);
                    });
                }
            }
        }

        d.getPropertyMetadataWithId("suTarTempHe").ifPresent(propertyMetadata -> {
            XLog.i("set device->" + d.getDeviceId() + " heSuTarTemp, value->" + propertyMetadata.getValue() + " svalue->" + value);
            controlNumTypeProperty(d, propertyMetadata, value);
        });
    }

    /**
     * Same double-write pattern for the return target reTarTemp.
     */
    public void setReTarTemp(Device d, Object value) {
        if (d.getMetaExpand("bind").isPresent()) {
            LinkedHashMap hashMap = (LinkedHashMap) d.getMetaExpand("bind").get();
            for (LinkedHashMap h : hashMap.get("relevancy") != null ? (ArrayList<LinkedHashMap>) hashMap.get("relevancy") : new ArrayList<LinkedHashMap>()) {
                String funcType = h.get("funcType") != null ? h.get("funcType").toString() : "";
                String sPropertyId = "";
                if (h.get("sPropertyId") != null) {
                    sPropertyId = h.get("sPropertyId").toString();
                }
                if (Objects.equals(funcType, "reTarTemp")) {
                    String propertyId = sPropertyId;
                    d.getPropertyMetadataWithId(sPropertyId).ifPresent(propertyMetadata -> {
                        XLog.i("set device->" + d.getDeviceId() + " sPropertyId->"+propertyId+ " reTarTemp, value->" + propertyMetadata.getValue() + " svalue->" + value);
                        controlNumTypeProperty(d, propertyMetadata, value);
                    });
                }
            }
        }

        d.getPropertyMetadataWithId("reTarTemp").ifPresent(propertyMetadata -> {
            XLog.i("set device->" + d.getDeviceId() + " reTarTemp, value->" + propertyMetadata.getValue() + " svalue->" + value);
            controlNumTypeProperty(d, propertyMetadata, value);
        });
    }

    /**
     * Sets the rate on bindings and own properties named either wwwSetRate or wwwSetRateR, so both
     * variants get the same value.
     */
    public void setWwwSetRate(Device d, Object value) {
        if (d.getMetaExpand("bind").isPresent()) {
            LinkedHashMap hashMap = (LinkedHashMap) d.getMetaExpand("bind").get();
            for (LinkedHashMap h : hashMap.get("relevancy") != null ? (ArrayList<LinkedHashMap>) hashMap.get("relevancy") : new ArrayList<LinkedHashMap>()) {
                String funcType = h.get("funcType") != null ? h.get("funcType").toString() : "";
                String sPropertyId = "";
                if (h.get("sPropertyId") != null) {
                    sPropertyId = h.get("sPropertyId").toString();
                }
                if (Objects.equals(funcType, "wwwSetRate") || Objects.equals(funcType, "wwwSetRateR") ) {
                    d.getPropertyMetadataWithId(sPropertyId).ifPresent(propertyMetadata -> controlNumTypeProperty(d, propertyMetadata, value));
                }
            }
        }

        d.getPropertyMetadataWithId("wwwSetRate").ifPresent(propertyMetadata -> controlNumTypeProperty(d, propertyMetadata, value));
        d.getPropertyMetadataWithId("wwwSetRateR").ifPresent(propertyMetadata -> controlNumTypeProperty(d, propertyMetadata, value));
    }

    /**
     * Writes value to the wwwSetRateSwitch and wwwSetRateSwitchO targets and the gated inverse to
     * wwwSetRateSwitchC, on bindings and on the device's own properties alike.
     */
    public void setWwwSetRateSwitch(Device d, Boolean value) {
        if (d.getMetaExpand("bind").isPresent()) {

            LinkedHashMap hashMap = (LinkedHashMap) d.getMetaExpand("bind").get();
            for (LinkedHashMap h : hashMap.get("relevancy") != null ? (ArrayList<LinkedHashMap>) hashMap.get("relevancy") : new ArrayList<LinkedHashMap>()) {
                String funcType = h.get("funcType") != null ? h.get("funcType").toString() : "";
                String sPropertyId = "";
                if (h.get("sPropertyId") != null) {
                    sPropertyId = h.get("sPropertyId").toString();
                }
                if (Objects.equals(funcType, "wwwSetRateSwitch")) {
                    d.getPropertyMetadataWithId(sPropertyId).ifPresent(propertyMetadata -> controlBoolTypeProperty(d, propertyMetadata, value));
                }

                // wwwSetRateSwitchC 取反
                if (Objects.equals(funcType, "wwwSetRateSwitchO")) {
                    d.getPropertyMetadataWithId(sPropertyId).ifPresent(propertyMetadata -> controlBoolTypeProperty(d, propertyMetadata, value));
                }
                if (Objects.equals(funcType, "wwwSetRateSwitchC")) {
                    // With the system on, value false gives true and value true gives false.
                    // Because && short-circuits, a null value only throws while the system switch
                    // is on.
                    d.getPropertyMetadataWithId(sPropertyId).ifPresent(propertyMetadata -> controlBoolTypeProperty(d, propertyMetadata, getCurrentSysState().getSystemSwitch() && !value));
                }
            }
        }

        d.getPropertyMetadataWithId("wwwSetRateSwitch").ifPresent(propertyMetadata -> controlBoolTypeProperty(d, propertyMetadata, value));

        // wwwSetRateSwitchC 取反，系统关闭时为 false
        d.getPropertyMetadataWithId("wwwSetRateSwitchO").ifPresent(propertyMetadata -> controlBoolTypeProperty(d, propertyMetadata, value));
        d.getPropertyMetadataWithId("wwwSetRateSwitchC").ifPresent(propertyMetadata -> controlBoolTypeProperty(d, propertyMetadata, getCurrentSysState().getSystemSwitch() && !value));
    }

    /**
     * Bound pumpSetRate properties are written every time, but the device's own pumpSetRate is
     * written only when value is non-null and differs from its current value. Boolean.equals is
     * true only for another Boolean, so a current value reported as the text true, or as 1, never
     * matches and is written again.
     */
    public void setPumpSetRate(Device d, Boolean value) {

        if (d.getMetaExpand("bind").isPresent()) {
            LinkedHashMap hashMap = (LinkedHashMap) d.getMetaExpand("bind").get();
            for (LinkedHashMap h : hashMap.get("relevancy") != null ? (ArrayList<LinkedHashMap>) hashMap.get("relevancy") : new ArrayList<LinkedHashMap>()) {
                String funcType = h.get("funcType") != null ? h.get("funcType").toString() : "";
                String sPropertyId = "";
                if (h.get("sPropertyId") != null) {
                    sPropertyId = h.get("sPropertyId").toString();
                }
                if (Objects.equals(funcType, "pumpSetRate")) {
                    d.getPropertyMetadataWithId(sPropertyId).ifPresent(propertyMetadata -> controlBoolTypeProperty(d, propertyMetadata, value));
                }
            }
        }

        d.getPropertyMetadataWithId("pumpSetRate").ifPresent(propertyMetadata -> {
            if(value !=null && !value.equals(propertyMetadata.getValue())){
                controlBoolTypeProperty(d, propertyMetadata, value);
            }

        });
    }

    /**
     * Heating-pump twin of setPumpSetRate: unconditional bound writes, and the same change check
     * on the device's own pumpSetRateHeat.
     */
    public void setPumpSetRateHeat(Device d, Boolean value) {

        if (d.getMetaExpand("bind").isPresent()) {
            LinkedHashMap hashMap = (LinkedHashMap) d.getMetaExpand("bind").get();
            for (LinkedHashMap h : hashMap.get("relevancy") != null ? (ArrayList<LinkedHashMap>) hashMap.get("relevancy") : new ArrayList<LinkedHashMap>()) {
                String funcType = h.get("funcType") != null ? h.get("funcType").toString() : "";
                String sPropertyId = "";
                if (h.get("sPropertyId") != null) {
                    sPropertyId = h.get("sPropertyId").toString();
                }
                if (Objects.equals(funcType, "pumpSetRateHeat")) {
                    d.getPropertyMetadataWithId(sPropertyId).ifPresent(propertyMetadata -> controlBoolTypeProperty(d, propertyMetadata, value));
                }
            }
        }

        d.getPropertyMetadataWithId("pumpSetRateHeat").ifPresent(propertyMetadata -> {
            if(value !=null && !value.equals(propertyMetadata.getValue())){
                controlBoolTypeProperty(d, propertyMetadata, value);
            }

        });
    }

    /**
     * Matches the deviceType written into every default scene file this controller creates.
     */
    @Override
    protected String getControllerType() {
        return "hex";
    }
}
