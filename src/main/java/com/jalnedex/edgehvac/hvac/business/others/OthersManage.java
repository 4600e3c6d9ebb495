/*
 * Applies configuration messages to the shared product info and the local device map, then saves
 * the result and posts a reply. realOthersMsg reads messageId, type, subType and content, then
 * runs the branch whose type matches: supply update, system runtime schedule, device runtime,
 * device enable or device area. Each branch has its own try that posts an error OthersMessageReply
 * and returns, so nothing is saved for that message. If no branch returns, product info is written
 * to disk and a success reply echoing the content is posted. realOthersInfoMsg handles weather
 * data, kept in a static field that the static initializer loads from the last saved file. Device
 * branches find devices only in the map supplied through setDevices.
 */
package com.jalnedex.edgehvac.hvac.business.others;

import com.elvishew.xlog.XLog;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.jalnedex.edgehvac.core.device.Device;
import com.jalnedex.edgehvac.core.utils.EventBusUtil;
import com.jalnedex.edgehvac.hvac.business.ReallinksEventBus;
import com.jalnedex.edgehvac.hvac.business.slave.SlaveManage;
import com.jalnedex.edgehvac.hvac.common.HVACError;
import com.jalnedex.edgehvac.hvac.common.RLProductInfo;
import com.jalnedex.edgehvac.hvac.common.message.OthersMessageReply;
import com.jalnedex.edgehvac.hvac.common.model.WeatherInfo;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;

public class OthersManage {
    private static volatile OthersManage instance;
    /**
     * Static and shared by all callers; it stays null until the saved file loads or a weather GET
     * message arrives.
     */
    private static WeatherInfo info;

    /**
     * Keyed by deviceId; setDevices stores the caller's map itself, so later changes the caller
     * makes to it are seen here.
     */
    private Map<String, Device> devices = new ConcurrentHashMap<>();

