/*
 * Drives a set of HVAC terminal devices from scene data and keeps that scene data in step with
 * changes reported by the devices. A factory seeds the device map, writes a default scene file for
 * each device that lacks one, and runs the inherited per-device setup. The inherited system state
 * and current scene select what is pushed to devices: opening the system sets each device's mode,
 * and a scene change or a new device applies the scene's switch, mode, temperature and wind speed.
 * Closing or stopping the system turns devices and their fan outputs off. An event-bus subscriber
 * writes reported property changes back into the current scene's data, and the fan setters mirror
 * one boolean onto bound properties, linked devices, a shared equipStat property and the device's
 * own property.
 */
package com.jalnedex.edgehvac.hvac.business;

import cn.hutool.core.io.FileUtil;

import com.elvishew.xlog.XLog;
import com.google.common.eventbus.Subscribe;
import com.jalnedex.edgehvac.core.device.Device;
import com.jalnedex.edgehvac.core.metadata.types.BooleanType;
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

import javax.annotation.Nonnull;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
public class HMIController extends ControllerExtend {

    /**
     * Device map keyed by device id; every bulk operation here iterates its values, so it must be
     * set before any of them runs.
     */
    private Map<String, Device> devices;

    /**
     * Builds a controller around the given map; the map is kept as passed, so later changes to it
     * are seen by this controller.
     */
    public static HMIController of(Map<String, Device> devices) {
        HMIController controller = new HMIController();
        controller.setDevices(devices);
        // Must follow setDevices, because scene-file creation walks the device map and would fail
        // on a null map.
        controller.createBaseSceneConfig();
        devices.values().forEach(device -> {
            controller.handleBindRS(device);
            controller.handleEnable(device);
        });
        return controller;
    }

    @Override
    public Map<String, Device> getDevices() {
        return devices;
    }

    @Override
    public void addDevice(Device device) {
        // Registers the device through the parent first, then makes sure it has scene data and, if
        // the system is running, brings it straight into the running state.
        super.addDevice(device);
        // The scene file path is the scene directory joined with the device id; an existing file
        // is left untouched so user edits survive.
        if (!FileUtil.exist(Scene.getScenePath() + device.getDeviceId())) {
            createBaseSceneConfigWithDevice(device);
        }
        // When the system is off nothing is written to the device; it is configured later when the
        // system is opened.
        if (getCurrentSysState().getSystemSwitch()) {
            initDeviceCapacity(device, true);
            updateDeviceCapacity(device);
        }
    }

    @Override
    protected void open(ModeType type) {
        // The mode argument is not read; each device gets the controller's current mode type
        // instead, and its switch is left as it is because add is false.
        devices.values().forEach(device -> initDeviceCapacity(device, false));
    }

    private void initDeviceCapacity(Device device, Boolean add) {
        ModeType modeType = this.getCurrentModeType();
        // Devices that do not support the current mode, checked by its string form, are skipped
        // entirely, so neither mode nor switch is written for them.
        if (!device.isAvailable(modeType.toStr())) return;

        XLog.i("set device->" + device.getDeviceId() + " mode type->" + modeType);
        setMode(device, modeType);
        // Only a newly added device is switched on here; on system open the switch is left for the
        // scene or the device itself.
        if (add) {
            XLog.i("open device->" + device.getDeviceId() + " switch");
            setSwitch(device, true);
        }
    }

    @Override
    protected void close() {
        devices.values().forEach(device -> {
            // Each device is switched off first, then every fan output is forced off, so nothing
            // keeps running once the system stops.
            this.setSwitch(device, false);

            this.setFREquipStat(device, false);
            this.setTopEquipStat(device, false);
            this.setDehumiEquipStat(device, false);
            this.setFrEquipStatFCool(device,false);
        });
    }

    /**
     * 初始化HMI基础场景配置，若存在则不重写
     */
    @Override
    public void createBaseSceneConfig() {
        // Runs once per device in the map; a device whose file already exists is skipped, so
        // calling this again is harmless.
        devices.values().forEach(device -> {
            String path = Scene.getScenePath() + device.getDeviceId();
            if (FileUtil.exist(path)) {
                return;
            }

            createBaseSceneConfigWithDevice(device);
        });
    }

