/*
 * Applies debug messages that add, remove or update devices at runtime and keeps several
 * registries in step. realDebugMsg parses the JSON message and dispatches on debugType to
 * addDevices, removeDevices or updateDevices. It then writes product info to disk and posts a
 * success reply on the event bus; a handler failure instead posts an error reply and returns
 * before the write. Message content is keyed by control type ("host", "terminal", "spray" and
 * others), and each handler mirrors a change across the local device map, the RLProductInfo lists,
 * the per-type controllers, the serial or network polling servers, the operator factory and the
 * scene-link info. Add and delete restart the slave server with close, setNeedReset(true), open
 * when content has terminal or other entries; update restarts it only when a terminal's areaPath
 * changed.
 */
package com.jalnedex.edgehvac.hvac.business.debug;

import com.elvishew.xlog.XLog;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.jalnedex.edgehvac.core.device.Device;
import com.jalnedex.edgehvac.core.device.DeviceOperatorFactory;
import com.jalnedex.edgehvac.core.metadata.ExpandType;
import com.jalnedex.edgehvac.core.metadata.ModbusRtuProtocol;
import com.jalnedex.edgehvac.core.server.download.FileDownload;
import com.jalnedex.edgehvac.core.utils.EventBusUtil;
import com.jalnedex.edgehvac.hvac.business.ReallinksEventBus;
import com.jalnedex.edgehvac.hvac.business.scenelink.SceneLinkManage;
import com.jalnedex.edgehvac.hvac.business.slave.SlaveManage;
import com.jalnedex.edgehvac.hvac.common.HVACError;
import com.jalnedex.edgehvac.hvac.common.RLProductInfo;
import com.jalnedex.edgehvac.hvac.common.message.DebugMessageReply;
import com.jalnedex.edgehvac.hvac.perception.ScheduleNetworkIOServer;
import com.jalnedex.edgehvac.hvac.perception.ScheduleSerialIOServer;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Lazily created singleton whose device map can be swapped with setDevices, so later additions and
 * removals land in the caller's map.
 */
public class DebugManage {
    /**
     * volatile so that a thread reading the unlocked check in getInstance sees a fully constructed
     * instance, as double-checked locking requires.
     */
    private static volatile DebugManage instance;

    /**
     * Keyed by deviceId; parseDevicesData puts into it and removeDevices removes from it, while
     * updateDevices only reads from it.
     */
    private Map<String, Device> devices = new ConcurrentHashMap<>();

    private DebugManage() {

    }
    /**
     * The unlocked check skips synchronization once the instance exists; the second check inside
     * the lock stops two threads that both saw null from each creating one.
     */
    public static DebugManage getInstance() {
        if (instance == null) {
            synchronized (DebugManage.class) {
                if (instance == null) {
                    instance = new DebugManage();
                }
            }
        }
        return instance;
    }
    /**
     * Stores the given map reference itself, so add and remove writes go straight into that map;
     * returns this for chaining.
     */
    public DebugManage setDevices(Map<String, Device> devices) {
        this.devices = devices;
        return this;
    }

