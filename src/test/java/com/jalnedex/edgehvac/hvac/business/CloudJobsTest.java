package com.jalnedex.edgehvac.hvac.business;

import static org.junit.Assert.assertEquals;

import cn.hutool.core.io.FileUtil;

import com.app.devlib.app.App;
import com.app.ral.Gateway;
import com.google.common.eventbus.Subscribe;
import com.jalnedex.edgehvac.core.message.ReportPropertyMessage;
import com.jalnedex.edgehvac.core.utils.EventBusUtil;
import com.jalnedex.edgehvac.hvac.common.RLEventType;
import com.jalnedex.edgehvac.hvac.common.model.WeatherInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The jobs the cloud drives over MQTT, on the engine started as on the tablet against the stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudJobsTest {
    private static CloudClient cloud;
    private static final List<ReportPropertyMessage> reports = new CopyOnWriteArrayList<>();

    @Before
    public void startGateway() throws Exception {
        if (cloud == null) {
            Gateway.startStandIns(App.instance);
            cloud = new CloudClient(Gateway.BROKER_PORT, Gateway.GATEWAY_ID);
            EventBusUtil.register(new Object() {
                @Subscribe
                public void report(ReportPropertyMessage message) {
                    reports.add(message);
                }
            });
            ReallinksEventBus.of().setIp("127.0.0.1").open(App.instance);
            CloudClient.awaitTrue(240, () -> ReallinksEventBus.getEventType().getSubType().equals(RLEventType.STOP_EXECUTETASK.getSubType())
                    && ReallinksEventBus.getDevices().values().stream().allMatch(d -> d.getState().equal(com.jalnedex.edgehvac.core.device.DeviceState.ONLINE)));
        }
    }

    @Test
    public void connectSendsDevicesSync() throws Exception {
        cloud.await("/devices/sync", json -> json.has("content"));
    }

    @Test
    public void businessSwitchesTheSystemOnAndOff() throws Exception {
        cloud.toEdge("/business", "{\"messageId\":\"b1\",\"softwareType\":\"hvac\",\"softwareVersion\":\"1.5.4\","
                + "\"content\":{\"systemSwitch\":true,\"mode\":\"heating\",\"scene\":\"default\",\"fanSpeed\":\"highWind\"}}");
        cloud.await("/business/reply", json -> json.path("messageId").asText().equals("b1"));
        cloud.await("/systemstate/sync", json -> json.path("content").path("systemSwitch").asBoolean() && json.path("content").path("mode").asText().equals("heating"));
        CloudClient.awaitTrue(() -> Gateway.devices.register(1, 1) == 2 && Gateway.devices.register(2, 4) == 3);

        // sleep: the fresh-air unit goes to low fan
        cloud.toEdge("/business", "{\"messageId\":\"b2\",\"softwareType\":\"hvac\",\"softwareVersion\":\"1.5.4\",\"content\":{\"scene\":\"sleep\"}}");
        CloudClient.awaitTrue(() -> Gateway.devices.register(2, 4) == 1);

        cloud.toEdge("/business", "{\"messageId\":\"b3\",\"softwareType\":\"hvac\",\"softwareVersion\":\"1.5.4\",\"content\":{\"systemSwitch\":false}}");
        cloud.await("/systemstate/sync", json -> json.path("content").has("systemSwitch") && !json.path("content").path("systemSwitch").asBoolean()
                && json.path("timestamp").asLong() > 0);
        CloudClient.awaitTrue(() -> Gateway.devices.register(1, 0) == 0);
    }

    @Test
    public void propertyWriteReachesTheRegisterAndIsAnswered() throws Exception {
        cloud.toDevices("/properties/write", "{\"deviceId\":\"101\",\"messageId\":\"w1\",\"properties\":{\"tempSet\":25.5}}");
        cloud.await("/properties/write/reply", json -> json.path("messageId").asText().equals("w1"));
        assertEquals(255, Gateway.devices.register(11, 2));
    }

    @Test
    public void propertyReadAnswersScaledValues() throws Exception {
        cloud.toDevices("/properties/read", "{\"deviceId\":\"101\",\"messageId\":\"r1\",\"properties\":[\"temperature\",\"humidity\"]}");
        com.fasterxml.jackson.databind.JsonNode reply = cloud.await("/properties/read/reply", json -> json.path("messageId").asText().equals("r1"));
        assertEquals(22.5, reply.path("properties").path("temperature").asDouble(), 0.001);
        assertEquals(45.0, reply.path("properties").path("humidity").asDouble(), 0.001);
    }

    @Test
    public void changedValueIsReportedToCloudAndApp() throws Exception {
        Gateway.devices.setRegister(3, 2, 35);
        cloud.await("/properties/report", json -> json.path("deviceId").asText().equals("3") && json.path("properties").path("PM25").asInt() == 35);
        CloudClient.awaitTrue(() -> reports.stream().anyMatch(r -> r.getDeviceId().equals("3") && Integer.valueOf(35).equals(r.getProperties().get("PM25"))));
    }

    @Test
    public void deviceThatStopsAnsweringGoesOfflineAndComesBack() throws Exception {
        long online = cloud.count("/online");
        Gateway.devices.setAnswering(12, false);
        cloud.await("/offline", json -> json.path("deviceId").asText().equals("201"));
        Gateway.devices.setAnswering(12, true);
        CloudClient.awaitTrue(() -> cloud.count("/online") > online
                && ReallinksEventBus.getDevices().get("201").getState().equal(com.jalnedex.edgehvac.core.device.DeviceState.ONLINE));
    }

    @Test
    public void weatherIsAskedForThenPostedAndSaved() throws Exception {
        cloud.await("/others/info", json -> json.path("type").asText().equals("weather"));
        List<WeatherInfo> posted = new CopyOnWriteArrayList<>();
        EventBusUtil.register(new Object() {
            @Subscribe
            public void weather(WeatherInfo info) {
                posted.add(info);
            }
        });
        cloud.toEdge("/others/info/reply", "{\"type\":\"weather\",\"subType\":\"get\",\"content\":{\"aqi\":\"42\",\"aqiLevel\":\"优\","
                + "\"area\":\"浦东\",\"city\":\"上海\",\"cityCode\":\"310000\",\"condition\":\"多云\",\"humidity\":\"65\","
                + "\"icon\":\"http://127.0.0.1/cloudy.png\",\"pm25\":\"18\",\"province\":\"上海\",\"temp\":\"16\"}}");
        CloudClient.awaitTrue(() -> posted.stream().anyMatch(info -> info.getCity().equals("上海")));
        CloudClient.awaitTrue(() -> FileUtil.exist(ReallinksEventBus.getPath() + "temp/weather.json")
                && FileUtil.readUtf8String(ReallinksEventBus.getPath() + "temp/weather.json").contains("多云"));
    }

    @Test
    public void resetReannouncesTheDevices() throws Exception {
        long before = cloud.count("/online");
        cloud.toEdge("/reset", "{\"messageId\":\"x1\"}");
        CloudClient.awaitTrue(() -> cloud.count("/online") >= before + ReallinksEventBus.getDevices().size());
    }

    @Test
    public void softwareReplyCarriesTheGatewayIp() throws Exception {
        cloud.toEdge("/software", "{\"messageId\":\"s1\"}");
        cloud.await("/software/reply", json -> json.path("ip").asText().equals("127.0.0.1"));
    }
}