    private void createBaseSceneConfigWithDevice(Device device) {
        try {
            // Builds four auto-scene entries, one for each of refrigeration, heating, dehumidity
            // and ventilate, and stores them as JSON under the device id.
            SceneData data = new SceneData();
            data.setDeviceType("hmi");
            data.setDeviceId(device.getDeviceId());
            SceneData.Scene coScene = createScene(ModeType.REFRIGERATION);
            // Entry keys take the form scene-type name, a dash, then the mode string;
            // updateDeviceCapacity rebuilds the same key to find the entry, so both sides must
            // keep this format.
            data.getSceneContent().put(SceneType.AUTO.getName() + "-" + ModeType.REFRIGERATION.toStr(), coScene);
            SceneData.Scene heScene = createScene(ModeType.HEATING);
            data.getSceneContent().put(SceneType.AUTO.getName() + "-" + ModeType.HEATING.toStr(), heScene);
            SceneData.Scene deScene = createScene(ModeType.DEHUMIDITY);
            data.getSceneContent().put(SceneType.AUTO.getName() + "-" + ModeType.DEHUMIDITY.toStr(), deScene);
            SceneData.Scene veScene = createScene(ModeType.REFRIGERATION);
            data.getSceneContent().put(SceneType.AUTO.getName() + "-" + ModeType.VENTILATE.toStr(), veScene);
            // Persisting goes through a fresh AutoScene instance, so the data is written whatever
            // scene is currently active.
            new AutoScene().storeDeviceSceneData(device.getDeviceId(), data.toJson(SceneData.class));
        } catch (Exception e) {
            XLog.e("create baseScene config", e);
        }
    }

    private SceneData.Scene createScene(ModeType modeType) {
        SceneData.Scene scene = new SceneData.Scene();
        scene.getParams().put("switch", true);
        // Temperature default depends on the mode's main value: a mode sharing refrigeration's
        // main value gets 20, any other gets 25, so a mode whose main value differs from
        // refrigeration's starts at 25.
        scene.getParams().put("tempSet", modeType.getMain().equals(ModeType.REFRIGERATION.getMain()) ? 20 : 25);
        scene.getParams().put("windSpeedSet", "lowWind");
        scene.getParams().put("mode", modeType.getMain());
        return scene;
    }

    /**
     * 进入运行状态,同步属性值
     */
    @Override
    public void syncRunProperties() {
        // Reads the four temperature limits from the product's terminal properties once, then for
        // each device syncs its mode and, if it supports that mode, pushes the limits onto its
        // matching limit properties.
        HashMap<String, Object> properties = this.getProductService().getProperties().getTerminal();
        // Values go through their string form into BigDecimal and are truncated by intValue, so a
        // limit of 26.9 becomes 26; a missing key becomes the text "null", which BigDecimal
        // rejects, and since these parses are outside the per-device try, that exception ends the
        // method before any device is touched.
        int coTempULim = new BigDecimal(String.valueOf(properties.get("coTempULim"))).intValue();
        int coTempLLim = new BigDecimal(String.valueOf(properties.get("coTempLLim"))).intValue();
        int heTempULim = new BigDecimal(String.valueOf(properties.get("heTempULim"))).intValue();
        int heTempLLim = new BigDecimal(String.valueOf(properties.get("heTempLLim"))).intValue();
        devices.values().forEach(device -> {
            // Mode sync runs for every device, including those that do not support the current
            // mode; only the limit writes depend on availability.
            syncMode(device, this.getCurrentModeType().toStr());
            if (device.isAvailable(this.getCurrentModeType().toStr()) && this.getProductService() != null) {

                // A failure while writing limits is logged per device, so the remaining devices
                // still receive theirs.
                try {
                    this.resetTempInterval(device, "coTempSetULim", coTempULim);
                    this.resetTempInterval(device, "coTempSetLLim", coTempLLim);
                    this.resetTempInterval(device, "heTempSetULim", heTempULim);
                    this.resetTempInterval(device, "heTempSetLLim", heTempLLim);
                } catch (Exception ex) {
                    XLog.e("syncRunProperties failure, exception->", ex);
                }
            }
        });
    }
    /**
     * 系统停止运行时关闭各风机状态
     */
    @Override
    public void syncStopProperties() {
        // Unlike close, the device switches are not touched; only the fan outputs are forced off.
        devices.values().forEach(device ->  {

            this.setFREquipStat(device, false);
            this.setTopEquipStat(device, false);
            this.setDehumiEquipStat(device, false);
            this.setFrEquipStatFCool(device,false);
        });
    }

