/*
 * MQTT message model. The topic-suffix constants name the message kinds: property report, write
 * reply, online and offline, connection and system-state sync. The fields hold the parsed payload,
 * and properties carries one key-value map while list carries a series of such maps.
 */
package com.app.devlib.models;

import com.app.devlib.base.BaseBean;
import com.google.gson.internal.LinkedTreeMap;

import java.util.ArrayList;

public class MQTTMsgBean extends BaseBean {
    public static final String TOPIC_SUFFIX_PROPERTIES_REPORT = "/properties/report";
    public static final String TOPIC_SUFFIX_PROPERTIES_WRITE_REPLY = "/properties/write/reply";
    public static final String TOPIC_SUFFIX_OTHERS = "/others/reply";
    public static final String TOPIC_SUFFIX_ONLINE = "/online";
    public static final String TOPIC_SUFFIX_OFFLINE = "/offline";
    public static final String TOPIC_SUFFIX_CONNECTED = "/connected";
    public static final String TOPIC_SUFFIX_DISCONNECTED = "/disconnected";
    public static final String TOPIC_SUFFIX_SYSTEMSTATE_SYNC = "/systemstate/sync";

    public String topic;
    public String type;
    public String deviceId;
    public String onlineAt;
    /**
     * Has the same type as the outer message, so one payload can wrap another of the same shape;
     * it stays null unless set.
     */
    public MQTTMsgBean content;
    public LinkedTreeMap<String, Object> properties;
    public ArrayList<LinkedTreeMap<String, Object>> list;

    //自定义
    public String scene;
    public String fanSpeed;
    public String mode;
    public boolean systemSwitch;
    public boolean enable;
}
