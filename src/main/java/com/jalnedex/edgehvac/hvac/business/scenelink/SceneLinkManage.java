/*
 * Keeps scene-link rules for the edge devices and runs them with an Easy Rules engine. Control
 * messages arrive as JSON text. Each scene's definition is a JSON file under the config directory,
 * downloaded from the message's url when no file exists yet, and loaded into a SceneLinkInfo.
 * factsList holds one Facts entry per scene and matching device, holding the device id and that
 * info, and startRule fires the single registered SceneLinkRule over each entry. A device matches
 * a scene when its model id equals the scene's mId, so with the default empty devices map no
 * entries are added until setDevices supplies devices.
 */
package com.jalnedex.edgehvac.hvac.business.scenelink;

import com.elvishew.xlog.XLog;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.jalnedex.edgehvac.core.device.Device;
import com.jalnedex.edgehvac.core.server.download.FileDownload;
import com.jalnedex.edgehvac.core.utils.EventBusUtil;
import com.jalnedex.edgehvac.hvac.business.ReallinksEventBus;
import com.jalnedex.edgehvac.hvac.common.HVACError;
import com.jalnedex.edgehvac.hvac.common.message.RuleEngineInfoMessage;
import com.jalnedex.edgehvac.hvac.common.message.RuleEngineMessageReply;
import com.jalnedex.edgehvac.hvac.common.utils.HVACFileUtil;
import com.jalnedex.edgehvac.hvac.computation.scenelink.SceneLinkInfo;
import com.jalnedex.edgehvac.hvac.computation.scenelink.SceneLinkRule;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import org.jeasy.rules.api.Facts;
import org.jeasy.rules.api.Rules;
import org.jeasy.rules.api.RulesEngine;
import org.jeasy.rules.core.DefaultRulesEngine;

public class SceneLinkManage {
    /**
     * Lazily created singleton; volatile so the double-checked locking in getInstance publishes a
     * fully built instance.
     */
    private static volatile SceneLinkManage instance;
    /**
     * Devices by key, starting empty; setDevices stores the caller's map reference itself, so
     * later changes made to that map are seen here.
     */
    private Map<String, Device> devices = new ConcurrentHashMap<>();
    /**
     * One Facts per scene and device pair, each with keys "deviceId" (String) and "info"
     * (SceneLinkInfo). Removals replace the whole list with a filtered list instead of removing in
     * place, and iteration here runs over a snapshot of the copy-on-write list.
     */
    private List<Facts> factsList = new CopyOnWriteArrayList<>();
    /**
     * Holds only the SceneLinkRule registered in the constructor, shared by every fire call.
     */
    private final Rules rules = new Rules();
    private final RulesEngine rulesEngine;

    private SceneLinkManage() {
        rules.register(new SceneLinkRule());
        rulesEngine = new DefaultRulesEngine();
    }

    public static SceneLinkManage getInstance() {
        // The first check skips the lock once the instance exists; the second, inside the lock,
        // stops two threads that both saw null from each building one.
        if (instance == null) {
            synchronized (SceneLinkManage.class) {
                if (instance == null) {
                    instance = new SceneLinkManage();
                }
            }
        }
        return instance;
    }

    public SceneLinkManage setDevices(Map<String, Device> devices) {
        this.devices = devices;
        return this;
    }