    @Override
    protected void updateDeviceState(Device device, Boolean state) {
        // Turning a device on only sets its switch; turning it off also forces all fan outputs
        // off, matching what close does per device.
        if (state) {
            setSwitch(device, true);
        } else {
            setSwitch(device, false);
            this.setFREquipStat(device, false);
            this.setTopEquipStat(device, false);
            this.setDehumiEquipStat(device, false);
            this.setFrEquipStatFCool(device,false);
        }
    }

    @Override
    public void changeScene(Scene scene) {
        // The scene is recorded before the running check, so a scene chosen while the system is
        // off is still the one applied once devices are configured later.
        this.setCurrentScene(scene);

        // Nothing is pushed to devices while the system switch is off.
        if (!this.getCurrentSysState().getSystemSwitch()) return;

        // 遍历以change的scene设置实体空调参数
        devices.values()
                .stream()
                .filter(device -> device.isAvailable(this.getCurrentModeType().toStr()))
                .forEach(device -> updateDeviceCapacity(device));
    }

    @Override
    protected String getControllerType() {
        return "hmi";
    }

    /**
     * 按当前场景数据控制实体空调开关/模式/温度/风速
     */
    private void updateDeviceCapacity(Device device) {
        // Asks the current scene to process this device's stored data; a null result means there
        // is nothing to apply, so the device is left unchanged.
        String sData = this.getCurrentScene().getDeviceSceneData(device.getDeviceId());
        SceneData data = (SceneData) this.getCurrentScene().process(device, sData);
        // After the null check, the entry for the current scene type and current mode is looked
        // up, and the switch, mode, temperature and wind speed are written from its params in that
        // order.
        if (data == null) return;

        // The switch param is cast to Boolean; an entry without it passes null to setSwitch. The
        // mode is then written to every writable property whose id contains "mode" and does not
        // end in "Fdbk", so feedback properties are never written.
        this.setSwitch(device, (Boolean) data.getSceneContent().get(this.getCurrentScene().getSceneType().getName() + "-" + this.getCurrentScene().getCurrentMode().toStr()).getParams().get("switch"));
        // 遍历所有属性，设置模式
        device.getProperties()
                .stream()
                .filter(metadata -> metadata.getId().contains("mode") && !metadata.getId().endsWith("Fdbk") && metadata.isWritable())
                .forEach(metadata -> controlEnumTypeProperty(device, metadata, (String) data.getSceneContent().get(this.getCurrentScene().getSceneType().getName() + "-" + this.getCurrentScene().getCurrentMode().toStr()).getParams().get("mode")));
        // setTemp writes both the generic tempSet and the heating or cooling temperature property,
        // so the scene value reaches devices that expose either.
        this.setTemp(device, data.getSceneContent().get(this.getCurrentScene().getSceneType().getName() + "-" + this.getCurrentScene().getCurrentMode().toStr()).getParams().get("tempSet"));
        // The wind speed param is cast to String and used as an enum key; setWindSpeed picks the
        // heating or cooling property the same way setTemp does.
        this.setWindSpeed(device, (String) data.getSceneContent().get(this.getCurrentScene().getSceneType().getName() + "-" + this.getCurrentScene().getCurrentMode().toStr()).getParams().get("windSpeedSet"));
    }

