/*
 * Keeps one shared MQTT v5 connection to a broker, publishes queued outgoing messages from a
 * background loop and hands incoming messages to an application callback. Callers set the
 * connection values through the chained setters and then call open(), which closes any old client,
 * connects, and starts the publishing loop. On connect, the inner Paho callback marks the client
 * ready and re-subscribes the edge's inbound topics. Every topic is built as a devices or edge
 * prefix, then an id, then a suffix from getTopicTypeStr. Normal messages are sent first, and
 * offline messages are sent only while the normal queue is empty.
 */
package com.jalnedex.edgehvac.core.server.mqtt;

import com.elvishew.xlog.XLog;
import com.jalnedex.edgehvac.core.server.thread.BlockedThreadPool;
import com.jalnedex.edgehvac.hvac.business.ReallinksEventBus;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.ConcurrentSkipListSet;

import lombok.AllArgsConstructor;
import lombok.Data;

import org.eclipse.paho.mqttv5.client.IMqttToken;
import org.eclipse.paho.mqttv5.client.MqttClient;
import org.eclipse.paho.mqttv5.client.MqttConnectionOptions;
import org.eclipse.paho.mqttv5.client.MqttDisconnectResponse;
import org.eclipse.paho.mqttv5.client.persist.MemoryPersistence;
import org.eclipse.paho.mqttv5.common.MqttException;
import org.eclipse.paho.mqttv5.common.MqttMessage;
import org.eclipse.paho.mqttv5.common.MqttSubscription;
import org.eclipse.paho.mqttv5.common.packet.MqttProperties;
import org.eclipse.paho.mqttv5.common.packet.UserProperty;

public class Mqtt5Client {
    /**
     * Volatile so that the double-checked locking in getInstance never hands another thread a
     * partly built instance.
     */
    private static volatile Mqtt5Client instance;
    private String broker = "", port = "", clientid = "", username = "", password = "", edgeId = "";
    /**
     * Topic prefixes, for example "reallinkiot/devices/" + "dev1" + "/properties/report" is a full
     * device topic.
     */
    private final String devicesTopic = "reallinkiot/devices/", edgeTopic = "reallinkiot/edge/";
    /**
     * Becomes true in connectComplete; the only other assignment in this class is the initial
     * false.
     */
    public boolean isReady() {
        return isReady;
    }

    /**
     * When it has entries, it is attached as MQTT v5 user properties to every message the loop
     * publishes.
     */
    private final List<UserProperty> userPropertys = new ArrayList<>();

    /**
     * Replaced by initMqtt and set to null by close; the loop and the publish methods check it for
     * null and for a live connection before use.
     */
    private MqttClient client = null;

    /**
     * Application handler that receives incoming payloads decoded as UTF-8 and is told when a
     * connection completes.
     */
    private MqttCallback callback = null;


    /**
     * Both queues are filled only while connected, drained one message per loop pass, and cleared
     * by recoverMqtt.
     */
    private final ConcurrentLinkedDeque<Content> contents = new ConcurrentLinkedDeque<>(), offlineContents = new ConcurrentLinkedDeque<>();

    public final ConcurrentSkipListSet<String> resendSet = new ConcurrentSkipListSet<>();

    private boolean isReady = false;

    private Mqtt5Client() {

    }

    /**
     * Lazy singleton: the second null check inside the lock stops two racing threads from each
     * creating an instance.
     */
    public static Mqtt5Client getInstance() {
        if (null == instance) {
            synchronized (Mqtt5Client.class) {
                if (null == instance) {
                    instance = new Mqtt5Client();
                }
            }
        }
        return instance;
    }

    /**
     * close() comes first so a repeated open releases the previous client. If initMqtt throws,
     * startTask is not reached and the exception goes to the caller.
     */
    public void open() throws MqttException {
        close();
        initMqtt();
        startTask();
    }

