/*
 * Restores cloud connectivity for RESTORE policy modes, at most once per 60 seconds. When the main
 * MQTT client is ready, it runs recoverMqtt. If that returns false, it republishes status and
 * properties for the devices in the client's resend set. When the client is not ready and the
 * network is up, it fetches broker settings over HTTP and opens the client. The watchdog client is
 * then handled the same way with a dog_ prefix. Failures are logged, and process returns true on
 * every path.
 */
package com.jalnedex.edgehvac.hvac.computation.policy.action;

import cn.hutool.crypto.SecureUtil;
import cn.hutool.http.HttpUtil;

import com.elvishew.xlog.XLog;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Strings;
import com.jalnedex.edgehvac.core.device.Device;
import com.jalnedex.edgehvac.core.device.DeviceState;
import com.jalnedex.edgehvac.core.message.OfflineMessage;
import com.jalnedex.edgehvac.core.message.OnlineMessage;
import com.jalnedex.edgehvac.core.message.ReportPropertyMessage;
import com.jalnedex.edgehvac.core.server.dog.DogMqtt5Client;
import com.jalnedex.edgehvac.core.server.mqtt.Mqtt5Client;
import com.jalnedex.edgehvac.core.server.mqtt.TopicType;
import com.jalnedex.edgehvac.core.utils.EventBusUtil;
import com.jalnedex.edgehvac.core.utils.MacUtils;
import com.jalnedex.edgehvac.hvac.business.ReallinksEventBus;
import com.jalnedex.edgehvac.hvac.common.HVACError;
import com.jalnedex.edgehvac.hvac.common.SystemInfo;
import com.jalnedex.edgehvac.hvac.common.message.SystemStageMessage;
import com.jalnedex.edgehvac.hvac.common.model.MqttConfig;
import com.jalnedex.edgehvac.hvac.common.utils.CommonUtils;
import com.jalnedex.edgehvac.hvac.computation.policy.model.PolicyMode;
import com.jalnedex.edgehvac.hvac.computation.policy.model.PolicyType;

import java.io.File;

import org.apache.commons.io.FileUtils;

public class RestorePolicy extends Policy {
    /**
     * Milliseconds of the last pass that was not throttled. It is null until the first call, so
     * that call always runs.
     */
    private Long timestamp = null;

    @Override
    public boolean matches(PolicyMode policyMode) {
        return policyMode.getType().equals(PolicyType.RESTORE);
    }

