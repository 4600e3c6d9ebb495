/*
 * Static event-bus subscribers that forward outbound messages to the cloud over MQTT. Each handler
 * serializes its message to JSON and then publishes it on a topic chosen by message type, under
 * the license key from ReallinksEventBus. Every handler except the software reply uses
 * Mqtt5Client; that one uses DogMqtt5Client. Failures are logged and swallowed, so a failed
 * publish is not retried and never reaches the poster. Online and offline messages also record the
 * device id in the client's resendSet before publishing.
 */
package com.jalnedex.edgehvac.hvac.perception;

import com.elvishew.xlog.XLog;
import com.google.common.eventbus.Subscribe;
import com.jalnedex.edgehvac.core.message.OfflineMessage;
import com.jalnedex.edgehvac.core.message.OnlineMessage;
import com.jalnedex.edgehvac.core.message.ReadPropertyMessageReply;
import com.jalnedex.edgehvac.core.message.ReportPropertyMessage;
import com.jalnedex.edgehvac.core.message.SoftwareMessageReply;
import com.jalnedex.edgehvac.core.message.WritePropertyMessageReply;
import com.jalnedex.edgehvac.core.server.dog.DogMqtt5Client;
import com.jalnedex.edgehvac.core.server.mqtt.Mqtt5Client;
import com.jalnedex.edgehvac.core.server.mqtt.TopicType;
import com.jalnedex.edgehvac.hvac.business.ReallinksEventBus;
import com.jalnedex.edgehvac.hvac.common.message.BusinessMessageReply;
import com.jalnedex.edgehvac.hvac.common.message.DebugMessageReply;
import com.jalnedex.edgehvac.hvac.common.message.OthersMessageReply;
import com.jalnedex.edgehvac.hvac.common.message.RuleEngineInfoMessage;
import com.jalnedex.edgehvac.hvac.common.message.RuleEngineMessageReply;
import com.jalnedex.edgehvac.hvac.common.message.RuleEngineUploadMessage;
import com.jalnedex.edgehvac.hvac.common.message.SmartCarMessageReply;
import com.jalnedex.edgehvac.hvac.common.message.SyncDevicesMessage;
import com.jalnedex.edgehvac.hvac.common.message.SystemStageMessage;
import com.jalnedex.edgehvac.hvac.common.message.SystemStateMessage;
import com.jalnedex.edgehvac.hvac.common.message.WeatherMessage;

/**
 * Holds no instance state; every handler is static and looks up its client and license key at call
 * time.
 */
public class UploadDataMQListener {

    //上报触发数据
    @Subscribe
    public static void uploadPropertiesDataByChange(ReportPropertyMessage reply) {
        // Property changes go to PROPERTIES_REPORT; any exception from serializing or publishing
        // is logged, and the message is lost.
        try {
            String json = reply.toJson(ReportPropertyMessage.class);
            Mqtt5Client.getInstance().publishMessage(TopicType.PROPERTIES_REPORT, ReallinksEventBus.getLicenseKey(), json, 0);
        } catch (Exception e) {
            XLog.e("upload properties data by change, exception->", e);
        }
    }


    //上报查询的属性数据
    @Subscribe
    public static void uploadPropertiesDataByRead(ReadPropertyMessageReply reply) {
        // Replies to property reads go to PROPERTIES_READ_REPLY.
        try {
            String json = reply.toJson(ReadPropertyMessageReply.class);
            Mqtt5Client.getInstance().publishMessage(TopicType.PROPERTIES_READ_REPLY, ReallinksEventBus.getLicenseKey(), json, 0);
        } catch (Exception e) {
            XLog.e("upload properties data by read, exception->", e);
        }
    }

