/*
 * Robolectric tests that call the library's AccountBiz, BoxBiz, CarBiz, SystemBiz and SmartHomeBiz
 * against the VendorCloud that Gateway starts, and MqttBiz against a local MQTT broker. Each call
 * takes a listener; answer, result and list supply one, then run the main looper in 50 ms steps
 * until it fires, because the responses are delivered there. All test methods share one cloud and
 * its stored home, so a later check can see an earlier change such as the selected box. The
 * failure test closes the cloud and starts it again in finally.
 */
package com.app.devlib.biz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;

import com.app.devlib.app.App;
import com.app.devlib.event.MqttMsgEvent;
import com.app.devlib.event.StringEvent;
import com.app.devlib.listeners.OnHttpRequestListListener;
import com.app.devlib.listeners.OnHttpRequestListener;
import com.app.devlib.models.AccountBean;
import com.app.devlib.models.AreaDetailBean;
import com.app.devlib.models.BoxBean;
import com.app.devlib.models.CarBean;
import com.app.devlib.models.HttpResultBean;
import com.app.devlib.models.MQTTMsgBean;
import com.app.devlib.models.NoticeBean;
import com.app.devlib.models.SystemStateBean;
import com.app.devlib.models.TempTendBean;
import com.app.devlib.models.WeatherBean;
import com.app.devlib.util.SharedPrefUtils;
import com.app.devlib.util.Utils;
import com.app.devlib.util.mqtt.MqttBiz;
import com.app.devlib.util.mqtt.MqttService;
import com.app.devlib.util.retrofit.ApiRequest;
import com.app.ral.Gateway;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/**
 * The library's calls to the vendor cloud (its stand-in) from a short caller, as an app that signs in would make them:
 * each reaches the cloud and hands its listener the parsed bean.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudBizTest {
    /**
     * Kept across the test methods of this class so that the cloud and broker start only once;
     * startVendorCloud is not called again after the first test.
     */
    private static boolean started;

    @Before
    public void startCloud() throws Exception {
        if (!started) {
            Gateway.startVendorCloud(App.instance);
            started = true;
        }
        // Redone before every test, after the one-time start, so each test's requests carry the
        // Android id and the request client points at the cloud's base URL.
        Gateway.androidId(App.instance);
        ApiRequest.getInstace().init(App.instance, "https://app.edgegateway.example/");
    }

    /**
     * Runs the main looper (where the answers arrive) until the call's listener has its result, and returns it.
     */
    @SuppressWarnings("rawtypes")
    private static Object[] answer(Consumer<OnHttpRequestListener> call) throws InterruptedException {
        // The listener stores code, message and data as a three-element array; until polls for it
        // because the answer arrives asynchronously through the main looper.
        AtomicReference<Object[]> answer = new AtomicReference<>();
        call.accept((code, msg, data) -> answer.set(new Object[]{code, msg, data}));
        until(() -> answer.get() != null);
        return answer.get();
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static <T> T result(Consumer<OnHttpRequestListener> call) throws InterruptedException {
        Object[] answer = answer(call);
        // Code 0 counts as success. Any other code fails the test here, before the cast to T.
        assertEquals(0, answer[0]);
        return (T) answer[2];
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static <T> List<T> list(Consumer<OnHttpRequestListListener> call) throws InterruptedException {
        // Adapts a list listener to the single-result form, so list gets the same waiting and the
        // same code-0 assertion as result.
        return (List<T>) result(listener -> call.accept((code, msg, data) -> listener.onResult(code, msg, data)));
    }

    private static void until(BooleanSupplier condition) throws InterruptedException {
        // Allows 20 s. Each pass sleeps 50 ms and then runs the main looper for the same span,
        // which lets both network threads and posted callbacks advance.
        long deadline = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("condition not met in 20 s");
            }
            Gateway.idle(50);
        }
    }

    @Test
    public void accountSignsInRefreshesItsTokenAndChangesTheAvatar() throws Exception {
        // The wrong password is answered with code 500. Only the second, correct login stores a
        // token in shared preferences.
        assertEquals(500, answer(listener -> AccountBiz.login(App.instance, "13800000000", "000000", listener))[0]);
        assertEquals(0, answer(listener -> AccountBiz.login(App.instance, "13800000000", "123456", listener))[0]);
        String token = SharedPrefUtils.obtainData(App.instance, "token", null);

        // a token about to expire is renewed from login.example before the next call; MQTT gets its credentials
        SharedPrefUtils.saveLongData(App.instance, "expire", System.currentTimeMillis() / 1000 + 30);
        assertEquals("主人", CloudBizTest.<AccountBean>result(listener -> AccountBiz.getUserInfo(App.instance, listener)).userNickname);
        assertNotEquals(token, SharedPrefUtils.obtainData(App.instance, "token", null));
        // Logging in also hands the phone number to MqttBiz as its user name.
        assertEquals("13800000000", MqttBiz.username);

        File avatar = new File(App.instance.getCacheDir(), "avatar.jpg");
        // Three bytes are enough; the cloud records the upload, and its home then names the avatar
        // with a suffix ending in avatar-1.
        Files.write(avatar.toPath(), new byte[]{1, 2, 3});
        assertEquals(0, CloudBizTest.<HttpResultBean>result(listener -> AccountBiz.modifyAvatar(App.instance, avatar.getPath(), listener)).code);
        assertTrue(Gateway.vendorCloud.home().path("account").path("profile").path("avatar").asText().endsWith("avatar-1"));
    }

    @Test
    public void boxCallsReadAndChangeTheHome() throws Exception {
        List<BoxBean> boxes = list(listener -> BoxBiz.getBoxs(App.instance, listener));
        // Fetching the boxes also selects the gateway's box as App.selectBoxDeviceNo, which every
        // later box call in this test passes on.
        assertEquals(Gateway.GATEWAY_ID, App.selectBoxDeviceNo);
        assertEquals(1, boxes.size());
        assertEquals(0, answer(listener -> BoxBiz.changeMode(App.instance, App.selectBoxDeviceNo, "heating", true, listener))[0]);
        // Only the arrival of the answer is awaited here; its effect is checked through
        // getSystemState on the next line.
        answer(listener -> BoxBiz.changeWindSpeed(App.instance, App.selectBoxDeviceNo, "highWind", listener));
        SystemStateBean state = result(listener -> BoxBiz.getSystemState(App.instance, App.selectBoxDeviceNo, listener));
        assertTrue(state.systemSwitch);
        assertEquals("heating", state.mode);
        assertEquals("highWind", state.fanSpeed);
        assertEquals("12", state.airQualitys.get(0).value);
        assertEquals("上海", CloudBizTest.<WeatherBean>result(listener -> BoxBiz.getWeather(App.instance, listener)).city);

        assertEquals(2, list(listener -> BoxBiz.getAreaGroupList(App.instance, App.selectBoxDeviceNo, listener)).size());
        // setTemp's data echoes the value that was set, as a string.
        assertEquals("27.5", result(listener -> BoxBiz.setTemp(App.instance, "101", App.selectBoxDeviceNo, "27.5", listener)));
        answer(listener -> BoxBiz.setMode(App.instance, "101", App.selectBoxDeviceNo, "2", listener));
        answer(listener -> BoxBiz.setRuntime(App.instance, "101", true, "08:00", "18:00", listener));
        // The area detail reflects the three writes before it: the set temperature, mode 2
        // (checked by its label) and the runtime window starting at 08:00.
        AreaDetailBean room = result(listener -> BoxBiz.getAreaDetail(App.instance, 101, listener));
        assertEquals("27.5", room.tempSet.value);
        assertEquals("制热", room.mode.text);
        assertTrue(room.runtime.enable);
        assertEquals("08:00", room.runtime.list.get(0).get("startTime"));
        assertEquals(3, list(listener -> BoxBiz.getTempTrend(App.instance, 101, 0, listener)).size());
        List<TempTendBean> days = list(listener -> BoxBiz.getTodayElecLogs(App.instance, App.selectBoxDeviceNo, 2, listener));
        // The first day of the electricity log is compared as a float with a 0.01 tolerance.
        assertEquals(12.5f, days.get(0).value, 0.01f);
        List<NoticeBean> notices = list(listener -> BoxBiz.getNoticeList(App.instance, 1, listener));
        assertEquals("滤网提醒", notices.get(0).title);
    }

    @Test
    public void carIsBoundToItsTeslaAccount() throws Exception {
        // Asking for the gateway's device group also fills CarBiz.cars with the one car the
        // account has, while no car is bound yet.
        ArrayList<CarBean> bound = result(listener -> CarBiz.getDeviceGroup(App.instance, Gateway.GATEWAY_ID, listener));
        assertTrue(bound.isEmpty());
        assertEquals(1, CarBiz.cars.size());
        answer(listener -> CarBiz.postTeslaInfo(App.instance, Gateway.GATEWAY_ID, "501", "Model 3", "1001", "standin-token", listener));
        bound = result(listener -> CarBiz.getDeviceGroup(App.instance, Gateway.GATEWAY_ID, listener));
        // After postTeslaInfo the same group call returns the bound car with device number 501.
        assertEquals("501", bound.get(0).deviceNo);
    }

    @Test
    public void systemCallsKeepTheThemeUploadFilesAndAskTheAssistant() throws Exception {
        // getAppTheme takes no listener, so the test waits until it has saved appLogo to shared
        // preferences.
        SystemBiz.getAppTheme(App.instance, Gateway.GATEWAY_ID);
        until(() -> SharedPrefUtils.obtainData(App.instance, "appLogo", null) != null);
        File log = new File(App.instance.getCacheDir(), "crash.log");
        Files.write(log.toPath(), "java.lang.IllegalStateException".getBytes(StandardCharsets.UTF_8));
        assertEquals(0, answer(listener -> SystemBiz.upCrashLog("android", "13800000000", Gateway.GATEWAY_ID, "1.1.0", "com.app.ral", log, listener))[0]);
        // The cloud keeps each request body it receives by path, which lets the test find the log
        // file's text in the upload.
        assertTrue(new String(Gateway.vendorCloud.received("/system/launch/upCrashLog").get(0), StandardCharsets.UTF_8).contains("IllegalStateException"));
        assertEquals("1", result(listener -> SystemBiz.uploadImg(App.instance, log, listener)));

        // A chat-style request body. The cloud answers with the user's message as the reply's
        // content, which the assertion reads back from choices[0].
        JSONObject question = new JSONObject().put("model", "deepseek/deepseek-chat")
                .put("messages", new org.json.JSONArray().put(new JSONObject().put("role", "user").put("content", "打开客厅空调")));
        String reply = result(listener -> SystemBiz.searchWithDeepSeek(App.instance, question, listener));
        assertEquals("打开客厅空调", new JSONObject(reply).getJSONArray("choices").getJSONObject(0).getJSONObject("message").getString("content"));
    }

    @Test
    public void aRequestThatFailsIsReportedAsAFailure() throws Exception {
        // With the cloud closed the request cannot connect, and the library reports this to the
        // listener as code -1. finally restarts the cloud for the tests that follow.
        Gateway.vendorCloud.close();
        try {
            assertEquals(-1, answer(listener -> SystemBiz.commitFeedBack(App.instance, new JSONObject(), listener))[0]);
        } finally {
            Gateway.vendorCloud.start();
        }
    }

    @Test
    public void mqttConnectsSubscribesTheConfigsTopicsAndPostsTheirMessages() throws Exception {
        // The app config comes first, since MqttBiz connects to the broker that the config names.
        result(listener -> SystemBiz.getAppConfig(App.instance, listener));
        // The box list decides which topics MqttBiz subscribes, and the phone number becomes its
        // user name.
        MqttBiz.getInstance().setBoxs(list(listener -> BoxBiz.getBoxs(App.instance, listener)))
                .updateMqttParams("13800000000", "standin");
        // the services' binding, as Android makes it
        bind(Robolectric.buildService(org.eclipse.paho.android.service.MqttService.class).create());
        ServiceController<MqttService> service = bind(Robolectric.buildService(MqttService.class));
        Events subscriber = new Events();
        EventBus.getDefault().register(subscriber);
        // closed before it ever connected, it lets go of the service and opens again
        MqttBiz.getInstance().open(App.instance);
        // Closing before any connection has formed unregisters MqttBiz from EventBus; the
        // following open must still succeed and return true.
        MqttBiz.getInstance().close();
        assertFalse(EventBus.getDefault().isRegistered(MqttBiz.getInstance()));
        assertTrue(MqttBiz.getInstance().open(App.instance));
        // The app's MqttService is created only after open, and the connection then comes up and
        // posts RECONNECT.
        service.create();
        until(() -> subscriber.states.contains(StringEvent.RECONNECT));

        // a smart-home command: the cloud answers on the gateway's write/reply topic
        answer(listener -> SmartHomeBiz.setDeviceProperty(App.instance, App.selectBoxDeviceNo, "601", "countdown", 60, listener));
        until(() -> !subscriber.messages.isEmpty());
        MQTTMsgBean reply = subscriber.messages.get(0);
        assertTrue(reply.topic.endsWith("/properties/write/reply"));
        assertEquals("601", reply.deviceId);
        assertEquals(60.0, reply.properties.get("countdown"));

        // another client takes its client id: the broker drops the connection, and MqttBiz posts "disconnect"
        new ProcessBuilder("mosquitto_pub", "-p", String.valueOf(Gateway.BROKER_PORT), "-t", "standin/takeover", "-m", "1",
                "-i", "mqttandroid_" + Utils.obtainVersionName(App.instance) + "_" + App.androidId).start().waitFor();
        until(() -> subscriber.states.contains(StringEvent.DISCONNECT));
        EventBus.getDefault().unregister(subscriber);
    }

    /**
     * What MqttBiz posts: the connection's state, and each message as a bean (copied, as MqttBiz reuses its event).
     */
    public static class Events {
        /**
         * Copy-on-write lists because EventBus delivers on the posting thread, which may be an
         * MQTT thread, while the test thread reads the lists.
         */
        final List<String> states = new CopyOnWriteArrayList<>();
        final List<MQTTMsgBean> messages = new CopyOnWriteArrayList<>();

        @Subscribe
        public void onMessageEvent(String state) {
            states.add(state);
        }

        @Subscribe
        public void onMessageEvent(MqttMsgEvent event) {
            // The event's data is cast to MQTTMsgBean; any other payload type would throw here.
            messages.add((MQTTMsgBean) event.getData());
        }
    }

    /**
     * Registers the service's onBind result for an intent aimed at its class, so a later
     * bindService on App.instance with that component returns this binder.
     */
    private static <S extends Service> ServiceController<S> bind(ServiceController<S> service) {
        Intent intent = new Intent(App.instance, service.get().getClass());
        shadowOf(App.instance).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service.get().onBind(intent));
        return service;
    }
}