    @Override
    public Object process(PolicyMode policyMode) {
        try {
            // For example, after a run at t=0, a call at t=45000 returns early, and a call at
            // t=61000 runs and moves the mark to 61000. The mark is updated before any work, so a
            // failed pass still blocks retries for 60 seconds.
            if (this.timestamp == null) {
                this.timestamp = System.currentTimeMillis();
            } else {
                if (System.currentTimeMillis() - this.timestamp < 60000) return true;
                this.timestamp = System.currentTimeMillis();
            }
            // A ready client is only recovered and resynced here; the config fetch and open below
            // run only when it is not ready and the network is up.
            if (Mqtt5Client.getInstance().isReady()) {
                //检测网络是否可用
                if (CommonUtils.isNetworkEnable()) {
                    // The resend below happens only when recoverMqtt returns false; a true result
                    // skips it for this pass. The resend set is not cleared here.
                    if (!Mqtt5Client.getInstance().recoverMqtt()) {
                        //发送在线或离线消息，如果有数据就要发送
                        if (!Mqtt5Client.getInstance().resendSet.isEmpty()) {
                            // One event time is shared by all online and offline messages of this
                            // pass, while each property report takes its own timestamp when built.
                            String eventTime = String.valueOf(System.currentTimeMillis());
                            Mqtt5Client.getInstance().resendSet.forEach(deviceId -> {
                                // IDs with no matching device in ReallinksEventBus are skipped
                                // without any log.
                                Device device = ReallinksEventBus.getDevices().get(deviceId);
                                if (device != null) {
                                    XLog.i("resend online or offline msg, deviceId->" + device.getDeviceId());
                                    try {
                                        // Any state other than ONLINE is reported as offline,
                                        // carrying the device's error code and detail.
                                        if (device.getState().equals(DeviceState.ONLINE)) {
                                            //如果设备在线：

                                            //发送：上线消息
                                            OnlineMessage onlineMessage = OnlineMessage.of("", String.valueOf(device.getDeviceId()));
                                            onlineMessage.setOnlineAt(eventTime);
                                            onlineMessage.setRetCode(0);
                                            onlineMessage.setRetMsg("");
                                            String buff = onlineMessage.toJson(OnlineMessage.class);
                                            Mqtt5Client.getInstance().publishMessage(TopicType.ONLINE, ReallinksEventBus.getLicenseKey(), buff, 0);
                                        } else {
                                            //发送：离线消息
                                            OfflineMessage offlineMessage = OfflineMessage.of("", String.valueOf(device.getDeviceId()));
                                            offlineMessage.setOfflineAt(eventTime);
                                            offlineMessage.setRetCode(device.getErrorType().code);
                                            offlineMessage.setRetMsg(device.getDetail());
                                            String buff = offlineMessage.toJson(OfflineMessage.class);
                                            Mqtt5Client.getInstance().publishMessage(TopicType.OFFLINE, ReallinksEventBus.getLicenseKey(), buff, 0);
                                        }
                                    } catch (JsonProcessingException e) {
                                        XLog.e("restore policy online or offline to json failured, exception->", e);
                                    }
                                    //发属性
                                    ReportPropertyMessage message = new ReportPropertyMessage();
                                    message.setDeviceId(String.valueOf(device.getDeviceId()));
                                    message.setMessageId("");
                                    message.setRetCode(device.getErrorType().code);
                                    message.setRetMsg(device.getDetail());
                                    message.setTimestamp(String.valueOf(System.currentTimeMillis()));
                                    // Properties with a null value are left out, so a device with
                                    // no values reports an empty property map.
                                    device.getProperties().forEach(p -> {
                                        if (p.getValue() != null) {
                                            message.getProperties().put(p.getId(), p.getValue());
                                        }
                                    });
                                    try {
                                        String buff = message.toJson(ReportPropertyMessage.class);
                                        Mqtt5Client.getInstance().publishMessage(TopicType.PROPERTIES_REPORT, ReallinksEventBus.getLicenseKey(), buff, 0);
                                    } catch (JsonProcessingException e) {
                                        XLog.e("restore policy property report to json failured, exception->", e);
                                    }
                                }
                            });
                        }
                    }
                }
            } else if (CommonUtils.isNetworkEnable()) {
                try {
                    // The key comes from the first interface with a non-empty MAC, checked in the
                    // order wlan0, eth0, en0. en0 is used even if its address is empty. The key is
                    // set only when null, so the watchdog branch below reuses it.
                    if (ReallinksEventBus.getLicenseKey() == null) {
                        if (!MacUtils.getMacAddress("wlan0").isEmpty())
                            ReallinksEventBus.setLicenseKey(MacUtils.getMacAddress("wlan0"));
                        else if (!MacUtils.getMacAddress("eth0").isEmpty())
                            ReallinksEventBus.setLicenseKey(MacUtils.getMacAddress("eth0"));
                        else
                            ReallinksEventBus.setLicenseKey(MacUtils.getMacAddress("en0"));
                    }

                    String configFile = "baseconfig.json";
                    // getPath is joined directly to the file name, so it must end with a separator
                    // for baseconfig.json to be found.
                    String stringBaseConfig = FileUtils.readFileToString(new File(ReallinksEventBus.getPath() + configFile), "UTF-8");
                    JsonNode rootBase = new ObjectMapper().readTree(stringBaseConfig);
                    // If the domain key is missing, get returns null, and the resulting exception
                    // is caught by the handler of this block.
                    String serviceurl = rootBase.get("domain").asText();
                    // The edge number sent is hvac_ followed by the licence key; the watchdog
                    // branch sends dog_ instead.
                    String result = HttpUtil.createGet(serviceurl + "/platform/auth/getMqttConfig?edgeNo=hvac_" + ReallinksEventBus.getLicenseKey()).execute().body();
                    XLog.i("re init mqtt serviceurl->" + serviceurl + " licenseKey->" + ReallinksEventBus.getLicenseKey());
                    // 返回内容含有MQTT密钥，只记录长度
                    XLog.i("re init mqtt getConfig result length->" + (result == null ? 0 : result.length()));
                    // emptyToNull makes a null body and an empty body both count as no config.
                    if (Strings.emptyToNull(result) == null) {
                        XLog.e("re init mqtt connect failure, get config result->null or empty!");
                    } else {
                        JsonNode root = new ObjectMapper().readTree(result);
                        // Only code 0 is accepted. Any other code logs and posts an ERROR_INIT
                        // stage message.
                        if (root.get("code").asInt() == 0) {
                            MqttConfig mqttConfig = MqttConfig.fromJson(root.get("data"));
                            // The password is the MD5 hex of the SHA-256 hex of the secret,
                            // followed by the config timestamp and a fixed suffix. For example,
                            // secret s with ts 100 gives md5(sha256(s) + "100" + suffix).
                            String pwdEncode = SecureUtil.md5(SecureUtil.sha256(mqttConfig.getSecret()) + mqttConfig.getTs() + "jalnedex");
                            try {
                                // The client id, username and edge id are all built from the
                                // licence key, and the callback is whatever ReallinksEventBus.of()
                                // returns.
                                Mqtt5Client.getInstance().setClientid("mqttedge_edgehvac_" + ReallinksEventBus.getLicenseKey())
                                        .setUsername("hvac_" + ReallinksEventBus.getLicenseKey())
                                        .setEdgeId(ReallinksEventBus.getLicenseKey())
                                        .setPassword(pwdEncode)
                                        .setBroker(mqttConfig.getServerUrl())
                                        .setPort(mqttConfig.getPort())
                                        .setCallback(ReallinksEventBus.of())
                                        .open();

                                // The success stage message is posted only if open() returns
                                // without throwing.
                                EventBusUtil.post(SystemStageMessage.of(SystemInfo.SOFTWARETYPE, ReallinksEventBus.eventType.getType(), ReallinksEventBus.eventType.getSubType(), HVACError.NONE.code, "连接云服务成功"));
                            } catch (Exception ex) {
                                XLog.e("re init mqtt connect mqtt server failure, exception->", ex);
                            }
                        } else {
                            XLog.e("re init mqtt connect failure, get config result->null or empty!");
                            EventBusUtil.post(SystemStageMessage.of(SystemInfo.SOFTWARETYPE, ReallinksEventBus.eventType.getType(), ReallinksEventBus.eventType.getSubType(), HVACError.ERROR_INIT.code, "获取云服务配置异常"));
                        }
                    }
                } catch (Exception e) {
                    XLog.e("re init mqtt service failured, exception->", e);
                }
            }
            //守护进程Mqtt及恢复
            if (DogMqtt5Client.getInstance().isReady()) {
                //检测网络是否可用
                if (CommonUtils.isNetworkEnable()) {
                    // The result of recoverMqtt is ignored, and the watchdog client has no resend
                    // step.
                    DogMqtt5Client.getInstance().recoverMqtt();
                }
            } else if (CommonUtils.isNetworkEnable()) {
                try {
                    if (ReallinksEventBus.getLicenseKey() == null) {
                        if (!MacUtils.getMacAddress("wlan0").isEmpty())
                            ReallinksEventBus.setLicenseKey(MacUtils.getMacAddress("wlan0"));
                        else if (!MacUtils.getMacAddress("eth0").isEmpty())
                            ReallinksEventBus.setLicenseKey(MacUtils.getMacAddress("eth0"));
                        else
                            ReallinksEventBus.setLicenseKey(MacUtils.getMacAddress("en0"));
                    }

                    String configFile = "baseconfig.json";
                    String stringBaseConfig = FileUtils.readFileToString(new File(ReallinksEventBus.getPath() + configFile), "UTF-8");
                    JsonNode rootBase = new ObjectMapper().readTree(stringBaseConfig);
                    String serviceurl = rootBase.get("domain").asText();
                    // Same flow as the main client, but the edge number, client id and username
                    // use the dog_ or edgedog_ prefixes.
                    String result = HttpUtil.createGet(serviceurl + "/platform/auth/getMqttConfig?edgeNo=dog_" + ReallinksEventBus.getLicenseKey()).execute().body();
                    XLog.i("(dog)re init mqtt serviceurl->" + serviceurl + " licenseKey->" + ReallinksEventBus.getLicenseKey());
                    // 返回内容含有MQTT密钥，只记录长度
                    XLog.i("(dog)re init mqtt getConfig result length->" + (result == null ? 0 : result.length()));
                    if (Strings.emptyToNull(result) == null) {
                        XLog.e("(dog)re init mqtt connect failure, get config result->null or empty!");
                    } else {
                        JsonNode rootdog = new ObjectMapper().readTree(result);
                        // Unlike the main client, a non-zero code here is dropped with no log and
                        // no stage message.
                        if (rootdog.get("code").asInt() == 0) {
                            MqttConfig dogConfig = MqttConfig.fromJson(rootdog.get("data"));
                            String pwdEncode = SecureUtil.md5(SecureUtil.sha256(dogConfig.getSecret()) + dogConfig.getTs() + "jalnedex");
                            try {
                                DogMqtt5Client.getInstance().setClientid("mqttedge_edgedog_" + ReallinksEventBus.getLicenseKey())
                                        .setUsername("dog_" + ReallinksEventBus.getLicenseKey())
                                        .setEdgeId(ReallinksEventBus.getLicenseKey())
                                        .setPassword(pwdEncode)
                                        .setBroker(dogConfig.getServerUrl())
                                        .setPort(dogConfig.getPort())
                                        .setCallback(ReallinksEventBus.of())
                                        .open();
                            } catch (Exception ex) {
                                XLog.e("(dog)re init mqtt connect mqtt server failure, exception->", ex);
                            }
                        }
                    }
                } catch (Exception e) {
                    XLog.e("(dog)re init mqtt service failured, exception->", e);
                }
            }
        } catch (Exception e) {
            XLog.e("restore policy failured, exception->", e);
        }
        return true;
    }
}