    /**
     * Handles one scene-link control message and answers on the event bus. A reply is posted only
     * when type is sceneLink: an error reply with ERROR_RULEENGINE if handling fails, otherwise a
     * success reply echoing content, also for a subType that none of the branches matches. Text
     * that is not JSON, or lacks messageId, type or subType, makes get return null and the next
     * call throw, so it is only logged, with no reply.
     */
    public void realSceneLinkMsg(String message) {
        // Declared outside the try so the error reply can still carry whatever was parsed before
        // the failure.
        String messageId = "";
        String type = "";
        String subType = "";
        try {
            ObjectMapper mapper = new ObjectMapper();
            JsonNode jsonNode = mapper.readTree(message);
            messageId = jsonNode.get("messageId").asText();
            type = jsonNode.get("type").asText();
            subType = jsonNode.get("subType").asText();
            JsonNode contentNode = jsonNode.get("content");
            if (type.equals(SceneLinkType.SCENELINK.getName())) {
                try {
                    // Enable, disable and add share one path: the enable flag in content decides
                    // the new state, whatever the subType says.
                    if (subType.equals(SceneLinkType.ENABLESCENE.getName()) || subType.equals(SceneLinkType.DISABLESCENE.getName()) || subType.equals(SceneLinkType.ADDSCENE.getName())) {
                        String id = contentNode.get("id").asText();
                        boolean enable = contentNode.get("enable").asBoolean();
                        String fileUrl = contentNode.get("url").asText();

                        String fileName = configFileName(id);
                        File jsonFile = new File(fileName);
                        // An existing file is reused as it is; the url is fetched only when no
                        // file for this id exists yet.
                        if (!jsonFile.exists()) {
                            HVACFileUtil.createFile(fileName);
                            FileDownload.downloadWithHutool(fileUrl, fileName);
                        }

                        // Records whether any registered entry already carries this scene id; a
                        // scene has one entry per matching device, and every such entry is
                        // updated.
                        AtomicBoolean flag = new AtomicBoolean(false);
                        for (Facts next : factsList) {
                            SceneLinkInfo info = (SceneLinkInfo) next.get("info");

                            if (info.getId().equals(id)) {
                                info.setEnable(enable);
                                // Each matching entry writes itself back to the same file, so the
                                // stored enable state follows the message.
                                info.updateInfoToDisk(fileName);

                                flag.set(true);
                            }
                        }

                        // Scene not registered yet: load it from the file and add one entry per
                        // device whose model id equals the scene's mId, passing each device the
                        // result of a separate copy() call rather than the loaded instance.
                        if (!flag.get()) {
                            SceneLinkInfo sceneLinkInfo = SceneLinkInfo.of(new File(fileName));
                            sceneLinkInfo.setEnable(enable);
                            devices.values().stream().filter(device -> device.getModelId().equals(sceneLinkInfo.getMId())).forEach(device -> {
                                addRule(device, sceneLinkInfo.copy());
                            });
                        }
                    } else if (subType.equals(SceneLinkType.DELETESCENE.getName())) {
                        // Delete drops the entries for this id across all devices before removing
                        // the stored file; a missing file is not an error.
                        String id = contentNode.get("id").asText();
                        // 清除规则
                        removeRule(id);
                        // 清除数据
                        String fileName = configFileName(id);
                        File delete = new File(fileName);
                        if (delete.exists())
                            HVACFileUtil.deleteFile(delete);
                    } else if (subType.equals(SceneLinkType.UPDATESCENE.getName())) {
                        // Update always rebuilds: the old entries are dropped, the file is deleted
                        // and downloaded again from url, then entries are re-added for matching
                        // devices with the new enable flag.
                        String id = contentNode.get("id").asText();
                        // 清除规则
                        removeRule(id);

                        boolean enable = contentNode.get("enable").asBoolean();
                        String fileUrl = contentNode.get("url").asText();

                        String fileName = configFileName(id);
                        File delete = new File(fileName);
                        if (delete.exists())
                            HVACFileUtil.deleteFile(delete);
                        HVACFileUtil.createFile(fileName);
                        FileDownload.downloadWithHutool(fileUrl, fileName);

                        SceneLinkInfo sceneLinkInfo = SceneLinkInfo.of(new File(fileName));
                        sceneLinkInfo.setEnable(enable);
                        devices.values().stream().filter(device -> device.getModelId().equals(sceneLinkInfo.getMId())).forEach(device -> addRule(device, sceneLinkInfo.copy()));
                    }
                } catch (Exception e) {
                    XLog.e("real failure, exception->", e);
                    EventBusUtil.post(RuleEngineMessageReply.of(messageId, String.valueOf(System.currentTimeMillis()), HVACError.ERROR_RULEENGINE.code, "real scenelink message failure," + e, type, subType,
                            null));
                    // Returning here keeps the success reply below from also being sent.
                    return;
                }

                // The success reply echoes the message content converted to a plain Map<String,
                // Object>.
                EventBusUtil.post(RuleEngineMessageReply.of(messageId, String.valueOf(System.currentTimeMillis()), HVACError.NONE.code, "", type, subType,
                        mapper.convertValue(contentNode, new TypeReference<Map<String, Object>>() {})));
            }
        } catch (Exception e) {
            XLog.e("real scenelink message failure, content->" + message, e);
        }
    }