    /**
     * Expects JSON with messageId, debugType and content. If messageId or debugType is missing,
     * get returns null and the resulting exception is caught by the outer catch, which logs the
     * raw message and posts no reply. A debugType matching none of the three branches, such as
     * addProperty, still reaches the disk write and success reply.
     */
    public void realDebugMsg(String msg){
        try {
            ObjectMapper objectMapper = new ObjectMapper();
            JsonNode jsonNode = objectMapper.readTree(msg);
            // reply for the debug message
            String messageId = jsonNode.get("messageId").asText();
            String debugType = jsonNode.get("debugType").asText();
            JsonNode content = jsonNode.get("content");
            // Anything thrown while saving product info or posting the success reply is caught
            // here and only logged, so the sender gets no reply in that case.
            try {
                if (debugType.equals(DebugType.ADDDEVICES.getName())) {
                    try { //add devices for debug
                        addDevices(content);

                        //reset slave server for new device
                        try {
                            // The restart depends only on whether content has terminal or other
                            // keys, and it runs only after addDevices returned normally. A restart
                            // failure is logged but does not fail the add, so the success reply
                            // still follows.
                            if(content.get("terminal") != null || content.get("other") != null) {
                                SlaveManage.getInstance().close();
                                SlaveManage.getInstance().setNeedReset(true);
                                SlaveManage.getInstance().open();
                            }
                        } catch (Exception ex) {
                            XLog.e("reset slave server failure, exception->", ex);
                        }

                    } catch (Exception e) {
                        XLog.e("add devices failure, exception->", e);
                        // Devices handled before the one that threw stay in the maps, controllers
                        // and lists, because addDevices stops at the first exception. The reply
                        // carries the exception text, and return skips the disk write and the
                        // success reply.
                        EventBusUtil.post(DebugMessageReply.of("", messageId, String.valueOf(System.currentTimeMillis()), HVACError.ERROR_DEBUG.code, "add devices failure," + e));
                        return;
                    }
                }
                // These are separate ifs rather than else-if, but debugType can equal at most one
                // name, so at most one handler runs.
                if (debugType.equals(DebugType.DELETEDEVICES.getName())) {

                    try { // remove devices for debug
                        removeDevices(content);
                        try {
                            if(content.get("terminal") != null || content.get("other") != null) {
                                SlaveManage.getInstance().close();
                                SlaveManage.getInstance().setNeedReset(true);
                                SlaveManage.getInstance().open();
                            }
                        } catch (Exception ex) {
                            XLog.e("reset slave server failure, exception->", ex);
                        }
                    } catch (Exception e) {
                        XLog.e("remove devices failure, exception->", e);
                        EventBusUtil.post(DebugMessageReply.of("", messageId, String.valueOf(System.currentTimeMillis()), HVACError.ERROR_DEBUG.code, "remove devices failure," + e));
                        return;
                    }

                }
                // No slave restart here; updateDevices restarts it itself, only when a terminal's
                // areaPath changed.
                if (debugType.equals(DebugType.UPDATEDEVICE.getName())) {

                    try { // update devices for debug
                        updateDevices(content);
                    } catch (Exception e) {
                        XLog.e("update devices failure, exception->", e);
                        EventBusUtil.post(DebugMessageReply.of("", messageId, String.valueOf(System.currentTimeMillis()), HVACError.ERROR_DEBUG.code, "update devices failure," + e));
                        return;
                    }

                }
                // Runs only when the handler did not return early, so the lists changed by
                // createDevice or removeDevices are persisted before success is reported.
                ReallinksEventBus.getProductInfo().updateProductInfoToDisk();

                EventBusUtil.post(DebugMessageReply.of("", messageId, String.valueOf(System.currentTimeMillis()), HVACError.NONE.code, ""));
            } catch (Exception e) {
                XLog.e("real debug message failure, content->" + msg, e);
            }

        } catch (Exception e) {
            XLog.e("real debug message failure, content->" + msg, e);
        }
    }

