/*
 * Base class for HVAC controllers. Subclasses supply the device map, scene handling and open/close
 * logic, while the static control helpers turn a requested value into a write. Each helper checks
 * the request against the property's current value, its writability and the device's error state.
 * It then stores the request with setSValue and hands it to sendWriteCommand, which posts a
 * WritePropertyCommand on the event bus. setSwitch, setMode, setCoilMode and syncMode choose which
 * of a device's properties to drive by property id. Mode, system state and product service are
 * read from ReallinksEventBus on each call rather than held here.
 */
package com.jalnedex.edgehvac.hvac.business;

import com.elvishew.xlog.XLog;
import com.jalnedex.edgehvac.core.common.ErrorType;
import com.jalnedex.edgehvac.core.device.Device;
import com.jalnedex.edgehvac.core.device.WritePropertyCommand;
import com.jalnedex.edgehvac.core.metadata.PropertyMetadata;
import com.jalnedex.edgehvac.core.metadata.types.EnumType;
import com.jalnedex.edgehvac.core.utils.EventBusUtil;
import com.jalnedex.edgehvac.hvac.business.scene.Scene;
import com.jalnedex.edgehvac.hvac.common.ModeType;
import com.jalnedex.edgehvac.hvac.common.model.ProductService;
import com.jalnedex.edgehvac.hvac.common.model.SystemState;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

//控制器基类
public abstract class Controller {


    public void setCurrentScene(Scene currentScene) {
        this.currentScene = currentScene;
    }

    public Scene getCurrentScene() {
        return currentScene;
    }

    /**
     * Scene the controller is currently using, shared with subclasses; setCurrentScene assigns it
     * without any null check.
     */
    protected Scene currentScene;

    protected static ModeType getCurrentModeType(){
        return ReallinksEventBus.getCurrentModeType();
    }

    protected SystemState getCurrentSysState() {
        return ReallinksEventBus.getSystemState();
    }

    protected static ProductService getProductService(){
        return ReallinksEventBus.getProductService();
    }

    protected abstract String getControllerType();

    //控制器开启
    protected abstract void open(ModeType modeType);

    //控制器关闭
    protected abstract void close();

    public abstract  void syncRunProperties();

    public abstract void syncStopProperties();

    protected abstract void updateDeviceState(Device device, Boolean state);

    //获取系统设备列表
    public abstract Map<String, Device> getDevices();

    /**
     * Removes from whatever map getDevices returns, so it only has an effect when a subclass
     * returns its own mutable map rather than a copy.
     */
    public void removeDeviceWithId(String deviceId) {
        getDevices().remove(deviceId);
    }

    /**
     * Keyed by device id, so adding a device whose id is already present replaces the earlier
     * entry.
     */
    public void addDevice(Device device) {
        getDevices().put(device.getDeviceId(), device);
    }

    public abstract void createBaseSceneConfig();

    public abstract void changeScene(Scene scene);


    //有绑定关系时通过关联设备的协议下发，否则使用设备自身协议
    private static  void sendWriteCommand( Device device, PropertyMetadata property){
        // Only the first relevancy entry that has a non-empty deviceId, an sPropertyId equal to
        // this property's id and a device known to the event bus is used. For example, property
        // "switch" with relevancy {deviceId:"d2", sPropertyId:"switch"} and d2 registered sends
        // through d2's protocol and returns. If d2 is not registered, the loop moves on to the
        // next entry.
        if (device.getMetaExpand("bind").isPresent()){
            LinkedHashMap map =(LinkedHashMap) device.getMetaExpand("bind").get();
            ArrayList<LinkedHashMap> relevancys =  map.get("relevancy") != null ? (ArrayList<LinkedHashMap> )map.get("relevancy") : new ArrayList<>();
            for (LinkedHashMap relevancy : relevancys){
                String deviceId = relevancy.get("deviceId") != null ?  relevancy.get("deviceId").toString(): "";
                String sPropertyId = relevancy.get("sPropertyId") != null ? relevancy.get("sPropertyId").toString(): "";
                if (!deviceId.isEmpty() && Objects.equals(property.getId(), sPropertyId)){
                    if (ReallinksEventBus.getDevices().get(deviceId) != null) {
                        // The command carries both the device's own id and the bound device's id,
                        // but uses the bound device's protocol.
                        WritePropertyCommand command = WritePropertyCommand.of(null, device.getDeviceId(), deviceId, ReallinksEventBus.getDevices().get(deviceId).getProtocol().get());
                        command.addProperty(property);
                        EventBusUtil.post(command);
                        return;
                    }
                }
            }
        }
        // Reached when there is no bind data, no matching entry, or no registered bound device.
        WritePropertyCommand command = WritePropertyCommand.of(null, device.getDeviceId(), null, device.getProtocol().get());
        command.addProperty(property);
        EventBusUtil.post(command);
    }


