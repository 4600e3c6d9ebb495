/*
 * Runs an MQTT v5 connection to a locally configured broker for one edge device, routing inbound
 * messages to a pluggable callback and outbound messages through a queue. Callers configure the
 * builder-style setters and then call open(), which connects, renews the edge's subscriptions on
 * every (re)connect and starts a background drain task. publishMessage() only enqueues into a
 * shared deque, and that task later publishes each entry while the same client instance is still
 * current. Topic strings are built as prefix + edgeId + suffix, where getTopicTypeStr() supplies
 * the suffix and a per-type branch picks the "devices" or "edge" prefix.
 */
package com.jalnedex.edgehvac.hvac.business.localcontrol;

import com.elvishew.xlog.XLog;
import com.jalnedex.edgehvac.core.server.mqtt.MqttCallback;
import com.jalnedex.edgehvac.core.server.mqtt.TopicType;
import com.jalnedex.edgehvac.core.server.thread.BlockedThreadPool;
import com.jalnedex.edgehvac.hvac.business.ReallinksEventBus;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.ConcurrentLinkedDeque;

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

/**
 * Holds one client at a time in a volatile field, and open() replaces it. Connection settings
 * default to empty strings, so they must be set before open().
 */
public class LCMqtt5Client {

    /**
     * FIFO queue shared between publishMessage() callers, which add at the tail, and the drain
     * loop in startTask(), which removes from the head.
     */
    private final ConcurrentLinkedDeque<Content> contents = new ConcurrentLinkedDeque<>();
    /**
     * Prefix used for per-device types such as property, function, event and online/offline
     * topics. Every other type falls back to edgeTopic.
     */
    private final String devicesTopic = "reallinkiot/devices/";
    private final String edgeTopic = "reallinkiot/edge/";

    /**
     * Fixed at construction and used as the id segment of every subscribed and published topic.
     */
    private final String edgeId;
    private String broker = "";
    private String port = "";
    private String clientid = "";
    private String username = "";
    private String password = "";

    /**
     * Volatile so the drain thread sees close() nulling it or open() replacing it. That change is
     * the drain loop's only exit condition.
     */
    private volatile MqttClient client = null;

    /**
     * Receives decoded inbound messages and connect notifications. When it is null, inbound
     * messages are dropped and connectComplete is not forwarded.
     */
    private MqttCallback callback = null;

    /**
     * Reads the edge id from the event bus's product info, so that info must already be available
     * when an instance is created.
     */
    public LCMqtt5Client() {
        edgeId = ReallinksEventBus.getProductInfo().getEdge().getEdgeId();
    }

    public MqttClient getClient() {
        return client;
    }