    /**
     * Clean start with automatic reconnect off means a dropped link stays down until recoverMqtt
     * or open runs again. The keep-alive is 30 seconds and the connect timeout is 10 seconds. The
     * callback is set before connecting so the subscribing connectComplete logic applies to this
     * connection.
     */
    private void initMqtt() throws MqttException {
        client = new MqttClient(broker + ":" + port, clientid, new MemoryPersistence());
        MqttConnectionOptions options = new MqttConnectionOptions();
        options.setCleanStart(true);
        options.setAutomaticReconnect(false);
        options.setKeepAliveInterval(30);
        options.setConnectionTimeout(10);
        options.setUserName(username);
        // getBytes() without a charset uses the platform default encoding.
        options.setPassword(password.getBytes());
        client.setCallback(mqttCallback);
        client.connectWithResult(options);
        XLog.i("broker: " + broker + " Connected");
    }

    /**
     * Like the other setters, this returns the singleton for chaining and takes effect only on the
     * next open() or recoverMqtt().
     */
    public Mqtt5Client setBroker(String broker) {
        this.broker = broker;
        return this;
    }

    public Mqtt5Client setPort(String port) {
        this.port = port;
        return this;
    }

    public Mqtt5Client setClientid(String clientid) {
        this.clientid = clientid;
        return this;
    }

    public Mqtt5Client setUsername(String username) {
        this.username = username;
        return this;
    }

    public Mqtt5Client setPassword(String password) {
        this.password = password;
        return this;
    }

    public Mqtt5Client setCallback(MqttCallback callback) {
        this.callback = callback;
        return this;
    }

    public Mqtt5Client setEdgeId(String edgeId) {
        this.edgeId = edgeId;
        return this;
    }

