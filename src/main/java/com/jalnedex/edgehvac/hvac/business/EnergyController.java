/*
 * Drives a set of HVAC devices in an energy-saving control mode: it keeps a per-device scene file
 * of supply and return target temperatures, and writes mode, switch and target-temperature
 * properties to the devices. The shared devices map is set once by of, which also writes any
 * missing base scene files before running handleBindRS and handleEnable on each device. When the
 * system switch is on, open sets the mode of each available device that supports it, and
 * changeScene or addDevice push the current scene's targets; close and syncStopProperties write
 * "close" to mode properties. Properties named under the "bind" expansion's "relevancy" entries
 * are matched by funcType and written alongside the device's own properties.
 * noticeUpdatePropertyValue feeds changed targets back into the current scene.
 */
package com.jalnedex.edgehvac.hvac.business;

import cn.hutool.core.io.FileUtil;

import com.elvishew.xlog.XLog;
import com.google.common.eventbus.Subscribe;
import com.jalnedex.edgehvac.core.device.Device;
import com.jalnedex.edgehvac.core.metadata.types.EnumType;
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

/**
 * @description 节能模式控制器
 */
public class EnergyController extends ControllerExtend {

    /**
     * 设备集合
     */
    private Map<String, Device> devices;
    /**
     * Stores the given map itself, not a copy, so later changes to it are seen here. Scene files
     * are created before the per-device handleBindRS and handleEnable calls run; a null map throws
     * in createBaseSceneConfig.
     */
    public static EnergyController of(Map<String, Device> devices) {
        EnergyController controller = new EnergyController();
        controller.setDevices(devices);
        controller.createBaseSceneConfig();
        devices.values().forEach((device) -> {
            controller.handleBindRS(device);
            controller.handleEnable(device);
        });
        return controller;
    }


    @Override
    public Map<String, Device> getDevices() {
        return devices;
    }

    /**
     * Returns a supply temperature for an area. A device qualifies when its rolePath expansion
     * list holds an equal entry, its switch value is absent or parses as true, and it is available
     * in the current mode. For each qualifying device in map order, a non-null suTemp value is
     * taken, then any relevancy entry with funcType suTemp replaces it with the bound property's
     * value. Each later non-null value overwrites the earlier one, so the last one read wins, and
     * null comes back when nothing is found.
     */
    public Object getDefaultSuTemp(@Nonnull String area){
        AtomicReference<Object> value = new AtomicReference<>();
        getDevices().values().stream().filter(obj ->{
            // Starts false, so a device without a rolePath expansion never qualifies; the checks
            // after the area match can only clear the flag.
            AtomicBoolean flag = new AtomicBoolean(false);
            obj.getDeviceExpand("rolePath").ifPresent(val ->{
                ArrayList areas = (ArrayList)val;
                areas.forEach(ar ->{
                    if(Objects.equals(area, ar)){
                        flag.set(true);
                    }
                });
            });
            obj.getPropertyMetadataWithId("switch").ifPresent(metadata ->{
               // Boolean.parseBoolean is true only for "true" in any letter case, so any other
               // non-null value, such as "false" or "0", drops the device, while a null value
               // leaves it in.
               if(Objects.nonNull(metadata.getValue()) && !Boolean.parseBoolean(String.valueOf(metadata.getValue()))){
                   flag.set(false);
               }
            });
            if (!obj.isAvailable(getCurrentModeType().toStr())) {
                flag.set(false);
            }
            return flag.get();
        }).forEach(device -> {
            device.getPropertyMetadataWithId("suTemp").ifPresent(metadata -> {
                if(Objects.nonNull(metadata.getValue())){
                    value.set(metadata.getValue());
                }
            });
            // Each relevancy entry is a map; a missing funcType becomes "" and matches nothing,
            // and a missing sPropertyId becomes "", which is then looked up as a property id.
            if(device.getMetaExpand("bind").isPresent()){
                LinkedHashMap binds = (LinkedHashMap) device.getMetaExpand("bind").get();
                ArrayList<LinkedHashMap> list = binds.get("relevancy") != null ?
                        (ArrayList<LinkedHashMap>)binds.get("relevancy") : new ArrayList<>();
                for(LinkedHashMap object : list){
                    String funcType = object.get("funcType") != null?object.get("funcType").toString():"";
                    String sProp = "";
                    if(object.get("sPropertyId") != null){
                        sProp = object.get("sPropertyId").toString();
                    }
                    if(Objects.equals(funcType,"suTemp")){
                        device.getPropertyMetadataWithId(sProp).ifPresent(metadata ->{
                            if(Objects.nonNull(metadata.getValue())){
                                value.set(metadata.getValue());
                            }
                        });
                    }
                }
            }
        });
        return value.get();
    }