    /**
     * 实体空调属性变更通知，更新当前场景数据
     */
    @Subscribe
    public void noticeUpdatePropertyValue(HashMap<String, Object> content) {
        // Property changes reported while the system is off are ignored, so the scene data is not
        // changed then.
        if (!this.getCurrentSysState().getSystemSwitch()) return;
        try {
            String deviceId = (String) content.get("deviceId");
            // Events for devices that this controller does not manage are dropped.
            if (devices.get(deviceId) == null) return;
            // 更新场景缓存数据
            if (content.get("tempSet") != null) {
                this.getCurrentScene().updateSceneData(deviceId, "tempSet", content.get("tempSet"));
            }
            // coTempSet and heTempSet are both stored under the single scene key tempSet; when
            // several arrive in one event, they are applied in the order tempSet, coTempSet,
            // heTempSet, so heTempSet wins.
            if (content.get("coTempSet") != null) {
                this.getCurrentScene().updateSceneData(deviceId, "tempSet", content.get("coTempSet"));
            }
            if (content.get("heTempSet") != null) {
                this.getCurrentScene().updateSceneData(deviceId, "tempSet", content.get("heTempSet"));
            }

            // Wind speed follows the same merge: windSpeedSet, then coWindSpeedSet, then
            // heWindSpeedSet, the last present one being the value kept.
            if (content.get("windSpeedSet") != null) {
                this.getCurrentScene().updateSceneData(deviceId, "windSpeedSet", content.get("windSpeedSet"));
            }
            if (content.get("coWindSpeedSet") != null) {
                this.getCurrentScene().updateSceneData(deviceId, "windSpeedSet", content.get("coWindSpeedSet"));
            }
            if (content.get("heWindSpeedSet") != null) {
                this.getCurrentScene().updateSceneData(deviceId, "windSpeedSet", content.get("heWindSpeedSet"));
            }

            // switch and mode are copied under their own names, matching the param names used in
            // the scene entries.
            if (content.get("switch") != null) {
                this.getCurrentScene().updateSceneData(deviceId, "switch", content.get("switch"));
            }

            if (content.get("mode") != null) {
                this.getCurrentScene().updateSceneData(deviceId, "mode", content.get("mode"));
            }
        } catch (Exception ex) {
            // Any failure, such as a deviceId that is not a String, is logged and swallowed so the
            // event bus keeps delivering to other subscribers.
            XLog.e("hmi notice update propertyValue failure, exception->", ex);
        }
    }

    /**
     * coTempSetULim/coTempSetLLim/heTempSetULim/heTempSetLLim有效温度范围
     */
    private void resetTempInterval(Device device, String propertyId, int value) {
        // A device without the named limit property is skipped without error.
        device.getPropertyMetadataWithId(propertyId).ifPresent(metadata -> {
            controlNumTypeProperty(device, metadata, value);
        });
    }

    /**
     * tempSet
     * coTempSet
     * heTempSet
     * 设定系统工作温度点
     */
    public void setTemp(Device device, Object value) {
        // The generic tempSet is written whenever the device has it, independent of mode.
        device.getPropertyMetadataWithId("tempSet").ifPresent(metadata -> {
            XLog.i("set device->" + device.getDeviceId() + " temp, value->" + metadata.getValue() + " svalue->" + value);
            controlNumTypeProperty(device, metadata, value);
        });
        // Heating mode, by main value, targets heTempSet; every other mode, including dehumidity
        // and ventilate, targets coTempSet.
        String propertyId = getCurrentModeType().getMain().equals(ModeType.HEATING.getMain()) ? "heTempSet" : "coTempSet";
        device.getPropertyMetadataWithId(propertyId).ifPresent(metadata -> {
            XLog.i("set device->" + device.getDeviceId() + " proId->" + propertyId + ", value->" + metadata.getValue() + " svalue->" + value);
            controlNumTypeProperty(device, metadata, value);
        });
    }

    /**
     * extSensorSet
     * 设定总送风NTC温度值
     */
    public void setNTCTemp(Device device, Object value) {
        // A null value is ignored, so a missing sensor reading leaves the device's setting
        // unchanged.
        if (value == null) return;
        device.getPropertyMetadataWithId("extSensorSet").ifPresent(metadata -> {
            controlNumTypeProperty(device, metadata, value);
        });
    }

    /**
     * humiSet
     * 设定湿度
     */
    public void setDehumi(Device device, Object value) {
        // Passes the value straight through; devices without humiSet are skipped.
        device.getPropertyMetadataWithId("humiSet").ifPresent(metadata -> {
            controlNumTypeProperty(device, metadata, value);
        });
    }

