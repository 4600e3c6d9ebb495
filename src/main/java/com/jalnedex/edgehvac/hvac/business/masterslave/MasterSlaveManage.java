/*
 * Keeps several edge units in agreement on system state by exchanging JSON messages through an
 * MCServer. open() creates the server and registers this singleton as its receiver, so each
 * payload reaches realMCMsg through onRecMessage. A "getState" message that names this unit's
 * license key as master makes it send its own state through syncSysState. A "sysState" message
 * from the configured master is compared with local switch, scene, mode and fan speed, and on any
 * difference all four values are staged into ReallinksEventBus.newSysData. syncSysState sends
 * nothing before open() or after close().
 */
package com.jalnedex.edgehvac.hvac.business.masterslave;

import com.elvishew.xlog.XLog;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.jalnedex.edgehvac.core.server.multicast.MCRecMsgInterface;
import com.jalnedex.edgehvac.core.server.multicast.MCServer;
import com.jalnedex.edgehvac.hvac.business.ReallinksEventBus;
import com.jalnedex.edgehvac.hvac.common.ModeType;
import com.jalnedex.edgehvac.hvac.common.RLProductInfo;
import com.jalnedex.edgehvac.hvac.common.SceneType;
import com.jalnedex.edgehvac.hvac.common.message.SyncSysStateMessage;
import com.jalnedex.edgehvac.hvac.common.model.SystemState;

import java.util.Objects;

public class MasterSlaveManage implements MCRecMsgInterface {
    /**
     * volatile makes the double-checked locking in getInstance publish a fully built instance to
     * other threads.
     */
    private static volatile MasterSlaveManage instance;
    /**
     * Null means closed; open() and close() switch it, and syncSysState uses it as the "can send"
     * test.
     */
    private MCServer mcServer = null;

    private MasterSlaveManage() {
    }

    public static MasterSlaveManage getInstance() {
        if (null == instance) {
            synchronized (MasterSlaveManage.class) {
                if (null == instance) {
                    instance = new MasterSlaveManage();
                }
            }
        }
        return instance;
    }

    public void open() {
        // A second open() while a server exists does nothing, so at most one server per instance
        // is created by this method.
        if (mcServer == null) {
            mcServer = new MCServer();
            mcServer.setMcRecMsgInterface(this).open();
        }
    }

    public void close() {
        if (mcServer != null) {
            mcServer.close();
            // Clearing the field lets a later open() build a fresh server, and makes syncSysState
            // build its JSON and then discard it.
            mcServer = null;
        }
    }

    /**
     * state and its mode and scene must be non-null because they are dereferenced; the message id
     * is empty and the timestamp is epoch milliseconds as text.
     */
    public void syncSysState(SystemState state) throws JsonProcessingException {
        String json = new SyncSysStateMessage().setType("system")
                .setSubType("sysState")
                .setSSMessageId("")
                .setSSTimestamp(String.valueOf(System.currentTimeMillis()))
                .setSystemSwitch(state.getSystemSwitch())
                .setMode(state.getMode().toStr())
                .setScene(state.getSceneType().getName())
                .setFanSpeed(state.getFanSpeed()).toJson(SyncSysStateMessage.class);
        if (mcServer != null) {
            mcServer.sendData(json);
        }
    }

    private void realMCMsg(String msg) {
        try {
            RLProductInfo.Edge edge = ReallinksEventBus.getProductInfo().getEdge();

            ObjectMapper objectMapper = new ObjectMapper();

            JsonNode rootNode = objectMapper.readTree(msg);

            // Jackson's get returns null for a missing field, so a message without type, edgeId or
            // subType throws here and ends in the catch below.
            String msgType = rootNode.get("type").asText();
            String edgeId = rootNode.get("edgeId").asText();
            String subType = rootNode.get("subType").asText();
            JsonNode contentNode = rootNode.get("content");

            //只接收其他EDGE发过来的广播
            if (edgeId.equals(ReallinksEventBus.getLicenseKey())) {
                // This unit never acts on a message carrying its own license key, including its
                // own sysState replies.
                return;
            }

            // Other types and subtypes match no case and are ignored without a log entry.
            switch (msgType) {
                case "system":
                    switch (subType) {
                        case "getState":
                            String master = contentNode.get("master").asText();
                            // getState后需要发送本机状态广播，如果field - master = getState中的edgeId，返回状态信息
                            if (ReallinksEventBus.getLicenseKey().equals(master)) {
                                SystemState state = ReallinksEventBus.getSystemState();
                                // The reply goes through the same sendData as every broadcast, not
                                // only to the sender.
                                syncSysState(state);
                                XLog.i("start send system state->"+state);
                            } else {
                                XLog.i("current edgeId->" + ReallinksEventBus.getLicenseKey() + " and msg-master->" + master + " different, so don't real");
                            }
                            break;
                        case "sysState":
                            //只有edgeId相同的其他多播信息包，才能同步
                            //判断是否需要处理
                            if (edgeId.equals(edge.getMaster())) {
                                boolean systemSwitch = contentNode.get("systemSwitch").asBoolean();
                                String scene = contentNode.get("scene").asText();
                                String mode = contentNode.get("mode").asText();
                                String fanSpeed = contentNode.get("fanSpeed").asText();

                                //只要判断出一个不同就同步
                                boolean isNeedRealRun = false;

                                //系统开关判断
                                if (!Objects.equals(ReallinksEventBus.getSystemSwitch(), systemSwitch)) {
                                    isNeedRealRun = true;
                                }

                                //场景判断
                                SceneType sceneType = ReallinksEventBus.getScene();
                                // A local null scene counts as AUTO, so with no local scene a
                                // remote "AUTO" triggers no sync.
                                String nSceneName = sceneType == null ? SceneType.AUTO.getName() : sceneType.getName();
                                if (!Objects.equals(nSceneName, scene)) {
                                    isNeedRealRun = true;
                                }

                                //模式判断
                                ModeType modeType = ReallinksEventBus.getCurrentModeType();
                                // A local null mode is compared as REFRIGERATION in the same way.
                                String nModeType = modeType == null ? ModeType.REFRIGERATION.toStr() : modeType.toStr();
                                if (!Objects.equals(nModeType, mode)) {
                                    isNeedRealRun = true;
                                }

                                //风速档位判断
                                if (!Objects.equals(ReallinksEventBus.getSystemState().getFanSpeed(), fanSpeed)) {
                                    isNeedRealRun = true;
                                }
                                if (isNeedRealRun) {
                                    // All four fields are written, not only the ones that differ;
                                    // the current values read above stay unchanged in this method.
                                    ReallinksEventBus.newSysData.setSystemSwitch(contentNode.get("systemSwitch").asBoolean());
                                    ReallinksEventBus.newSysData.setSceneType(SceneType.toSceneType(contentNode.get("scene").asText()));
                                    ReallinksEventBus.newSysData.setMode(ModeType.toModeType(contentNode.get("mode").asText()));
                                    ReallinksEventBus.newSysData.setFanSpeed(contentNode.get("fanSpeed").asText());
                                    XLog.i("start sync system state，systemSwitch->"+systemSwitch+" scene->"+scene+" mode->"+mode+" fanSpeed->"+fanSpeed);
                                }
                            }
                            break;
                    }
                    break;
            }
        } catch (Exception e) {
            // Any parse or field error drops the message after logging.
            XLog.e("real multicast message faulted, exception->", e);
        }
    }

    @Override
    public void onRecMessage(String hostAddr, String address, String content) {
        realMCMsg(content);
    }
}