    /**
     * Per-device form of the area lookup, with no area, switch or availability check: suTemp
     * first, then each bound suTemp relevancy property in list order, the last non-null value
     * winning; null if none has a value.
     */
    public Object getDefaultSuTemp(@Nonnull Device device){
        AtomicReference<Object> value = new AtomicReference<>();
        device.getPropertyMetadataWithId("suTemp").ifPresent(metadata -> {
            if(Objects.nonNull(metadata.getValue())){
                value.set(metadata.getValue());
            }
        });
        if(device.getMetaExpand("bind").isPresent()){
            LinkedHashMap binds = (LinkedHashMap) device.getMetaExpand("bind").get();
            ArrayList<LinkedHashMap> list = binds.get("relevancy") != null ?
                    (ArrayList<LinkedHashMap>)binds.get("relevancy") : new ArrayList<>();
            for(LinkedHashMap object : list){
                String funcType = object.get("funcType") != null?object.get("funcType").toString():"";
                String sProp = "";
                if(object.get("sPropertyId") != null){
                    sProp = object.get("sPropertyId").toString();
                }
                if(Objects.equals(funcType,"suTemp")){
                    device.getPropertyMetadataWithId(sProp).ifPresent(metadata ->{
                        if(Objects.nonNull(metadata.getValue())){
                            value.set(metadata.getValue());
                        }
                    });
                }
            }
        }
        return value.get();
    }


    /**
     * Same lookup as the device form of getDefaultSuTemp but for the return temperature, reading
     * reTemp and relevancy entries whose funcType is reTemp.
     */
    public Object getDefaultReTemp(@Nonnull Device device){
        AtomicReference<Object> value = new AtomicReference<>();
        device.getPropertyMetadataWithId("reTemp").ifPresent(metadata -> {
            if(Objects.nonNull(metadata.getValue())){
                value.set(metadata.getValue());
            }
        });
        if(device.getMetaExpand("bind").isPresent()){
            LinkedHashMap binds = (LinkedHashMap) device.getMetaExpand("bind").get();
            ArrayList<LinkedHashMap> list = binds.get("relevancy") != null ?
                    (ArrayList<LinkedHashMap>)binds.get("relevancy") : new ArrayList<>();
            for(LinkedHashMap object : list){
                String funcType = object.get("funcType") != null?object.get("funcType").toString():"";
                String sProp = "";
                if(object.get("sPropertyId") != null){
                    sProp = object.get("sPropertyId").toString();
                }
                if(Objects.equals(funcType,"reTemp")){
                    device.getPropertyMetadataWithId(sProp).ifPresent(metadata ->{
                        if(Objects.nonNull(metadata.getValue())){
                            value.set(metadata.getValue());
                        }
                    });
                }
            }
        }
        return value.get();
    }

    /**
     * Stores the reference as given; of calls this before anything else reads devices.
     */
    public void setDevices(Map<String, Device> devices) {
        this.devices = devices;
    }

    /**
     * A scene file named after the device id under the scene path is created only when missing, so
     * stored targets are kept. With the system switch on, the device's mode is set first and the
     * current scene's targets are written after it.
     */
    @Override
    public void addDevice(Device device) {
        super.addDevice(device);
        if (!FileUtil.exist(Scene.getScenePath() + device.getDeviceId())) {
            this.createBaseSceneConfigWithDevice(device);
        }
        //系统开启时 直接设置设备当前模式和场景数据
        if (getCurrentSysState().getSystemSwitch()) {
            this.initDeviceCapacity(device);
            this.updateDeviceCapacity(device);
        }
    }


