/*
 * Receives the dog client's incoming messages, decoded, with their topics, and a notice after each
 * completed connection.
 */
package com.jalnedex.edgehvac.core.server.dog;

public interface DogMqttCallback {
    void onRecMqttMessageOnDog(String topic, String receiveContent);
    void connectCompleteOnDog(boolean reconnect, String serverURI);
}