    /**
     * Content maps a control type to an array of device objects, each read for deviceId,
     * deviceName, deviceIcon and expands. Each device is looked up in the local map by id. Its new
     * expands are applied to both the Device and its persisted RLDevice, and the device is then
     * re-registered with its polling server. The needReset flag collects areaPath changes so that
     * the slave server restarts at most once per message.
     */
    private void updateDevices( JsonNode content) {
        boolean needReset=false;
        Iterator<Map.Entry<String, JsonNode>> iterator = content.fields();
        while (iterator.hasNext()) {
            Map.Entry<String, JsonNode> entry = iterator.next();
            String controlType = entry.getKey();
            JsonNode devicesData = entry.getValue();
            Iterator<JsonNode> iterator1 = devicesData.elements();
            while (iterator1.hasNext()) {
                JsonNode deviceJson = iterator1.next();
                String deviceId = deviceJson.get("deviceId").asText();
                String deviceName = deviceJson.get("deviceName").asText();
                String deviceIcon = deviceJson.get("deviceIcon").asText();
                JsonNode expandsJson = deviceJson.get("expands");
                Device device = devices.get(deviceId);
                RLProductInfo.RLDevice rlDevice = getRLDevice(deviceId);
                String oldPath=null;
                // Captures the old areaPath before parseExpands overwrites the device expands, so
                // the check below compares the old value with the new one.
                if(device.getDeviceExpand("areaPath").isPresent()){
                    oldPath=(String)device.getDeviceExpand("areaPath").get();
                }
                Map<String, Object> expand = parseExpands(device, expandsJson);
                // Example: a terminal whose areaPath goes from "a/b" to "a/c" sets needReset, and
                // so does one whose new expands omit an areaPath it had before. The same path, or
                // any non-terminal type, leaves it unchanged.
                if(controlType.equals("terminal") && !Objects.equals(expand.get("areaPath"),oldPath)){
                    needReset=true;
                }
                // The persisted RLDevice gets the whole new expands map, including keys that
                // parseExpands split between device and meta expands.
                rlDevice.setExpands(expand);
                // Modbus RTU devices are re-registered with the serial server and every other
                // protocol with the network server; a device with no protocol is not
                // re-registered. Removing before adding replaces the existing entry.
                device.getProtocol().ifPresent(protocol -> {
                    if(protocol instanceof ModbusRtuProtocol){
                        ScheduleSerialIOServer.getInstance().removeDevice(device.getDeviceId());
                        ScheduleSerialIOServer.getInstance().addDevice(device);
                    }else{
                        ScheduleNetworkIOServer.getInstance().removeDevice(device.getDeviceId());
                        ScheduleNetworkIOServer.getInstance().addDevice(device);
                    }
                });

                // Cleared after parseExpands, which can replace the device's protocol from a bound
                // device, so no operator built for the old settings stays cached.
                DeviceOperatorFactory.removeOperator(deviceId);

                // A name or icon change is posted only for terminals in this branch. Heat-exchange
                // devices are posted by the check below on every update, so they are posted once
                // whether or not anything changed.
                if(!Objects.equals(device.getProductName(),deviceName) || !Objects.equals(device.getDeviceIcon(),deviceIcon)){
                    device.setProductName(deviceName);
                    device.setDeviceIcon(deviceIcon);
                    if(controlType.equals("terminal")) {
                        EventBusUtil.post(device);
                    }
                }
                if(controlType.equals("heatExchange")) {
                    EventBusUtil.post(device);
                }
            }

        }
        //reset slave server when a terminal's area path changed
        if(needReset) {
            // One restart after the whole loop, however many terminals changed their path.
            try {
                SlaveManage.getInstance().close();
                SlaveManage.getInstance().setNeedReset(true);
                SlaveManage.getInstance().open();
            } catch (Exception ex) {
                XLog.e("reset slave server failure, exception->", ex);
            }
        }

    }