    /**
     * Only sets device modes; target temperatures are written through changeScene or addDevice.
     * The mode argument is not read here; initDeviceCapacity takes getCurrentModeType itself.
     */
    @Override
    protected void open(ModeType mode) {
        devices.values().forEach(this::initDeviceCapacity);
    }


    /**
     * A device unavailable in the current mode is left untouched. Support means the device's enum
     * mode property has an element whose key contains the mode's main part; an unsupported device
     * is skipped without a log line.
     */
    private void initDeviceCapacity(Device device) {
        ModeType modeType = getCurrentModeType();
        boolean isSupported = this.checkIsSupportModel(modeType, device);

        if (!device.isAvailable(modeType.toStr())) {
            return;
        }
        //设置设备的工作模式
        if (isSupported) {
            XLog.i("set device->" + device.getDeviceId() + " mode type->" + modeType);
            this.setMode(device, modeType);
        }



    }

    /**
     * This label is also written as the deviceType of every base scene file.
     */
    @Override
    protected String getControllerType() {
        return "energy";
    }


    /**
     * Turns off the main switch and the mode-dependent switches, then writes the enum key "close"
     * to every writable property whose id contains "mode" and does not end in "Fdbk", which leaves
     * feedback properties alone. setOtherSwitch picks reSwitch or heSwitch from the current mode,
     * so the mode in force at the call decides which switch family is turned off.
     */
    @Override
    protected void close() {
        devices.values().forEach(device -> {
            setSwitch(device, false);
            setOtherSwitch(device, false);
            device.getProperties().stream()
                    .filter(property -> property.getId().contains("mode") && !property.getId().endsWith("Fdbk") && property.isWritable())
                    .forEach(property -> controlEnumTypeProperty(device, property, "close"));
        });
    }

    /**
     * Existing scene files are never overwritten; only devices without one get default targets.
     */
    @Override
    public void createBaseSceneConfig() {
        // 创建每个设备下的基础场景
        this.devices.values().forEach(device -> {
            if (FileUtil.exist(Scene.getScenePath() + device.getDeviceId())) {
                return;
            }
            this.createBaseSceneConfigWithDevice(device);
        });
    }


    /**
     * Reads four host-level targets from the product service. Each is turned into a string, parsed
     * as a BigDecimal and truncated by intValue, so "7.9" becomes 7 and "-2.5" becomes -2. A
     * missing key yields the string "null", which throws NumberFormatException; the catch logs it
     * and no scene file is written for that device.
     */
    private void createBaseSceneConfigWithDevice(Device device) {
        try {
            SceneData sceneData = new SceneData();
            sceneData.setDeviceType(getControllerType());
            sceneData.setDeviceId(device.getDeviceId());

            // 创建4个模式的自动场景
            HashMap<String, Object> properties = getProductService().getProperties().getHost();
            int suTarC = new BigDecimal(String.valueOf(properties.get("suTarTempCo"))).intValue();
            int suTarH = new BigDecimal(String.valueOf(properties.get("suTarTempHe"))).intValue();
            int reTarC = new BigDecimal(String.valueOf(properties.get("reTarTempCo"))).intValue();
            int reTarH = new BigDecimal(String.valueOf(properties.get("reTarTempHe"))).intValue();
            // 制冷场景
            SceneData.Scene refrigeration = this.createScene(suTarC, reTarC);
            // Keys join the auto scene name, a hyphen and the mode string; updateDeviceCapacity
            // builds the same pattern from the current scene to find the params.
            sceneData.getSceneContent().put(SceneType.AUTO.getName() + "-" + ModeType.REFRIGERATION.toStr(), refrigeration);
            // 制热场景
            SceneData.Scene heating = this.createScene(suTarH, reTarH);
            sceneData.getSceneContent().put(SceneType.AUTO.getName() + "-" + ModeType.HEATING.toStr(), heating);
            // 除湿场景
            SceneData.Scene dehumidity = this.createScene(suTarC, reTarC);
            sceneData.getSceneContent().put(SceneType.AUTO.getName() + "-" + ModeType.DEHUMIDITY.toStr(), dehumidity);
            // 通风场景
            SceneData.Scene ventilate = this.createScene(suTarC, reTarC);
            sceneData.getSceneContent().put(SceneType.AUTO.getName() + "-" + ModeType.VENTILATE.toStr(), ventilate);

            // 保存自动场景
            new AutoScene().storeDeviceSceneData(device.getDeviceId(), sceneData.toJson(SceneData.class));

        } catch (Exception e) {
            XLog.e("create baseScene config", e);
        }
    }