    static {
        // getPath() is joined directly to the relative name, so it must end with a separator for
        // the file to be found.
        String path = ReallinksEventBus.getPath() + "temp/weather.json";
        File file = new File(path);
        // A missing file or a read error leaves info null; the IOException is only printed.
        if (file.exists()) {
            try {
                info = new WeatherInfo().fromJson(file, WeatherInfo.class);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private OthersManage() {
    }

    public static WeatherInfo getInfo() {
        return info;
    }

    public static void setInfo(WeatherInfo info) {
        OthersManage.info = info;
    }

    public OthersManage setDevices(Map<String, Device> devices) {
        this.devices = devices;
        return this;
    }

    public static OthersManage getInstance() {
        if (null == instance) {
            synchronized (OthersManage.class) {
                if (null == instance) {
                    instance = new OthersManage();
                }
            }
        }
        return instance;
    }

    public void realOthersMsg(String msg) {
        // These are declared outside the try so the inner catch blocks can echo them in error
        // replies.
        String messageId = "";
        String msgType = "";
        String subType = "";
        JsonNode contentNode = null;
        try {
            ObjectMapper objectMapper = new ObjectMapper();

            JsonNode rootNode = objectMapper.readTree(msg);

            // If the message cannot be parsed or lacks messageId, type or subType, the outer catch
            // only logs and no reply is posted.
            messageId = rootNode.get("messageId").asText();
            msgType = rootNode.get("type").asText();
            subType = rootNode.get("subType").asText();
            contentNode = rootNode.get("content");

            if (msgType.equals(OthersType.SUPPLIES.getName())) {
                try {
                    // A supplies message with any other subType changes nothing but still reaches
                    // the save and the success reply below.
                    if (subType.equals(OthersType.UPDATESUPPLIES.getName())) {
                        RLProductInfo.RLCon con = RLProductInfo.RLCon.of(contentNode);
                        // Only an existing entry with the same id is replaced; an unknown id adds
                        // nothing. Remove-then-add moves the entry to the end, so updating B in
                        // [A,B,C] gives [A,C,B'].
                        for (RLProductInfo.RLCon c :
                                ReallinksEventBus.getProductInfo().getSupplies()) {
                            if (c.getId().equals(con.getId())) {
                                ReallinksEventBus.getProductInfo().getSupplies().remove(c);
                                ReallinksEventBus.getProductInfo().getSupplies().add(con);
                                // The loop must stop after changing the list it iterates, or the
                                // for-each could throw ConcurrentModificationException on its next
                                // step.
                                break;
                            }
                        }
                    }
                } catch (Exception e) {
                    XLog.e("real supplies failure, exception->", e);
                    EventBusUtil.post(OthersMessageReply.of(messageId, String.valueOf(System.currentTimeMillis()), HVACError.ERROR_OTHERS.code, "update devices failure," + e, msgType, subType, null));
                    return;
                }
            }

            if (msgType.equals(OthersType.SYSRUNTIMESET.getName())) {
                try {
                    boolean enable = contentNode.get("enable").asBoolean();
                    // enable is set before the list is rebuilt, so a failure while reading list
                    // leaves the new flag and a cleared or partial list in memory, and the return
                    // skips the disk write.
                    ReallinksEventBus.getProductInfo().getEdge().getRuntime().setEnable(enable);
                    Iterator<JsonNode> elements = contentNode.get("list").elements();
                    RLProductInfo.Edge.RunTime runTime = ReallinksEventBus.getProductInfo().getEdge().getRuntime();
                    // The schedule is replaced, not merged; an empty "list" array leaves no items.
                    runTime.getList().clear();
                    while (elements.hasNext()) {
                        // Each array element is bound by Jackson to an Item; an element that does
                        // not fit throws into the catch below.
                        RLProductInfo.Edge.RunTime.Item item = objectMapper.convertValue(elements.next(), new TypeReference<RLProductInfo.Edge.RunTime.Item>() {
                        });
                        runTime.getList().add(item);
                    }
                } catch (Exception e) {
                    XLog.e("real system runtime set failure, exception->", e);
                    EventBusUtil.post(OthersMessageReply.of(messageId, String.valueOf(System.currentTimeMillis()), HVACError.ERROR_OTHERS.code, "update system runtime failure," + e, msgType, subType, null));
                    return;
                }
            }

            if (msgType.equals(OthersType.DEVICERUNTIMESET.getName())) {
                try {
                    String deviceId = contentNode.get("deviceId").asText();
                    // Only devices in the local map can be updated; an unknown id posts an error
                    // and skips the save.
                    final Device device = devices.get(deviceId);
                    if (device == null) {
                        XLog.e("real device runtime failure, exception-> not found device");
                        EventBusUtil.post(OthersMessageReply.of(messageId, String.valueOf(System.currentTimeMillis()), HVACError.ERROR_OTHERS.code, "update device runtime failure, exception-> not found device", msgType, subType, null));
                        return;
                    }

                    // The whole content, deviceId included, becomes the "runtime" value.
                    Map<String, Object> data = objectMapper.convertValue(contentNode, new TypeReference<Map<String, Object>>() {
                    });
                    device.addDeviceExpand("runtime", data);

                    // The same map is attached to the first matching entry in each non-null
                    // category list, so an id present in two lists gets it in both.
                    if (ReallinksEventBus.getProductInfo().getHost() != null) {
                        ReallinksEventBus.getProductInfo().getHost().stream().filter(rlDevice -> rlDevice.getDeviceId().equals(deviceId)).findFirst().ifPresent(rlDevice -> rlDevice.addExpand("runtime", data));
                    }
                    if (ReallinksEventBus.getProductInfo().getFreshAir() != null) {
                        ReallinksEventBus.getProductInfo().getFreshAir().stream().filter(rlDevice -> rlDevice.getDeviceId().equals(deviceId)).findFirst().ifPresent(rlDevice -> rlDevice.addExpand("runtime", data));
                    }
                    if (ReallinksEventBus.getProductInfo().getHeatExchange() != null) {
                        ReallinksEventBus.getProductInfo().getHeatExchange().stream().filter(rlDevice -> rlDevice.getDeviceId().equals(deviceId)).findFirst().ifPresent(rlDevice -> rlDevice.addExpand("runtime", data));
                    }
                    if (ReallinksEventBus.getProductInfo().getTerminal() != null) {
                        ReallinksEventBus.getProductInfo().getTerminal().stream().filter(rlDevice -> rlDevice.getDeviceId().equals(deviceId)).findFirst().ifPresent(rlDevice -> rlDevice.addExpand("runtime", data));
                    }
                    if (ReallinksEventBus.getProductInfo().getSmartHome() != null) {
                        ReallinksEventBus.getProductInfo().getSmartHome().stream().filter(rlDevice -> rlDevice.getDeviceId().equals(deviceId)).findFirst().ifPresent(rlDevice -> rlDevice.addExpand("runtime", data));
                    }
                    if (ReallinksEventBus.getProductInfo().getSmartCar() != null) {
                        ReallinksEventBus.getProductInfo().getSmartCar().stream().filter(rlDevice -> rlDevice.getDeviceId().equals(deviceId)).findFirst().ifPresent(rlDevice -> rlDevice.addExpand("runtime", data));
                    }
                    if (ReallinksEventBus.getProductInfo().getOther() != null) {
                        ReallinksEventBus.getProductInfo().getOther().stream().filter(rlDevice -> rlDevice.getDeviceId().equals(deviceId)).findFirst().ifPresent(rlDevice -> rlDevice.addExpand("runtime", data));
                    }
                    if (ReallinksEventBus.getProductInfo().getSpray() != null) {
                        ReallinksEventBus.getProductInfo().getSpray().stream().filter(rlDevice -> rlDevice.getDeviceId().equals(deviceId)).findFirst().ifPresent(rlDevice -> rlDevice.addExpand("runtime", data));
                    }
                } catch (Exception e) {
                    XLog.e("real device runtime set failure, exception->", e);
                    EventBusUtil.post(OthersMessageReply.of(messageId, String.valueOf(System.currentTimeMillis()), HVACError.ERROR_OTHERS.code, "update device runtime failure," + e, msgType, subType, null));
                    return;
                }
            }

            if (msgType.equals(OthersType.DEVICEENABLE.getName())) {
                try {
                    String deviceId = contentNode.get("deviceId").asText();
                    // The "enable" field is converted as a map, so it must be a JSON object; this
                    // runs before the device lookup.
                    Map<String, Object> data = objectMapper.convertValue(contentNode.get("enable"), new TypeReference<Map<String, Object>>() {
                    });
                    final Device device = devices.get(deviceId);
                    if (device == null) {
                        XLog.e("real device alone failure, exception-> not found device");
                        EventBusUtil.post(OthersMessageReply.of(messageId, String.valueOf(System.currentTimeMillis()), HVACError.ERROR_OTHERS.code, "update device alone failure, exception-> not found device", msgType, subType, null));
                        return;
                    }
                    device.addDeviceExpand("enable", data);

                    if (ReallinksEventBus.getProductInfo().getHost() != null) {
                        ReallinksEventBus.getProductInfo().getHost().stream().filter(rlDevice -> rlDevice.getDeviceId().equals(deviceId)).findFirst().ifPresent(rlDevice -> rlDevice.addExpand("enable", data));
                    }
                    if (ReallinksEventBus.getProductInfo().getFreshAir() != null) {
                        ReallinksEventBus.getProductInfo().getFreshAir().stream().filter(rlDevice -> rlDevice.getDeviceId().equals(deviceId)).findFirst().ifPresent(rlDevice -> rlDevice.addExpand("enable", data));
                    }
                    if (ReallinksEventBus.getProductInfo().getHeatExchange() != null) {
                        ReallinksEventBus.getProductInfo().getHeatExchange().stream().filter(rlDevice -> rlDevice.getDeviceId().equals(deviceId)).findFirst().ifPresent(rlDevice -> rlDevice.addExpand("enable", data));
                    }
                    if (ReallinksEventBus.getProductInfo().getTerminal() != null) {
                        ReallinksEventBus.getProductInfo().getTerminal().stream().filter(rlDevice -> rlDevice.getDeviceId().equals(deviceId)).findFirst().ifPresent(rlDevice -> rlDevice.addExpand("enable", data));
                    }
                    if (ReallinksEventBus.getProductInfo().getSmartHome() != null) {
                        ReallinksEventBus.getProductInfo().getSmartHome().stream().filter(rlDevice -> rlDevice.getDeviceId().equals(deviceId)).findFirst().ifPresent(rlDevice -> rlDevice.addExpand("enable", data));
                    }
                    if (ReallinksEventBus.getProductInfo().getSmartCar() != null) {
                        ReallinksEventBus.getProductInfo().getSmartCar().stream().filter(rlDevice -> rlDevice.getDeviceId().equals(deviceId)).findFirst().ifPresent(rlDevice -> rlDevice.addExpand("enable", data));
                    }
                    if (ReallinksEventBus.getProductInfo().getOther() != null) {
                        ReallinksEventBus.getProductInfo().getOther().stream().filter(rlDevice -> rlDevice.getDeviceId().equals(deviceId)).findFirst().ifPresent(rlDevice -> rlDevice.addExpand("enable", data));
                    }
                    if (ReallinksEventBus.getProductInfo().getSpray() != null) {
                        ReallinksEventBus.getProductInfo().getSpray().stream().filter(rlDevice -> rlDevice.getDeviceId().equals(deviceId)).findFirst().ifPresent(rlDevice -> rlDevice.addExpand("enable", data));
                    }
                } catch (Exception e) {
                    XLog.e("real device alone failure, exception->", e);
                    EventBusUtil.post(OthersMessageReply.of(messageId, String.valueOf(System.currentTimeMillis()), HVACError.ERROR_OTHERS.code, "update device alone failure," + e, msgType, subType, null));
                    return;
                }
            }

            //判断设备重置
            if (msgType.equals(OthersType.DEVICEAREA.getName())) {
                try {
                    // The compound |= always evaluates its right side, so every category is
                    // updated even after an earlier one reports a change.
                    boolean needResetLocalServer = updateDeviceArea(contentNode.get("host"));
                    needResetLocalServer |= updateDeviceArea(contentNode.get("freshAir"));
                    needResetLocalServer |= updateDeviceArea(contentNode.get("heatExchange"));
                    needResetLocalServer |= updateDeviceArea(contentNode.get("other"));
                    needResetLocalServer |= updateDeviceArea(contentNode.get("smartCar"));
                    needResetLocalServer |= updateDeviceArea(contentNode.get("smartHome"));
                    needResetLocalServer |= updateDeviceArea(contentNode.get("spray"));
                    needResetLocalServer |= updateDeviceArea(contentNode.get("terminal"));
                    // The slave server restarts once, after all categories, in the order close,
                    // mark for reset, open; a restart failure is only logged and the message is
                    // still saved and answered as a success.
                    if (needResetLocalServer) {
                        try {
                            SlaveManage.getInstance().close();
                            SlaveManage.getInstance().setNeedReset(true);
                            SlaveManage.getInstance().open();
                        } catch (Exception e) {
                            XLog.e("reset slave server failure, exception->", e);
                        }
                    }
                } catch (Exception e) {
                    XLog.e("real device area update failure, exception->", e);
                    EventBusUtil.post(OthersMessageReply.of(messageId, String.valueOf(System.currentTimeMillis()), HVACError.ERROR_OTHERS.code, "update device area failure," + e, msgType, subType, null));
                    return;
                }
            }

            // This is reached for any type that did not return, including one that matches no
            // branch, and saves the whole product info each time.
            ReallinksEventBus.getProductInfo().updateProductInfoToDisk();
            // The success reply carries the request content converted to a map.
            EventBusUtil.post(OthersMessageReply.of(messageId, String.valueOf(System.currentTimeMillis()), HVACError.NONE.code, "", msgType, subType, objectMapper.convertValue(contentNode, new TypeReference<Map<String, Object>>() {
            })));
        } catch (Exception e) {
            XLog.e("real others message failure, content->" + msg, e);
        }
    }

    /**
     * Returns true if any listed device had a changed area path, name or icon; devices missing
     * from the local map are skipped, and a null category gives false.
     */
    private boolean updateDeviceArea(JsonNode nodeElement) {
        boolean needResetLocalServer = false;
        if (nodeElement == null) {
            return false;
        }
        Iterator<JsonNode> hostElements = nodeElement.elements();
        while (hostElements.hasNext()) {
            JsonNode node = hostElements.next();
            // areaPath, deviceId and deviceName are required, and a missing one throws into the
            // caller's catch; deviceIcon is optional.
            String areaPath = node.get("areaPath").asText();
            String deviceId = node.get("deviceId").asText();
            String deviceIcon = node.get("deviceIcon") == null ? null : node.get("deviceIcon").asText();
            String deviceName = node.get("deviceName").asText();
            Device oldDevice = devices.get(deviceId);
            if (oldDevice == null) {
                continue;
            }

            // If the id is in the local map but in no product list, this is null, and any change
            // below then throws into the caller's error reply.
            RLProductInfo.RLDevice rlDevice = getRLDevice(deviceId);

            String path = null;
            // The stored area path is cast to String, and an absent one counts as null.
            Optional<Object> pathOpt = oldDevice.getDeviceExpand("areaPath");
            if (pathOpt.isPresent()) {
                path = (String) pathOpt.get();
            }

            // Example: a stored "a/b" and an incoming "a/c" update both copies and request a
            // reset; with no stored path, any incoming text counts as a change.
            if (!Objects.equals(areaPath, path)) {
                oldDevice.addDeviceExpand("areaPath", areaPath);
                rlDevice.addExpand("areaPath", areaPath);
                needResetLocalServer = true;
            }
            if (!Objects.equals(deviceName, oldDevice.getProductName())) {
                oldDevice.setProductName(deviceName);
                rlDevice.setDeviceName(deviceName);
                needResetLocalServer = true;
            }
            // The icon is compared only when the message supplies one, so leaving it out keeps the
            // current icon.
            if (deviceIcon != null && !Objects.equals(oldDevice.getDeviceIcon(), deviceIcon)) {
                oldDevice.setDeviceIcon(deviceIcon);
                rlDevice.setDeviceIcon(deviceIcon);
                needResetLocalServer = true;
            }
        }

        return needResetLocalServer;
    }

    /**
     * Handles info messages; it posts no reply and only logs failures.
     */
    public void realOthersInfoMsg(String msg) {
        try {
            ObjectMapper objectMapper = new ObjectMapper();

            JsonNode rootNode = objectMapper.readTree(msg);

            String msgType = rootNode.get("type").asText();
            String subType = rootNode.get("subType").asText();
            JsonNode contentNode = rootNode.get("content");

            if (msgType.equals(OthersType.WEATHER.getName())) {
                try {
                    if (subType.equals(OthersType.GET.getName())) {
                        // The new info replaces the shared value and is posted before the disk
                        // write, so subscribers see it even if saving fails.
                        info = WeatherInfo.of(contentNode);
                        EventBusUtil.post(info);
                        info.updateInfoToDisk();
                    }
                } catch (Exception e) {
                    XLog.e("real weather info failure, exception->", e);
                }
            }
        } catch (Exception e) {
            XLog.e("real others info message failure, content->" + msg, e);
        }
    }

    private RLProductInfo.RLDevice getRLDevice(String deviceId) {
        // Lambdas cannot assign local variables, so the AtomicReference acts as a mutable holder
        // for the match.
        AtomicReference<RLProductInfo.RLDevice> reference = new AtomicReference<>();
        // Every list is searched with no early exit, so a match in a later list overwrites an
        // earlier one and Spray wins if the id appears in several lists; the result is null when
        // no list has it.
        if (ReallinksEventBus.getProductInfo().getHost() != null) {
            ReallinksEventBus.getProductInfo().getHost().stream().filter(rlDevice -> rlDevice.getDeviceId().equals(deviceId)).findFirst().ifPresent(found -> reference.set(found));
        }
        if (ReallinksEventBus.getProductInfo().getFreshAir() != null) {
            ReallinksEventBus.getProductInfo().getFreshAir().stream().filter(rlDevice -> rlDevice.getDeviceId().equals(deviceId)).findFirst().ifPresent(found -> reference.set(found));
        }
        if (ReallinksEventBus.getProductInfo().getHeatExchange() != null) {
            ReallinksEventBus.getProductInfo().getHeatExchange().stream().filter(rlDevice -> rlDevice.getDeviceId().equals(deviceId)).findFirst().ifPresent(found -> reference.set(found));
        }
        if (ReallinksEventBus.getProductInfo().getTerminal() != null) {
            ReallinksEventBus.getProductInfo().getTerminal().stream().filter(rlDevice -> rlDevice.getDeviceId().equals(deviceId)).findFirst().ifPresent(found -> reference.set(found));
        }
        if (ReallinksEventBus.getProductInfo().getSmartHome() != null) {
            ReallinksEventBus.getProductInfo().getSmartHome().stream().filter(rlDevice -> rlDevice.getDeviceId().equals(deviceId)).findFirst().ifPresent(found -> reference.set(found));
        }
        if (ReallinksEventBus.getProductInfo().getSmartCar() != null) {
            ReallinksEventBus.getProductInfo().getSmartCar().stream().filter(rlDevice -> rlDevice.getDeviceId().equals(deviceId)).findFirst().ifPresent(found -> reference.set(found));
        }
        if (ReallinksEventBus.getProductInfo().getOther() != null) {
            ReallinksEventBus.getProductInfo().getOther().stream().filter(rlDevice -> rlDevice.getDeviceId().equals(deviceId)).findFirst().ifPresent(found -> reference.set(found));
        }
        if (ReallinksEventBus.getProductInfo().getSpray() != null) {
            ReallinksEventBus.getProductInfo().getSpray().stream().filter(rlDevice -> rlDevice.getDeviceId().equals(deviceId)).findFirst().ifPresent(found -> reference.set(found));
        }
        return reference.get();
    }
}
