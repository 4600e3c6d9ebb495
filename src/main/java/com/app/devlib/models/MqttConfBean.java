/*
 * MQTT broker settings: domain, port and QoS level, with the last two as ints.
 */
package com.app.devlib.models;

import com.app.devlib.base.BaseBean;

public class MqttConfBean extends BaseBean {
    /**
     * "port": 1883,
     * "qos": 0
     */

    public String domain;
    public int port;
    public int qos;


}