    /**
     * @return SceneData.Scene
     * @description 根据传入的供温和回温目标值创建场景
     */
    private SceneData.Scene createScene(int suTarTemp, int reTarTemp) {
        // Stores the ints under suTarTemp and reTarTemp, the two param names updateDeviceCapacity
        // reads back.
        SceneData.Scene scene = new SceneData.Scene();
        scene.getParams().put("suTarTemp", suTarTemp);
        scene.getParams().put("reTarTemp", reTarTemp);
        return scene;
    }


    /**
     * The mode is synced on each device first, and a device that is unavailable in the current
     * mode is then shut down the way close does it. For an available device, a target is rewritten
     * only when its set value is non-null and differs from the reported value, so a device that
     * already matches gets no write.
     */
    @Override
    public void syncRunProperties() {
        devices.values().forEach(device -> {
            super.syncMode(device, getCurrentModeType().toStr());
            if (!device.isAvailable(getCurrentModeType().toStr())) {
                setSwitch(device, false);
                setOtherSwitch(device, false);
                device.getProperties().stream()
                        .filter(property -> property.getId().contains("mode") && !property.getId().endsWith("Fdbk") && property.isWritable())
                        .forEach(property -> controlEnumTypeProperty(device, property, "close"));
            } else {
                boolean existCo = device.getPropertyMetadataWithId("suTarTempCo").isPresent();
                boolean existHe = device.getPropertyMetadataWithId("suTarTempHe").isPresent();
                ModeType modeType = getCurrentModeType();
                String identifier = "suTarTemp";
                // Picks the Co target in cooling and the He target in heating when the device has
                // it, else plain suTarTemp; for example, heating on a device with only suTarTemp
                // and suTarTempCo syncs suTarTemp.
                if (modeType.getMain().equals(ModeType.REFRIGERATION.getMain()) && existCo) {
                    identifier = "suTarTempCo";
                } else if (modeType.getMain().equals(ModeType.HEATING.getMain()) && existHe) {
                    identifier = "suTarTempHe";
                }

                device.getPropertyMetadataWithId(identifier).filter(metadata -> (metadata.getSValue() != null && !metadata.getSValue().equals(metadata.getValue()))).ifPresent(metadata -> {
                    XLog.i("sync device->" + device.getDeviceId() + " property->" + metadata.getId() + " svalue->" + metadata.getSValue());
                    controlNumTypeProperty(device, metadata, metadata.getSValue());
                });
                // The return target is synced through the plain reTarTemp id here, with no Co or
                // He choice.
                device.getPropertyMetadataWithId("reTarTemp").filter(metadata -> (metadata.getSValue() != null && !metadata.getSValue().equals(metadata.getValue()))).ifPresent(metadata -> {
                    XLog.i("sync device->" + device.getDeviceId() + " property->" + metadata.getId() + " svalue->" + metadata.getSValue());
                    controlNumTypeProperty(device, metadata, metadata.getSValue());
                });
            }
        });
    }

    /**
     * Only the mode properties get "close"; the switches keep their state.
     */
    @Override
    public void syncStopProperties() {
        devices.values().forEach(device -> {
            device.getProperties().stream()
                    .filter(property -> property.getId().contains("mode") && !property.getId().endsWith("Fdbk") && property.isWritable())
                    .forEach(property -> controlEnumTypeProperty(device, property, "close"));
        });
    }

    /**
     * The one flag drives both the main switch and the mode-dependent switches.
     */
    @Override
    protected void updateDeviceState(Device device, Boolean flag) {
        setSwitch(device, flag);
        setOtherSwitch(device, flag);
    }

