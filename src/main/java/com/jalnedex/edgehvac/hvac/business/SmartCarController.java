/*
 * Controls car-type devices through stored scene data, not mode switching. Open, close, stop sync
 * and device-state updates do nothing, and run sync only pushes the current mode. On construction
 * it writes default scene data for each car device without a scene file, then loads each device's
 * stored scene data, overlays parameters from the device's own scene expand and stores the result.
 * While the system switch is on, a leave-home scene change is only announced as a carScene string
 * message. The setters at the end each write a single climate property on one device looked up by
 * id.
 */
package com.jalnedex.edgehvac.hvac.business;

import cn.hutool.core.io.FileUtil;

import com.elvishew.xlog.XLog;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.jalnedex.edgehvac.core.device.Device;
import com.jalnedex.edgehvac.core.utils.EventBusUtil;
import com.jalnedex.edgehvac.hvac.business.scene.CarSceneData;
import com.jalnedex.edgehvac.hvac.business.scene.CarSceneUtil;
import com.jalnedex.edgehvac.hvac.business.scene.LeaveHomeScene;
import com.jalnedex.edgehvac.hvac.business.scene.Scene;
import com.jalnedex.edgehvac.hvac.business.scene.SceneData;
import com.jalnedex.edgehvac.hvac.common.ModeType;
import com.jalnedex.edgehvac.hvac.common.message.StrMessage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

@NoArgsConstructor
@Data
@ToString
@EqualsAndHashCode(callSuper = true)
public class SmartCarController extends ControllerExtend {

    private Map<String, Device> devices;

    /**
     * Keyed by the deviceId stored inside each loaded CarSceneData. Only createSceneData fills
     * this map, so devices added later through addDevice are not put here.
     */
    private Map<String, CarSceneData> sceneDatas = new HashMap<>();

    /**
     * Base scene data is written before createSceneData loads scene data for each device.
     */
    public static SmartCarController of(Map<String, Device> devices){
        SmartCarController smartCarController = new SmartCarController();
        smartCarController.setDevices(devices);
        smartCarController.createBaseSceneConfig();
        smartCarController.createSceneData();

        devices.values().forEach(device -> {
            smartCarController.handleBindRS(device);
            smartCarController.handleEnable(device);
        });
        return smartCarController;
    }

    @Override
    public Map<String, Device> getDevices() {
        return this.devices;
    }

    @Override
    public void addDevice(Device device) {
        super.addDevice(device);
        // Unlike createBaseSceneConfig, this path does not check deviceType, so any added device
        // without a scene file gets the car defaults.
        if (!FileUtil.exist(Scene.getScenePath() + device.getDeviceId())) {
            createBaseSceneConfigWithDevice(device);
        }
    }


    @Override
    protected void open(ModeType modeType) {
    }

    @Override
    protected void close() {
    }

    @Override
    protected String getControllerType() {
        return "smartcar";
    }

    @Override
    public void syncRunProperties(){
        devices.values().forEach(device -> {
            syncMode(device, getCurrentModeType().toStr());
        });
    }

    @Override
    public void syncStopProperties(){
    }

    @Override
    protected void updateDeviceState(Device device, Boolean status) {
    }

    @Override
    public void changeScene(Scene scene){
        // Scene changes are ignored while the system switch is off. Unlike ExtendController, the
        // scene is not recorded as current here.
        if (!getCurrentSysState().getSystemSwitch()) {
            return;
        }

        // Only a LeaveHomeScene produces a message; every other scene type is ignored.
        if (scene instanceof LeaveHomeScene) {
            StrMessage strMessage = new StrMessage();
            strMessage.setName("carScene");
            strMessage.setValue("leaveHome");
            EventBusUtil.post(strMessage);
        }
    }

    @Override
    public void createBaseSceneConfig() {
        devices.values().forEach( device -> {
            // Skips a device whose scene file already exists, so an existing file is never
            // overwritten. Also skips a device whose deviceType is missing or does not contain
            // "car" in any case; for example, "SmartCar" qualifies.
            if (FileUtil.exist(Scene.getScenePath() + device.getDeviceId())) return;
            if (!device.getMetaExpand("deviceType").isPresent()) return;
            if (!((String)device.getMetaExpand("deviceType").get()).toLowerCase().contains("car")) return;

            createBaseSceneConfigWithDevice(device);
        });
    }