    /**
     * Requests that are null, equal to the current reported value (getValue, not the pending
     * sValue) or aimed at a read-only property return before logging. A device in any error state
     * logs the refusal and sends nothing.
     */
    public static void controlBoolTypeProperty(Device device, PropertyMetadata propertyMetadata, Boolean value) {
        if (value == null) return;
        if (Objects.equals(propertyMetadata.getValue(), value)) return;
        if (!propertyMetadata.isWritable()) return;
        XLog.i("controlBoolTypeProperty id->" + propertyMetadata.getId() + " value->" + propertyMetadata.getValue() + " svalue->" + value);
        if (!device.getErrorType().equal(ErrorType.NONE)){
            XLog.e("controlBoolTypeProperty failure, because device code->" + device.getErrorType().code);
            return;
        }
        propertyMetadata.setSValue(value);
        sendWriteCommand(device,propertyMetadata);
    }

    /**
     * Skips the null and equality checks, so it resends even when the value is unchanged and also
     * passes a null value through. setSwitch uses it when its own comparison against the feedback
     * has already decided.
     */
    public static void controlBoolTypePropertyWithNoCheck(Device device, PropertyMetadata propertyMetadata, Boolean value) {
        if (!propertyMetadata.isWritable())  return;
        XLog.i("controlBoolTypePropertyWithNoCheck id->" + propertyMetadata.getId() + " value->" + propertyMetadata.getValue() + " svalue->" + value);
        if (!device.getErrorType().equal(ErrorType.NONE)){
            XLog.e("controlBoolTypePropertyWithNoCheck failure, because device code->" + device.getErrorType().code);
            return;
        }
        propertyMetadata.setSValue(value);
        sendWriteCommand(device,propertyMetadata);
    }

    /**
     * The value is an enum element key, not a raw value. A key that matches no element writes
     * nothing and logs nothing. The return inside the lambda only skips the current element, for
     * example when the key's element value already equals the property's current value.
     */
    public static void controlEnumTypeProperty(Device device, PropertyMetadata propertyMetadata, String value) {
        if (!(propertyMetadata.getMetaDataType() instanceof EnumType)) return;
        if (!propertyMetadata.isWritable()) return;
        final EnumType enumType = (EnumType) propertyMetadata.getMetaDataType();
        enumType.getElements().stream().filter(x -> x.getKey().equals(value)).forEach(element -> {
            if (element.getValue().equals(propertyMetadata.getValue())) return;
            XLog.i("controlEnumTypeProperty id->" + propertyMetadata.getId() + " value->" + propertyMetadata.getValue() + " svalue->" + element.getValue());
            if (!device.getErrorType().equal(ErrorType.NONE)){
                XLog.e("controlEnumTypeProperty failure, because device code->" + device.getErrorType().code);
                return;
            }
            propertyMetadata.setSValue(element.getValue());
            sendWriteCommand(device,propertyMetadata);
        });
    }

    /**
     * Objects.equals does not convert types, so Integer 26 against a current Double 26.0 counts as
     * a change and is written.
     */
    public static void controlNumTypeProperty(Device device, PropertyMetadata propertyMetadata, Object value) {
        if (value == null) return;
        if (Objects.equals(propertyMetadata.getValue(), value)) return;
        if (!propertyMetadata.isWritable())  return;
        XLog.i("controlNumTypeProperty id->" + propertyMetadata.getId() + " value->" + propertyMetadata.getValue() + " svalue->" + value);
        if (!device.getErrorType().equal(ErrorType.NONE)){
            XLog.e("controlNumTypeProperty failure, because device code->" + device.getErrorType().code);
            return;
        }
        propertyMetadata.setSValue(value);
        sendWriteCommand(device,propertyMetadata);
    }