    /**
     * The scene is stored even while the system switch is off, but targets are written only when
     * it is on, and then only to devices available in the current mode.
     */
    @Override
    public void changeScene(Scene scene) {
        this.setCurrentScene(scene);
        if (!getCurrentSysState().getSystemSwitch()) {
            return;
        }
        devices.values().stream()
                .filter(device -> device.isAvailable(getCurrentModeType().toStr()))
                .forEach(this::updateDeviceCapacity);
    }


    /**
     * Reads the device's stored scene text from the current scene and lets the scene process it; a
     * null result means nothing is written. The params are found under the scene type name, a
     * hyphen and the scene's own current mode string, matching the keys
     * createBaseSceneConfigWithDevice stores. If that key is absent, get returns null and the
     * chained getParams call throws. Supply is written before return.
     */
    private void updateDeviceCapacity(Device device) {
        // 1. 处理设备场景
        String sceneContent = this.getCurrentScene().getDeviceSceneData(device.getDeviceId());
        SceneData data = (SceneData) this.getCurrentScene().process(device, sceneContent);
        if (data == null) {
            return;
        }
        // 2. 设置目标供温
        this.setSuTarTemp(device, data.getSceneContent().get(this.getCurrentScene().getSceneType().getName() + "-" + this.getCurrentScene().getCurrentMode().toStr()).getParams().get("suTarTemp"));
        // 3. 设置目标回温
        this.setReTarTemp(device, data.getSceneContent().get(this.getCurrentScene().getSceneType().getName() + "-" + this.getCurrentScene().getCurrentMode().toStr()).getParams().get("reTarTemp"));
    }

    /**
     * Guava EventBus handler for change messages carrying a deviceId and changed values. It does
     * nothing when the system switch is off or the id is not in this controller's map, and any
     * exception, such as a non-String deviceId, is caught and logged.
     */
    @Subscribe
    public void noticeUpdatePropertyValue(HashMap<String, Object> content) {
        if (!getCurrentSysState().getSystemSwitch()) {
            return;
        }
        try {
            String deviceId = (String) content.get("deviceId");
            if (this.devices.get(deviceId) == null) {
                return;
            }

            // 后出现的属性优先
            String key = null;
            // Each later check overwrites key, so priority runs suTarTemp, suTarTemp1, suTarTemp2,
            // then suTarTempCo in cooling or suTarTempHe in heating. For example, a message with
            // suTarTemp 24 and suTarTemp2 22 in cooling mode stores 22, and a suTarTempHe value is
            // ignored unless the main mode is heating.
            if (content.get("suTarTemp") != null) {
                key = "suTarTemp";
            }
            if (content.get("suTarTemp1") != null) {
                key = "suTarTemp1";
            }
            if (content.get("suTarTemp2") != null) {
                key = "suTarTemp2";
            }
            if (content.get("suTarTempCo") != null && getCurrentModeType().getMain().equals(ModeType.REFRIGERATION.getMain())) {
                key = "suTarTempCo";
            }
            if (content.get("suTarTempHe") != null && getCurrentModeType().getMain().equals(ModeType.HEATING.getMain())) {
                key = "suTarTempHe";
            }
            if (key != null) {
                // Whichever id was chosen, the value is saved in the scene under the generic
                // suTarTemp param, the name updateDeviceCapacity reads.
                this.getCurrentScene().updateSceneData(deviceId, "suTarTemp", content.get(key));
            }
            // Reset so a supply key cannot carry over into the return lookup; return priority is
            // reTarTemp, then reTarTempCo in cooling or reTarTempHe in heating.
            key = null;
            if (content.get("reTarTemp") != null) {
                key = "reTarTemp";
            }
            if (content.get("reTarTempCo") != null && getCurrentModeType().getMain().equals(ModeType.REFRIGERATION.getMain())) {
                key = "reTarTempCo";
            }
            if (content.get("reTarTempHe") != null && getCurrentModeType().getMain().equals(ModeType.HEATING.getMain())) {
                key = "reTarTempHe";
            }
            if (key != null) {
                this.getCurrentScene().updateSceneData(deviceId, "reTarTemp", content.get(key));
            }
        } catch (Exception e) {
            XLog.e("energy notice update propertyValue failure, exception->", e);
        }
    }


