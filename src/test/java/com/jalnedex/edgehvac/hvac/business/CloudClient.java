/*
 * Connects a Paho MQTT client to the local broker and records every message under reallinkiot/ as
 * a topic and UTF-8 payload pair. Tests use it both to send to the gateway's edge and devices
 * topics and to wait for what the gateway publishes. Messages are matched by the topic suffix that
 * follows the gateway id. count and await scan every message since connect, so a message that
 * arrived before the call still matches. received is a CopyOnWriteArrayList because Paho's
 * callback thread appends to it while test threads iterate over it.
 */
package com.jalnedex.edgehvac.hvac.business;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

/**
 * The cloud's side of the gateway's MQTT topics, as a test drives them: it sends on reallinkiot/edge|devices/<id>/...
 * and keeps every message the gateway publishes.
 */
public class CloudClient {
    private final MqttClient client;
    private final String gatewayId;
    /**
     * Each entry is {topic, payload}; the list only grows for the life of the client.
     */
    private final List<String[]> received = new CopyOnWriteArrayList<>();

    public CloudClient(int brokerPort, String gatewayId) throws Exception {
        this.gatewayId = gatewayId;
        client = new MqttClient("tcp://127.0.0.1:" + brokerPort, "cloud-test", new MemoryPersistence());
        client.connect();
        // Subscribing at construction, before any test sends, means the gateway's startup
        // publishes are kept too.
        client.subscribe("reallinkiot/#", (topic, message) -> received.add(new String[]{topic, new String(message.getPayload(), StandardCharsets.UTF_8)}));
    }

    public void toEdge(String suffix, String json) throws Exception {
        // Sent with QoS 1 and not retained, so only clients subscribed at the time of sending get
        // it.
        client.publish("reallinkiot/edge/" + gatewayId + suffix, json.getBytes(StandardCharsets.UTF_8), 1, false);
    }

    public void toDevices(String suffix, String json) throws Exception {
        client.publish("reallinkiot/devices/" + gatewayId + suffix, json.getBytes(StandardCharsets.UTF_8), 1, false);
    }

    public long count(String suffix) {
        return count(suffix, json -> true);
    }

    public long count(String suffix, Predicate<JsonNode> matches) {
        // The suffix must directly follow the gateway id, so "/online" does not match
        // "/online/reply" topics.
        return received.stream().filter(message -> message[0].endsWith(gatewayId + suffix)).filter(message -> {
            try {
                return matches.test(new ObjectMapper().readTree(message[1]));
            } catch (Exception e) {
                // A payload that is not JSON counts as non-matching instead of failing the count.
                return false;
            }
        }).count();
    }

    /**
     * @return the first message on a topic ending with suffix whose JSON matches, waiting up to 60 s for it
     */
    public JsonNode await(String suffix, Predicate<JsonNode> matches) throws Exception {
        long deadline = System.currentTimeMillis() + 60000;
        while (System.currentTimeMillis() < deadline) {
            // Scans from the oldest message, so it returns the earliest match; tests pass unique
            // messageIds so that an earlier reply is not matched. Unlike count, a payload that is
            // not JSON makes readTree throw out of await.
            for (String[] message : received) {
                if (message[0].endsWith(gatewayId + suffix)) {
                    JsonNode json = new ObjectMapper().readTree(message[1]);
                    if (matches.test(json)) {
                        return json;
                    }
                }
            }
            Thread.sleep(200);
        }
        throw new AssertionError("no " + suffix + " as expected in " + received.size() + " messages");
    }

    public static void awaitTrue(java.util.function.BooleanSupplier condition) throws InterruptedException {
        awaitTrue(60, condition);
    }

    public static void awaitTrue(int seconds, java.util.function.BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + seconds * 1000L;
        // The condition is checked before the first sleep and again after each 200 ms wait. It
        // fails only once the deadline has passed with the condition still false.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("condition not met in " + seconds + " s");
            }
            Thread.sleep(200);
        }
    }
}