    /**
     * frEquipStat
     * fc风机
     */
    public void setFREquipStat(Device device, @Nonnull Boolean state) {
        // Stage one of four: the device's own bound properties. The bind expansion holds a
        // "relevancy" list; each entry whose funcType is "frEquipStat" names a property, written
        // with the boolean when writable. A missing list is treated as empty.
        if (device.getMetaExpand("bind").isPresent()) {
            LinkedHashMap linkedHashMap = (LinkedHashMap) device.getMetaExpand("bind").get();
            // Missing funcType or sPropertyId fields become empty strings, so such an entry never
            // matches the function type.
            ArrayList<LinkedHashMap> relevancyList = linkedHashMap.get("relevancy") != null ? (ArrayList) linkedHashMap.get("relevancy") : new ArrayList<>();
            for (LinkedHashMap relevancy : relevancyList) {
                String funcType = relevancy.get("funcType") != null ? relevancy.get("funcType").toString() : "";
                String sPropertyId = relevancy.get("sPropertyId") != null ? relevancy.get("sPropertyId").toString() : "";
                if (Objects.equals(funcType, "frEquipStat")) {
                    device.getPropertyMetadataWithId(sPropertyId).ifPresent(metadata -> {
                        if (!metadata.isWritable()) return;
                        controlBoolTypeProperty(device, metadata, state);
                    });
                }
            }
        }

        // Stage two: linked devices. Each deviceLink entry with type "equip" and the matching
        // funcType points to a device looked up in the global registry of ReallinksEventBus rather
        // than this controller's map.
        if (device.getDeviceExpand("deviceLink").isPresent()) {
            ArrayList<LinkedHashMap> deviceLinkList = (ArrayList<LinkedHashMap>) device.getDeviceExpand("deviceLink").get();
            for (LinkedHashMap deviceLink : deviceLinkList) {
                String type = deviceLink.get("type") != null ? deviceLink.get("type").toString() : "";
                String funcType = deviceLink.get("funcType") != null ? deviceLink.get("funcType").toString() : "";
                String deviceId = deviceLink.get("deviceId") != null ? deviceLink.get("deviceId").toString() : "";
                String sPropertyId = deviceLink.get("sPropertyId") != null ? deviceLink.get("sPropertyId").toString() : "";
                if (Objects.equals(type, "equip") && Objects.equals(funcType, "frEquipStat")) {
                    // A linked device that is not registered is skipped, so the rest of the links
                    // are still processed.
                    Device linkDevice = ReallinksEventBus.getDevices().get(deviceId);
                    if (linkDevice == null) continue;
                    linkDevice.getPropertyMetadataWithId(sPropertyId).ifPresent(metadata -> {
                        if (!metadata.isWritable()) return;
                        // Boolean properties get the boolean itself; any other type gets 1 for
                        // true and 0 for false.
                        if (metadata.getMetaDataType() instanceof BooleanType) {
                            controlBoolTypeProperty(linkDevice, metadata, state);
                        } else {
                            controlNumTypeProperty(linkDevice, metadata, state ? 1 : 0);
                        }
                    });
                }
            }
        }

        // Stage three: a shared equipStat property receives the value getScaleWriteValue derives
        // from the function name and 1 or 0, which lets several fan setters share one property.
        device.getPropertyMetadataWithId("equipStat").ifPresent(metadata -> {
            if (!metadata.isWritable()) return;
            controlNumTypeProperty(device, metadata, metadata.getScaleWriteValue("frEquipStat", state ? 1 : 0));
        });

        device.getPropertyMetadataWithId("frEquipStat").ifPresent(metadata -> {
            // Stage four: the own frEquipStat property is written only when its current value
            // differs from the requested state and it is writable, which avoids repeated writes.
            if (state.equals(metadata.getValue())) return;
            if (!metadata.isWritable()) return;
            controlBoolTypeProperty(device, metadata, state);
        });
    }

