/*
 * Singleton MQTT v5 client that connects to a broker, subscribes to the software, upgrade and
 * reset topics for its edge id, and publishes queued text messages. Configure it with the chained
 * setters, then call open, which drops any earlier connection, connects, and starts a background
 * publisher. publishMessage only enqueues; the publisher task takes messages off the shared deque
 * while connected. Incoming messages and connection completion are forwarded to the
 * DogMqttCallback.
 */
package com.jalnedex.edgehvac.core.server.dog;

import com.elvishew.xlog.XLog;
import com.jalnedex.edgehvac.core.server.mqtt.TopicType;
import com.jalnedex.edgehvac.core.server.thread.BlockedThreadPool;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedDeque;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import org.eclipse.paho.mqttv5.client.IMqttToken;
import org.eclipse.paho.mqttv5.client.MqttCallback;
import org.eclipse.paho.mqttv5.client.MqttClient;
import org.eclipse.paho.mqttv5.client.MqttConnectionOptions;
import org.eclipse.paho.mqttv5.client.MqttDisconnectResponse;
import org.eclipse.paho.mqttv5.client.persist.MemoryPersistence;
import org.eclipse.paho.mqttv5.common.MqttException;
import org.eclipse.paho.mqttv5.common.MqttMessage;
import org.eclipse.paho.mqttv5.common.MqttSubscription;
import org.eclipse.paho.mqttv5.common.packet.MqttProperties;
import org.eclipse.paho.mqttv5.common.packet.UserProperty;

public class DogMqtt5Client {
    /**
     * volatile so that the double-checked locking in getInstance publishes a fully constructed
     * object.
     */
    private static volatile DogMqtt5Client instance;
    private String broker = "";
    private String port = "";
    private String clientid = "";
    private String username = "";
    private String password = "";
    private String edgeId = "";
    /**
     * Every topic is this prefix, then an id, then a type suffix; for example id "e1" with UPGRADE
     * gives the prefix followed by "e1/upgrade".
     */
    private final String edgeTopic = "reallinkiot/edge/";
    private final List<UserProperty> userPropertys = new ArrayList<>();

    private MqttClient client = null;
    private DogMqttCallback callback = null;
    /**
     * Outgoing queue, filled by publishMessage, drained by the startTask loop, and cleared by
     * recoverMqtt.
     */
    private final ConcurrentLinkedDeque<Content> contents = new ConcurrentLinkedDeque<>();

    private boolean isReady = false;
    public boolean isReady(){
        return isReady;
    }

    /**
     * Double-checked locking: the lock is taken only while the instance is still null.
     */
    public static DogMqtt5Client getInstance(){
        if (instance == null){
            synchronized (DogMqtt5Client.class){
                if (instance == null){
                    instance = new DogMqtt5Client();
                }
            }
        }
        return instance;
    }
    public void open() throws MqttException {
        // Closes any existing client first so that a repeated open replaces it.
        close();
        initMqtt();
        startTask();
    }

    private void initMqtt() throws MqttException {
        client = new MqttClient(broker + ":" + port, clientid, new MemoryPersistence());
        MqttConnectionOptions connOpts = new MqttConnectionOptions();
        // Clean start with automatic reconnect off: a lost connection stays down until recoverMqtt
        // or open runs, and subscriptions are made again in connectComplete.
        connOpts.setCleanStart(true);
        connOpts.setAutomaticReconnect(false);
        connOpts.setKeepAliveInterval(30);
        connOpts.setConnectionTimeout(10);
        connOpts.setUserName(username);
        connOpts.setPassword(password.getBytes());
        // The callback is set before connecting so that connectComplete fires for this connection
        // and subscribes the topics.
        client.setCallback(mqttCallback);
        // Blocks until connected or until the 10-second timeout; a failure reaches open or
        // recoverMqtt as an MqttException.
        client.connectWithResult(connOpts);
        XLog.i("(dog)broker: "+broker+" Connected");
    }
    public DogMqtt5Client setBroker(String broker) {
        this.broker = broker;
        return this;
    }

    public DogMqtt5Client setPort(String port) {
        this.port = port;
        return this;
    }

    public DogMqtt5Client setClientid(String clientid) {
        this.clientid = clientid;
        return this;
    }

    public DogMqtt5Client setUsername(String username) {
        this.username = username;
        return this;
    }

    public DogMqtt5Client setPassword(String password) {
        this.password = password;
        return this;
    }

    public DogMqtt5Client setCallback(DogMqttCallback callback) {
        this.callback = callback;
        return this;
    }

    public DogMqtt5Client setEdgeId(String edgeId) {
        this.edgeId = edgeId;
        return this;
    }

