/*
 * Callback contract through which the MQTT service reports incoming messages, lost connections and
 * successful connects.
 */
package com.app.devlib.util.mqtt;

/**
 * Mqtt回调
 */
public interface IMqttCallBack {
    void onRecMessage(String topic, String msg);  //消息接收回调

    void onConnectLost();  //连接失落回调

    void onConnectSuccess(MqttService service, boolean isCompleted);  //连接成功回调
}