    /**
     * Asks for scene-link definitions once per distinct device model: noDuplicate records each
     * model id as it is seen, so devices sharing a model produce one request. Example: devices
     * with models M1, M1 and M2 post two get messages, with content id M1 and M2.
     */
    public void getSceneLinkInfo() {
        Map<String, Boolean> noDuplicate = new HashMap<>();
        devices.values().stream().filter(device -> noDuplicate.get(device.getModelId()) == null).forEach(device -> {
            noDuplicate.put(device.getModelId(), true);

            RuleEngineInfoMessage ruleEngineInfoMessage = new RuleEngineInfoMessage();
            // Requests go out with an empty messageId and subType get; the model id travels in
            // content under the key id.
            ruleEngineInfoMessage.setMessageId("");
            ruleEngineInfoMessage.setTimestamp(String.valueOf(System.currentTimeMillis()));
            ruleEngineInfoMessage.setType(SceneLinkType.SCENELINK.getName());
            ruleEngineInfoMessage.setSubType("get");
            Map<String, Object> content = new HashMap<>();
            content.put("id", device.getModelId());
            ruleEngineInfoMessage.setContent(content);

            EventBusUtil.post(ruleEngineInfoMessage);
        });
    }

    /**
     * Same get request as above, for one given model id, with no check against the known devices.
     */
    public void getSceneLinkInfo(String mid) {
        RuleEngineInfoMessage ruleEngineInfoMessage = new RuleEngineInfoMessage();
        ruleEngineInfoMessage.setMessageId("");
        ruleEngineInfoMessage.setTimestamp(String.valueOf(System.currentTimeMillis()));
        ruleEngineInfoMessage.setType(SceneLinkType.SCENELINK.getName());
        ruleEngineInfoMessage.setSubType("get");
        Map<String, Object> content = new HashMap<>();
        content.put("id", mid);
        ruleEngineInfoMessage.setContent(content);

        EventBusUtil.post(ruleEngineInfoMessage);
    }

    /**
     * Drops every entry belonging to the given device, across all scenes, by replacing the list
     * with the entries whose deviceId differs.
     */
    public void removeSceneLinkInfo(String deviceId) {
        factsList = factsList.stream().filter(facts -> !((String) facts.get("deviceId")).equals(deviceId)).collect(Collectors.toCollection(CopyOnWriteArrayList::new));
    }

    /**
     * Handles a list of scene definitions: for type sceneLink, each element of content is passed
     * to initLink with its id, enable flag and url. No reply is posted.
     */
    public void realSceneLinkInfoMsg(String message) {
        try {
            ObjectMapper mapper = new ObjectMapper();
            JsonNode jsonNode = mapper.readTree(message);
            String type = jsonNode.get("type").asText();
            JsonNode contentNode = jsonNode.get("content");

            if (type.equals(SceneLinkType.SCENELINK.getName())) {
                try {
                    // elements() walks the values of an array or object node; an exception on one
                    // element ends the loop, so the elements after it are skipped.
                    Iterator<JsonNode> instances = contentNode.elements();
                    while (instances.hasNext()) {
                        JsonNode instance = instances.next();
                        String id = instance.get("id").asText();
                        boolean enable = instance.get("enable").asBoolean();
                        String fileUrl = instance.get("url").asText();
                        initLink(id, enable, fileUrl);
                    }
                } catch (Exception e) {
                    XLog.e("real scenelink info failure, exception->", e);
                }
            }
        } catch (Exception e) {
            XLog.e("real scenelink info message failure, content->" + message, e);
        }
    }