    //上报写入命令的结果
    @Subscribe
    public static void uploadResultDataByWrite(WritePropertyMessageReply reply) {
        // Write-command results go to PROPERTIES_WRITE_REPLY; its log text matches the read
        // handler's, so the two are told apart by stack trace only.
        try {
            String json = reply.toJson(WritePropertyMessageReply.class);
            Mqtt5Client.getInstance().publishMessage(TopicType.PROPERTIES_WRITE_REPLY, ReallinksEventBus.getLicenseKey(), json, 0);
        } catch (Exception e) {
            XLog.e("upload properties data by read, exception->", e);
        }
    }

    //上报设备上线状态
    @Subscribe
    public static void online(OnlineMessage msg) {
        try {
            String json = msg.toJson(OnlineMessage.class);
            // The id is added to resendSet before publishing, so it is recorded even when the
            // publish throws.
            Mqtt5Client.getInstance().resendSet.add(msg.getDeviceId());
            XLog.i("add item to resendSet, deviceId->" + msg.getDeviceId());
            Mqtt5Client.getInstance().publishMessage(TopicType.ONLINE, ReallinksEventBus.getLicenseKey(), json, 0);
        } catch (Exception e) {
            XLog.e("upload device online state, exception->", e);
        }
    }

    //上报设备离线状态
    @Subscribe
    public static void offline(OfflineMessage msg) {
        try {
            String json = msg.toJson(OfflineMessage.class);
            // Same resendSet bookkeeping as online, done ahead of publishing to OFFLINE.
            Mqtt5Client.getInstance().resendSet.add(msg.getDeviceId());
            XLog.i("add item to resendSet, deviceId->" + msg.getDeviceId());
            Mqtt5Client.getInstance().publishMessage(TopicType.OFFLINE, ReallinksEventBus.getLicenseKey(), json, 0);
        } catch (Exception e) {
            XLog.e("upload device offline state, exception->", e);
        }
    }

    //上报事件
    @Subscribe
    public static void uploadEvent(SystemStageMessage msg) {
        // System stage events go to SYSTEM_STAGE.
        try {
            String json = msg.toJson(SystemStageMessage.class);
            Mqtt5Client.getInstance().publishMessage(TopicType.SYSTEM_STAGE, ReallinksEventBus.getLicenseKey(), json, 0);
        } catch (Exception e) {
            XLog.e("upload event, exception->", e);
        }
    }

    //同步设备配置信息
    @Subscribe
    public static void getSyncDevicesConfig(SyncDevicesMessage msg) {
        try {
            // Device sync messages are published to DEVICES_SYNC and share the event handler's log
            // text.
            String json = msg.toJson(SystemStageMessage.class);
            Mqtt5Client.getInstance().publishMessage(TopicType.DEVICES_SYNC, ReallinksEventBus.getLicenseKey(), json, 0);
        } catch (Exception e) {
            XLog.e("upload event, exception->", e);
        }
    }

    //上报系统状态信息
    @Subscribe
    public static void syncSystemState(SystemStateMessage msg) {
        try {
            // System state snapshots go to SYSTEM_STATE.
            String json = msg.toJson(SystemStateMessage.class);
            Mqtt5Client.getInstance().publishMessage(TopicType.SYSTEM_STATE, ReallinksEventBus.getLicenseKey(), json, 0);
        } catch (Exception e) {
            XLog.e("upload system state, exception->", e);
        }
    }

    //业务
    @Subscribe
    public static void uploadBusinessData(BusinessMessageReply msg) {
        // Business replies go to BUSINESS_REPLY.
        try {
            String json = msg.toJson(BusinessMessageReply.class);
            Mqtt5Client.getInstance().publishMessage(TopicType.BUSINESS_REPLY, ReallinksEventBus.getLicenseKey(), json, 0);
        } catch (Exception e) {
            XLog.e("upload business data, exception->", e);
        }
    }