    /**
     * topEquipStat
     * ft风机
     */
    public void setTopEquipStat(Device device, @Nonnull Boolean state) {
        // Same four stages as setFREquipStat, keyed by "topEquipStat" in bind relevancy entries,
        // device links, the equipStat scaling and the own property.
        if (device.getMetaExpand("bind").isPresent()) {
            LinkedHashMap linkedHashMap = (LinkedHashMap) device.getMetaExpand("bind").get();
            ArrayList<LinkedHashMap> relevancyList = linkedHashMap.get("relevancy") != null ? (ArrayList) linkedHashMap.get("relevancy") : new ArrayList<>();
            for (LinkedHashMap relevancy : relevancyList) {
                String funcType = relevancy.get("funcType") != null ? relevancy.get("funcType").toString() : "";
                String sPropertyId = relevancy.get("sPropertyId") != null ? relevancy.get("sPropertyId").toString() : "";
                if (Objects.equals(funcType, "topEquipStat")) {
                    device.getPropertyMetadataWithId(sPropertyId).ifPresent(metadata -> {
                        if (!metadata.isWritable()) return;
                        controlBoolTypeProperty(device, metadata, state);
                    });
                }
            }
        }

        if (device.getDeviceExpand("deviceLink").isPresent()) {
            ArrayList<LinkedHashMap> deviceLinkList = (ArrayList<LinkedHashMap>) device.getDeviceExpand("deviceLink").get();
            for (LinkedHashMap deviceLink : deviceLinkList) {
                String type = deviceLink.get("type") != null ? deviceLink.get("type").toString() : "";
                String funcType = deviceLink.get("funcType") != null ? deviceLink.get("funcType").toString() : "";
                String deviceId = deviceLink.get("deviceId") != null ? deviceLink.get("deviceId").toString() : "";
                String sPropertyId = deviceLink.get("sPropertyId") != null ? deviceLink.get("sPropertyId").toString() : "";
                if (Objects.equals(type, "equip") && Objects.equals(funcType, "topEquipStat")) {
                    Device linkDevice = ReallinksEventBus.getDevices().get(deviceId);
                    if (linkDevice == null) continue;
                    linkDevice.getPropertyMetadataWithId(sPropertyId).ifPresent(metadata -> {
                        if (!metadata.isWritable()) return;
                        if (metadata.getMetaDataType() instanceof BooleanType) {
                            controlBoolTypeProperty(linkDevice, metadata, state);
                        } else {
                            controlNumTypeProperty(linkDevice, metadata, state ? 1 : 0);
                        }
                    });
                }
            }
        }

        device.getPropertyMetadataWithId("equipStat").ifPresent(metadata -> {
            if (!metadata.isWritable()) return;
            controlNumTypeProperty(device, metadata, metadata.getScaleWriteValue("topEquipStat", state ? 1 : 0));
        });

        device.getPropertyMetadataWithId("topEquipStat").ifPresent(metadata -> {
            if (state.equals(metadata.getValue())) return;
            if (!metadata.isWritable()) return;
            controlBoolTypeProperty(device, metadata, state);
        });
    }

    /**
     * setDehumiEquipStat
     * 设置除湿风机状态
     */
    public void setDehumiEquipStat(Device device, @Nonnull Boolean state) {
        // Same staged pattern as setFREquipStat for the dehumidifier fan.
        if (device.getMetaExpand("bind").isPresent()) {
            LinkedHashMap linkedHashMap = (LinkedHashMap) device.getMetaExpand("bind").get();
            ArrayList<LinkedHashMap> relevancyList = linkedHashMap.get("relevancy") != null ? (ArrayList) linkedHashMap.get("relevancy") : new ArrayList<>();
            for (LinkedHashMap relevancy : relevancyList) {
                String funcType = relevancy.get("funcType") != null ? relevancy.get("funcType").toString() : "";
                String sPropertyId = relevancy.get("sPropertyId") != null ? relevancy.get("sPropertyId").toString() : "";
                // The function key here is spelled "deHumiEquipStat" with a capital H;
                // configuration entries must use this exact spelling to match.
                if (Objects.equals(funcType, "deHumiEquipStat")) {
                    device.getPropertyMetadataWithId(sPropertyId).ifPresent(metadata -> {
                        if (!metadata.isWritable()) return;
                        controlBoolTypeProperty(device, metadata, state);
                    });
                }
            }
        }

        if (device.getDeviceExpand("deviceLink").isPresent()) {
            ArrayList<LinkedHashMap> deviceLinkList = (ArrayList<LinkedHashMap>) device.getDeviceExpand("deviceLink").get();
            for (LinkedHashMap deviceLink : deviceLinkList) {
                String type = deviceLink.get("type") != null ? deviceLink.get("type").toString() : "";
                String funcType = deviceLink.get("funcType") != null ? deviceLink.get("funcType").toString() : "";
                String deviceId = deviceLink.get("deviceId") != null ? deviceLink.get("deviceId").toString() : "";
                String sPropertyId = deviceLink.get("sPropertyId") != null ? deviceLink.get("sPropertyId").toString() : "";
                if (Objects.equals(type, "equip") && Objects.equals(funcType, "deHumiEquipStat")) {
                    Device linkDevice = ReallinksEventBus.getDevices().get(deviceId);
                    if (linkDevice == null) continue;
                    linkDevice.getPropertyMetadataWithId(sPropertyId).ifPresent(metadata -> {
                        if (!metadata.isWritable()) return;
                        if (metadata.getMetaDataType() instanceof BooleanType) {
                            controlBoolTypeProperty(linkDevice, metadata, state);
                        } else {
                            controlNumTypeProperty(linkDevice, metadata, state ? 1 : 0);
                        }
                    });
                }
            }
        }

        device.getPropertyMetadataWithId("equipStat").ifPresent(metadata -> {
            if (!metadata.isWritable()) return;
            controlNumTypeProperty(device, metadata, metadata.getScaleWriteValue("deHumiEquipStat", state ? 1 : 0));
        });

        device.getPropertyMetadataWithId("deHumiEquipStat").ifPresent(metadata -> {
            if (state.equals(metadata.getValue())) return;
            if (!metadata.isWritable()) return;
            controlBoolTypeProperty(device, metadata, state);
        });
    }