    /**
     * Converts expands to a map and splits its keys: runtime, areaPath, rolePath, setting, enable
     * and deviceLink go to device expands, and every other key, bind included, goes to meta
     * expands. It then applies bind.relevancy point-to-point links and returns the full, unsplit
     * map.
     */
    private Map<String,Object> parseExpands(Device device, JsonNode expandsJson){
        ObjectMapper objectMapper = new ObjectMapper();
        Map<String, Object> expandMap = objectMapper.convertValue(expandsJson, new TypeReference<Map<String, Object>>() {});
        expandMap.forEach((key,value)->{
            if(key.equals("runtime") || key.equals("areaPath") || key.equals("rolePath") || key.equals("setting") || key.equals("enable") || key.equals("deviceLink")){
                device.addDeviceExpand(key, value);
            }else {
                device.addMetaExpand(key, value);
            }
        });
        // Each relevancy entry names a target deviceId, a target property tPropertyId and a source
        // property sPropertyId on this device. The target's property expands are copied onto the
        // source property, except for the REPORTMETHOD, SCALINGFACTOR and B keys, and this device
        // takes the target's protocol.
        if(expandMap.get("bind")!=null){
            AtomicReference<Map<String,Object>> point2pointExpand = new AtomicReference<>(null);
            // Jackson's convertValue to Map<String,Object> turns nested JSON objects into
            // LinkedHashMap and arrays into ArrayList, which these casts rely on; bind must
            // therefore be a JSON object and relevancy an array.
            LinkedHashMap bindMap= (LinkedHashMap)expandMap.get("bind");
            if(bindMap!=null){
                ArrayList<LinkedHashMap> relevancy=bindMap.get("relevancy")!=null?(ArrayList<LinkedHashMap>)bindMap.get("relevancy"):new ArrayList<>();
                for (LinkedHashMap map : relevancy) {
                    // Reset for each entry so that an entry whose target device or property is
                    // missing does not reuse the previous entry's expands.
                    point2pointExpand.set(null);
                    String deviceId=map.get("deviceId")!=null?map.get("deviceId").toString():"";
                    String tPropertyId=map.get("tPropertyId")!=null?map.get("tPropertyId").toString():"";
                    String sPropertyId =map.get("sPropertyId")!=null? map.get("sPropertyId").toString():"";
                    // Targets are looked up in ReallinksEventBus.getDevices(), not in this class's
                    // map. An empty or unknown deviceId means nothing is copied for that entry.
                    if(!deviceId.isEmpty()){
                        Device targetDevice = ReallinksEventBus.getDevices().get(deviceId);
                        if(targetDevice != null) {
                            targetDevice.getPropertyMetadataWithId(tPropertyId).ifPresent(pm -> {
                                point2pointExpand.set(pm.getExpands());
                            });
                            // Every entry whose target has a protocol calls updateProtocol in list
                            // order, so with several such entries the last one is applied last.
                            if(targetDevice.getProtocol().isPresent()) {
                                device.updateProtocol(targetDevice.getProtocol().get());
                            }
                        }
                    }
                    // Writes into the source property's own expands map, overwriting keys it
                    // already has with the target's values.
                    if(point2pointExpand.get()!=null) {
                        device.getPropertyMetadataWithId(sPropertyId).ifPresent(pm -> {
                            for(Map.Entry<String,Object> entry: point2pointExpand.get().entrySet()){
                                if(!entry.getKey().equals(ExpandType.REPORTMETHOD.getName()) && !entry.getKey().equals(ExpandType.SCALINGFACTOR.getName()) && !entry.getKey().equals(ExpandType.B.getName())){
                                    pm.getExpands().put(entry.getKey(),entry.getValue());
                                }
                            }
                        });
                    }
                }
            }
        }
        return expandMap;
    }

    /**
     * Searches the eight category lists in a fixed order, skipping null lists. A later match
     * overwrites an earlier one, so an id found in several lists resolves to the last list
     * checked, spray. Returns null when no list has the id.
     */
    private RLProductInfo.RLDevice getRLDevice(String deviceId) {
        AtomicReference<RLProductInfo.RLDevice> rlDevice = new AtomicReference<>();
        if(ReallinksEventBus.getProductInfo().getHost() != null) {
            ReallinksEventBus.getProductInfo().getHost().stream().filter(d -> d.getDeviceId().equals(deviceId)).findFirst().ifPresent(r -> {
                rlDevice.set(r);
            });
        }
        if(ReallinksEventBus.getProductInfo().getFreshAir() != null) {
            ReallinksEventBus.getProductInfo().getFreshAir().stream().filter(d -> d.getDeviceId().equals(deviceId)).findFirst().ifPresent(r -> {
                rlDevice.set(r);
            });
        }
        if(ReallinksEventBus.getProductInfo().getHeatExchange() != null) {
            ReallinksEventBus.getProductInfo().getHeatExchange().stream().filter(d -> d.getDeviceId().equals(deviceId)).findFirst().ifPresent(r -> {
                rlDevice.set(r);
            });
        }
        if(ReallinksEventBus.getProductInfo().getTerminal() != null) {
            ReallinksEventBus.getProductInfo().getTerminal().stream().filter(d -> d.getDeviceId().equals(deviceId)).findFirst().ifPresent(r -> {
                rlDevice.set(r);
            });
        }
        if(ReallinksEventBus.getProductInfo().getSmartHome() != null) {
            ReallinksEventBus.getProductInfo().getSmartHome().stream().filter(d -> d.getDeviceId().equals(deviceId)).findFirst().ifPresent(r -> {
                rlDevice.set(r);
            });
        }
        if(ReallinksEventBus.getProductInfo().getSmartCar() != null) {
            ReallinksEventBus.getProductInfo().getSmartCar().stream().filter(d -> d.getDeviceId().equals(deviceId)).findFirst().ifPresent(r -> {
                rlDevice.set(r);
            });
        }
        if(ReallinksEventBus.getProductInfo().getOther() != null) {
            ReallinksEventBus.getProductInfo().getOther().stream().filter(d -> d.getDeviceId().equals(deviceId)).findFirst().ifPresent(r -> {
                rlDevice.set(r);
            });
        }
        if(ReallinksEventBus.getProductInfo().getSpray() != null) {
            ReallinksEventBus.getProductInfo().getSpray().stream().filter(d -> d.getDeviceId().equals(deviceId)).findFirst().ifPresent(r -> {
                rlDevice.set(r);
            });
        }
        return rlDevice.get();
    }