    /**
     * @description 检查是否支持该模式
     */
    private boolean checkIsSupportModel(ModeType modeType, Device device) {
        // Only properties whose id is exactly "mode" count, and each is cast to EnumType. The
        // result turns true when any element key contains the mode's main part, and stays false
        // when the device has no mode property.
        AtomicBoolean f = new AtomicBoolean(false);
        device.getProperties().stream().filter(property -> property.getId().equals("mode")).forEach(metadata ->
                ((EnumType) metadata.getMetaDataType()).getElements().stream().filter(element -> element.getKey().contains(modeType.getMain())).findFirst().ifPresent(element -> {
                    f.set(true);
                }));
        return f.get();
    }


    /**
     * @description 设置other设备switch
     */
    public void setOtherSwitch(Device device, Boolean value) {
        // Only the cooling and heating main modes select a switch family; any other mode goes
        // straight to the bound and open/close switches.
        if (getCurrentModeType().getMain().equals(ModeType.REFRIGERATION.getMain())) {
            this.setReSwitch(device, value);
        } else if (getCurrentModeType().getMain().equals(ModeType.HEATING.getMain())) {
            this.setHeSwitch(device, value);
        }
        // Relevancy entries with funcType switch name a property, looked up by sPropertyId, that
        // gets the same value.
        if(device.getMetaExpand("bind").isPresent()){
            LinkedHashMap binds = (LinkedHashMap) device.getMetaExpand("bind").get();
            ArrayList<LinkedHashMap> list = binds.get("relevancy") != null ?
                    (ArrayList<LinkedHashMap>)binds.get("relevancy") : new ArrayList<>();
            for(LinkedHashMap object : list){
                String funcType = object.get("funcType") != null?object.get("funcType").toString():"";
                String sProp = "";
                if(object.get("sPropertyId") != null){
                    sProp = object.get("sPropertyId").toString();
                }
                if(Objects.equals(funcType,"switch")){
                    device.getPropertyMetadataWithId(sProp).ifPresent(metadata ->{
                        controlBoolTypeProperty(device,metadata, value);
                    });
                }
            }
        }

        // openSwitch follows value while closeSwitch gets its inverse, so turning on writes true
        // to openSwitch and false to closeSwitch; a null value throws on the unboxing in !value.
        device.getPropertyMetadataWithId("openSwitch").ifPresent(metadata ->
                controlBoolTypeProperty(device, metadata, value));

        device.getPropertyMetadataWithId("closeSwitch").ifPresent(metadata ->
                controlBoolTypeProperty(device, metadata, !value));
    }


    /**
     * @description 设置制冷设备switch
     */
    private void setReSwitch(Device device, Boolean value) {
        // Writes value to relevancy-bound properties with funcType reSwitch, then to every
        // writable property whose id starts with reSwitch and does not end in Fdbk, so a bound
        // property that also matches the prefix is written twice.
        if(device.getMetaExpand("bind").isPresent()){
            LinkedHashMap binds = (LinkedHashMap) device.getMetaExpand("bind").get();
            ArrayList<LinkedHashMap> list = binds.get("relevancy") != null ?
                    (ArrayList<LinkedHashMap>)binds.get("relevancy") : new ArrayList<>();
            for(LinkedHashMap object : list){
                String funcType = object.get("funcType") != null?object.get("funcType").toString():"";
                String sProp = "";
                if(object.get("sPropertyId") != null){
                    sProp = object.get("sPropertyId").toString();
                }
                if(Objects.equals(funcType,"reSwitch")){
                    device.getPropertyMetadataWithId(sProp).ifPresent(metadata ->{
                        controlBoolTypeProperty(device,metadata, value);
                    });
                }
            }
        }

        device.getProperties().stream()
                .filter(property -> property.getId().startsWith("reSwitch") && !property.getId().endsWith("Fdbk") && property.isWritable())
                .forEach(property -> controlBoolTypeProperty(device, property, value));
    }