    /**
     * setAuxiliaryHotEquipStat
     * 设置辅助热源状态
     */
    public void setAuxiliaryHotEquipStat(Device device, @Nonnull Boolean state) {
        // Same staged pattern for the auxiliary heat source, keyed by "auxiliaryHot" in every
        // stage.
        if (device.getMetaExpand("bind").isPresent()) {
            LinkedHashMap linkedHashMap = (LinkedHashMap) device.getMetaExpand("bind").get();
            ArrayList<LinkedHashMap> relevancyList = linkedHashMap.get("relevancy") != null ? (ArrayList) linkedHashMap.get("relevancy") : new ArrayList<>();
            for (LinkedHashMap relevancy : relevancyList) {
                String funcType = relevancy.get("funcType") != null ? relevancy.get("funcType").toString() : "";
                String sPropertyId = relevancy.get("sPropertyId") != null ? relevancy.get("sPropertyId").toString() : "";
                if (Objects.equals(funcType, "auxiliaryHot")) {
                    device.getPropertyMetadataWithId(sPropertyId).ifPresent(metadata -> {
                        if (!metadata.isWritable()) return;
                        controlBoolTypeProperty(device, metadata, state);
                    });
                }
            }
        }

        if (device.getDeviceExpand("deviceLink").isPresent()) {
            ArrayList<LinkedHashMap> deviceLinkList = (ArrayList<LinkedHashMap>) device.getDeviceExpand("deviceLink").get();
            for (LinkedHashMap deviceLink : deviceLinkList) {
                String type = deviceLink.get("type") != null ? deviceLink.get("type").toString() : "";
                String funcType = deviceLink.get("funcType") != null ? deviceLink.get("funcType").toString() : "";
                String deviceId = deviceLink.get("deviceId") != null ? deviceLink.get("deviceId").toString() : "";
                String sPropertyId = deviceLink.get("sPropertyId") != null ? deviceLink.get("sPropertyId").toString() : "";
                if (Objects.equals(type, "equip") && Objects.equals(funcType, "auxiliaryHot")) {
                    Device linkDevice = ReallinksEventBus.getDevices().get(deviceId);
                    if (linkDevice == null) continue;
                    linkDevice.getPropertyMetadataWithId(sPropertyId).ifPresent(metadata -> {
                        if (!metadata.isWritable()) return;
                        if (metadata.getMetaDataType() instanceof BooleanType) {
                            controlBoolTypeProperty(linkDevice, metadata, state);
                        } else {
                            controlNumTypeProperty(linkDevice, metadata, state ? 1 : 0);
                        }
                    });
                }
            }
        }

        device.getPropertyMetadataWithId("equipStat").ifPresent(metadata -> {
            if (!metadata.isWritable()) return;
            controlNumTypeProperty(device, metadata, metadata.getScaleWriteValue("auxiliaryHot", state ? 1 : 0));
        });

        device.getPropertyMetadataWithId("auxiliaryHot").ifPresent(metadata -> {
            if (state.equals(metadata.getValue())) return;
            if (!metadata.isWritable()) return;
            controlBoolTypeProperty(device, metadata, state);
        });
    }

