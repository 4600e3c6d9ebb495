/*
 * Receives decoded MQTT messages and connect-complete notices from Mqtt5Client.
 */
package com.jalnedex.edgehvac.core.server.mqtt;

public interface MqttCallback {
    void onRecMqttMessage(String topic, String data);
    void connectComplete(boolean reconnected, String serverUri);
}