    /**
     * Endless loop on a pool thread. Each pass publishes at most one message and then sleeps 100
     * ms, so one loop sends roughly ten messages per second at most. A message is removed before
     * publishing, so if publish throws, the message is logged and lost, not requeued.
     */
    private void startTask() {
        BlockedThreadPool.getBlockedThreadPool().submit(() -> {
            while (true) {
                try {
                    if (client != null && client.isConnected()) {
                        Content content = null;
                        // The normal queue has priority; the offline queue is read only when the
                        // normal queue is empty.
                        if (!contents.isEmpty()) {
                            content = contents.removeFirst();
                        } else if (!offlineContents.isEmpty()) {
                            content = offlineContents.removeFirst();
                        }
                        if (content != null) {
                            // Device-protocol types (property, function, event and online/offline
                            // messages and their replies) use the devices prefix, and all other
                            // types use the edge prefix. For example, EVENT_REPORT with id "d1"
                            // gives "reallinkiot/devices/d1/event/report", and BUSINESS with id
                            // "e1" gives "reallinkiot/edge/e1/business".
                            StringBuilder topicSb = new StringBuilder();
                            // 设备协议
                            if (content.type.equals(TopicType.PROPERTIES_REPORT) || content.type.equals(TopicType.PROPERTIES_WRITE)
                                    || content.type.equals(TopicType.PROPERTIES_WRITE_REPLY) || content.type.equals(TopicType.PROPERTIES_READ) || content.type.equals(TopicType.PROPERTIES_READ_REPLY)
                                    || content.type.equals(TopicType.FUNCTION_INVOKE) || content.type.equals(TopicType.FUNCTION_INVOKE_REPLY)
                                    || content.type.equals(TopicType.EVENT_REPORT) || content.type.equals(TopicType.EVENT_REPORT_REPLY)
                                    || content.type.equals(TopicType.ONLINE) || content.type.equals(TopicType.OFFLINE)
                                    || content.type.equals(TopicType.ONLINE_REPLY) || content.type.equals(TopicType.OFFLINE_REPLY)) {
                                topicSb.append(devicesTopic);
                            } else { // 边缘协议
                                topicSb.append(edgeTopic);
                            }
                            topicSb.append(content.id).append(getTopicTypeStr(content.type));
                            // The payload is encoded as UTF-8, and the QoS comes from the queued
                            // entry unchanged.
                            MqttMessage message = new MqttMessage(content.content.getBytes(StandardCharsets.UTF_8));
                            message.setQos(content.qos);
                            MqttProperties properties = new MqttProperties();
                            if (!userPropertys.isEmpty()) {
                                properties.setUserProperties(userPropertys);
                            }
                            message.setProperties(properties);
                            // Checked again because close() on another thread can null the field
                            // after the earlier connection check.
                            if (client != null)
                                client.publish(topicSb.toString(), message);
                        }
                    }
                } catch (Exception e) {
                    XLog.e("publish message failure, exception->", e);
                }
                try {
                    // An interrupt is only printed and the loop keeps running.
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Uses the same prefix, id and suffix scheme as the publishing loop. It needs a non-null
     * client, and broker errors go up to the caller.
     */
    private void subscribeTopic(String id, TopicType type) throws MqttException {
        StringBuilder topicSb = new StringBuilder();
        // 设备协议
        if (type.equals(TopicType.PROPERTIES_REPORT) || type.equals(TopicType.PROPERTIES_WRITE)
                || type.equals(TopicType.PROPERTIES_WRITE_REPLY) || type.equals(TopicType.PROPERTIES_READ) || type.equals(TopicType.PROPERTIES_READ_REPLY)
                || type.equals(TopicType.FUNCTION_INVOKE) || type.equals(TopicType.FUNCTION_INVOKE_REPLY)
                || type.equals(TopicType.EVENT_REPORT) || type.equals(TopicType.EVENT_REPORT_REPLY)
                || type.equals(TopicType.ONLINE) || type.equals(TopicType.OFFLINE)
                || type.equals(TopicType.ONLINE_REPLY) || type.equals(TopicType.OFFLINE_REPLY)) {
            topicSb.append(devicesTopic);
        } else { // 边缘协议
            topicSb.append(edgeTopic);
        }
        topicSb.append(id);
        topicSb.append(getTopicTypeStr(type));
        MqttSubscription[] sub = {
                new MqttSubscription(topicSb.toString())
        };
        client.subscribe(sub);
        XLog.i("subscribe: " + topicSb + " id->" + id);
    }

    /**
     * Disconnects only a live session, then releases the client. If either call throws, the field
     * keeps the old client and the error is logged. "Disconnected" is logged in both cases.
     */
    public void close() {
        if (client != null) {
            try {
                if (client.isConnected()) {
                    client.disconnect();
                }
                client.close();
                client = null;
            } catch (MqttException e) {
                XLog.e("close mqtt exception ", e);
            }
            XLog.i("Disconnected");
        }
    }

    /**
     * Unsubscribes before subscribing so repeated calls for the same edge leave one subscription.
     * Any failure, including a null client, is printed and swallowed.
     */
    public void subOtherEdgeBusiness(String edgeId) {
        try {
            unsubscribeTopic(edgeId, TopicType.BUSINESS);
            subscribeTopic(edgeId, TopicType.BUSINESS);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the topic exactly as subscribeTopic does, so an unsubscribe matches an earlier
     * subscribe for the same id and type.
     */
    private void unsubscribeTopic(String id, TopicType type) throws MqttException {
        StringBuilder topicSb = new StringBuilder();
        // 设备协议
        if (type.equals(TopicType.PROPERTIES_REPORT) || type.equals(TopicType.PROPERTIES_WRITE)
                || type.equals(TopicType.PROPERTIES_WRITE_REPLY) || type.equals(TopicType.PROPERTIES_READ) || type.equals(TopicType.PROPERTIES_READ_REPLY)
                || type.equals(TopicType.FUNCTION_INVOKE) || type.equals(TopicType.FUNCTION_INVOKE_REPLY)
                || type.equals(TopicType.EVENT_REPORT) || type.equals(TopicType.EVENT_REPORT_REPLY)
                || type.equals(TopicType.ONLINE) || type.equals(TopicType.OFFLINE)
                || type.equals(TopicType.ONLINE_REPLY) || type.equals(TopicType.OFFLINE_REPLY)) {
            topicSb.append(devicesTopic);
        } else { // 边缘协议
            topicSb.append(edgeTopic);
        }
        topicSb.append(id);
        topicSb.append(getTopicTypeStr(type));
        client.unsubscribe(topicSb.toString());
        XLog.i("unsubscribe: " + topicSb + " id->" + id);
    }

    /**
     * Bridges Paho events to this class. Only disconnect, message arrival and connect completion
     * do any work.
     */
    private final org.eclipse.paho.mqttv5.client.MqttCallback mqttCallback = new org.eclipse.paho.mqttv5.client.MqttCallback() {

        @Override
        public void disconnected(MqttDisconnectResponse disconnectResponse) {
            // Only logs; automatic reconnect is off, so the session stays down until recoverMqtt
            // or open is called.
            XLog.i("mqtt disconnected, exception->" + disconnectResponse.getReasonString());
        }

        @Override
        public void mqttErrorOccurred(MqttException exception) {

        }

        @Override
        public void messageArrived(String topic, MqttMessage message) {
            // Decoding and the application handler run on a pool thread so slow handling does not
            // hold up Paho's callback thread; handler exceptions are logged.
            if (Mqtt5Client.this.callback != null) {
                BlockedThreadPool.getBlockedThreadPool().submit(() -> {
                    try {
                        Mqtt5Client.this.callback.onRecMqttMessage(topic, new String(message.getPayload(), StandardCharsets.UTF_8));
                    } catch (Exception e) {
                        XLog.e("rec message arrived failure, exception->", e);
                    }
                });
            }
        }

        @Override
        public void deliveryComplete(IMqttToken token) {

        }

        @Override
        public void connectComplete(boolean reconnect, String serverURI) {
            // Set before subscribing, so it is already true even if the subscriptions below fail.
            isReady = true;
            try {
                // Each topic is unsubscribed first and then subscribed, keeping one subscription
                // per topic. All steps share one try, so the first failure skips every later
                // unsubscribe and subscribe.
                unsubscribeTopic(edgeId, TopicType.PROPERTIES_WRITE);
                unsubscribeTopic(edgeId,TopicType.PROPERTIES_READ);
                unsubscribeTopic(edgeId,TopicType.FUNCTION_INVOKE);
                unsubscribeTopic(edgeId,TopicType.DEVICES_SYNC_REPLY);
                unsubscribeTopic(edgeId,TopicType.BUSINESS);
                unsubscribeTopic(edgeId,TopicType.DEBUG);
                unsubscribeTopic(edgeId,TopicType.SMARTCAR);
                unsubscribeTopic(edgeId,TopicType.OTHERS);
                unsubscribeTopic(edgeId,TopicType.OTHERS_INFO_REPLY);
                unsubscribeTopic(edgeId,TopicType.RULEENGINE);
                unsubscribeTopic(edgeId,TopicType.RULEENGINE_INFO_REPLY);
                unsubscribeTopic(edgeId,TopicType.RULEENGINE_UPLOAD_REPLY);
                unsubscribeTopic(edgeId,TopicType.ONLINE_REPLY);
                unsubscribeTopic(edgeId,TopicType.OFFLINE_REPLY);
                // The master edge's business topic is included only when edge info exists and its
                // master id is non-empty.
                if (ReallinksEventBus.getProductInfo().getEdge() != null && !ReallinksEventBus.getProductInfo().getEdge().getMaster().isEmpty()) {
                    unsubscribeTopic(ReallinksEventBus.getProductInfo().getEdge().getMaster(), TopicType.BUSINESS);
                }
                subscribeTopic(edgeId, TopicType.PROPERTIES_WRITE);
                subscribeTopic(edgeId, TopicType.PROPERTIES_READ);
                subscribeTopic(edgeId, TopicType.FUNCTION_INVOKE);
                subscribeTopic(edgeId, TopicType.DEVICES_SYNC_REPLY);
                subscribeTopic(edgeId, TopicType.BUSINESS);
                subscribeTopic(edgeId, TopicType.DEBUG);
                subscribeTopic(edgeId, TopicType.SMARTCAR);
                subscribeTopic(edgeId, TopicType.OTHERS);
                subscribeTopic(edgeId, TopicType.OTHERS_INFO_REPLY);
                subscribeTopic(edgeId, TopicType.RULEENGINE);
                subscribeTopic(edgeId, TopicType.RULEENGINE_INFO_REPLY);
                subscribeTopic(edgeId, TopicType.RULEENGINE_UPLOAD_REPLY);
                subscribeTopic(edgeId, TopicType.ONLINE_REPLY);
                subscribeTopic(edgeId, TopicType.OFFLINE_REPLY);
                if (ReallinksEventBus.getProductInfo().getEdge() != null && !ReallinksEventBus.getProductInfo().getEdge().getMaster().isEmpty()) {
                    subscribeTopic(ReallinksEventBus.getProductInfo().getEdge().getMaster(), TopicType.BUSINESS);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The application is notified after the subscription attempts, whether or not they
            // succeeded.
            if (Mqtt5Client.this.callback != null) {
                Mqtt5Client.this.callback.connectComplete(reconnect, serverURI);
            }
        }

        @Override
        public void authPacketArrived(int reasonCode, MqttProperties properties) {

        }
    };

    /**
     * Maps each type to its topic suffix; any type not listed yields "//".
     */
    public String getTopicTypeStr(TopicType type) {
        return switch (type) {
            case PROPERTIES_REPORT -> "/properties/report";
            case PROPERTIES_WRITE -> "/properties/write";
            case PROPERTIES_WRITE_REPLY -> "/properties/write/reply";
            case PROPERTIES_READ -> "/properties/read";
            case PROPERTIES_READ_REPLY -> "/properties/read/reply";
            case FUNCTION_INVOKE -> "/function/invoke";
            case FUNCTION_INVOKE_REPLY -> "/function/invoke/reply";
            case EVENT_REPORT -> "/event/report";
            case EVENT_REPORT_REPLY -> "/event/report/reply";
            case ONLINE -> "/online";
            case OFFLINE -> "/offline";
            case ONLINE_REPLY -> "/online/reply";
            case OFFLINE_REPLY -> "/offline/reply";
            case UPGRADE -> "/upgrade";
            case UPGRADE_PROGRESS -> "/software/upgrade/progress";
            case SYSTEM_STAGE -> "/system/stage";
            case SYSTEM_STATE -> "/systemstate/sync";
            case DEVICES_SYNC -> "/devices/sync";
            case BUSINESS -> "/business";
            case BUSINESS_REPLY -> "/business/reply";
            case DEVICES_SYNC_REPLY -> "/devices/sync/reply";
            case DEBUG -> "/debug";
            case DEBUG_REPLY -> "/debug/reply";
            case SMARTCAR -> "/smartcar";
            case SMARTCAR_REPLY -> "/smartcar/reply";
            case OTHERS -> "/others";
            case OTHERS_REPLY -> "/others/reply";
            case OTHERS_INFO -> "/others/info";
            case OTHERS_INFO_REPLY -> "/others/info/reply";
            case RECOVER_OFFLINE -> "/others/recover";
            case RULEENGINE -> "/ruleengine";
            case RULEENGINE_REPLY -> "/ruleengine/reply";
            case RULEENGINE_INFO -> "/ruleengine/info";
            case RULEENGINE_INFO_REPLY -> "/ruleengine/info/reply";
            case RULEENGINE_UPLOAD -> "/ruleengine/upload";
            case RULEENGINE_UPLOAD_REPLY -> "/ruleengine/upload/reply";
            default -> "//";
        };
    }

    /**
     * Silently drops the message when not connected. A null id falls back to this edge's id.
     * Sending happens later on the loop thread, so no error reaches the caller.
     */
    public void publishMessage(TopicType type, String id, String content, int qos) {
        if (client != null && client.isConnected()) {
            if (id == null) {
                id = edgeId;
            }
            contents.add(new Content(type, id, content, qos));
        }
    }

    /**
     * Same as publishMessage, but the message goes to the lower-priority queue that is sent only
     * when the normal queue is empty.
     */
    public void publishOfflineMessage(TopicType type, String id, String content, int qos) {
        if (client != null && client.isConnected()) {
            if (id == null) {
                id = edgeId;
            }
            offlineContents.add(new Content(type, id, content, qos));
        }
    }

    /**
     * Lombok generates accessors, equals/hashCode and a constructor taking type, id, content and
     * qos in that order.
     */
    @Data
    @AllArgsConstructor
    public static class Content {
        private TopicType type;
        private String id;
        private String content;
        private int qos;
    }

    /**
     * Returns false and does nothing while connected. Otherwise it discards both queues, rebuilds
     * the connection and returns true even if reconnecting failed. It starts no new loop; the
     * running loop picks up the new client on its next pass.
     */
    public boolean recoverMqtt() {
        if (client != null && client.isConnected()) {
            return false;
        } else {
            try {
                contents.clear();
                offlineContents.clear();
                close();
                initMqtt();
                XLog.i("re init mqtt client success");
            } catch (Exception e) {
                XLog.e("re init mqtt client failure, exception->", e);
            }
            return true;
        }
    }
}