    /**
     * frEquipStatFCool
     * 设置fc风机冷态
     */
    public void setFrEquipStatFCool(Device device, @Nonnull Boolean state) {
        // Bind relevancy and device-link stages follow setFREquipStat, keyed by
        // "frEquipStatFCool".
        if (device.getMetaExpand("bind").isPresent()) {
            LinkedHashMap linkedHashMap = (LinkedHashMap) device.getMetaExpand("bind").get();
            ArrayList<LinkedHashMap> relevancyList = linkedHashMap.get("relevancy") != null ? (ArrayList) linkedHashMap.get("relevancy") : new ArrayList<>();
            for (LinkedHashMap relevancy : relevancyList) {
                String funcType = relevancy.get("funcType") != null ? relevancy.get("funcType").toString() : "";
                String sPropertyId = relevancy.get("sPropertyId") != null ? relevancy.get("sPropertyId").toString() : "";
                if (Objects.equals(funcType, "frEquipStatFCool")) {
                    device.getPropertyMetadataWithId(sPropertyId).ifPresent(metadata -> {
                        if (!metadata.isWritable()) return;
                        controlBoolTypeProperty(device, metadata, state);
                    });
                }
            }
        }

        if (device.getDeviceExpand("deviceLink").isPresent()) {
            ArrayList<LinkedHashMap> deviceLinkList = (ArrayList<LinkedHashMap>) device.getDeviceExpand("deviceLink").get();
            for (LinkedHashMap deviceLink : deviceLinkList) {
                String type = deviceLink.get("type") != null ? deviceLink.get("type").toString() : "";
                String funcType = deviceLink.get("funcType") != null ? deviceLink.get("funcType").toString() : "";
                String deviceId = deviceLink.get("deviceId") != null ? deviceLink.get("deviceId").toString() : "";
                String sPropertyId = deviceLink.get("sPropertyId") != null ? deviceLink.get("sPropertyId").toString() : "";
                if (Objects.equals(type, "equip") && Objects.equals(funcType, "frEquipStatFCool")) {
                    Device linkDevice = ReallinksEventBus.getDevices().get(deviceId);
                    if (linkDevice == null) continue;
                    linkDevice.getPropertyMetadataWithId(sPropertyId).ifPresent(metadata -> {
                        if (!metadata.isWritable()) return;
                        if (metadata.getMetaDataType() instanceof BooleanType) {
                            controlBoolTypeProperty(linkDevice, metadata, state);
                        } else {
                            controlNumTypeProperty(linkDevice, metadata, state ? 1 : 0);
                        }
                    });
                }
            }
        }

        // The own property is skipped when it already holds the requested state or is not
        // writable.
        device.getPropertyMetadataWithId("frEquipStatFCool").ifPresent(metadata -> {
            if (state.equals(metadata.getValue())) return;
            if (!metadata.isWritable()) return;
            controlBoolTypeProperty(device, metadata, state);
        });
    }

    /**
     * windSpeedSet
     * coWindSpeedSet
     * heWindSpeedSet
     * 设定风速
     */
    public void setWindSpeed(Device device, String key) {
        // The generic windSpeedSet is written whenever present, with the key passed as an enum
        // value.
        device.getPropertyMetadataWithId("windSpeedSet").ifPresent(metadata -> {
            XLog.i("set device->" + device.getDeviceId() + " windSpeedSet , key->" + key);
            controlEnumTypeProperty(device, metadata, key);
        });
        // Heating mode, by main value, writes heWindSpeedSet; every other mode writes
        // coWindSpeedSet.
        String propertyId = getCurrentModeType().getMain().equals(ModeType.HEATING.getMain()) ? "heWindSpeedSet" : "coWindSpeedSet";
        device.getPropertyMetadataWithId(propertyId).ifPresent(metadata -> {
            XLog.i("set device->" + device.getDeviceId() + " " + propertyId + " , key->" + key);
            controlEnumTypeProperty(device, metadata, key);
        });
    }

    /**
     * deenergy
     * 通讯失败处理方式
     */
    public void setDeenergy(Device device, String state) {
        // The state string is written as an enum key; a device without deenergy is skipped.
        device.getPropertyMetadataWithId("deenergy").ifPresent(metadata -> {
            XLog.i("set device->" + device.getDeviceId() + " deenergy, key->" + state);
            controlEnumTypeProperty(device, metadata, state);
        });
    }

    /**
     * tempConOffset
     * 设定系统模拟温度补偿
     */
    public void setTempConOffset(Device device, Object value) {
        // The offset is passed through unchanged; the log line records both the current and the
        // requested value.
        device.getPropertyMetadataWithId("tempConOffset").ifPresent(metadata -> {
            XLog.i("set device->" + device.getDeviceId() + " tempConOffset, value->" + metadata.getValue() + " svalue->" + value);
            controlNumTypeProperty(device, metadata, value);
        });
    }
}