    /**
     * Polls every 100 ms and publishes at most one message per pass, about ten per second at most.
     * While disconnected, queued messages wait until a reconnect, or until recoverMqtt clears
     * them.
     */
    private void startTask(){
        BlockedThreadPool.getBlockedThreadPool().submit(() -> {
            // noinspection InfiniteLoopStatement
            while (true){
                try {
                    if (client != null && client.isConnected()) {
                        Content content = null;
                        // The size check avoids the NoSuchElementException that removeFirst throws
                        // on an empty deque.
                        if(contents.size() != 0) content = contents.removeFirst();
                        if (content != null){
                            StringBuilder topic = new StringBuilder().append(edgeTopic).append(content.id).append(getTopicTypeStr(content.type));
                            MqttMessage message = new MqttMessage(content.content.getBytes(StandardCharsets.UTF_8));
                            message.setQos(content.qos);
                            MqttProperties props = new MqttProperties();
                            if (!userPropertys.isEmpty()) props.setUserProperties(userPropertys);
                            message.setProperties(props);
                            // client is checked again because close may have set it to null in the
                            // meantime.
                            if (client != null){
                                client.publish(topic.toString(), message);
                            }
                        }
                    }
                }catch (Exception e){
                    XLog.e("(dog)publish message failure, exception->", e);
                }
                try {
                    //noinspection BusyWait
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void subscribeTopic(String mac, TopicType type) throws MqttException {
        StringBuilder topic = new StringBuilder();
        topic.append(edgeTopic);
        topic.append(mac);
        topic.append(getTopicTypeStr(type));
        MqttSubscription[] subscriptions = new MqttSubscription[]{
                new MqttSubscription(topic.toString())
        };
        client.subscribe(subscriptions);
        XLog.i("(dog)subscribe: " + topic + " id->" + mac);
    }

    public void close(){
        if (client != null){
            try {
                // If disconnect throws, client is left as it is and the error is logged.
                client.disconnect();
                client = null;
            } catch (MqttException exception){
                XLog.e("(dog)close mqtt exception ", exception);
            }
            XLog.i("(dog)Disconnected");
        }
    }

    private void unsubscribeTopic(String mac, TopicType type) throws MqttException {
        StringBuilder topic = new StringBuilder();
        topic.append(edgeTopic);
        topic.append(mac);
        topic.append(getTopicTypeStr(type));
        client.unsubscribe(topic.toString());
        XLog.i("(dog)unsubscribe: " + topic + " id->" + mac);
    }

    /**
     * Maps a topic type to its topic suffix; types with no case get "//".
     */
    public String getTopicTypeStr(TopicType type){
        return switch (type){
            case SOFTWARE -> "/software";
            case SOFTWARE_REPLY -> "/software/reply";
            case UPGRADE -> "/upgrade";
            case RESET -> "/reset";
            default -> "//";
        };
    }

    public void publishMessage(TopicType type, String id, String content, int qos){
        // Messages offered while disconnected are dropped, not queued.
        if (client != null && client.isConnected()) {
            // A null id falls back to this edge's own id.
            if (id == null) id = edgeId;
            contents.add(new Content(type, id, content, qos));
        }
    }

    /**
     * Acts only when there is no connected client: it clears pending messages, then reconnects. It
     * starts no new publisher task and relies on the one started by open.
     */
    public void recoverMqtt(){
        if (client == null || !client.isConnected()){
            try {
                contents.clear();
                close();
                initMqtt();
                XLog.i("(dog)re init mqtt client success");
            }catch (Exception e){
                XLog.e("(dog)re init mqtt client failure, exception->", e);
            }
        }
    }

    private final MqttCallback mqttCallback = new MqttCallback(){
        @Override
        public void disconnected(MqttDisconnectResponse disconnectResponse) {
            // Only logs; with automatic reconnect off, reconnecting is left to recoverMqtt.
            XLog.i("(dog)mqtt disconnected, exception->" + disconnectResponse.getReasonString());
        }

        @Override
        public void mqttErrorOccurred(MqttException exception) {
        }

        @Override
        public void messageArrived(String topic, MqttMessage message) {
            // The payload is decoded as UTF-8 and handed to callback on a pool thread, outside the
            // client's callback thread.
            if (callback != null){
                BlockedThreadPool.getBlockedThreadPool().submit(() -> {
                    try {
                        callback.onRecMqttMessageOnDog(topic, new String(message.getPayload(), StandardCharsets.UTF_8));
                    } catch (Exception e) {
                        XLog.e("(dog)rec message arrived failure, exception->", e);
                    }
                });
            }
        }

        @Override
        public void deliveryComplete(IMqttToken token) {
        }

        @Override
        public void connectComplete(boolean reconnect, String serverURI) {
            isReady = true;
            try {
                // 1.订阅软件
                unsubscribeTopic(edgeId, TopicType.SOFTWARE);
                subscribeTopic(edgeId, TopicType.SOFTWARE);
                // 2.订阅升级
                unsubscribeTopic(edgeId, TopicType.UPGRADE);
                subscribeTopic(edgeId, TopicType.UPGRADE);
                // 3.订阅重置
                unsubscribeTopic(edgeId, TopicType.RESET);
                subscribeTopic(edgeId, TopicType.RESET);

                if (callback != null){
                    callback.connectCompleteOnDog(reconnect, serverURI);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void authPacketArrived(int reasonCode, MqttProperties properties) {
        }
    };

    /**
     * One queued outgoing message: topic type, id for the topic path, text payload, and QoS.
     * Lombok generates the accessors, equality and the all-fields constructor.
     */
    @Setter
    @Getter
    @ToString
    @EqualsAndHashCode
    @AllArgsConstructor
    public static class Content{
        private TopicType type;
        private String id;
        private String content;
        private int qos;
    }
}