    /**
     * For subType handleWarn, calls setIsReal(true) on the info of every entry whose device id and
     * scene id match content. Other subTypes change nothing, and no reply is posted.
     */
    public void realUploadReplyMsg(String message) {
        try {
            ObjectMapper mapper = new ObjectMapper();
            JsonNode jsonNode = mapper.readTree(message);
            String type = jsonNode.get("type").asText();
            String subType = jsonNode.get("subType").asText();
            JsonNode contentNode = jsonNode.get("content");
            if (type.equals(SceneLinkType.SCENELINK.getName())) {
                try {
                    if (subType.equals(SceneLinkType.HANDLEWARN.getName())) {
                        String id = contentNode.get("id").asText();
                        String deviceId = contentNode.get("deviceId").asText();
                        factsList.stream().filter(facts -> {
                            String factsDeviceId = (String) facts.get("deviceId");
                            SceneLinkInfo sceneLinkInfo = (SceneLinkInfo) facts.get("info");
                            return factsDeviceId.equals(deviceId) && sceneLinkInfo.getId().equals(id);
                        }).forEach(facts -> {
                            SceneLinkInfo sceneLinkInfo = (SceneLinkInfo) facts.get("info");
                            sceneLinkInfo.setIsReal(true);
                        });
                    }
                } catch (Exception e) {
                    XLog.e("real scenelink info failure, exception->", e);
                }
            }
        } catch (Exception e) {
            XLog.e("real scenelink info message failure, content->" + message, e);
        }
    }

    /**
     * Registers one scene: makes sure its file exists, downloading only if absent, removes any
     * entries for the id, then loads the file and adds one entry per device whose model id equals
     * the scene's mId. Unlike the enable path in realSceneLinkMsg, existing entries are always
     * replaced by ones loaded fresh from the file. Failures, including an id refused by
     * configFileName, are only logged.
     */
    public void initLink(String id, boolean enable, String fileUrl) {
        try {
            String fileName = configFileName(id);
            File jsonFile = new File(fileName);
            if (!jsonFile.exists()) {
                HVACFileUtil.createFile(fileName);
                FileDownload.downloadWithHutool(fileUrl, fileName);
            }
            removeRule(id);

            SceneLinkInfo sceneLinkInfo = SceneLinkInfo.of(new File(fileName));
            sceneLinkInfo.setEnable(enable);
            devices.values().stream().filter(device -> {
                return device.getModelId().equals(sceneLinkInfo.getMId());
            }).forEach(device -> {
                addRule(device, sceneLinkInfo.copy());
            });
        } catch (Exception e) {
            XLog.e("init link failure, exception->", e);
        }
    }

    /**
     * Builds config/<id>.json under ReallinksEventBus.getPath() and refuses ids that leave that
     * directory. Both paths are made absolute and normalized before the prefix test, so an id such
     * as ../x, giving config/../x.json, which normalizes to a file beside config, throws
     * IllegalArgumentException; a target that normalizes to the directory itself is refused too.
     */
    private static String configFileName(String id) {
        String baseDir = ReallinksEventBus.getPath() + "config/";
        String fileName = baseDir + id + ".json";
        Path base = Paths.get(baseDir).toAbsolutePath().normalize();
        Path target = Paths.get(fileName).toAbsolutePath().normalize();
        if (!target.startsWith(base) || target.equals(base)) {
            throw new IllegalArgumentException("invalid scenelink id: " + id);
        }
        return fileName;
    }

    /**
     * Only records the pair in factsList; nothing fires until startRule. Calling it twice for the
     * same device and scene adds two entries.
     */
    public void addRule(Device device, SceneLinkInfo sceneLinkInfo) {
        // 添加信息
        Facts facts = new Facts();
        facts.put("deviceId", device.getDeviceId());
        facts.put("info", sceneLinkInfo);
        factsList.add(facts);
    }

    /**
     * Removes the entries for this scene id on every device; an id with no entries leaves the
     * content unchanged.
     */
    public void removeRule(String id) {
        factsList = factsList.stream().filter(facts -> !((SceneLinkInfo) facts.get("info")).getId().equals(id)).collect(Collectors.toCollection(CopyOnWriteArrayList::new));
    }

    /**
     * Fires the registered rule once per entry, each with its own Facts, in list order; entries
     * added or removed while it runs are not seen by this pass, as the list iterates a snapshot.
     */
    public void startRule() {
        factsList.forEach(facts -> {
            rulesEngine.fire(rules, facts);
        });
    }
}