    public void open() throws Exception {
        MemoryPersistence persistence = new MemoryPersistence();
        client = new MqttClient("tcp://" + broker + ":" + port,
                clientid,
                persistence);
        MqttConnectionOptions options = new MqttConnectionOptions();
        // A clean start means the broker keeps no subscriptions across connections, which is why
        // connectComplete re-subscribes every time.
        options.setCleanStart(true);
        options.setAutomaticReconnect(true);
        options.setKeepAliveInterval(30);
        options.setConnectionTimeout(10);
        options.setUserName(username);
        // String.getBytes() with no argument encodes the password in the platform default charset.
        options.setPassword(password.getBytes());

        // The callback is registered before connecting so that connectComplete also fires for the
        // first connection and sets up subscriptions then, not only after reconnects.
        client.setCallback(new org.eclipse.paho.mqttv5.client.MqttCallback() {
            @Override
            public void disconnected(MqttDisconnectResponse disconnectResponse) {
                XLog.i("local mqtt disconnected, exception->" + disconnectResponse.getReasonString());
            }

            @Override
            public void mqttErrorOccurred(MqttException exception) {

            }

            @Override
            public void messageArrived(String topic, MqttMessage message) {
                // Decodes the payload as UTF-8 and hands it to the worker pool, which keeps the
                // MQTT callback thread free. Exceptions thrown by the handler are logged there and
                // do not reach the client.
                if (callback != null) {
                    BlockedThreadPool.getBlockedThreadPool().submit(() -> {
                        try {
                            callback.onRecMqttMessage(topic, new String(message.getPayload(), StandardCharsets.UTF_8));
                        } catch (Exception ex) {
                            XLog.e("rec local message arrived failure, exception->", ex);
                        }
                    });
                }
            }

            @Override
            public void deliveryComplete(IMqttToken token) {

            }

            @Override
            public void connectComplete(boolean reconnect, String serverURI) {
                XLog.i("local connect success, reconnect->" + reconnect + " serverURI->" + serverURI);
                // Runs on every successful connect, including automatic reconnects. Each of the
                // twelve topics is unsubscribed and then subscribed again. PROPERTIES_WRITE,
                // PROPERTIES_READ and FUNCTION_INVOKE resolve under the devices prefix, and the
                // rest resolve under the edge prefix.
                try {
                    //取消订阅所有的主题
                    unsubscribeTopic(edgeId, TopicType.PROPERTIES_WRITE);
                    unsubscribeTopic(edgeId, TopicType.PROPERTIES_READ);
                    unsubscribeTopic(edgeId, TopicType.FUNCTION_INVOKE);
                    unsubscribeTopic(edgeId, TopicType.DEVICES_SYNC_REPLY);
                    unsubscribeTopic(edgeId, TopicType.BUSINESS);
                    unsubscribeTopic(edgeId, TopicType.DEBUG);
                    unsubscribeTopic(edgeId, TopicType.SMARTCAR);
                    unsubscribeTopic(edgeId, TopicType.OTHERS);
                    unsubscribeTopic(edgeId, TopicType.OTHERS_INFO_REPLY);
                    unsubscribeTopic(edgeId, TopicType.RULEENGINE);
                    unsubscribeTopic(edgeId, TopicType.RULEENGINE_INFO_REPLY);
                    unsubscribeTopic(edgeId, TopicType.RULEENGINE_UPLOAD_REPLY);
                    //重新订阅这些主题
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

                } catch (Exception e) {
                    // One failing unsubscribe or subscribe call skips every call after it in the
                    // try block. The failure is only logged, and the downstream connectComplete
                    // notification below still runs.
                    try {
                        XLog.e("real local mqtt topic failured, exception->", e);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                // Forwarded after the subscription attempt, so the listener is told only once the
                // topics have been tried.
                if (callback != null) {
                    callback.connectComplete(reconnect, serverURI);
                }
            }

            @Override
            public void authPacketArrived(int reasonCode, MqttProperties properties) {

            }
        });

        // With the MQTT 5 receive maximum set to 5, the broker may have at most five
        // unacknowledged QoS 1/2 messages in flight to this client.
        options.setReceiveMaximum(5);
        // Blocks until connected or throws, so open() fails without starting the drain task when
        // the first connect fails.
        IMqttToken iMqttToken = client.connectWithResult(options);
        XLog.i("broker: "+broker+" Connected");
        XLog.i("broker available ability, retain is available: " + iMqttToken.getResponseProperties().isRetainAvailable());
        XLog.i("broker available ability, shared subscription is available: " + iMqttToken.getResponseProperties().isSharedSubscriptionAvailable());

        // Started only after a successful connect. Each call to open() starts one drain task bound
        // to the client instance created here.
        startTask();
    }

    /**
     * Disconnects only when connected, then releases the client. Calling it with no client does
     * nothing.
     */
    public void close() {
        if (client != null){

            try {
                if (client.isConnected()) {
                    client.disconnect();
                }
                client.close();
                // Nulling the field ends the drain loop started for this client, because its
                // identity check no longer matches.
                client = null;
            } catch (MqttException e) {
                XLog.e("close local mqtt exception ",e);
            }
            XLog.i("local Disconnected");
        }
    }

    /**
     * Setters return this for chaining. Values take effect only on the next open().
     */
    public LCMqtt5Client setBroker(String broker) {
        this.broker = broker;
        return this;
    }

    public LCMqtt5Client setPort(String port) {
        this.port = port;
        return this;
    }

    public LCMqtt5Client setClientid(String clientid) {
        this.clientid = clientid;
        return this;
    }

    public LCMqtt5Client setUsername(String username) {
        this.username = username;
        return this;
    }

    public LCMqtt5Client setPassword(String password) {
        this.password = password;
        return this;
    }

    /**
     * Can be swapped at any time. Inbound messages read the field when they arrive.
     */
    public LCMqtt5Client setCallback(MqttCallback callback) {
        this.callback = callback;
        return this;
    }

    /**
     * Subscribes to a single topic, for example PROPERTIES_WRITE with id "E1" gives
     * "reallinkiot/devices/E1/properties/write". A broker error propagates as MqttException.
     */
    private void subscribeTopic(String id, TopicType type) throws MqttException {

        StringBuilder builder = new StringBuilder();
        // Eleven per-device types choose the devices prefix. Any other type reaches the final else
        // and uses the edge prefix.
        if (type.equals(TopicType.PROPERTIES_REPORT)) {
            builder.append(devicesTopic);
        } else if (type.equals(TopicType.PROPERTIES_WRITE)) {
            builder.append(devicesTopic);
        } else if (type.equals(TopicType.PROPERTIES_WRITE_REPLY)) {
            builder.append(devicesTopic);
        } else if (type.equals(TopicType.PROPERTIES_READ)) {
            builder.append(devicesTopic);
        } else if (type.equals(TopicType.PROPERTIES_READ_REPLY)) {
            builder.append(devicesTopic);
        } else if (type.equals(TopicType.FUNCTION_INVOKE)) {
            builder.append(devicesTopic);
        } else if (type.equals(TopicType.FUNCTION_INVOKE_REPLY)) {
            builder.append(devicesTopic);
        } else if (type.equals(TopicType.EVENT_REPORT)) {
            builder.append(devicesTopic);
        } else if (type.equals(TopicType.EVENT_REPORT_REPLY)) {
            builder.append(devicesTopic);
        } else if (type.equals(TopicType.ONLINE)) {
            builder.append(devicesTopic);
        } else if (type.equals(TopicType.OFFLINE)) {
            builder.append(devicesTopic);
        } else {
            // For example BUSINESS with id "E1" becomes "reallinkiot/edge/E1/business".
            builder.append(edgeTopic);
        }

        builder.append(id);
        builder.append(getTopicTypeStr(type));

        // Built with the topic-only MqttSubscription constructor, so the QoS and options are the
        // library defaults.
        MqttSubscription[] subscriptions = new MqttSubscription[1];
        subscriptions[0] = new MqttSubscription(builder.toString());
        client.subscribe(subscriptions);
        XLog.i("local subscribe: " + builder + " id->" + id);
    }

    /**
     * Builds the topic exactly as subscribeTopic does, so that each unsubscribe matches the
     * subscription it removes.
     */
    private void unsubscribeTopic(String id,TopicType type) throws MqttException {
        StringBuilder builder = new StringBuilder();
        if (type.equals(TopicType.PROPERTIES_REPORT)) {
            builder.append(devicesTopic);
        } else if (type.equals(TopicType.PROPERTIES_WRITE)) {
            builder.append(devicesTopic);
        } else if (type.equals(TopicType.PROPERTIES_WRITE_REPLY)) {
            builder.append(devicesTopic);
        } else if (type.equals(TopicType.PROPERTIES_READ)) {
            builder.append(devicesTopic);
        } else if (type.equals(TopicType.PROPERTIES_READ_REPLY)) {
            builder.append(devicesTopic);
        } else if (type.equals(TopicType.FUNCTION_INVOKE)) {
            builder.append(devicesTopic);
        } else if (type.equals(TopicType.FUNCTION_INVOKE_REPLY)) {
            builder.append(devicesTopic);
        } else if (type.equals(TopicType.EVENT_REPORT)) {
            builder.append(devicesTopic);
        } else if (type.equals(TopicType.EVENT_REPORT_REPLY)) {
            builder.append(devicesTopic);
        } else if (type.equals(TopicType.ONLINE)) {
            builder.append(devicesTopic);
        } else if (type.equals(TopicType.OFFLINE)) {
            builder.append(devicesTopic);
        } else {
            builder.append(edgeTopic);
        }

        builder.append(id);
        builder.append(getTopicTypeStr(type));

        client.unsubscribe(builder.toString());
        XLog.i("local unsubscribe: " + builder + " id->" + id);
    }

    /**
     * Enqueues the message for the drain task and does not publish directly. When the client is
     * null or not connected at the time of the call, the message is silently discarded. The id is
     * always this instance's edgeId.
     */
    public void publishMessage(TopicType type, String data) {
        if (client != null && client.isConnected()) {
            contents.add(new Content(type, edgeId, data));
        }
    }

    /**
     * Queue entry. Lombok generates accessors plus an all-args constructor taking type, id and
     * content in that order.
     */
    @Data
    @AllArgsConstructor
    public static class Content {
        private TopicType type;
        private String id;
        private String content;
    }

    /**
     * Maps a topic type to its suffix with a leading slash. A constant that no case matches keeps
     * the "//" default, and a null type makes the switch throw NullPointerException.
     */
    public String getTopicTypeStr(TopicType type) {
        String topicType = "//";
        switch (type) {
            case PROPERTIES_REPORT:
                topicType = "/properties/report";
                break;
            case PROPERTIES_WRITE:
                topicType = "/properties/write";
                break;
            case PROPERTIES_WRITE_REPLY:
                topicType = "/properties/write/reply";
                break;
            case PROPERTIES_READ:
                topicType = "/properties/read";
                break;
            case PROPERTIES_READ_REPLY:
                topicType = "/properties/read/reply";
                break;
            case FUNCTION_INVOKE:
                topicType = "/function/invoke";
                break;
            case FUNCTION_INVOKE_REPLY:
                topicType = "/function/invoke/reply";
                break;
            case EVENT_REPORT:
                topicType = "/event/report";
                break;
            case EVENT_REPORT_REPLY:
                topicType = "/event/report/reply";
                break;
            case ONLINE:
                topicType = "/online";
                break;
            case OFFLINE:
                topicType = "/offline";
                break;
            case UPGRADE:
                topicType = "/upgrade";
                break;
            case UPGRADE_PROGRESS:
                topicType = "/software/upgrade/progress";
                break;
            case SYSTEM_STAGE:
                topicType = "/system/stage";
                break;
            case SYSTEM_STATE:
                topicType = "/systemstate/sync";
                break;
            case DEVICES_SYNC:
                topicType = "/devices/sync";
                break;
            case BUSINESS:
                topicType = "/business";
                break;
            case BUSINESS_REPLY:
                topicType = "/business/reply";
                break;
            case DEVICES_SYNC_REPLY:
                topicType = "/devices/sync/reply";
                break;
            case DEBUG:
                topicType = "/debug";
                break;
            case DEBUG_REPLY:
                topicType = "/debug/reply";
                break;
            case SMARTCAR:
                topicType = "/smartcar";
                break;
            case SMARTCAR_REPLY:
                topicType = "/smartcar/reply";
                break;
            case OTHERS:
                topicType = "/others";
                break;
            case OTHERS_REPLY:
                topicType = "/others/reply";
                break;
            case OTHERS_INFO:
                topicType = "/others/info";
                break;
            case OTHERS_INFO_REPLY:
                topicType = "/others/info/reply";
                break;
            case RECOVER_OFFLINE:
                topicType = "/others/recover";
                break;
            case RULEENGINE:
                topicType = "/ruleengine";
                break;
            case RULEENGINE_REPLY:
                topicType = "/ruleengine/reply";
                break;
            case RULEENGINE_INFO:
                topicType = "/ruleengine/info";
                break;
            case RULEENGINE_INFO_REPLY:
                topicType = "/ruleengine/info/reply";
                break;
            case RULEENGINE_UPLOAD:
                topicType = "/ruleengine/upload";
                break;
            case RULEENGINE_UPLOAD_REPLY:
                topicType = "/ruleengine/upload/reply";
                break;
        }
        return topicType;
    }

    /**
     * Polls the queue every 200 ms on a pool thread and publishes at most one message per pass.
     * That caps throughput at about five messages per second per client.
     */
    private void startTask() {
        // Captures this client so the loop stops once close() nulls the field or a later open()
        // replaces it, even if messages are still queued.
        MqttClient own = client;
        BlockedThreadPool.getBlockedThreadPool().submit(() -> {
            // 客户端关闭或被新的客户端替换后结束
            while (client == own) {
                // While disconnected, entries stay queued and are sent in order after the
                // connection returns. This differs from publishMessage, which drops messages
                // offered while disconnected.
                if (contents.size() != 0 && client.isConnected()) {
                    Content content = contents.removeFirst();
                    StringBuilder builder = new StringBuilder();
                    if (content.type.equals(TopicType.PROPERTIES_REPORT)) {
                        builder.append(devicesTopic);
                    } else if (content.type.equals(TopicType.PROPERTIES_WRITE)) {
                        builder.append(devicesTopic);
                    } else if (content.type.equals(TopicType.PROPERTIES_WRITE_REPLY)) {
                        builder.append(devicesTopic);
                    } else if (content.type.equals(TopicType.PROPERTIES_READ)) {
                        builder.append(devicesTopic);
                    } else if (content.type.equals(TopicType.PROPERTIES_READ_REPLY)) {
                        builder.append(devicesTopic);
                    } else if (content.type.equals(TopicType.FUNCTION_INVOKE)) {
                        builder.append(devicesTopic);
                    } else if (content.type.equals(TopicType.FUNCTION_INVOKE_REPLY)) {
                        builder.append(devicesTopic);
                    } else if (content.type.equals(TopicType.EVENT_REPORT)) {
                        builder.append(devicesTopic);
                    } else if (content.type.equals(TopicType.EVENT_REPORT_REPLY)) {
                        builder.append(devicesTopic);
                    } else if (content.type.equals(TopicType.ONLINE)) {
                        builder.append(devicesTopic);
                    } else if (content.type.equals(TopicType.OFFLINE)) {
                        builder.append(devicesTopic);
                    } else {
                        builder.append(edgeTopic);
                    }

                    // The topic is assembled like the subscription topics, for example
                    // PROPERTIES_REPORT with id "E1" gives
                    // "reallinkiot/devices/E1/properties/report".
                    builder.append(content.id).append(getTopicTypeStr(content.type));
                    MqttMessage message = new MqttMessage(content.content.getBytes(StandardCharsets.UTF_8));
                    // QoS 0 means a message the broker never receives is not retried. A publish
                    // exception is logged, and the entry has already been removed from the queue.
                    message.setQos(0);
                    try {
                        client.publish(builder.toString(), message);
                    } catch (Exception ex) {
                        XLog.i("publish message failure, exception->", ex);
                    }
                }

                // An interrupt is only printed. The loop keeps running until the client identity
                // changes.
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