    //调试数据
    @Subscribe
    public static void uploadDebugData(DebugMessageReply msg) {
        // Debug replies go to DEBUG_REPLY.
        try {
            String json = msg.toJson(DebugMessageReply.class);
            Mqtt5Client.getInstance().publishMessage(TopicType.DEBUG_REPLY, ReallinksEventBus.getLicenseKey(), json, 0);
        } catch (Exception e) {
            XLog.e("upload debug data, exception->", e);
        }
    }

    //智能车数据
    @Subscribe
    public static void uploadSmartCarData(SmartCarMessageReply msg) {
        // Smart car replies go to SMARTCAR_REPLY.
        try {
            String json = msg.toJson(SmartCarMessageReply.class);
            Mqtt5Client.getInstance().publishMessage(TopicType.SMARTCAR_REPLY, ReallinksEventBus.getLicenseKey(), json, 0);
        } catch (Exception e) {
            XLog.e("upload smart car data, exception->", e);
        }
    }

    //其他数据
    @Subscribe
    public static void uploadOthersData(OthersMessageReply msg) {
        // Catch-all replies go to OTHERS_REPLY.
        try {
            String json = msg.toJson(OthersMessageReply.class);
            Mqtt5Client.getInstance().publishMessage(TopicType.OTHERS_REPLY, ReallinksEventBus.getLicenseKey(), json, 0);
        } catch (Exception e) {
            XLog.e("upload others data, exception->", e);
        }
    }

    //其它信息
    @Subscribe
    public static void getOthersInfoData(WeatherMessage msg) {
        // Weather messages are published on the OTHERS_INFO topic.
        try {
            String json = msg.toJson(WeatherMessage.class);
            Mqtt5Client.getInstance().publishMessage(TopicType.OTHERS_INFO, ReallinksEventBus.getLicenseKey(), json, 0);
        } catch (Exception e) {
            XLog.e("get others info data, exception->", e);
        }
    }

    //场景数据
    @Subscribe
    public static void uploadSceneLinkData(RuleEngineUploadMessage msg) {
        // Rule engine uploads go to RULEENGINE_UPLOAD.
        try {
            String json = msg.toJson(RuleEngineUploadMessage.class);
            Mqtt5Client.getInstance().publishMessage(TopicType.RULEENGINE_UPLOAD, ReallinksEventBus.getLicenseKey(), json, 0);
        } catch (Exception e) {
            XLog.e("upload others data, exception->", e);
        }
    }

    @Subscribe
    public static void uploadSceneLinkReplyData(RuleEngineMessageReply msg) {
        // Rule engine replies go to RULEENGINE_REPLY, logged under the same text as the uploads.
        try {
            String json = msg.toJson(RuleEngineMessageReply.class);
            Mqtt5Client.getInstance().publishMessage(TopicType.RULEENGINE_REPLY, ReallinksEventBus.getLicenseKey(), json, 0);
        } catch (Exception e) {
            XLog.e("upload others data, exception->", e);
        }
    }

    @Subscribe
    public static void getSceneLinkInfoData(RuleEngineInfoMessage msg) {
        // Rule engine info goes to RULEENGINE_INFO.
        try {
            String json = msg.toJson(RuleEngineInfoMessage.class);
            Mqtt5Client.getInstance().publishMessage(TopicType.RULEENGINE_INFO, ReallinksEventBus.getLicenseKey(), json, 0);
        } catch (Exception e) {
            XLog.e("get scenelink info data, exception->", e);
        }
    }


    @Subscribe
    public static void replySoftwareInfo(SoftwareMessageReply msg) {
        // Software replies are the only messages sent through DogMqtt5Client, a different client
        // class from the Mqtt5Client used by every other handler here; its log line is prefixed
        // "(dog)" to tell the two apart.
        try {
            String json = msg.toJson(SoftwareMessageReply.class);
            DogMqtt5Client.getInstance().publishMessage(TopicType.SOFTWARE_REPLY, ReallinksEventBus.getLicenseKey(), json, 0);
        } catch (Exception e) {
            XLog.e("(dog)reply software info data, exception->", e);
        }
    }

}