    /**
     * For each deviceId under a control type, removes the device from the local map and from that
     * type's controller and product-info list. It then removes it from both polling servers, the
     * operator factory and the scene-link info. An unknown control type still gets those common
     * removals.
     */
    private void removeDevices( JsonNode content) {
        Iterator<Map.Entry<String, JsonNode>> iterator = content.fields();
        while (iterator.hasNext()) {
            Map.Entry<String, JsonNode> entry = iterator.next();
            String controlType = entry.getKey();
            JsonNode devicesData = entry.getValue();
            Iterator<JsonNode> iterator1 = devicesData.elements();
            while (iterator1.hasNext()) {
                JsonNode deviceJson = iterator1.next();
                String deviceId = deviceJson.get("deviceId").asText();
                devices.remove(deviceId);
                if (controlType.equals("host")) {
                    ReallinksEventBus.energyController.removeDeviceWithId(deviceId);
                    if(ReallinksEventBus.getProductInfo().getHost() != null) {
                        // findFirst finishes the stream before ifPresent removes the element, so
                        // the list is not modified while it is being traversed; only the first
                        // entry with that id is removed.
                        ReallinksEventBus.getProductInfo().getHost().stream().filter(d -> d.getDeviceId().equals(deviceId)).findFirst().ifPresent(r -> {
                            ReallinksEventBus.getProductInfo().getHost().remove(r);
                        });
                    }
                }
                if (controlType.equals("freshAir")) {
                    ReallinksEventBus.freshAirController.removeDeviceWithId(deviceId);
                    if(ReallinksEventBus.getProductInfo().getFreshAir() != null) {
                        ReallinksEventBus.getProductInfo().getFreshAir().stream().filter(d -> d.getDeviceId().equals(deviceId)).findFirst().ifPresent(r -> {
                            ReallinksEventBus.getProductInfo().getFreshAir().remove(r);
                        });
                    }
                }
                if (controlType.equals("heatExchange")) {
                    ReallinksEventBus.hexController.removeDeviceWithId(deviceId);
                    if(ReallinksEventBus.getProductInfo().getHeatExchange() != null) {
                        ReallinksEventBus.getProductInfo().getHeatExchange().stream().filter(d -> d.getDeviceId().equals(deviceId)).findFirst().ifPresent(r -> {
                            ReallinksEventBus.getProductInfo().getHeatExchange().remove(r);
                        });
                    }
                }
                if (controlType.equals("terminal")) {
                    ReallinksEventBus.hmiController.removeDeviceWithId(deviceId);
                    if(ReallinksEventBus.getProductInfo().getTerminal() != null) {
                        ReallinksEventBus.getProductInfo().getTerminal().stream().filter(d -> d.getDeviceId().equals(deviceId)).findFirst().ifPresent(r -> {
                            ReallinksEventBus.getProductInfo().getTerminal().remove(r);
                        });
                    }
                }
                if (controlType.equals("other")) {
                    ReallinksEventBus.extendController.removeDeviceWithId(deviceId);
                    if(ReallinksEventBus.getProductInfo().getOther() != null) {
                        ReallinksEventBus.getProductInfo().getOther().stream().filter(d -> d.getDeviceId().equals(deviceId)).findFirst().ifPresent(r -> {
                            ReallinksEventBus.getProductInfo().getOther().remove(r);
                        });
                    }
                }
                if (controlType.equals("smartHome")) {
                    ReallinksEventBus.shController.removeDeviceWithId(deviceId);
                    if(ReallinksEventBus.getProductInfo().getSmartHome() != null) {
                        ReallinksEventBus.getProductInfo().getSmartHome().stream().filter(d -> d.getDeviceId().equals(deviceId)).findFirst().ifPresent(r -> {
                            ReallinksEventBus.getProductInfo().getSmartHome().remove(r);
                        });
                    }
                }
                if (controlType.equals("smartCar")) {
                    ReallinksEventBus.scController.removeDeviceWithId(deviceId);
                    if(ReallinksEventBus.getProductInfo().getSmartCar() != null) {
                        ReallinksEventBus.getProductInfo().getSmartCar().stream().filter(d -> d.getDeviceId().equals(deviceId)).findFirst().ifPresent(r -> {
                            ReallinksEventBus.getProductInfo().getSmartCar().remove(r);
                        });
                    }
                }

                if (controlType.equals("spray")) {
                    ReallinksEventBus.sprayController.removeDeviceWithId(deviceId);
                    if(ReallinksEventBus.getProductInfo().getSpray() != null) {
                        ReallinksEventBus.getProductInfo().getSpray().stream().filter(d -> d.getDeviceId().equals(deviceId)).findFirst().ifPresent(r -> {
                            ReallinksEventBus.getProductInfo().getSpray().remove(r);
                        });
                    }
                }
                // Removed from both servers because the protocol is not checked here; the server
                // that never held the id is asked anyway.
                ScheduleSerialIOServer.getInstance().removeDevice(deviceId);
                ScheduleNetworkIOServer.getInstance().removeDevice(deviceId);
                DeviceOperatorFactory.removeOperator(deviceId);
                SceneLinkManage.getInstance().removeSceneLinkInfo(deviceId);

            }


        }

    }

