/*
 * Groups app settings, MQTT connection settings and a list of subscription strings into one
 * configuration object.
 */
package com.app.devlib.models;

import com.app.devlib.base.BaseBean;

import java.util.List;

public class AppConfigBean extends BaseBean {
    public AppConfBean appConf;
    public MqttConfBean mqttConf;
    public List<String> subscriptions;
}
