/*
 * Runs the hvac engine against the local devices, broker and clouds, and plays the cloud's part
 * over MQTT. Each job is checked by the registers it writes, the replies and reports it publishes,
 * and the files it saves. Startup runs once: the first @Before starts everything and waits until
 * the engine has finished its start task and the devices are online. The static client, the report
 * list and the engine then stay shared. Because state carries over, tests run in name order, and
 * several depend on what ran before, such as counts of /online or /ruleengine/upload taken over
 * the whole run.
 */
package com.jalnedex.edgehvac.hvac.business;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cn.hutool.core.io.FileUtil;

import com.app.devlib.app.App;
import com.app.ral.Gateway;
import com.google.common.eventbus.Subscribe;
import com.jalnedex.edgehvac.core.device.Device;
import com.jalnedex.edgehvac.core.message.ReportPropertyMessage;
import com.jalnedex.edgehvac.core.server.mqtt.Mqtt5Client;
import com.jalnedex.edgehvac.core.utils.EventBusUtil;
import com.jalnedex.edgehvac.hvac.common.ModeType;
import com.jalnedex.edgehvac.hvac.common.RLEventType;
import com.jalnedex.edgehvac.hvac.common.RLProductInfo;
import com.jalnedex.edgehvac.hvac.common.SceneType;
import com.jalnedex.edgehvac.hvac.common.model.WeatherInfo;
import com.jalnedex.edgehvac.hvac.computation.scenelink.SceneLinkInfo;
import com.jalnedex.edgehvac.hvac.computation.scenelink.SceneLinkRule;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The jobs the cloud drives over MQTT, on the engine started as on the tablet against the stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CloudJobsTest {
    /**
     * Port of the building system's slave, whose registers TestEngine.slaveRegister reads.
     */
    private static final int SLAVE_PORT = Gateway.SLAVE_PORT;
    private static CloudClient cloud;
    /**
     * Every ReportPropertyMessage posted on the EventBus since startup, which is what the app side
     * sees.
     */
    private static final List<ReportPropertyMessage> reports = new CopyOnWriteArrayList<>();

    @Before
    public void startGateway() throws Exception {
        if (cloud == null) {
            Gateway.startStandIns(App.instance);
            // Connected before the engine opens, so the devices sync and other messages published
            // at connect are recorded.
            cloud = new CloudClient(Gateway.BROKER_PORT, Gateway.GATEWAY_ID);
            EventBusUtil.register(new Object() {
                @Subscribe
                public void report(ReportPropertyMessage message) {
                    reports.add(message);
                }
            });
            // The IP set here is what /software/reply later carries.
            ReallinksEventBus.of().setIp("127.0.0.1").open(App.instance);
            // Startup may take up to 240 s. It waits for the engine's event type to reach the
            // stop-execute-task subtype and for every device except 604 to be online.
            CloudClient.awaitTrue(240, () -> ReallinksEventBus.getEventType().getSubType().equals(RLEventType.STOP_EXECUTETASK.getSubType())
                    // a YY gateway never reports: YYUtils reads it as nothing
                    && ReallinksEventBus.getDevices().values().stream().allMatch(d -> d.getState().equal(com.jalnedex.edgehvac.core.device.DeviceState.ONLINE)
                    || d.getDeviceId().equals("604")));
        }
    }

    @Test
    public void connectSendsDevicesSync() throws Exception {
        // Passes even though the sync went out during startup, since await scans all recorded
        // messages.
        cloud.await("/devices/sync", json -> json.has("content"));
    }

    @Test
    public void businessSwitchesTheSystemOnAndOff() throws Exception {
        // Turns the system on in heating with high fan, then checks the reply, the state sync and
        // the registers.
        cloud.toEdge("/business", "{\"messageId\":\"b1\",\"softwareType\":\"hvac\",\"softwareVersion\":\"1.5.4\","
                + "\"content\":{\"systemSwitch\":true,\"mode\":\"heating\",\"scene\":\"default\",\"fanSpeed\":\"highWind\"}}");
        cloud.await("/business/reply", json -> json.path("messageId").asText().equals("b1"));
        cloud.await("/systemstate/sync", json -> json.path("content").path("systemSwitch").asBoolean() && json.path("content").path("mode").asText().equals("heating"));
        // Heating is expected as 2 in slave 1 register 1, and high fan as 3 in slave 2 register 4.
        CloudClient.awaitTrue(() -> Gateway.devices.register(1, 1) == 2 && Gateway.devices.register(2, 4) == 3);

        // sleep: the fresh-air unit goes to low fan
        cloud.toEdge("/business", "{\"messageId\":\"b2\",\"softwareType\":\"hvac\",\"softwareVersion\":\"1.5.4\",\"content\":{\"scene\":\"sleep\"}}");
        CloudClient.awaitTrue(() -> Gateway.devices.register(2, 4) == 1);

        cloud.toEdge("/business", "{\"messageId\":\"b3\",\"softwareType\":\"hvac\",\"softwareVersion\":\"1.5.4\",\"content\":{\"systemSwitch\":false}}");
        // has("systemSwitch") is needed because asBoolean on a missing field is false, so a sync
        // without the switch would otherwise match.
        cloud.await("/systemstate/sync", json -> json.path("content").has("systemSwitch") && !json.path("content").path("systemSwitch").asBoolean()
                && json.path("timestamp").asLong() > 0);
        // Switching off clears slave 1 register 0.
        CloudClient.awaitTrue(() -> Gateway.devices.register(1, 0) == 0);
    }

    @Test
    public void slaveEdgeActsOnItsMasterEdgesBusiness() throws Exception {
        // an edge whose product.json names a master subscribes to that master's business at start
        ReallinksEventBus.getProductInfo().getEdge().setMaster("gw-master");
        // The subscription is made by hand here because the master is only set after startup has
        // run.
        Mqtt5Client.getInstance().subOtherEdgeBusiness("gw-master");
        // A second client with its own id plays the master edge's cloud, publishing on the
        // master's business topic rather than this gateway's.
        MqttClient master = new MqttClient("tcp://127.0.0.1:" + Gateway.BROKER_PORT, "cloud-master", new MemoryPersistence());
        master.connect();
        try {
            master.publish("reallinkiot/edge/gw-master/business", ("{\"messageId\":\"m1\",\"softwareType\":\"hvac\",\"softwareVersion\":\"1.5.4\","
                    + "\"content\":{\"systemSwitch\":true,\"mode\":\"heating\"}}").getBytes(StandardCharsets.UTF_8), 1, false);
            // The slave edge applies the master's business: the switch reads true and slave 1
            // register 1 holds 2 for heating.
            CloudClient.awaitTrue(() -> ReallinksEventBus.getSystemSwitch() && Gateway.devices.register(1, 1) == 2);
            master.publish("reallinkiot/edge/gw-master/business", ("{\"messageId\":\"m2\",\"softwareType\":\"hvac\",\"softwareVersion\":\"1.5.4\","
                    + "\"content\":{\"systemSwitch\":false}}").getBytes(StandardCharsets.UTF_8), 1, false);
            CloudClient.awaitTrue(() -> !ReallinksEventBus.getSystemSwitch() && Gateway.devices.register(1, 0) == 0);
        } finally {
            master.disconnect();
            // Clears the master in finally, so later tests run with no master set.
            ReallinksEventBus.getProductInfo().getEdge().setMaster("");
        }
    }

    @Test
    public void propertyWriteReachesTheRegisterAndIsAnswered() throws Exception {
        // 25.5 is written scaled by ten: 25.5 × 10 = 255 in slave 11 register 2.
        cloud.toDevices("/properties/write", "{\"deviceId\":\"101\",\"messageId\":\"w1\",\"properties\":{\"tempSet\":25.5}}");
        cloud.await("/properties/write/reply", json -> json.path("messageId").asText().equals("w1"));
        assertEquals(255, Gateway.devices.register(11, 2));
    }

    @Test
    public void propertyReadAnswersScaledValues() throws Exception {
        cloud.toDevices("/properties/read", "{\"deviceId\":\"101\",\"messageId\":\"r1\",\"properties\":[\"temperature\",\"humidity\"]}");
        com.fasterxml.jackson.databind.JsonNode reply = cloud.await("/properties/read/reply", json -> json.path("messageId").asText().equals("r1"));
        // Device 101's temperature and humidity are expected as 22.5 and 45.0, not as raw register
        // values.
        assertEquals(22.5, reply.path("properties").path("temperature").asDouble(), 0.001);
        assertEquals(45.0, reply.path("properties").path("humidity").asDouble(), 0.001);
    }

    @Test
    public void changedValueIsReportedToCloudAndApp() throws Exception {
        // Register 2 of slave 3 is device 3's PM25; the new value must reach both the MQTT report
        // and the EventBus.
        Gateway.devices.setRegister(3, 2, 35);
        cloud.await("/properties/report", json -> json.path("deviceId").asText().equals("3") && json.path("properties").path("PM25").asInt() == 35);
        // Integer.valueOf(35).equals matches only an Integer, so a Long or Double 35 in the report
        // would fail.
        CloudClient.awaitTrue(() -> reports.stream().anyMatch(r -> r.getDeviceId().equals("3") && Integer.valueOf(35).equals(r.getProperties().get("PM25"))));
    }

    @Test
    public void deviceThatStopsAnsweringGoesOfflineAndComesBack() throws Exception {
        // Takes the /online count before the outage, so a new online message can be told apart
        // from those sent at startup.
        long online = cloud.count("/online");
        // Slave 12 stops answering, and device 201 is expected to go offline.
        Gateway.devices.setAnswering(12, false);
        cloud.await("/offline", json -> json.path("deviceId").asText().equals("201"));
        Gateway.devices.setAnswering(12, true);
        // Requires both a new /online message and the engine's own ONLINE state.
        CloudClient.awaitTrue(() -> cloud.count("/online") > online
                && ReallinksEventBus.getDevices().get("201").getState().equal(com.jalnedex.edgehvac.core.device.DeviceState.ONLINE));
    }

    @Test
    public void weatherIsAskedForThenPostedAndSaved() throws Exception {
        // The weather request was published during startup; await finds it among the recorded
        // messages.
        cloud.await("/others/info", json -> json.path("type").asText().equals("weather"));
        List<WeatherInfo> posted = new CopyOnWriteArrayList<>();
        // Registered before the reply is sent, so the posted WeatherInfo cannot be missed.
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
        // The reply is also expected to be saved to temp/weather.json under the engine's path,
        // with its condition text.
        CloudClient.awaitTrue(() -> FileUtil.exist(ReallinksEventBus.getPath() + "temp/weather.json")
                && FileUtil.readUtf8String(ReallinksEventBus.getPath() + "temp/weather.json").contains("多云"));
    }

    @Test
    public void resetReannouncesTheDevices() throws Exception {
        long before = cloud.count("/online");
        cloud.toEdge("/reset", "{\"messageId\":\"x1\"}");
        // A reset is expected to send /online again at least once for each device the engine
        // knows.
        CloudClient.awaitTrue(() -> cloud.count("/online") >= before + ReallinksEventBus.getDevices().size());
    }

    @Test
    public void softwareReplyCarriesTheGatewayIp() throws Exception {
        cloud.toEdge("/software", "{\"messageId\":\"s1\"}");
        // The ip is the one passed to setIp at startup.
        cloud.await("/software/reply", json -> json.path("ip").asText().equals("127.0.0.1"));
    }

    @Test
    public void debugAddsUpdatesAndDeletesADevice() throws Exception {
        // scenes already stored for the added room and heat exchanger are kept
        String scenes = ReallinksEventBus.getPath() + "scene/";
        // Scene files are copied to the new ids before the add; the assertions after the reply
        // check that the add leaves them unchanged.
        FileUtil.copy(scenes + "101", scenes + "301", true);
        FileUtil.copy(scenes + "4", scenes + "302", true);
        // its first binding takes the bedroom's board temperature (the same line), the second names no device
        cloud.toEdge("/debug", "{\"messageId\":\"d1\",\"debugType\":\"addDevices\",\"content\":{\"terminal\":[{\"deviceId\":\"301\",\"deviceName\":\"书房\","
                + "\"expands\":{\"modelId\":\"room-tcp\",\"areaPath\":\"家/二楼/书房/书房\",\"protocol\":{\"type\":\"modbus_tcp\",\"host\":\"127.0.0.1\",\"port\":15020,\"slaveId\":12},"
                + "\"bind\":{\"relevancy\":[{\"deviceId\":\"201\",\"tPropertyId\":\"boardTemp\",\"sPropertyId\":\"boardTemp\"},{\"deviceId\":\"99\",\"tPropertyId\":\"boardTemp\",\"sPropertyId\":\"tempSet\"}]}}}],"
                + "\"heatExchange\":[{\"deviceId\":\"302\",\"deviceName\":\"板换二\",\"expands\":{\"modelId\":\"hex-tcp\",\"protocol\":{\"type\":\"modbus_tcp\",\"host\":\"127.0.0.1\",\"port\":15020,\"slaveId\":4}}}]}}");
        cloud.await("/debug/reply", json -> json.path("messageId").asText().equals("d1"));
        assertEquals(FileUtil.readUtf8String(scenes + "101"), FileUtil.readUtf8String(scenes + "301"));
        assertEquals(FileUtil.readUtf8String(scenes + "4"), FileUtil.readUtf8String(scenes + "302"));
        // The added room's tempSet is expected at register address 2.
        assertEquals(2, ReallinksEventBus.getDevices().get("301").getPropertyMetadataWithId("tempSet").get().getExpands().get("registerAddress"));
        CloudClient.awaitTrue(() -> ReallinksEventBus.getDevices().get("301").getPropertyMetadataWithId("temperature").get().getValue() != null);
        // Waits for the first read of the new room, then expects a temperature of 23.8.
        assertEquals(23.8, ((Number) ReallinksEventBus.getDevices().get("301").getPropertyMetadataWithId("temperature").get().getValue()).doubleValue(), 0.001);
        String product = ReallinksEventBus.getPath() + "config/product.json";
        assertTrue(FileUtil.readUtf8String(product).contains("书房"));

        // renamed and bound: its temperature now comes from the heat pump 1, whose line it is read on, the rest still from its registers
        cloud.toEdge("/debug", "{\"messageId\":\"d2\",\"debugType\":\"updateDevices\",\"content\":{\"terminal\":[{\"deviceId\":\"301\",\"deviceName\":\"客房\",\"deviceIcon\":\"\","
                + "\"expands\":{\"modelId\":\"room-tcp\",\"areaPath\":\"家/二楼/客房/客房\",\"protocol\":{\"type\":\"modbus_tcp\",\"host\":\"127.0.0.1\",\"port\":15020,\"slaveId\":12},"
                + "\"bind\":{\"relevancy\":[{\"deviceId\":\"1\",\"tPropertyId\":\"outsideTemp\",\"sPropertyId\":\"temperature\"},"
                + "{\"deviceId\":\"99\",\"tPropertyId\":\"outsideTemp\",\"sPropertyId\":\"tempSet\"}]}}}]}}");
        cloud.await("/debug/reply", json -> json.path("messageId").asText().equals("d2"));
        assertEquals("客房", ReallinksEventBus.getDevices().get("301").getProductName());
        // After the rename, tempSet keeps register address 2.
        assertEquals(2, ReallinksEventBus.getDevices().get("301").getPropertyMetadataWithId("tempSet").get().getExpands().get("registerAddress"));
        // Polls until humidity reads 12.5 after the update; then the new area path must be in
        // product.json.
        CloudClient.awaitTrue(() -> Math.abs(((Number) ReallinksEventBus.getDevices().get("301").getPropertyMetadataWithId("humidity").get().getValue()).doubleValue() - 12.5) < 0.001);
        assertTrue(FileUtil.readUtf8String(product).contains("家/二楼/客房/客房"));

        cloud.toEdge("/debug", "{\"messageId\":\"d3\",\"debugType\":\"deleteDevices\",\"content\":{\"terminal\":[{\"deviceId\":\"301\"}],\"heatExchange\":[{\"deviceId\":\"302\"}]}}");
        cloud.await("/debug/reply", json -> json.path("messageId").asText().equals("d3"));
        // Delete must remove the room from the engine's devices and its name from product.json.
        assertFalse(ReallinksEventBus.getDevices().containsKey("301") || FileUtil.readUtf8String(product).contains("客房"));
    }

    @Test
    public void areaRuntimeEnableAndSuppliesSettingsAreSavedAndAnswered() throws Exception {
        // Supplies update: rp 42.0 is expected in product.json's supplies and answered with
        // retCode 0.
        cloud.toEdge("/others", "{\"messageId\":\"o1\",\"type\":\"supplies\",\"subType\":\"update\",\"content\":{\"id\":\"filter-1\",\"subType\":\"filterState\",\"rp\":42.0,\"policy\":[]}}");
        cloud.await("/others/reply", json -> json.path("messageId").asText().equals("o1") && json.path("retCode").asInt() == 0);
        assertEquals(42.0, saved().getSupplies().get(0).getRp(), 0.001);

        // The system runtime list is saved even though the runtime is disabled.
        cloud.toEdge("/others", "{\"messageId\":\"o2\",\"type\":\"sysRuntimeSet\",\"subType\":\"update\",\"content\":{\"enable\":false,\"list\":[{\"start\":\"07:30\",\"end\":\"22:00\"}]}}");
        cloud.await("/others/reply", json -> json.path("messageId").asText().equals("o2") && json.path("retCode").asInt() == 0);
        assertEquals("07:30", saved().getEdge().getRuntime().getList().get(0).getStart());

        cloud.toEdge("/others", "{\"messageId\":\"o3\",\"type\":\"deviceEnable\",\"subType\":\"update\",\"content\":{\"deviceId\":\"101\","
                + "\"enable\":{\"refrigeration\":true,\"heating\":false,\"ventilate\":true,\"dehumidity\":true}}}");
        cloud.await("/others/reply", json -> json.path("messageId").asText().equals("o3") && json.path("retCode").asInt() == 0);
        // Reads the first terminal in product.json, expected to be device 101, whose enable map
        // must keep heating false.
        assertEquals(false, ((java.util.Map) saved().getTerminal().get(0).getExpands().get("enable")).get("heating"));

        // a room on a timetable that is switched by hand leaves its timetable
        cloud.toEdge("/others", "{\"messageId\":\"o4\",\"type\":\"deviceRuntimeSet\",\"subType\":\"update\",\"content\":{\"deviceId\":\"201\",\"enable\":true,"
                + "\"list\":[{\"start\":\"00:00\",\"end\":\"23:59\"}]}}");
        cloud.await("/others/reply", json -> json.path("messageId").asText().equals("o4") && json.path("retCode").asInt() == 0);
        // A manual switch-on of 201 while its timetable is enabled is expected to make the gateway
        // publish a deviceRuntimeSet with enable false.
        cloud.toDevices("/properties/write", "{\"deviceId\":\"201\",\"messageId\":\"w2\",\"properties\":{\"switch\":true}}");
        cloud.await("/others/reply", json -> json.path("type").asText().equals("deviceRuntimeSet") && json.path("content").path("deviceId").asText().equals("201")
                && !json.path("content").path("enable").asBoolean());
        // Afterwards, product info must hold no enabled runtime for 201.
        assertFalse(ReallinksEventBus.getProductInfo().getTerminal().stream().anyMatch(d -> d.getDeviceId().equals("201")
                && (Boolean) ((java.util.Map) d.getExpands().get("runtime")).get("enable")));

        // renaming the heat pump alone, with the rooms unchanged, re-announces the building system's slave (before debug adds a room: name order)
        assertEquals(0, TestEngine.slaveRegister(SLAVE_PORT, 7));
        cloud.toEdge("/others", "{\"messageId\":\"o5\",\"type\":\"deviceArea\",\"subType\":\"update\",\"content\":{"
                + "\"host\":[{\"deviceId\":\"1\",\"deviceName\":\"热泵主机\",\"areaPath\":\"家/设备间/设备间/设备间\"}],\"freshAir\":[],\"heatExchange\":[],\"other\":[],"
                + "\"smartCar\":[],\"smartHome\":[],\"spray\":[],\"terminal\":[{\"deviceId\":\"101\",\"deviceName\":\"客厅\",\"areaPath\":\"家/一楼/客厅/客厅\"}]}}");
        cloud.await("/others/reply", json -> json.path("messageId").asText().equals("o5") && json.path("retCode").asInt() == 0);
        assertEquals("热泵主机", saved().getHost().get(0).getDeviceName());
        CloudClient.awaitTrue(() -> TestEngine.slaveRegister(SLAVE_PORT, 7) == 1);
    }

    @Test
    public void onlineIsSentAgainUntilTheCloudAcknowledgesIt() throws Exception {
        // Device 1 acknowledges its online message with an empty messageId; device 3 gets no
        // acknowledgement.
        cloud.toDevices("/online/reply", "{\"deviceId\":\"1\",\"messageId\":\"\"}");
        // The one-second pause gives the acknowledgement time to be handled before the counts are
        // taken.
        Thread.sleep(1000);
        long host = cloud.count("/online", json -> json.path("deviceId").asText().equals("1"));
        long airQuality = cloud.count("/online", json -> json.path("deviceId").asText().equals("3"));
        // Waits up to 150 s for device 3's online message to be sent again, and in that time
        // device 1's count must not grow.
        CloudClient.awaitTrue(150, () -> cloud.count("/online", json -> json.path("deviceId").asText().equals("3")) > airQuality);
        assertEquals(host, cloud.count("/online", json -> json.path("deviceId").asText().equals("1")));
    }

    @Test
    public void sceneLinkRaisesItsWarningOnceUntilHandledAndIsManagedByTheCloud() throws Exception {
        // the rule file of the air-quality model comes from the cloud at start: PM2.5 above 75 warns while the system runs
        cloud.toEdge("/business", "{\"messageId\":\"b4\",\"softwareType\":\"hvac\",\"softwareVersion\":\"1.5.4\",\"content\":{\"systemSwitch\":true}}");
        // 80 is above the rule's 75.
        Gateway.devices.setRegister(3, 2, 80);
        cloud.await("/ruleengine/upload", json -> json.path("content").path("id").asText().equals("pm25-high") && json.path("content").path("deviceId").asText().equals("3"));
        // After 5 s there is still a single upload, so the warning is raised only once while PM2.5
        // stays high. The count covers the whole run, so no earlier test may have raised this
        // warning.
        Thread.sleep(5000);
        assertEquals(1, cloud.count("/ruleengine/upload"));
        // Handling the warning lets it be raised again, giving a second upload while PM2.5 is
        // still 80.
        cloud.toEdge("/ruleengine/upload/reply", "{\"type\":\"sceneLink\",\"subType\":\"handleWarn\",\"content\":{\"id\":\"pm25-high\",\"deviceId\":\"3\"}}");
        CloudClient.awaitTrue(() -> cloud.count("/ruleengine/upload") == 2);

        // The local cloud serves the rule file at this URL for addScene and enableScene.
        String url = Gateway.cloud.domain() + "/scenelink/pm25-high.json";
        String file = ReallinksEventBus.getPath() + "config/pm25-high.json";
        cloud.toEdge("/ruleengine", "{\"messageId\":\"e1\",\"type\":\"sceneLink\",\"subType\":\"deleteScene\",\"content\":{\"id\":\"pm25-high\"}}");
        cloud.await("/ruleengine/reply", json -> json.path("messageId").asText().equals("e1") && json.path("retCode").asInt() == 0);
        // deleteScene removes the saved rule file from config.
        assertFalse(FileUtil.exist(file));
        // Added disabled; the upload count is checked only after enabling.
        cloud.toEdge("/ruleengine", "{\"messageId\":\"e2\",\"type\":\"sceneLink\",\"subType\":\"addScene\",\"content\":{\"id\":\"pm25-high\",\"enable\":false,\"url\":\"" + url + "\"}}");
        cloud.await("/ruleengine/reply", json -> json.path("messageId").asText().equals("e2") && json.path("retCode").asInt() == 0);
        // enabled again: the saved file keeps its rule, and the re-added link warns
        cloud.toEdge("/ruleengine", "{\"messageId\":\"e3\",\"type\":\"sceneLink\",\"subType\":\"enableScene\",\"content\":{\"id\":\"pm25-high\",\"enable\":true,\"url\":\"" + url + "\"}}");
        cloud.await("/ruleengine/reply", json -> json.path("messageId").asText().equals("e3") && json.path("retCode").asInt() == 0);
        assertTrue(SceneLinkInfo.of(new java.io.File(file)).getEnable());
        // The third upload shows that the re-added and enabled link warns again.
        CloudClient.awaitTrue(() -> cloud.count("/ruleengine/upload") == 3);

        // Restores a PM2.5 of 12 and switches the system off.
        Gateway.devices.setRegister(3, 2, 12);
        cloud.toEdge("/business", "{\"messageId\":\"b5\",\"softwareType\":\"hvac\",\"softwareVersion\":\"1.5.4\",\"content\":{\"systemSwitch\":false}}");

        // PM2.5 above 75 and CO2 above 1000 on a sensor whose CO2 has no value yet: not met
        Device unread = Device.of(new com.fasterxml.jackson.databind.ObjectMapper().readTree(new java.io.File("stubs/standin/installation/airquality-tcp.json")));
        unread.setDeviceId("309");
        unread.getPropertyMetadataWithId("PM25").get().setValue(80);
        // The rule is written to the app's cache dir and handed straight to checkCondition.
        java.io.File rule = new java.io.File(App.instance.getCacheDir(), "pm25-co2.json");
        FileUtil.writeUtf8String("{\"id\":\"pm25-co2\",\"mId\":\"airquality-tcp\",\"type\":\"warn\",\"name\":\"\",\"detail\":\"\",\"level\":\"1\",\"ruleType\":\"sensor\","
                + "\"enable\":true,\"rule\":[{\"link\":\"并且\",\"condition\":[{\"pId\":\"PM25\",\"symbol\":\"大于\",\"value\":\"75\",\"link\":\"并且\"},"
                + "{\"pId\":\"co2\",\"symbol\":\"大于\",\"value\":\"1000\",\"link\":\"并且\"}]}]}", rule);
        // checkCondition takes only the device id, so 309 is put into the engine's device map for
        // the check and removed in finally.
        ReallinksEventBus.getDevices().put("309", unread);
        try {
            assertFalse(new SceneLinkRule().checkCondition("309", SceneLinkInfo.of(rule)));
        } finally {
            ReallinksEventBus.getDevices().remove("309");
        }
    }

    @Test
    public void smartCarScenesAreUpdatedSwitchedSavedAndAnswered() throws Exception {
        // Updates car 501's leave-home scene with a main set temperature of 24 and garage door
        // false.
        cloud.toEdge("/smartcar", "{\"messageId\":\"c1\",\"type\":\"scene\",\"subType\":\"update\",\"content\":{\"deviceId\":\"501\",\"sType\":\"leaveHome\"},"
                + "\"params\":{\"mainSetTemperature\":24,\"garageDoor\":false}}");
        cloud.await("/smartcar/reply", json -> json.path("messageId").asText().equals("c1") && json.path("retCode").asInt() == 0);
        // Then switches both the go-home and the leave-home scene on.
        cloud.toEdge("/smartcar", "{\"messageId\":\"c2\",\"type\":\"scene\",\"subType\":\"control\",\"content\":{\"deviceId\":\"501\",\"goHome\":true,\"leaveHome\":true}}");
        cloud.await("/smartcar/reply", json -> json.path("messageId").asText().equals("c2") && json.path("retCode").asInt() == 0);
        // Reads the saved scene/501 back. The first sceneContent entry must be on; the second
        // holds c1's leave-home params and must be on too.
        com.fasterxml.jackson.databind.JsonNode scenes = new com.fasterxml.jackson.databind.ObjectMapper().readTree(new java.io.File(ReallinksEventBus.getPath() + "scene/501")).path("sceneContent");
        assertTrue(scenes.get(0).path("params").path("status").asBoolean());
        assertEquals(24, scenes.get(1).path("params").path("mainSetTemperature").asInt());
        assertFalse(scenes.get(1).path("params").path("garageDoor").asBoolean());
        assertTrue(scenes.get(1).path("params").path("status").asBoolean());
    }

    @Test
    public void tuyaDevicesArePolledAndWrittenThroughTheirCloud() throws Exception {
        // Changing data point countdown_1 of device 601 on the device cloud behind Gateway.tuya
        // must be polled and reported as the countdown property.
        Gateway.tuya.device("601").put("countdown_1", 120);
        cloud.await("/properties/report", json -> json.path("deviceId").asText().equals("601") && json.path("properties").path("countdown").asInt() == 120);
        // Writing workMode eco is expected to appear as mode eco in that device's state on the
        // device cloud.
        cloud.toDevices("/properties/write", "{\"deviceId\":\"601\",\"messageId\":\"t1\",\"properties\":{\"workMode\":\"eco\"}}");
        cloud.await("/properties/write/reply", json -> json.path("messageId").asText().equals("t1"));
        assertEquals("eco", Gateway.tuya.device("601").path("mode").asText());
    }

    @Test
    public void teslaCarIsPolledAndWrittenThroughItsApi() throws Exception {
        Gateway.car.drive(31.25, 121.4737, 0);
        // The next report of 501 must carry latitude 31.25, to within 1e-6.
        cloud.await("/properties/report", json -> json.path("deviceId").asText().equals("501") && Math.abs(json.path("properties").path("latitude").asDouble() - 31.25) < 1e-6);
        cloud.toDevices("/properties/write", "{\"deviceId\":\"501\",\"messageId\":\"s1\",\"properties\":{\"secSetTemperature\":24.5}}");
        cloud.await("/properties/write/reply", json -> json.path("messageId").asText().equals("s1"));
        // secSetTemperature is expected as the car's passenger temperature setting.
        assertEquals(24.5, Gateway.car.car().path("climate_state").path("passenger_temp_setting").asDouble(), 0.001);
    }

    @Test
    public void xiaomiGatewayIsPolledAndWrittenThroughTheMiPyService() throws Exception {
        // Device 603's brightness is 50, as first polled.
        assertEquals(50, ((Number) ReallinksEventBus.getDevices().get("603").getPropertyMetadataWithId("brightness").get().getValue()).intValue());
        cloud.toDevices("/properties/write", "{\"deviceId\":\"603\",\"messageId\":\"x1\",\"properties\":{\"brightness\":80}}");
        cloud.await("/properties/write/reply", json -> json.path("messageId").asText().equals("x1"));
        // The written 80 is expected in the gateway's light brightness.
        assertEquals(80, Gateway.xiaomi.gateway().path("light").path("brightness").asInt());
    }

    @Test
    public void yyGatewayIsFoundAndRunsItsSceneForTheSystemsScene() throws Exception {
        // The scene is set inside the condition, on every 200 ms poll, until the YY gateway's
        // invoked list holds the leave-home scene's name.
        CloudClient.awaitTrue(() -> {
            ReallinksEventBus.newSysData.setSceneType(SceneType.LEAVEHOME);
            return Gateway.yy.invoked().contains("离家模式");
        });
        ReallinksEventBus.newSysData.setSceneType(SceneType.AUTO);
        // After the switch back to auto, the most recent invocation must be the name checked here.
        CloudClient.awaitTrue(() -> Gateway.yy.invoked().get(Gateway.yy.invoked().size() - 1).equals("回家模式"));
    }

    @Test
    public void carSceneWarmsTheCarOpensTheGarageOnLeavingHomeAndReturnsToAutoAsTheCarNears() throws Exception {
        // Leave-home params for car 501: climate on, with 23 and 23.5 as the main and second
        // setpoints.
        cloud.toEdge("/smartcar", "{\"messageId\":\"c3\",\"type\":\"scene\",\"subType\":\"update\",\"content\":{\"deviceId\":\"501\",\"sType\":\"leaveHome\"},"
                + "\"params\":{\"acSwitch\":true,\"mainSetTemperature\":23,\"secSetTemperature\":23.5}}");
        cloud.await("/smartcar/reply", json -> json.path("messageId").asText().equals("c3"));
        cloud.toEdge("/smartcar", "{\"messageId\":\"c4\",\"type\":\"scene\",\"subType\":\"control\",\"content\":{\"deviceId\":\"501\",\"goHome\":true,\"leaveHome\":true}}");
        cloud.await("/smartcar/reply", json -> json.path("messageId").asText().equals("c4"));
        Gateway.car.drive(31.24, 121.4737, 30);
        // Switches the system on in heating through newSysData, and waits for getSystemSwitch
        // before changing the scene.
        ReallinksEventBus.newSysData.setSystemSwitch(true);
        ReallinksEventBus.newSysData.setMode(ModeType.HEATING);
        CloudClient.awaitTrue(ReallinksEventBus::getSystemSwitch);
        ReallinksEventBus.newSysData.setSceneType(SceneType.LEAVEHOME);
        // Leaving home is expected to turn the car's climate on with driver 23 and passenger 23.5,
        // and to switch on switch_1 of device 602.
        CloudClient.awaitTrue(() -> Gateway.car.car().path("climate_state").path("is_climate_on").asBoolean()
                && Gateway.car.car().path("climate_state").path("driver_temp_setting").asDouble() == 23
                && Gateway.car.car().path("climate_state").path("passenger_temp_setting").asDouble() == 23.5
                && Gateway.tuya.device("602").path("switch_1").asBoolean());

        // the car drives home, about 33 m nearer every 5 s, until the scene is auto again
        double latitude = 31.24;
        long deadline = System.currentTimeMillis() + 240000;
        while (!ReallinksEventBus.getScene().equal(SceneType.AUTO) && System.currentTimeMillis() < deadline) {
            // Starting from 31.24, at most 48 steps of 5 s fit in 240 s, moving the car at most
            // 0.0144° of latitude, about 1.6 km.
            latitude -= 0.0003;
            Gateway.car.drive(latitude, 121.4737, 30);
            Thread.sleep(5000);
        }
        assertEquals(SceneType.AUTO, ReallinksEventBus.getScene());

        // switched off while away: the nearing car switches the system on again
        ReallinksEventBus.newSysData.setSystemSwitch(false);
        CloudClient.awaitTrue(() -> !ReallinksEventBus.getSystemSwitch());
        ReallinksEventBus.newSysData.setSceneType(SceneType.LEAVEHOME);
        deadline = System.currentTimeMillis() + 60000;
        // latitude continues from where the first loop stopped, so the car keeps nearing; at most
        // 12 more 5 s steps fit in 60 s.
        while (!ReallinksEventBus.getSystemSwitch() && System.currentTimeMillis() < deadline) {
            latitude -= 0.0003;
            Gateway.car.drive(latitude, 121.4737, 30);
            Thread.sleep(5000);
        }
        assertTrue(ReallinksEventBus.getSystemSwitch());
        // Restores auto with the system off, and waits until the engine shows both.
        ReallinksEventBus.newSysData.setSceneType(SceneType.AUTO);
        ReallinksEventBus.newSysData.setSystemSwitch(false);
        CloudClient.awaitTrue(() -> !ReallinksEventBus.getSystemSwitch() && ReallinksEventBus.getScene().equal(SceneType.AUTO));
    }

    /**
     * Parses product.json again on each call, so assertions see what the engine last wrote.
     */
    private static RLProductInfo saved() throws java.io.IOException {
        return RLProductInfo.of(new java.io.File(ReallinksEventBus.getPath() + "config/product.json"));
    }
}