    /**
     * @description 设置制热设备switch
     */
    private void setHeSwitch(Device device, Boolean value) {
        // Same two-step write as setReSwitch, for funcType heSwitch and ids starting with
        // heSwitch.
        if(device.getMetaExpand("bind").isPresent()){
            LinkedHashMap binds = (LinkedHashMap) device.getMetaExpand("bind").get();
            ArrayList<LinkedHashMap> list = binds.get("relevancy") != null ?
                    (ArrayList<LinkedHashMap>)binds.get("relevancy") : new ArrayList<>();
            for(LinkedHashMap object : list){
                String funcType = object.get("funcType") != null?object.get("funcType").toString():"";
                String sProp = "";
                if(object.get("sPropertyId") != null){
                    sProp = object.get("sPropertyId").toString();
                }
                if(Objects.equals(funcType,"heSwitch")){
                    device.getPropertyMetadataWithId(sProp).ifPresent(metadata ->{
                        controlBoolTypeProperty(device,metadata, value);
                    });
                }
            }
        }
        device.getProperties().stream()
                .filter(property -> property.getId().startsWith("heSwitch") && !property.getId().endsWith("Fdbk") && property.isWritable())
                .forEach(property -> controlBoolTypeProperty(device, property, value));
    }


    /**
     * @description 设置目标供温
     */
    public void setSuTarTemp(Device device, Object value) {
        // Chooses the id by the current main mode: suTarTempCo in cooling or suTarTempHe in
        // heating when the device has it, otherwise suTarTemp. Every property with that exact id
        // gets the value; a device with none of them is left unchanged and nothing is logged.
        boolean existCo = device.getPropertyMetadataWithId("suTarTempCo").isPresent();
        boolean existHe = device.getPropertyMetadataWithId("suTarTempHe").isPresent();
        ModeType modeType = getCurrentModeType();
        String identifier = "suTarTemp";
        if (modeType.getMain().equals(ModeType.REFRIGERATION.getMain()) && existCo) {
            identifier = "suTarTempCo";
        } else if (modeType.getMain().equals(ModeType.HEATING.getMain()) && existHe) {
            identifier = "suTarTempHe";
        }

        String finalIdentifier = identifier;
        device.getProperties().stream().filter(property -> property.getId().equals(finalIdentifier)).forEach(metadata -> {
            XLog.i("set device->" + device.getDeviceId() + " propertyId->" + metadata.getId() + ", value->" + metadata.getValue() + " svalue->" + value);
            controlNumTypeProperty(device, metadata, value);
        });

    }

    /**
     * @description 设置目标供温
     */
    public void setSuTarTemp(Device device, ModeType mode, Object value) {
        // Same choice as the two-argument form, but by the given mode instead of the current one,
        // so targets can be written for a mode the controller is not in.
        boolean existCo = device.getPropertyMetadataWithId("suTarTempCo").isPresent();
        boolean existHe = device.getPropertyMetadataWithId("suTarTempHe").isPresent();
        String identifier = "suTarTemp";
        if (mode.getMain().equals(ModeType.REFRIGERATION.getMain()) && existCo) {
            identifier = "suTarTempCo";
        } else if (mode.getMain().equals(ModeType.HEATING.getMain()) && existHe) {
            identifier = "suTarTempHe";
        }

        String finalIdentifier = identifier;
        device.getProperties().stream().filter(property -> property.getId().equals(finalIdentifier)).forEach(metadata -> {
            XLog.i("set device->" + device.getDeviceId() + " modeType->" + mode + " propertyId->" + metadata.getId() + ", value->" + metadata.getValue() + " svalue->" + value);
            controlNumTypeProperty(device, metadata, value);
        });


    }

