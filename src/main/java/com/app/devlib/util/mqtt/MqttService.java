/*
 * Android service that owns a Paho MqttAndroidClient, connects it with credentials and a broker
 * address taken from static fields, and relays broker events to one IMqttCallBack. onCreate
 * connects and starts a check that runs every 10 seconds. When the network is available, the app
 * is in the foreground and the client is disconnected, the check posts to a Handler, which
 * releases the old client and runs init again. Automatic reconnect is turned off, so this check is
 * the reconnect path. A successful connect turns on an offline buffer and reports the service to
 * the callback, which then handles the subscriptions.
 */
package com.app.devlib.util.mqtt;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.app.devlib.app.App;
import com.app.devlib.util.Utils;
import com.elvishew.xlog.XLog;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.eclipse.paho.android.service.MqttAndroidClient;
import org.eclipse.paho.client.mqttv3.DisconnectedBufferOptions;
import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;

public class MqttService extends Service {

    public static final String TAG = "MqttService";

    // Mqtt 登录用户名
    public static String userName;
    // Mqtt 密码
    public static String passWord;

    // Paho Android Mqtt Client
    private MqttAndroidClient client;
    // Mqtt 回调
    private IMqttCallBack mIMqttCallBack;

    /**
     * Single-thread scheduler for the reconnect check; onDestroy shuts it down and sets it to
     * null.
     */
    private ScheduledExecutorService pool = Executors.newScheduledThreadPool(1);

    /**
     * Created when the service is constructed, so it uses the main looper and the rebuild runs
     * there rather than on the scheduler thread.
     */
    private final Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            XLog.i("release old client and reinit new mqtt client");

            /* 异常客户端清除 */
            try {

                // Release failures are logged and ignored, so init below always creates a fresh
                // client.
                if (null != client) {
                    client.unregisterResources();
                    client.disconnect();
                    client = null;
                }
            } catch (Exception e) {
                e.printStackTrace();

                XLog.e("release old client failure, exception->", e);
            }

            init();
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();

        init();

