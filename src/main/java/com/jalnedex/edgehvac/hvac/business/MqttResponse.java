/*
 * Turns incoming JSON message text into device commands posted on the event bus. A write message
 * carries deviceId, messageId and a properties object. Each property found on the device becomes
 * its own WritePropertyCommand, sent with a bound device's protocol when the device's relevancy
 * list names one. A write to switch also clears the runtime enable flag once, copies the runtime
 * map into each product-info device list entry with the same deviceId, saves product info to disk
 * and posts an update notice. Read, function and online/offline messages become a read command, a
 * forwarded function message and a resend-set removal. Each handler logs its exceptions instead of
 * rethrowing them.
 */
package com.jalnedex.edgehvac.hvac.business;

import com.elvishew.xlog.XLog;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.jalnedex.edgehvac.core.device.Device;
import com.jalnedex.edgehvac.core.device.ReadPropertyCommand;
import com.jalnedex.edgehvac.core.device.WritePropertyCommand;
import com.jalnedex.edgehvac.core.metadata.Protocol;
import com.jalnedex.edgehvac.core.server.mqtt.Mqtt5Client;
import com.jalnedex.edgehvac.core.utils.EventBusUtil;
import com.jalnedex.edgehvac.hvac.common.HVACError;
import com.jalnedex.edgehvac.hvac.common.message.OthersMessageReply;
import com.jalnedex.edgehvac.hvac.common.model.FunctionMsg;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class MqttResponse {

    /**
     * Expects JSON such as {"deviceId":"d1","messageId":"m1","properties":{"temp-2":25}}. A
     * missing deviceId or messageId makes jsonNode.get return null, and the resulting exception is
     * only logged. A device id absent from the map is logged and the message is dropped.
     */
    public static void realWritePropertyMsg(Map<String, Device> devices, String content){
        try {
            ObjectMapper mapper = new ObjectMapper();
            JsonNode jsonNode = mapper.readTree(content);
            String deviceId = jsonNode.get("deviceId").asText();
            String messageId = jsonNode.get("messageId").asText();
            Map<String, Object> propertyObject = mapper.convertValue(jsonNode.get("properties"), new TypeReference<Map<String, Object>>() { });

            Device device = devices.get(deviceId);

            if (device == null) {
                XLog.e("real write property failure, not found device->" + deviceId);
                return;
            }

            propertyObject.keySet().forEach(key -> {
                // Keys are split on "-". For example, "temp-2" means property temp with capability
                // 2. A key with no dash, or with two or more dashes such as "a-b-c", is used whole
                // with no capability.
                String[] propertyIds = key.split("-");
                Object sValue = propertyObject.get(key);
                String capabilityId = null;
                if (propertyIds.length == 2) {
                    key = propertyIds[0];
                    capabilityId = propertyIds[1];
                }
                // capabilityId is reassigned above, so it is copied into a variable that never
                // changes before the lambda below captures it.
                String finalCapabilityId = capabilityId;
                device.getPropertyMetadataWithId(key).ifPresent( propertyMetadata -> {
                    // The new value is set on the metadata before that metadata is added to the
                    // command.
                    propertyMetadata.setSValue(sValue);
                    String realSendDeviceId = null;
                    // 涉及此设备关联其他设备的 也要处理其他设备
                    if (device.getMetaExpand("bind").isPresent()) {
                        LinkedHashMap bind = (LinkedHashMap)device.getMetaExpand("bind").get();
                        ArrayList<LinkedHashMap> relevancy = bind.get("relevancy") != null ? (ArrayList<LinkedHashMap>)bind.get("relevancy") : new ArrayList<>();
                        // A relevancy entry matches when it has a non-empty deviceId and its
                        // sPropertyId equals this property's id. The last match becomes the send
                        // target. The loop stops at the first matching entry whose device is
                        // missing from the global device map, and any earlier match is kept.
                        for (LinkedHashMap relevancyItem : relevancy) {
                            String relevancyDeviceId = relevancyItem.get("deviceId") != null ? relevancyItem.get("deviceId").toString() : "";
                            String sPropertyId = relevancyItem.get("sPropertyId") != null ? relevancyItem.get("sPropertyId").toString() : "";

                            if (!relevancyDeviceId.isEmpty() && Objects.equals(propertyMetadata.getId(), sPropertyId)) {
                                if (ReallinksEventBus.getDevices().get(relevancyDeviceId) == null) {
                                    break;
                                }
                                realSendDeviceId = relevancyDeviceId;
                            }
                        }
                    }
                    // A bound target supplies its own protocol, otherwise the addressed device's
                    // protocol is used. An empty protocol Optional throws NoSuchElementException.
                    // That exception escapes the forEach, so the remaining keys are skipped and
                    // the error is only logged by the outer catch.
                    Protocol protocol = realSendDeviceId != null ? ReallinksEventBus.getDevices().get(realSendDeviceId).getProtocol().get() : device.getProtocol().get();

                    // deviceId always names the addressed device, while realSendDeviceId stays
                    // null unless a binding matched.
                    WritePropertyCommand writePropertyCommand = WritePropertyCommand.of(messageId, deviceId, realSendDeviceId, protocol);
                    writePropertyCommand.setCapabilityId(finalCapabilityId);
                    writePropertyCommand.addProperty(propertyMetadata);
                    EventBusUtil.post(writePropertyCommand);
                });

                // 运行状态切换处理
                if (key.equals("switch")) {
                    // The check uses the key after splitting, so "switch-1" also qualifies. It
                    // runs even when the device has no switch property metadata.
                    device.getDeviceExpand("runtime").ifPresent(runtime -> {
                        Map<String, Object> runtimeMap = (Map<String, Object>)runtime;

                        // enable must hold a Boolean, because a missing value unboxes null and
                        // throws. When enable is false the lambda returns, so the persistence and
                        // notice below happen at most once until enable is true again.
                        if (!(boolean)runtimeMap.get("enable")) {
                            return;
                        }
                        // enable is cleared and deviceId is stamped before the map is copied, so
                        // every product-info list receives the updated state.
                        runtimeMap.put("enable", false);
                        runtimeMap.put("deviceId", deviceId);

                        // Each category list is searched separately and null lists are skipped.
                        // Within a list, only the first entry with a matching deviceId gets the
                        // runtime expand.
                        if (ReallinksEventBus.getProductInfo().getHost() != null) {
                            ReallinksEventBus.getProductInfo().getHost().stream().filter( rlDevice -> rlDevice.getDeviceId().equals(deviceId)).findFirst().ifPresent(item -> {
                                item.addExpand("runtime", runtimeMap);
                            });
                        }

                        if (ReallinksEventBus.getProductInfo().getFreshAir() != null) {
                            ReallinksEventBus.getProductInfo().getFreshAir().stream().filter( rlDevice -> rlDevice.getDeviceId().equals(deviceId)).findFirst().ifPresent(item -> {
                                item.addExpand("runtime", runtimeMap);
                            });
                        }

                        if (ReallinksEventBus.getProductInfo().getHeatExchange() != null) {
                            ReallinksEventBus.getProductInfo().getHeatExchange().stream().filter( rlDevice -> rlDevice.getDeviceId().equals(deviceId)).findFirst().ifPresent(item -> {
                                item.addExpand("runtime", runtimeMap);
                            });
                        }

                        if (ReallinksEventBus.getProductInfo().getTerminal() != null) {
                            ReallinksEventBus.getProductInfo().getTerminal().stream().filter( rlDevice -> rlDevice.getDeviceId().equals(deviceId)).findFirst().ifPresent(item -> {
                                item.addExpand("runtime", runtimeMap);
                            });
                        }

                        if (ReallinksEventBus.getProductInfo().getSmartHome() != null) {
                            ReallinksEventBus.getProductInfo().getSmartHome().stream().filter( rlDevice -> rlDevice.getDeviceId().equals(deviceId)).findFirst().ifPresent(item -> {
                                item.addExpand("runtime", runtimeMap);
                            });
                        }

                        if (ReallinksEventBus.getProductInfo().getSmartCar() != null) {
                            ReallinksEventBus.getProductInfo().getSmartCar().stream().filter( rlDevice -> rlDevice.getDeviceId().equals(deviceId)).findFirst().ifPresent(item -> {
                                item.addExpand("runtime", runtimeMap);
                            });
                        }

                        if (ReallinksEventBus.getProductInfo().getOther() != null) {
                            ReallinksEventBus.getProductInfo().getOther().stream().filter( rlDevice -> rlDevice.getDeviceId().equals(deviceId)).findFirst().ifPresent(item -> {
                                item.addExpand("runtime", runtimeMap);
                            });
                        }

                        if (ReallinksEventBus.getProductInfo().getSpray() != null) {
                            ReallinksEventBus.getProductInfo().getSpray().stream().filter( rlDevice -> rlDevice.getDeviceId().equals(deviceId)).findFirst().ifPresent(item -> {
                                item.addExpand("runtime", runtimeMap);
                            });
                        }

                        try {
                            // A failed disk save is logged, and the runtime notice below is still
                            // posted.
                            ReallinksEventBus.getProductInfo().updateProductInfoToDisk();
                        } catch (Exception e1){
                            XLog.e("real device->" + deviceId + " runtime failure, exception->", e1);
                        }

                        // 推送运行事件通知
                        EventBusUtil.post(OthersMessageReply.of("", String.valueOf(System.currentTimeMillis()), HVACError.NONE.code,"", "deviceRuntimeSet", "update", runtimeMap));
                    });
                }
            });
        } catch (Exception e){
            XLog.e("real write property failure, exception->", e);
        }
    }

    /**
     * properties must be a JSON array of ids. Ids the device does not know are dropped, so the
     * command is posted even if it ends up with no properties. An absent protocol throws and is
     * only logged.
     */
    public static void realReadPropertyMsg(Map<String, Device> devices, String content){
        try {
            ObjectMapper mapper = new ObjectMapper();
            JsonNode jsonNode = mapper.readTree(content);
            String deviceId = jsonNode.get("deviceId").asText();
            String messageId = jsonNode.get("messageId").asText();
            List<String> propertyIds = mapper.convertValue(jsonNode.get("properties"), new TypeReference<List<String>>() { });

            Device device = devices.get(deviceId);

            if (device == null) {
                XLog.e("real read property failure, not found device->" + deviceId);
                return;
            }

            ReadPropertyCommand readPropertyCommand = ReadPropertyCommand.of(
                    messageId, deviceId, device.getProtocol().get()
            );

            propertyIds.forEach( id -> {
                device.getPropertyMetadataWithId(id).ifPresent(readPropertyCommand::addProperty);
            });
            EventBusUtil.post(readPropertyCommand);
        } catch (Exception e){
            XLog.e("real read property failure, exception->", e);
        }
    }

    /**
     * The raw content is handed to FunctionMsg.of without being parsed here, and any exception
     * from it or from posting is logged.
     */
    public static void realFunctionMsg(String content){
        try {
            EventBusUtil.post(FunctionMsg.of(content));
        } catch (Exception e){
            XLog.e("real function failure, exception->", e);
        }
    }

    /**
     * Null content returns silently. Otherwise the deviceId is removed from the client's resendSet
     * without checking whether the message reports online or offline.
     */
    public static void realOnlineOrOfflineMsg(String content){
        if (content == null) return;
        try {
            ObjectMapper mapper = new ObjectMapper();
            JsonNode jsonNode = mapper.readTree(content);
            String deviceId = jsonNode.get("deviceId").asText();
            Mqtt5Client.getInstance().resendSet.remove(deviceId);
            XLog.i("remove from resendSet, deviceId->" + deviceId);
        } catch (Exception e){
            XLog.e("real OnlineOrOffline failure, exception->", e);
        }
    }
}