    /**
     * @description 设置目标回温
     */
    public void setReTarTemp(Device device, Object value) {
        // Return-target counterpart of setSuTarTemp: reTarTempCo in cooling or reTarTempHe in
        // heating when present, else reTarTemp.
        boolean existCo = device.getPropertyMetadataWithId("reTarTempCo").isPresent();
        boolean existHe = device.getPropertyMetadataWithId("reTarTempHe").isPresent();
        ModeType modeType = getCurrentModeType();
        String identifier = "reTarTemp";
        if (modeType.getMain().equals(ModeType.REFRIGERATION.getMain()) && existCo) {
            identifier = "reTarTempCo";
        } else if (modeType.getMain().equals(ModeType.HEATING.getMain()) && existHe) {
            identifier = "reTarTempHe";
        }

        String finalIdentifier = identifier;
        device.getProperties().stream().filter(property -> property.getId().equals(finalIdentifier)).forEach(metadata -> {
                    XLog.i("set device->" + device.getDeviceId() + " propertyId->" + finalIdentifier + ", value->" + metadata.getValue() + " svalue->" + value);
                    controlNumTypeProperty(device, metadata, value);
                }
        );
    }
    /**
     * @description 设置目标回温
     */
    public void setReTarTemp(Device device, ModeType mode, Object value) {
        // Driven by the given mode; for example, HEATING on a device with reTarTempHe writes
        // there, and without it writes reTarTemp.
        boolean existCo = device.getPropertyMetadataWithId("reTarTempCo").isPresent();
        boolean existHe = device.getPropertyMetadataWithId("reTarTempHe").isPresent();
        String identifier = "reTarTemp";
        if (mode.getMain().equals(ModeType.REFRIGERATION.getMain()) && existCo) {
            identifier = "reTarTempCo";
        } else if (mode.getMain().equals(ModeType.HEATING.getMain()) && existHe) {
            identifier = "reTarTempHe";
        }

        String finalIdentifier = identifier;
        device.getProperties().stream().filter(property -> property.getId().equals(finalIdentifier)).forEach(metadata -> {
                    XLog.i("set device->" + device.getDeviceId() + " modeType->" + mode + " propertyId->" + finalIdentifier + ", value->" + metadata.getValue() + " svalue->" + value);
                    controlNumTypeProperty(device, metadata, value);
                }
        );
    }

    /**
     * @description 设置deenergy
     */
    public void setDeenergy(Device device, String key) {
        // The key is written as an enum value only when the device has a deenergy property;
        // otherwise the call does nothing and logs nothing.
        device.getPropertyMetadataWithId("deenergy").ifPresent(metadata -> {
            XLog.i("set device->" + device.getDeviceId() + " deenergy, key->" + key);
            controlEnumTypeProperty(device, metadata, key);
        });
    }


    /**
     * @description 设置denoise
     */
    public void setDenoise(Device device, String key) {
        // Same as setDeenergy, for the denoise property.
        device.getPropertyMetadataWithId("denoise").ifPresent(metadata -> {
            XLog.i("set device->" + device.getDeviceId() + " denoise, key->" + key);
            controlEnumTypeProperty(device, metadata, key);
        });
    }



    /**
     * Lets a subclass refuse equality, since equals requires the other side to accept this one
     * through canEqual.
     */
    protected boolean canEqual(final Object other) {
        return other instanceof EnergyController;
    }

    /**
     * Two controllers are equal when the superclass state is equal and their device maps are equal
     * or both null; maps compare by entries, not identity.
     */
    @Override
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof EnergyController)) return false;
        final EnergyController other = (EnergyController) o;
        if (!other.canEqual(this)) return false;
        if (!super.equals(o)) return false;
        final Object thisDevices = this.getDevices();
        final Object otherDevices = other.getDevices();
        if (thisDevices == null ? otherDevices != null : !thisDevices.equals(otherDevices)) return false;
        return true;
    }

    /**
     * Combines the superclass hash with the device map's hash using 59 as multiplier and 43 for a
     * null map, matching the fields equals compares.
     */
    @Override
    public int hashCode() {
        final int PRIME = 59;
        int result = super.hashCode();
        final Object devices = this.getDevices();
        result = result * PRIME + (devices == null ? 43 : devices.hashCode());
        return result;
    }

    /**
     * Only the device map is printed; superclass state is left out.
     */
    @Override
    public String toString() {
        return "EnergyController(devices=" + this.getDevices() + ")";
    }
}
