/*
 * Singleton that binds the MQTT service, holds the topic templates and the box list, and turns
 * broker events into EventBus posts. open copies the static credentials into MqttService, binds
 * the service through a MyServiceConnection that carries this object as the callback, and
 * registers on EventBus; close unbinds, destroys the service and unregisters. When the service
 * reports a connect, its reference is kept and the topics are unsubscribed and then subscribed
 * again. In each topic, '+' is replaced by the selected device number or, for boxes whose master
 * matches it, by each box's edgeNo. Incoming JSON is parsed into MQTTMsgBean and reposted only
 * while the app is in the foreground.
 */
package com.app.devlib.util.mqtt;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.app.devlib.app.App;
import com.app.devlib.biz.SystemBiz;
import com.app.devlib.event.MqttMsgEvent;
import com.app.devlib.event.StringEvent;
import com.app.devlib.models.BoxBean;
import com.app.devlib.models.MQTTMsgBean;
import com.app.devlib.models.MqttConfBean;
import com.app.devlib.util.AppData;
import com.app.devlib.util.Utils;
import com.elvishew.xlog.XLog;

import java.util.List;
import java.util.Objects;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MqttBiz implements IMqttCallBack {

    private Context context = null;

    /**
     * Read directly by both subscription passes, so setBoxs must be called before the first
     * connect callback.
     */
    private List<BoxBean> boxs;

    /**
     * Volatile so that the double-checked locking in getInstance never hands another thread a
     * partly built instance.
     */
    private static volatile MqttBiz instance = null;

    /**
     * Set only by onConnectSuccess and cleared by close; while it is null, subscribe and
     * unsubscribe calls do nothing.
     */
    private MqttService service = null;

    /**
     * Static credentials that open copies into MqttService; updateMqttParams keeps both copies in
     * step.
     */
    public static String username;
    public static String password;

    /**
     * One event object is reused for every received message instead of a new one per post.
     */
    private static final MqttMsgEvent event = new MqttMsgEvent();

    /**
     * Topic templates containing '+'; if they are null or empty at connect time, onConnectSuccess
     * loads the app config first.
     */
    public static List<String> subscriptions;

    /**
     * Broker domain and port, read by MqttService.init; they must be set before open, because init
     * dereferences them.
     */
    public static MqttConfBean mqttConf;

    /**
     * 构造函数
     */
    private MqttBiz() {

    }

    /**
     * Returns this so the call can be chained after getInstance.
     */
    public MqttBiz setBoxs(List<BoxBean> boxs) {
        this.boxs = boxs;

        return this;
    }

    /**
     * 获取单例对象
     */
    public static MqttBiz getInstance() {

        // The first check avoids locking once the instance exists; the second, made under the
        // class lock, stops two threads that both saw null from creating two instances.
        if (null == instance) {
            synchronized (MqttBiz.class) {
                if (null == instance) {
                    instance = new MqttBiz();
                }
            }
        }

        return instance;
    }

    private MyServiceConnection myServiceConnection = null;

    public boolean open(Context context) {

        // Returns true without binding when a credential is empty or a binding already exists, so
        // a repeated open is a no-op.
        if (TextUtils.isEmpty(username) || TextUtils.isEmpty(password) || null != myServiceConnection) {

            XLog.e("open failured, username->" + username + " service->" + myServiceConnection);

            return true;
        }

        this.context = context;

        // Passed through static fields because the service reads them in its own onCreate/init,
        // not from the Intent.
        MqttService.userName = username;
        MqttService.passWord = password;

        myServiceConnection = new MyServiceConnection();
        // Once bound, the connection hands this object to the service, which is how broker events
        // reach the IMqttCallBack methods below.
        myServiceConnection.setIGetMessageCallBack(this);

        // BIND_AUTO_CREATE creates the service if needed, so its onCreate starts the first
        // connect.
        boolean isOpen = context.bindService(new Intent(context, MqttService.class), myServiceConnection, Context.BIND_AUTO_CREATE);

        if (!isOpen) {
            return isOpen;
        }

        // Registration happens only after a successful bind and lets onMessageEvent receive
        // foreground and background events.
        EventBus.getDefault().register(this);

        XLog.i("mqttbiz open success username->" + username);

        return isOpen;

    }

    public void close() {

        // Guarded on the connection, so calling close before open or a second time only logs.
        if (myServiceConnection != null) {
            this.context.unbindService(myServiceConnection);
            // The service's onDestroy is also called directly, releasing the client and the
            // scheduler in addition to the unbind.
            if (service != null)
                service.onDestroy();
            service = null;
            myServiceConnection = null;
            EventBus.getDefault().unregister(this);
        }

        XLog.i("mqttbiz close success");

    }

    /**
     * 更新Mqtt参数
     *
     * @param username
     * @param password
     */
    public void updateMqttParams(String username, String password) {

        // Only the stored values change; the live client keeps the old credentials until the
        // service runs init again.
        MqttBiz.username = username;
        MqttBiz.password = password;

        MqttService.userName = username;
        MqttService.passWord = password;
    }

    /**
     * 订阅主题
     */
    public void subscribeTopics() {

        if (null == subscriptions || subscriptions.isEmpty())
            return;

        // Any exception, for example from a null boxs list, is printed and ends the pass without
        // reaching the caller.
        try {

            for (String topic : subscriptions) {
                // For example, template 'a/+/b' with selected device 'D1' becomes 'a/D1/b'.
                topic = topic.replace("+", App.selectBoxDeviceNo);

                subscribeTopic(topic);
            }

            // Second pass: for each box whose master equals the selected device, every template
            // except those ending in systemstate/sync is subscribed with that box's edgeNo in
            // place of '+'.
            for (BoxBean box : boxs) {

                if (!Objects.equals(App.selectBoxDeviceNo, box.master))
                    continue;

                for (String tmp : subscriptions) {
                    if (tmp.endsWith("systemstate/sync"))
                        continue;

                    String topic = tmp.replace("+", box.edgeNo);

                    subscribeTopic(topic);
                }

            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * 订阅主题
     */
    private void subscribeTopic(String topic) {
        // Skipped until onConnectSuccess has stored the service.
        if (service == null) {

            return;
        }

        service.subscribeTopic(topic);
    }

    /**
     * 取消订阅主题
     */
    public void unSubscribeTopics() {

        if (null == subscriptions || subscriptions.isEmpty())
            return;

        for (String topic : subscriptions) {

            // In this first pass, empty templates are skipped, and so is every template when no
            // device is selected.
            if (TextUtils.isEmpty(topic)
                    || TextUtils.isEmpty(App.selectBoxDeviceNo))
                continue;

            topic = topic.replace("+", App.selectBoxDeviceNo);

            unSubscribeTopic(topic);

        }

        // This method has no try, so exceptions here propagate to the caller; onConnectSuccess
        // catches them.
        for (BoxBean box : boxs) {

            if (!Objects.equals(App.selectBoxDeviceNo, box.master))
                continue;

            for (String tmp : subscriptions) {
                if (tmp.endsWith("systemstate/sync"))
                    continue;

                String topic = tmp.replace("+", box.edgeNo);
                unSubscribeTopic(topic);
            }

        }
    }

    /**
     * 取消订阅主题
     */
    private void unSubscribeTopic(String topic) {

        if (service == null) {

            return;
        }

        service.unSubscribeTopic(topic);
    }

    /**
     * 监听app前台后台转化事件
     *
     * @param event
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onMessageEvent(StringEvent event) {

        // Runs on a background thread. FOREGROUND reposts a RECONNECT event for other subscribers;
        // BACKGROUND is only logged.
        if (event.getTitle().equals(StringEvent.FOREGROUND)) {
            XLog.i("app in foreground");

            EventBus.getDefault().post(new StringEvent().setTitle(StringEvent.RECONNECT));

        }

        if (event.getTitle().equals(StringEvent.BACKGROUND)) {
            XLog.i("app in background");

        }
    }

    /**
     * 接收到消息
     *
     * @param topic
     * @param msg
     */
    @Override
    public void onRecMessage(String topic, String msg) {

        try {

            // A payload that cannot be parsed, including one that makes Gson return null, is
            // dropped by the catch below.
            MQTTMsgBean mqttMsgBean = SystemBiz.gson.fromJson(msg, MQTTMsgBean.class);
            mqttMsgBean.topic = topic;

            // Messages that arrive while the app is in the background are discarded, not queued.
            if (Utils.isAppForeground(context)) {
                EventBus.getDefault().post(event.setData(mqttMsgBean));
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * 连接失落回调
     */
    @Override
    public void onConnectLost() {

        try {
            // The disconnect is posted both as a StringEvent and as the bare string constant, so
            // subscribers of either type are notified.
            EventBus.getDefault().post(new StringEvent().setTitle(StringEvent.DISCONNECT));
            EventBus.getDefault().post(StringEvent.DISCONNECT);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 连接成功回调
     */
    @Override
    public void onConnectSuccess(MqttService service, boolean isCompleted) {

        // Stored before the try so that the subscription passes below, and any later ones, can
        // reach the service.
        this.service = service;

        try {

            XLog.i("onConnectSuccess");

            if (null != subscriptions && !subscriptions.isEmpty()) {

                // Each connect runs an unsubscribe pass and then a subscribe pass over the same
                // topics, then announces RECONNECT in both event forms.
                unSubscribeTopics();
                subscribeTopics();
                EventBus.getDefault().post(new StringEvent().setTitle(StringEvent.RECONNECT));
                EventBus.getDefault().post(StringEvent.RECONNECT);

            } else {

                // With no templates yet, the app config is fetched and the same sequence runs in
                // its callback; its passes do work only if subscriptions has been filled by then.
                SystemBiz.getAppConfig(context, (status, text, bean) -> {

                    // A null bean leaves AppData.appConf unchanged, but the passes and the
                    // RECONNECT posts still run.
                    if (null != bean)
                        AppData.appConf = bean.appConf;

                    unSubscribeTopics();
                    subscribeTopics();

                    /* 通知其他页面开始监听 */
                    EventBus.getDefault().post(new StringEvent().setTitle(StringEvent.RECONNECT));
                    EventBus.getDefault().post(StringEvent.RECONNECT);
                });

            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

}