    /**
     * Content is an object mapping control type to an array of device data. Types are processed in
     * order, and the first exception stops the loop and propagates to realDebugMsg.
     */
    private void addDevices( JsonNode content) throws Exception {
        Iterator<Map.Entry<String, JsonNode>> iterator = content.fields();
        while (iterator.hasNext()) {
            Map.Entry<String, JsonNode> entry = iterator.next();
            parseDevicesData(entry.getKey(), entry.getValue());
        }
    }

    /**
     * The parameter shadows the field, hence this.devices below. createDevice has already appended
     * the RLDevice to the product-info list. An unrecognised control type still stores and polls
     * the device but adds it to no controller.
     */
    private void parseDevicesData( String controlType, JsonNode devices) throws Exception {
        Iterator<JsonNode> iterator = devices.elements();
        while (iterator.hasNext()) {
            JsonNode deviceData = iterator.next();
            Device device = createDevice(deviceData, controlType);
            // An id already present is replaced in the map, while createDevice appends another
            // RLDevice to the list.
            this.devices.put(device.getDeviceId(), device);
            if (controlType.equals("host")) {
                ReallinksEventBus.energyController.addDevice(device);
            }
            if (controlType.equals("freshAir")) {
                ReallinksEventBus.freshAirController.addDevice(device);
            }
            if (controlType.equals("heatExchange")) {
                ReallinksEventBus.hexController.addDevice(device);
            }
            if (controlType.equals("terminal")) {
                ReallinksEventBus.hmiController.addDevice(device);
            }
            if (controlType.equals("other")) {
                ReallinksEventBus.extendController.addDevice(device);
            }
            if (controlType.equals("smartHome")) {
                ReallinksEventBus.shController.addDevice(device);
            }
            if (controlType.equals("smartCar")) {
                ReallinksEventBus.scController.addDevice(device);
            }
            if (controlType.equals("spray")) {
                ReallinksEventBus.sprayController.addDevice(device);
            }
            // Same routing as in updateDevices: Modbus RTU goes to the serial server, other
            // protocols to the network server, and no protocol means no polling.
            device.getProtocol().ifPresent(protocol -> {
                if(protocol instanceof ModbusRtuProtocol){
                    ScheduleSerialIOServer.getInstance().addDevice(device);
                }else{
                    ScheduleNetworkIOServer.getInstance().addDevice(device);
                }
            });
            // Called with the model id; its return value is not used here.
            SceneLinkManage.getInstance().getSceneLinkInfo(device.getModelId());
        }
    }