    /**
     * The equality check compares the value with the whole current value (a list), not with the
     * addressed element.
     */
    public static void controlArrayTypeProperty(Device device, PropertyMetadata propertyMetadata, Object value, Integer idx) {
        if (value == null) return;
        if (value.equals(propertyMetadata.getValue())) return;
        if (!propertyMetadata.isWritable())  return;
        if (!device.getErrorType().equal(ErrorType.NONE)){
            XLog.e("controlArrayTypeProperty failure, because device code->" + device.getErrorType().code);
            return;
        }
        //替换指定位后按二进制串转换为整数
        if (propertyMetadata.getValue() != null && idx != null) {
            // Copies the current list so the reported value is left unchanged. Elements must be
            // strings for String.join, and idx must be in range. For example, current
            // ["1","0","1"], idx 1 and value "1" give "111", which is written as 7. Without idx,
            // or with no current value, the value is written as given.
            List list = new ArrayList((List) propertyMetadata.getValue());
            list.set(idx, value);
            value = Integer.valueOf(String.join("", list), 2);
        }
        propertyMetadata.setSValue(value);
        sendWriteCommand(device,propertyMetadata);
    }


    /**
     * Without a switchFdbk property, or with a null feedback value, every writable property whose
     * id contains "switch" and does not end in "Fdbk" is sent through the checked helper.
     * Otherwise only "switch" is written, and only when the feedback differs from the request, so
     * the decision rests on the feedback rather than on the switch property's own value.
     */
    public void setSwitch(Device device, Boolean value){
        if(!device.getPropertyMetadataWithId("switchFdbk").isPresent() || device.getPropertyMetadataWithId("switchFdbk").get().getValue() ==null){
            device.getProperties().stream().filter(p -> p.getId().contains("switch") && !p.getId().endsWith("Fdbk") && p.isWritable()).forEach(p -> {
                controlBoolTypeProperty(device, p, value);
            });
        }else {
            Object state = device.getPropertyMetadataWithId("switchFdbk").get().getValue();
            device.getPropertyMetadataWithId("switch").ifPresent(p->{
                if (!Objects.equals(state, value)){
                    controlBoolTypePropertyWithNoCheck(device, p, value);
                }
            });
        }


    }

    /**
     * Writes every writable, non-feedback property whose id contains "mode", using the mode's
     * string as the enum key, then sets the coil booleans.
     */
    public void setMode(Device device, ModeType mode){
        device.getProperties().stream().filter(p -> p.getId().contains("mode") && !p.getId().endsWith("Fdbk") && p.isWritable()).forEach(p -> {
            controlEnumTypeProperty(device, p, mode.toStr());
        });
        setCoilMode(device, mode.toStr());
    }

    /**
     * Unlike the ModeType overload, this one leaves coolMode, heatMode and ventMode untouched.
     */
    public void setMode(Device device, String mode){
        device.getProperties().stream().filter(p -> p.getId().contains("mode") && !p.getId().endsWith("Fdbk") && p.isWritable()).forEach(p -> {
            controlEnumTypeProperty(device, p, mode);
        });
    }

    /**
     * Exactly one of the three booleans is true for cooling, heating or ventilation. For example,
     * HEATING gives coolMode false, heatMode true and ventMode false. Any other mode string sets
     * all three to false.
     */
    public void setCoilMode(Device device, String mode){

        device.getPropertyMetadataWithId("coolMode").ifPresent(m->{
            if (!m.isWritable())  return;
            controlBoolTypeProperty(device, m, mode.equals(ModeType.REFRIGERATION.toStr()));
        });
        device.getPropertyMetadataWithId("heatMode").ifPresent(m->{
            if (!m.isWritable())  return;
            controlBoolTypeProperty(device, m, mode.equals(ModeType.HEATING.toStr()));
        });
        device.getPropertyMetadataWithId("ventMode").ifPresent(m->{
            if (!m.isWritable())  return;
            controlBoolTypeProperty(device, m, mode.equals(ModeType.VENTILATE.toStr()));
        });
    }



    /**
     * Reads modeFdbk if present, otherwise mode, and writes "mode" only when that property's
     * current element key is null or does not contain the requested string. The match is a
     * substring test, and the property's type must be EnumType for the cast. setCoilMode runs
     * whether or not "mode" was written.
     */
    public void syncMode(Device device, String mode){
        device.getPropertyMetadataWithId(!device.getPropertyMetadataWithId("modeFdbk").isPresent()?"mode":"modeFdbk").filter(p -> {
            String elementKey = ((EnumType)p.getMetaDataType()).getElementKey(p.getValue());
            return elementKey == null || !elementKey.contains(mode);
        }).ifPresent(m->{
            device.getPropertyMetadataWithId("mode").ifPresent(p->{
                controlEnumTypeProperty(device, p, mode);
            });
        });
        setCoilMode(device, mode);
    }
}