    /**
     * Builds two scenes, goHome and leaveHome, both with status false. leaveHome also carries
     * acSwitch true, 22 for both set temperatures and garageDoor true. Any exception while
     * building or storing is only logged.
     */
    private void createBaseSceneConfigWithDevice(Device device){
        try {
            CarSceneData sceneData = new CarSceneData();
            sceneData.setDeviceType("sc");
            sceneData.setDeviceId(device.getDeviceId());
            CarSceneData.Scene scene = new CarSceneData.Scene();
            scene.getParams().put("status", false);
            scene.getParams().put("sceneType", "goHome");
            sceneData.getSceneContent().add(scene);

            scene = new CarSceneData.Scene();
            scene.getParams().put("status", false);
            scene.getParams().put("sceneType", "leaveHome");
            scene.getParams().put("acSwitch", true);
            scene.getParams().put("mainSetTemperature", 22);
            scene.getParams().put("secSetTemperature", 22);
            scene.getParams().put("garageDoor", true);
            sceneData.getSceneContent().add(scene);
            CarSceneUtil.storeDeviceSceneData(device.getDeviceId(), sceneData.toJson(SceneData.class));
        } catch (Exception e){
            XLog.e("create baseScene config", e);
        }
    }

    private void updateSceneData(Device device, CarSceneData sceneData){
        Map<String, Object> expand = device.getDeviceMetadata().getExpands();
        if (expand == null || expand.get("scene") == null) {
            return;
        }

        // The scene expand must be a list of maps, each with a sceneType. Every key of an item,
        // sceneType included, overwrites or adds to the params of the scenes with that type. For
        // example, {sceneType: leaveHome, mainSetTemperature: 24} turns the default 22 into 24.
        ArrayList<LinkedHashMap<String, Object>> source = (ArrayList<LinkedHashMap<String, Object>>)expand.get("scene");
        for (LinkedHashMap<String, Object> item : source) {
            String sceneType = (String)item.get("sceneType");

            // 找出对应的场景进行处理
            sceneData.getSceneContent().stream().filter( f -> f.getParams().get("sceneType").toString().equals(sceneType)).forEach(scene -> {
                // 遍历出 设备配置的 所有参数替换到scene的结构
                item.keySet().forEach( key -> {
                    Object sValue = item.get(key);
                    scene.getParams().put(key, sValue);
                });
            });
        }

        // 将更新完的数据同步到磁盘(仅限于场景配置项是否存在的情况)
        try {
            CarSceneUtil.storeDeviceSceneData(device.getDeviceId(), sceneData.toJson(SceneData.class));
        } catch (JsonProcessingException e) {
            XLog.e("updateSceneData failured, exception->", e);
        }
    }

    private void createSceneData() {
        // Devices without stored scene data are skipped and left out of sceneDatas. The object is
        // put into the map before updateSceneData changes it in place, so the map ends up holding
        // the overlaid parameters.
        devices.values().forEach( device -> {
            // 读取设备配置的场景
            CarSceneData sceneData = CarSceneUtil.getSceneData(device.getDeviceId());
            // 为空不处理
            if (sceneData == null) return;

            // 将创建好的sceneData存储在此类
            sceneDatas.put(sceneData.getDeviceId(), sceneData);

            // 从设备配置文件中更新执行数据
            updateSceneData(device, sceneData);
        });
    }

    // -------------------------------------具体场景设备执行的属性--------------------------------------------
    public void setACSwitch(String deviceId, Boolean value){
        // devices.get returns null for an unknown deviceId, so this throws NullPointerException. A
        // device without an acSwitch property is left unchanged and nothing is logged.
        devices.get(deviceId).getPropertyMetadataWithId("acSwitch").ifPresent( propertyMetadata -> {
            XLog.i("open device->" + deviceId + " acSwitch, value->" + propertyMetadata.getValue() + " svalue->" + value);
            controlBoolTypeProperty(devices.get(deviceId), propertyMetadata, value);
        });
    }

    public void setTemperature(String deviceId, Object value){
        // Writes the single setTemperature property. The two setters below target
        // mainSetTemperature and secSetTemperature, the names used in the leaveHome defaults.
        devices.get(deviceId).getPropertyMetadataWithId("setTemperature").ifPresent( propertyMetadata -> {
            XLog.i("open device->" + deviceId + " setTemperature, value->" + propertyMetadata.getValue() + " svalue->" + value);
            controlNumTypeProperty(devices.get(deviceId), propertyMetadata, value);
        });
    }

    public void setMainTemperature(String deviceId, Object value){
        devices.get(deviceId).getPropertyMetadataWithId("mainSetTemperature").ifPresent( propertyMetadata -> {
            XLog.i("open device->" + deviceId + " mainSetTemperature, value->" + propertyMetadata.getValue() + " svalue->" + value);
            controlNumTypeProperty(devices.get(deviceId), propertyMetadata, value);
        });
    }

    public void setSecTemperature(String deviceId, Object value){
        // Same lookup pattern as the setters above, so an unknown deviceId throws and a missing
        // property is skipped silently.
        devices.get(deviceId).getPropertyMetadataWithId("secSetTemperature").ifPresent( propertyMetadata -> {
            XLog.i("open device->" + deviceId + " secSetTemperature, value->" + propertyMetadata.getValue() + " svalue->" + value);
            controlNumTypeProperty(devices.get(deviceId), propertyMetadata, value);
        });
    }

}