    /**
     * Builds the RLDevice from the JSON, which must have expands.modelId. It loads the device
     * template from <path>config/<modelId>.json, downloading it first if the file is absent, then
     * copies the secret, ids and name onto the Device and splits the expands the same way
     * parseExpands does, without bind handling.
     */
    private Device createDevice(JsonNode deviceData, String controlType) throws Exception {
        ObjectMapper objectMapper = new ObjectMapper();
        RLProductInfo.RLDevice rlDevice = RLProductInfo.RLDevice.of(deviceData);
        String configPath = ReallinksEventBus.getPath() +"config/";
        String jsonPath = configPath + rlDevice.getExpands().get("modelId").toString() + ".json";
        // Rejects a modelId that leaves the config folder before anything is downloaded or read.
        // Example: with path "/data/", the modelId "../x" gives "/data/config/../x.json", which
        // canonicalizes to "/data/x.json" and does not start with "/data/config/", so this throws.
        if (!isInsideFolder(new File(configPath), new File(jsonPath))) {
            throw new IllegalArgumentException("invalid modelId: " + rlDevice.getExpands().get("modelId"));
        }
        // An existing file is reused without downloading. If the file is still absent after the
        // download, readTree below throws and the add fails.
        if (!new File(jsonPath).exists()) {
            downloadJson(rlDevice.getExpands().get("modelId").toString(), jsonPath);
        }
        Device device = Device.of(objectMapper.readTree(new File(jsonPath)));
        device.setDeviceSecret(rlDevice.getDeviceSecret());
        device.setModelId(rlDevice.getExpands().get("modelId").toString());
        device.setDeviceId(rlDevice.getDeviceId());
        device.setProductName(rlDevice.getDeviceName());

        // Appends to the list for this control type before the expands are split; unlike the other
        // methods, this does not check the lists for null.
        if (controlType.equals("host")) {
            ReallinksEventBus.getProductInfo().getHost().add(rlDevice);
        }
        if (controlType.equals("freshAir")) {
            ReallinksEventBus.getProductInfo().getFreshAir().add(rlDevice);
        }
        if (controlType.equals("heatExchange")) {
            ReallinksEventBus.getProductInfo().getHeatExchange().add(rlDevice);
        }
        if (controlType.equals("terminal")) {
            ReallinksEventBus.getProductInfo().getTerminal().add(rlDevice);
        }
        if (controlType.equals("other")) {
            ReallinksEventBus.getProductInfo().getOther().add(rlDevice);
        }
        if (controlType.equals("smartHome")) {
            ReallinksEventBus.getProductInfo().getSmartHome().add(rlDevice);
        }
        if (controlType.equals("smartCar")) {
            ReallinksEventBus.getProductInfo().getSmartCar().add(rlDevice);
        }
        if (controlType.equals("spray")) {
            ReallinksEventBus.getProductInfo().getSpray().add(rlDevice);
        }

        for (Map.Entry<String, Object> entry : rlDevice.getExpands().entrySet()) {
            if(entry.getKey().equals("runtime") || entry.getKey().equals("areaPath") || entry.getKey().equals("rolePath") || entry.getKey().equals("setting") || entry.getKey().equals("enable") || entry.getKey().equals("deviceLink")){
                device.addDeviceExpand(entry.getKey(), entry.getValue());
            }else {
                device.addMetaExpand(entry.getKey(), entry.getValue());
            }
        }
        return device;

    }
    /**
     * Appending the separator stops a sibling folder from matching by prefix. Example: base
     * "/data/config" becomes "/data/config/", so "/data/config2/a.json" is rejected.
     */
    private static boolean isInsideFolder(File base, File file) throws IOException {
        String basePath = base.getCanonicalPath() + File.separator;
        return file.getCanonicalPath().startsWith(basePath);
    }

    /**
     * Fetches <modelId>.json from a fixed file server into filePath; the modelId has already
     * passed the folder check.
     */
    private void downloadJson(String modelId, String filePath) {
        String url = "https://backend-filesvr.vendor.example/jsons/" + modelId + ".json";
        FileDownload.downloadWithApacheCommons(url, filePath);
    }

}
