/*
 * Runs a local LocalControl executable and keeps an MQTT link to a broker on the local host,
 * carrying messages between that link and the application's shared state in ReallinksEventBus.
 * runTask does nothing unless the executable file exists; otherwise it searches the process list
 * and either opens the client or starts the executable in the background, with StreamGobbler
 * threads reading its output. Incoming messages go to property write, property read, business and
 * debug handlers, chosen by topic suffix. Each time the connection completes, the system state and
 * every device's status and properties are posted to the event bus. syncData publishes only while
 * the client is connected.
 */
package com.jalnedex.edgehvac.hvac.business.localcontrol;

import com.elvishew.xlog.XLog;
import com.jalnedex.edgehvac.core.device.DeviceState;
import com.jalnedex.edgehvac.core.message.OfflineMessage;
import com.jalnedex.edgehvac.core.message.OnlineMessage;
import com.jalnedex.edgehvac.core.message.ReportPropertyMessage;
import com.jalnedex.edgehvac.core.server.mqtt.Mqtt5Client;
import com.jalnedex.edgehvac.core.server.mqtt.MqttCallback;
import com.jalnedex.edgehvac.core.server.mqtt.TopicType;
import com.jalnedex.edgehvac.core.server.thread.BlockedThreadPool;
import com.jalnedex.edgehvac.core.utils.EventBusUtil;
import com.jalnedex.edgehvac.hvac.business.MqttResponse;
import com.jalnedex.edgehvac.hvac.business.ReallinksEventBus;
import com.jalnedex.edgehvac.hvac.business.debug.DebugManage;
import com.jalnedex.edgehvac.hvac.common.HVACError;
import com.jalnedex.edgehvac.hvac.common.ModeType;
import com.jalnedex.edgehvac.hvac.common.RLProductInfo;
import com.jalnedex.edgehvac.hvac.common.SceneType;
import com.jalnedex.edgehvac.hvac.common.message.BusinessMessage;
import com.jalnedex.edgehvac.hvac.common.message.OthersMessageReply;
import com.jalnedex.edgehvac.hvac.common.message.SystemStateMessage;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class LocalControlManage implements MqttCallback {
    /**
     * Volatile so that the double-checked locking in getInstance never hands another thread a
     * partly built instance.
     */
    private volatile static LocalControlManage instance = null;
    private LCMqtt5Client client;

    private LocalControlManage() {
    }

    /**
     * The first null check avoids locking once the instance exists; the second, inside the lock,
     * stops two threads that both saw null from each creating an instance.
     */
    public static LocalControlManage getInstance() {
        if (instance == null) {
            synchronized (LocalControlManage.class) {
                if (instance == null) {
                    instance = new LocalControlManage();
                }
            }
        }
        return instance;
    }

    /**
     * Setting client to null lets a later runTask call build and open a fresh client, because
     * runTask and initLocalClient only create one when the field is null.
     */
    public void close() {
        if (Objects.nonNull(client)) {
            client.close();
            client = null;
        }
    }

    // 若LocalControl进程未运行则启动它，已运行则连接本地MQTT
    public void runTask() {
        // The executable is expected under the application path returned by
        // ReallinksEventBus.getPath(); if no file is there, runTask returns without doing
        // anything.
        final String localControlPath = ReallinksEventBus.getPath() + "temp/LocalControl";

        if (Files.exists(new File(localControlPath).toPath())) {
            Process process = null;
            BufferedReader reader = null;
            StringBuilder sb = new StringBuilder();
            try {
                // The shell command's output is read in full before any decision is made about the
                // local process.
                process = Runtime.getRuntime().exec("/bin/sh -c " + "ps | grep LocalControl | grep -v grep | awk '{print $1}'");

                reader = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
                String line = null;
                while ((line = reader.readLine()) != null) {
                    // Lines are joined with no separator, so the check below is a substring search
                    // over the whole output, not a line-by-line match.
                    sb.append(line);
                }
                // All three pipes of the listing process are closed and it is awaited before the
                // check, so no child stays blocked on a pipe.
                process.getOutputStream().close();
                process.getInputStream().close();
                process.getErrorStream().close();
                process.waitFor();
                Thread.sleep(1000);
                // If the process list mentions LocalControl, the executable is treated as running
                // and the client is opened once; an existing client is left untouched.
                if (sb.toString().contains("LocalControl")) {
                    if (client == null) {
                        initLocalClient();
                    }
                } else {
                    // The executable is started on the blocked thread pool because waitFor on it
                    // blocks until the program exits.
                    BlockedThreadPool.getBlockedThreadPool().submit(() -> {
                        Process pro = null;
                        try {
                            XLog.i("start LocalControl exe");
                            pro = Runtime.getRuntime().exec("/bin/sh -c " + localControlPath);
                            InputStream errorStream = pro.getErrorStream();
                            // Both output streams are drained on their own threads so the child
                            // does not stall when an unread pipe buffer fills.
                            StreamGobbler errorGobbler = new StreamGobbler(errorStream, "ERROR");
                            InputStream outStream = pro.getInputStream();
                            StreamGobbler outputGobbler = new StreamGobbler(outStream, "OUTPUT");
                            errorGobbler.start();
                            outputGobbler.start();
                            pro.waitFor();
                            XLog.i("start LocalControl exe end");
                        } catch (Exception e) {
                            XLog.e("start LocalControl exe failure, exception->", e);
                        } finally {
                            if (pro != null) {
                                try {
                                    pro.getOutputStream().close();
                                    pro.getInputStream().close();
                                    pro.getErrorStream().close();
                                    // destroy runs after waitFor has returned or an exception was
                                    // thrown, so it only cleans up a finished or failed start.
                                    pro.destroy();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    });
                    // After asking for the start, this call waits ten seconds but does not
                    // connect; the client is created only by a later runTask call that finds the
                    // process running.
                    Thread.sleep(10000);
                }
            } catch (Exception e) {
                XLog.e("start local control server failure, exception->", e);
            } finally {
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (process != null) {
                    // The listing process is destroyed on every path, including when reading its
                    // output fails.
                    process.destroy();
                }
            }


        }
    }

    /**
     * Copies each line of a child process stream to standard output, prefixed with its type label
     * and a greater-than sign, until the stream ends.
     */
    public static class StreamGobbler extends Thread {
        InputStream is;
        String type;

        StreamGobbler(InputStream is, String type) {
            this.is = is;
            this.type = type;
        }

        @Override
        public void run() {
            try {
                InputStreamReader isr = new InputStreamReader(is);
                BufferedReader br = new BufferedReader(isr);
                while (true) {
                    String s = br.readLine();
                    // readLine returns null at end of stream, which happens when the child process
                    // closes that pipe or exits.
                    if (s == null) {
                        break;
                    }
                    System.out.println(type + ">" + s);
                }
            } catch (Exception ex) {
                // Any read error ends the thread after printing the stack trace; the child process
                // is not told.
                ex.printStackTrace();
            }
        }
    }

    private void initLocalClient() {
        try {
            if (client == null) {
                client = new LCMqtt5Client()
                        .setBroker("127.0.0.1")
                        .setPort("1884")
                        .setClientid("reallinks")
                        .setUsername("root")
                        .setPassword("<MQTT_PASSWORD>")
                        .setCallback(this);
                client.open();
            }
        } catch (Exception e) {
            XLog.e("init local mqtt client failure, exception->", e);
            // On failure the half-built client is closed and cleared, so the next runTask call can
            // try again from the start.
            if (Objects.nonNull(client)) {
                client.close();
                client = null;
            }
        }
    }

    public void syncData(TopicType type, String message) {
        // Messages sent while there is no client, or while it is disconnected, are dropped without
        // being queued or logged.
        if (Objects.nonNull(client) && client.getClient().isConnected()) {
            client.publishMessage(type, message);
        }
    }

    @Override
    public void onRecMqttMessage(String topic, String message) {
        XLog.i("receive local mqtt message, topic->" + topic + " content->" + message);
        Mqtt5Client inst = Mqtt5Client.getInstance();
        // Topics are compared by suffix against the topic strings of the shared Mqtt5Client
        // instance, and each check runs on its own, so a topic that ends with more than one suffix
        // reaches every matching handler.
        if (topic.endsWith(inst.getTopicTypeStr(TopicType.PROPERTIES_WRITE))) {
            MqttResponse.realWritePropertyMsg(ReallinksEventBus.getDevices(), message);
        }
        if (topic.endsWith(inst.getTopicTypeStr(TopicType.PROPERTIES_READ))) {
            MqttResponse.realReadPropertyMsg(ReallinksEventBus.getDevices(), message);
        }
        if (topic.endsWith(inst.getTopicTypeStr(TopicType.BUSINESS))) {
            realBusinessMsg(message);
        }
        if (topic.endsWith(inst.getTopicTypeStr(TopicType.DEBUG))) {
            // The product info is marked processed before the debug message is passed on, together
            // with the current device map.
            ReallinksEventBus.getProductInfo().setProcessed(true);
            DebugManage.getInstance().setDevices(ReallinksEventBus.getDevices()).realDebugMsg(message);
        }
    }

    /**
     * Reads optional systemSwitch, scene and fanSpeed fields and copies them into
     * ReallinksEventBus.newSysData; a missing field leaves the matching value unchanged.
     */
    private void realBusinessMsg(final String message) {
        try {
            BusinessMessage businessMessage = BusinessMessage.of(message);
            Object systemSwitch = businessMessage.getContent().get("systemSwitch");
            if (systemSwitch != null) {
                // A non-Boolean systemSwitch throws here, and the catch below logs it, so scene
                // and fanSpeed from the same message are then skipped.
                boolean systemSwitchValue = (Boolean) systemSwitch;
                // When mode is missing, String.valueOf gives the text "null", which is still
                // passed to ModeType.toModeType when the switch is on.
                String modeStr = String.valueOf(businessMessage.getContent().get("mode"));
                if (systemSwitchValue) {
                    ReallinksEventBus.newSysData.setSystemSwitch(true);
                    ReallinksEventBus.newSysData.setMode(ModeType.toModeType(modeStr));
                } else {
                    // Turning the system off keeps the last mode, since mode is only written when
                    // the switch is on.
                    ReallinksEventBus.newSysData.setSystemSwitch(false);
                }
                final RLProductInfo.Edge.RunTime runtime = ReallinksEventBus.getProductInfo().getEdge().getRuntime();
                // A manual switch command turns off an enabled runtime schedule: the change is
                // saved to disk and a sysRuntimeSet update with enable false and the current list
                // is posted.
                if (Objects.nonNull(runtime) && runtime.getEnable()) {
                    runtime.setEnable(false);
                    ReallinksEventBus.getProductInfo().updateProductInfoToDisk();
                    Map<String, Object> map = new HashMap<>();
                    map.put("enable", runtime.getEnable());
                    map.put("list", runtime.getList());
                    EventBusUtil.post(OthersMessageReply.of("",
                            String.valueOf(System.currentTimeMillis()),
                            HVACError.NONE.code,
                            "",
                            "sysRuntimeSet",
                            "update",
                            map));
                }
            }
            Object scene = businessMessage.getContent().get("scene");
            if (scene != null) {
                String sceneStr = String.valueOf(scene);
                ReallinksEventBus.newSysData.setSceneType(SceneType.toSceneType(sceneStr));
            }
            Object fanSpeed = businessMessage.getContent().get("fanSpeed");
            // For example, content with systemSwitch false and fanSpeed 2 sets the switch off,
            // leaves mode as it was, and stores the fan speed as the text "2".
            if (fanSpeed != null) {
                String fanSpeedStr = String.valueOf(fanSpeed);
                ReallinksEventBus.newSysData.setFanSpeed(fanSpeedStr);
            }
        } catch (Exception e) {
            XLog.e("real business's message failure, exception->", e);
        }
    }

    @Override
    public void connectComplete(boolean reconnect, String serverURI) {
        XLog.i("receive local connect complete message, reconnect->" + reconnect + " serverURI->" + serverURI);
        // 上报系统状态
        EventBusUtil.post(new SystemStateMessage()
                .setSSMessageId("")
                .setSSTimestamp(String.valueOf(System.currentTimeMillis()))
                .setSystemSwitch(ReallinksEventBus.getSystemState().getSystemSwitch())
                .setMode(ReallinksEventBus.getSystemState().getMode().toStr())
                .setScene(ReallinksEventBus.getSystemState().getSceneType().getName())
                .setFanSpeed(ReallinksEventBus.getSystemState().getFanSpeed()));

        // 上报各设备上线/离线消息
        final String timestamp = String.valueOf(System.currentTimeMillis());
        // One timestamp is shared by all online and offline messages in this pass, while each
        // property report takes its own time when it is built.
        ReallinksEventBus.getDevices().forEach((devId, device) -> {
            if (device.getState().equals(DeviceState.ONLINE)) {
                OnlineMessage onlineMessage = OnlineMessage.of("", String.valueOf(device.getDeviceId()));
                onlineMessage.setOnlineAt(timestamp);
                onlineMessage.setRetCode(0);
                onlineMessage.setRetMsg("");
                EventBusUtil.post(onlineMessage);
            } else {
                OfflineMessage offlineMessage = OfflineMessage.of("", String.valueOf(device.getDeviceId()));
                offlineMessage.setOfflineAt(timestamp);
                // Offline messages carry the device's error code and detail text, while online
                // messages always carry code 0 and an empty message.
                offlineMessage.setRetCode(device.getErrorType().code);
                offlineMessage.setRetMsg(device.getDetail());
                EventBusUtil.post(offlineMessage);
            }
            // 上报设备属性
            ReportPropertyMessage reportPropertyMessage = new ReportPropertyMessage();
            reportPropertyMessage.setDeviceId(String.valueOf(device.getDeviceId()));
            reportPropertyMessage.setMessageId("");
            reportPropertyMessage.setRetCode(device.getErrorType().code);
            reportPropertyMessage.setRetMsg(device.getDetail());
            reportPropertyMessage.setTimestamp(String.valueOf(System.currentTimeMillis()));
            // Properties with a null value are left out of the report, so it holds only properties
            // whose values are set.
            device.getProperties().forEach(property -> {
                if (property.getValue() != null) {
                    reportPropertyMessage.getProperties().put(property.getId(), property.getValue());
                }
            });
            EventBusUtil.post(reportPropertyMessage);
        });
    }

    public void open() {
    }
}