        startTask();
    }

    /**
     * 启动定时任务
     */
    private void startTask() {

        Runnable runnable = () -> {

            boolean isConnectIsNormal = isConnectIsNormal();
            boolean isAppForeground = Utils.isAppForeground(this);

            // All three conditions must hold; for example, with a network and the app in the
            // foreground but isConnected() false, one empty message triggers a rebuild.
            if (isConnectIsNormal && isAppForeground && !client.isConnected()) {
                XLog.i("app in foreground and client disconnected");

                Message message = new Message();
                handler.sendMessage(message);
            }

        };
        // First run after 10 seconds, then every 10 seconds.
        this.pool.scheduleAtFixedRate(runnable, 10, 10, TimeUnit.SECONDS);
    }

    /**
     * 初始化client
     */
    private void init() {

        // Requires MqttBiz.mqttConf and passWord to be set; otherwise this method throws before it
        // connects.
        XLog.i("start init mqtt client username->" + userName);

        // 服务器地址（协议+地址+端口号）
        String uri = "tcp://" + MqttBiz.mqttConf.domain + ":" + MqttBiz.mqttConf.port;

        // ClientId
        String clientId = "mqttandroid_" + Utils.obtainVersionName(this) + "_" + App.androidId;
        // For example, version '1.2' and android id 'abc' give clientId 'mqttandroid_1.2_abc'.
        client = new MqttAndroidClient(this, uri, clientId);

        // Connection Options
        MqttConnectOptions options = new MqttConnectOptions();
        // 设置mqtt客户端回调
        client.setCallback(new RMqttCallback());
        // 设置CleanSession
        options.setCleanSession(true);
        // 自动重连
        options.setAutomaticReconnect(false);
        // 连接超时设置
        options.setConnectionTimeout(10);
        // 心跳包发送间隔
        options.setKeepAliveInterval(30);
        // 用户名
        options.setUserName(userName);
        // 密码
        options.setPassword(passWord.toCharArray());

        try {

            // Connect is asynchronous: RMqttActionListener handles success, while failure is only
            // logged, so recovery is left to the scheduled check.
            client.connect(options, null, new RMqttActionListener(this));

        } catch (MqttException e) {
            e.printStackTrace();

            Log.e(TAG, "client connect failure", e);
            XLog.e("init mqtt client failure, exception->", e);
        }

    }

    /**
     * 订阅主题
     *
     * @param topicName
     */
    public void subscribeTopic(String topicName) {

        // Does nothing while client is null; exceptions are printed, not thrown.
        if (null != client) {

            try {

                int qos = 0; // 指定qos为0
                client.subscribe(topicName, qos);

                XLog.i("subscribeTopic topic->" + topicName);

            } catch (MqttException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Mirrors subscribeTopic: skipped when client is null, and exceptions are only printed.
     */
    public void unSubscribeTopic(String topicName) {

        if (null != client) {

            try {


                client.unsubscribe(topicName);

                XLog.i("unSubscribeTopic topic->" + topicName);

            } catch (MqttException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new binder that only exposes this service instance.
        return new CustomBinder();
    }

    public class CustomBinder extends Binder {
        public MqttService getService() {
            return MqttService.this;
        }
    }

    /**
     * Set by MyServiceConnection after binding; events that arrive before then, or after onDestroy
     * clears it, are not forwarded.
     */
    public void setIGetMessageCallBack(IMqttCallBack iGetMessageCallBack) {
        mIMqttCallBack = iGetMessageCallBack;
    }

    /**
     * Forwards connection loss and the message payload as text to mIMqttCallBack; delivery
     * completions are only logged.
     */
    public class RMqttCallback implements MqttCallback {

        @Override
        public void connectionLost(Throwable cause) {
            XLog.i("connect mqtt lost");

            if (null != mIMqttCallBack) {
                mIMqttCallBack.onConnectLost();
            }

        }

        @Override
        public void messageArrived(String topic, final MqttMessage message) {

            if (null != mIMqttCallBack) {
                mIMqttCallBack.onRecMessage(topic, message.toString());
            }

        }

        @Override
        public void deliveryComplete(IMqttDeliveryToken asyncActionToken) {
            XLog.i("delivery Complete");

        }
    }

    /**
     * 判断网络是否正常
     *
     * @return
     */
    private boolean isConnectIsNormal() {

        // Reports only whether an active network exists and is available, not whether the broker
        // is reachable.
        ConnectivityManager connectivityManager = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();

        if (info != null && info.isAvailable()) {
            return true;
        }

        return false;
    }

    /**
     * Mqtt连接回调
     */
    public class RMqttActionListener implements IMqttActionListener {

        private final MqttService service;

        public RMqttActionListener(MqttService service) {
            this.service = service;
        }

        @Override
        public void onSuccess(IMqttToken asyncActionToken) {

            XLog.i("connect mqtt success");

            // Holds up to 100 messages published while disconnected, in memory only, and rejects
            // new ones when full instead of deleting the oldest.
            DisconnectedBufferOptions disconnectedBufferOptions = new
                    DisconnectedBufferOptions();
            disconnectedBufferOptions.setBufferEnabled(true);
            disconnectedBufferOptions.setBufferSize(100);
            disconnectedBufferOptions.setPersistBuffer(false);
            disconnectedBufferOptions.setDeleteOldestMessages(false);

            client.setBufferOpts(disconnectedBufferOptions);

            if (null != mIMqttCallBack) {
                // isCompleted is passed as false here.
                mIMqttCallBack.onConnectSuccess(service, false);
            }

        }

        @Override
        public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
            XLog.e("onFailure, exception->", exception);

        }
    }

    /**
     * 释放Service
     */
    @Override
    public void onDestroy() {

        XLog.i("destroy mqttservice");

        stopSelf();

        // Guarded because MqttBiz.close calls onDestroy directly as well, and a later call then
        // finds client null.
        if (null != this.client) {

            try {

                // The callback is cleared first, so nothing is forwarded during teardown.
                mIMqttCallBack = null;
                client.unregisterResources();
                client.disconnect();
                client = null;
                pool.shutdown();
                pool = null;

            } catch (Exception e) {

                e.printStackTrace();
                XLog.e("release mqttservice failure, exception->", e);
            }

        }

        super.onDestroy();
    }

}
