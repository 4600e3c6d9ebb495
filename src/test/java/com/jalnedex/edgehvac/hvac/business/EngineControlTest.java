/*
 * Integration tests that start simulated HVAC devices and the engine once, then check how the
 * engine controls those devices. Each test drives the engine through one input: Modbus slave
 * registers over TCP or a serial pair, local MQTT messages, UDP multicast, config properties, or
 * direct changes to the system state on the event bus. Results are checked by polling device
 * registers with awaitTrue until a condition holds. The devices and the engine live on across
 * tests, so each test puts back the registers, expands and switch state it changed. Temperatures
 * and humidities travel as tenths, as the tempSet 25.0 write arriving as 250 shows.
 */
package com.jalnedex.edgehvac.hvac.business;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static com.jalnedex.edgehvac.hvac.business.CloudClient.awaitTrue;
import static com.jalnedex.edgehvac.hvac.business.TestEngine.slaveRegister;
import static com.jalnedex.edgehvac.hvac.business.TestEngine.writeSlaveRegister;

import com.app.devlib.app.App;
import com.app.ral.Gateway;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ghgande.j2mod.modbus.Modbus;
import com.ghgande.j2mod.modbus.facade.ModbusSerialMaster;
import com.ghgande.j2mod.modbus.procimg.SimpleRegister;
import com.ghgande.j2mod.modbus.util.SerialParameters;
import com.jalnedex.edgehvac.core.device.Device;
import com.jalnedex.edgehvac.hvac.business.slave.SlaveManage;
import com.jalnedex.edgehvac.hvac.common.ModeType;
import com.jalnedex.edgehvac.hvac.common.PIDAlgo;
import com.jalnedex.edgehvac.hvac.common.RLEventType;
import com.jalnedex.edgehvac.hvac.common.RLProductInfo;
import com.jalnedex.edgehvac.hvac.common.SceneType;
import com.jalnedex.edgehvac.hvac.common.utils.CommonUtils;

import org.apache.commons.io.FileUtils;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.nio.charset.StandardCharsets;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import standin.HvacDevices;

/**
 * The control the engine does by itself and for other systems on the site, on the engine started with the sample
 * installation, the device stand-in, a building system's slave (temp/slave) and LocalControl (temp/LocalControl).
 */
@RunWith(RobolectricTestRunner.class)
public class EngineControlTest {
    private static final int SLAVE_PORT = Gateway.SLAVE_PORT;
    /**
     * Static because JUnit creates a new test instance per method, and the devices and engine must
     * be started only once for the whole class.
     */
    private static HvacDevices devices;

    @Before
    public void startEngine() throws Exception {
        // The null check turns this per-test hook into a one-time setup; later tests reuse the
        // running engine.
        if (devices == null) {
            devices = new HvacDevices().start();
            Gateway.siteSystems(App.instance);
            // The gateway id is written as mac_address before TestEngine.start, so the engine
            // reads it when it starts.
            CommonUtils.setProperty(App.instance.getFilesDir() + "/temp/tempconfig.properties", "mac_address", Gateway.GATEWAY_ID);
            TestEngine.start(App.instance);
            // Device 101's tempSet gets a value only after the engine has polled it, so tests
            // start against a live, polled engine.
            awaitTrue(() -> ReallinksEventBus.getDevices().get("101").getPropertyMetadataWithId("tempSet").get().getValue() != null);
        }
    }

    @Test
    public void buildingSystemReadsTheEngineAndSwitchesTheSystemAndARoom() throws Exception {
        // two rooms and one air-quality sensor announced; the living room's block starts at 4000
        awaitTrue(() -> slaveRegister(SLAVE_PORT, 6) == 2 && slaveRegister(SLAVE_PORT, 5) == 1);
        // Register 2 is set before register 1 switches the system on, so that value is already in
        // place when the system starts; the await then expects device 1's register 1 at 2.
        writeSlaveRegister(SLAVE_PORT, 2, 1);
        writeSlaveRegister(SLAVE_PORT, 1, 1);
        awaitTrue(() -> ReallinksEventBus.getSystemState().getSystemSwitch() && devices.register(1, 1) == 2);
        // Offset 3 of the block at 4000 is 4003; the value 240 must reach device 11's register 2
        // unchanged.
        writeSlaveRegister(SLAVE_PORT, 4003, 240);
        awaitTrue(() -> devices.register(11, 2) == 240);
        writeSlaveRegister(SLAVE_PORT, 1, 0);
        awaitTrue(() -> devices.register(1, 0) == 0);
    }

    @Test
    public void localControlClientWritesAProperty() throws Exception {
        // Room 201 is written over local MQTT, and 25.0 must appear on device 12's register 2 as
        // 250.
        localControl("reallinkiot/devices/gw-demo/properties/write", "{\"deviceId\":\"201\",\"messageId\":\"l1\",\"properties\":{\"tempSet\":25.0}}");
        awaitTrue(() -> devices.register(12, 2) == 250);
    }

    @Test
    public void modbusRtuDeviceIsPolledAndWrittenOverASerialLine() throws Exception {
        // socat joins two pseudo-terminals as the RS-485 line: the engine on one end, the device stand-in on the other
        File line = new File(App.instance.getCacheDir(), "rs485");
        line.mkdirs();
        // socat creates the two links asynchronously, so the next line waits until both exist
        // before anything opens them.
        new ProcessBuilder("socat", "pty,raw,echo=0,link=" + line + "/gateway", "pty,raw,echo=0,link=" + line + "/device").start();
        awaitTrue(() -> new File(line, "gateway").exists() && new File(line, "device").exists());
        // The device end is served before the engine learns of device 401, so the engine's first
        // poll over the line gets an answer.
        devices.serveRtu(line + "/device");
        localControl("reallinkiot/edge/gw-demo/debug", "{\"messageId\":\"l2\",\"debugType\":\"addDevices\",\"content\":{\"terminal\":[{\"deviceId\":\"401\","
                + "\"deviceName\":\"书房\",\"expands\":{\"modelId\":\"room-tcp\",\"areaPath\":\"家/二楼/书房/书房\",\"protocol\":{\"type\":\"modbus_rtu\","
                + "\"commPortId\":\"" + line + "/gateway\",\"baudRate\":9600,\"dataBits\":8,\"stopBits\":1,\"parity\":0,\"slaveId\":12}}}]}}");
        // The containsKey check comes first so get("401") is only called once the device exists; a
        // non-null temperature shows that a poll over the serial line succeeded.
        awaitTrue(() -> ReallinksEventBus.getDevices().containsKey("401")
                && ReallinksEventBus.getDevices().get("401").getPropertyMetadataWithId("temperature").get().getValue() != null);
        // Device 401 uses slaveId 12 on the serial line, the same unit that backs room 201, so
        // 21.5 is expected on register (12, 2) as 215.
        localControl("reallinkiot/devices/gw-demo/properties/write", "{\"deviceId\":\"401\",\"messageId\":\"l3\",\"properties\":{\"tempSet\":21.5}}");
        awaitTrue(() -> devices.register(12, 2) == 215);
    }

    @Test
    public void masterEdgeMulticastsItsStateAndASlaveEdgeTakesItsMasters() throws Exception {
        InetAddress group = InetAddress.getByName("224.8.6.1");
        try (MulticastSocket socket = new MulticastSocket(9000)) {
            socket.joinGroup(group);
            // The 30-second timeout makes receive throw, so a missing broadcast fails the test
            // instead of hanging it.
            socket.setSoTimeout(30000);
            // The buffer is reused for every packet; only getLength bytes are decoded, and a
            // datagram longer than 4096 bytes would be cut off.
            DatagramPacket packet = new DatagramPacket(new byte[4096], 4096);
            JsonNode state;
            // Other edges in the group can also send state, so packets are read until one carries
            // this gateway's edgeId.
            do {
                socket.receive(packet);
                state = new ObjectMapper().readTree(new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8));
            } while (!state.path("edgeId").asText().equals(Gateway.GATEWAY_ID));
            assertEquals("sysState", state.path("subType").asText());

            // as the slave of B8:27:EB:00:00:01 it follows that master's state
            ReallinksEventBus.getProductInfo().getEdge().setMaster("B8:27:EB:00:00:01");
            byte[] master = ("{\"type\":\"system\",\"subType\":\"sysState\",\"edgeId\":\"B8:27:EB:00:00:01\",\"content\":{\"systemSwitch\":true,"
                    + "\"mode\":\"heating\",\"scene\":\"default\",\"fanSpeed\":\"mediWind\"}}").getBytes(StandardCharsets.UTF_8);
            // The test plays the master edge by sending that master's state to the group on the
            // same port, and expects the engine to copy the switch and fan speed.
            socket.send(new DatagramPacket(master, master.length, group, 9000));
            awaitTrue(() -> ReallinksEventBus.getSystemSwitch() && "mediWind".equals(ReallinksEventBus.getSystemState().getFanSpeed())
                    && devices.register(1, 1) == 2);
        } finally {
            // Clearing the master and switching off runs even on failure, so later tests do not
            // follow a master that no longer sends.
            ReallinksEventBus.getProductInfo().getEdge().setMaster("");
            ReallinksEventBus.newSysData.setSystemSwitch(false);
        }
    }

    @Test
    public void freezingWaterTurnsOnProtectionThatHeatsUntilTheWaterIsWarm() throws Exception {
        // Device 1's registers 4 and 2 are set to 2.0 and 4.0 to trigger protection.
        devices.setRegister(1, 4, 20);
        devices.setRegister(1, 2, 40);
        awaitTrue(() -> ReallinksEventBus.getEventType() == RLEventType.PROTECT
                && devices.register(1, 0) == 1 && devices.register(1, 1) == 2 && devices.register(1, 6) == 35);
        // Raising register 2 to 25.0 must end the PROTECT event and switch device 1 off.
        devices.setRegister(1, 2, 250);
        awaitTrue(() -> ReallinksEventBus.getEventType() != RLEventType.PROTECT && devices.register(1, 0) == 0);
        // Registers 2 and 4 go back to 18.2 and 12.5, the values the other tests assume.
        devices.setRegister(1, 2, 182);
        devices.setRegister(1, 4, 125);
    }

    @Test
    public void energyPolicyLocksTheHeatPumpWhileItsCoolingWaterIsBelowSixDegrees() throws Exception {
        ReallinksEventBus.newSysData.setMode(ModeType.REFRIGERATION);
        ReallinksEventBus.newSysData.setSystemSwitch(true);
        awaitTrue(() -> devices.register(1, 0) == 1 && devices.register(1, 1) == 1);
        // 55 is 5.5 in tenths, which must switch device 1 off while cooling runs; 182 puts the
        // usual value back afterwards.
        devices.setRegister(1, 2, 55);
        awaitTrue(() -> devices.register(1, 0) == 0);
        devices.setRegister(1, 2, 182);
        ReallinksEventBus.newSysData.setSystemSwitch(false);
    }

    @Test
    public void timetableSwitchesTheSystemOnInsideItsWindowsAndOffOutside() throws Exception {
        String config = ReallinksEventBus.getPath() + "temp/tempconfig.properties";
        CommonUtils.setProperty(config, "lmode", "heating");
        CommonUtils.setProperty(config, "scenetype", "default");
        LocalTime now = LocalTime.now();
        RLProductInfo.Edge.RunTime runtime = ReallinksEventBus.getProductInfo().getEdge().getRuntime();
        // The window opens a minute ago, so the current time lies inside it.
        runtime.getList().add(window(now.minusMinutes(1), now.plusMinutes(5)));
        runtime.setEnable(true);
        awaitTrue(() -> ReallinksEventBus.getSystemSwitch() && devices.register(1, 0) == 1 && devices.register(1, 1) == 2);
        // Replacing the only window with one 10 to 20 minutes ahead leaves the current time
        // outside every window, so the system must switch off.
        runtime.getList().set(0, window(now.plusMinutes(10), now.plusMinutes(20)));
        awaitTrue(() -> !ReallinksEventBus.getSystemSwitch() && devices.register(1, 0) == 0);
        // The timetable is disabled and emptied so it cannot switch the system in later tests.
        runtime.setEnable(false);
        runtime.getList().clear();
    }

    @Test
    public void systemThatWasNotSwitchedOffByHandRestartsWithItsLastModeAndScene() throws Exception {
        String config = ReallinksEventBus.getPath() + "temp/tempconfig.properties";
        // The restart is only staged once the system is off and recorded as closed by hand.
        awaitTrue(() -> !ReallinksEventBus.getSystemSwitch() && "true".equals(CommonUtils.getProperty(config, "sclose")));
        CommonUtils.setProperty(config, "lmode", "heating");
        CommonUtils.setProperty(config, "scenetype", "default");
        // closeSysAt is set to now so the shutdown counts as recent, and sclose is false so the
        // engine treats it as not done by hand.
        CommonUtils.setProperty(config, "closeSysAt", String.valueOf(System.currentTimeMillis()));
        CommonUtils.setProperty(config, "sclose", "false");
        awaitTrue(() -> ReallinksEventBus.getSystemSwitch() && devices.register(1, 1) == 2);
        // switched off by hand it stays off
        ReallinksEventBus.newSysData.setSystemSwitch(false);
        awaitTrue(() -> "true".equals(CommonUtils.getProperty(config, "sclose")) && devices.register(1, 0) == 0);
        // An expected non-change cannot be awaited, so the test waits a fixed five seconds and
        // then checks the switch stayed off.
        Thread.sleep(5000);
        assertFalse(ReallinksEventBus.getSystemSwitch());
    }

    @Test
    public void freshAirHumidifiesWhenTheRoomsAreDryInHeatingAndDehumidifiesWhenHumidInCooling() throws Exception {
        ReallinksEventBus.newSysData.setMode(ModeType.HEATING);
        ReallinksEventBus.newSysData.setSystemSwitch(true);
        awaitTrue(() -> devices.register(2, 0) == 1);
        // 400 is 40.0 % in both rooms; in heating this must turn on device 2's register 10, and
        // 600 (60.0 %) must turn it off again.
        roomHumidity(400);
        awaitTrue(() -> devices.register(2, 10) == 1);
        roomHumidity(600);
        awaitTrue(() -> devices.register(2, 10) == 0);

        ReallinksEventBus.newSysData.setMode(ModeType.REFRIGERATION);
        // The rooms are still at 60.0 %, so in cooling device 2's register 9 turns on; 450 (45.0
        // %) must turn it off.
        awaitTrue(() -> devices.register(2, 9) == 1);
        roomHumidity(450);
        awaitTrue(() -> devices.register(2, 9) == 0);
        ReallinksEventBus.newSysData.setSystemSwitch(false);
        awaitTrue(() -> !ReallinksEventBus.getSystemSwitch());
    }

    @Test
    public void runningSystemWearsTheFilterDownByItsMonthlyShareOncePerDay() throws Exception {
        ReallinksEventBus.newSysData.setSystemSwitch(true);
        // 100 % over the year's 12 × 30 days: 0.3 % a day
        awaitTrue(() -> ReallinksEventBus.getProductInfo().getSupplies().get(0).getRp() == 99.7);
        // Reading product.json after 15 seconds checks that the value was written to disk and not
        // reduced a second time within that span.
        Thread.sleep(15000);
        assertEquals(99.7, RLProductInfo.of(new File(ReallinksEventBus.getPath() + "config/product.json")).getSupplies().get(0).getRp(), 0.001);
        ReallinksEventBus.newSysData.setSystemSwitch(false);
        awaitTrue(() -> !ReallinksEventBus.getSystemSwitch());
    }

    @Test
    public void roomThermostatDrivesItsFanCoilAndCondensationOnTheBoardStopsItForTheDehumidifier() throws Exception {
        // Device 11 is given the on state and 45.0 % humidity, the humidity the dew-point figure
        // below depends on.
        devices.setRegister(11, 0, 1);
        devices.setRegister(11, 4, 450);
        ReallinksEventBus.newSysData.setMode(ModeType.REFRIGERATION);
        ReallinksEventBus.newSysData.setSystemSwitch(true);
        // 30.0 °C is above the scene's set temperature by more than the 0.5 °C hysteresis, 15.0 °C below it
        devices.setRegister(11, 3, 300);
        awaitTrue(() -> devices.register(11, 6) == 1);
        devices.setRegister(11, 3, 150);
        awaitTrue(() -> devices.register(11, 6) == 0);
        devices.setRegister(11, 3, 300);
        awaitTrue(() -> devices.register(11, 6) == 1 && devices.register(11, 8) == 0);
        // at 30.0 °C and 45 % the dew point is 16.8 °C: a board at 15.0 °C condenses
        devices.setRegister(11, 7, 150);
        awaitTrue(() -> devices.register(11, 6) == 0 && devices.register(11, 8) == 1);
        // 17.0 °C is above the dew point but within the 0.5 °C hysteresis: the protection holds
        devices.setRegister(11, 7, 170);
        // Register 6 must stay off and register 8 on for a fixed 15 seconds, since a held state
        // cannot be awaited.
        Thread.sleep(15000);
        assertEquals(0, devices.register(11, 6));
        assertEquals(1, devices.register(11, 8));
        devices.setRegister(11, 7, 200);
        awaitTrue(() -> devices.register(11, 6) == 1 && devices.register(11, 8) == 0);
        // 225 puts room 11's temperature back to 22.5 for later tests.
        devices.setRegister(11, 3, 225);
        ReallinksEventBus.newSysData.setSystemSwitch(false);
        awaitTrue(() -> !ReallinksEventBus.getSystemSwitch());
    }

    @Test
    public void heatExchangerOpensItsValveTowardsTheHeatingSupplyTargetAndClosesItAbove() throws Exception {
        ReallinksEventBus.newSysData.setMode(ModeType.HEATING);
        ReallinksEventBus.newSysData.setSystemSwitch(true);
        // supply 18.0 °C, the heating target 35 °C (productService heatExchange.suTarTempHe)
        awaitTrue(() -> devices.register(4, 0) == 1 && devices.register(4, 3) == 1 && devices.register(4, 4) == 100 && devices.register(4, 5) == 1);
        // At 70.0 °C the supply is above the 35 °C target, so the valve output (register 4) must
        // fall to 0 and register 5 must clear.
        devices.setRegister(4, 1, 700);
        awaitTrue(() -> devices.register(4, 4) == 0 && devices.register(4, 5) == 0);
        devices.setRegister(4, 1, 180);
        ReallinksEventBus.newSysData.setSystemSwitch(false);
        awaitTrue(() -> !ReallinksEventBus.getSystemSwitch() && devices.register(4, 4) == 0);

        // in cooling with dynamic water, a role path and a setting that names no lock temperatures: still regulated
        Device exchanger = ReallinksEventBus.getDevices().get("4");
        // The dynamic-water enable flag is saved so the finally block can put back whatever was
        // there before, even null.
        Map<String, Object> water = ReallinksEventBus.getProductService().getServices().getDynamicWater();
        Object enable = water.get("enable");
        Map<String, Object> setting = new HashMap<>();
        setting.put("type", "default");
        // The list is wrapped in an ArrayList so the expand holds a mutable list.
        exchanger.addDeviceExpand("rolePath", new ArrayList<>(List.of("家/车库")));
        exchanger.addDeviceExpand("setting", setting);
        water.put("enable", true);
        // the heat pump's supply below the exchanger's low limit: no energy lock
        devices.setRegister(1, 2, 120);
        try {
            ReallinksEventBus.newSysData.setMode(ModeType.REFRIGERATION);
            ReallinksEventBus.newSysData.setSystemSwitch(true);
            // Any valve output above 0 shows the exchanger is still regulated under these
            // settings.
            awaitTrue(() -> devices.register(4, 4) > 0);
        } finally {
            water.put("enable", enable);
            exchanger.addDeviceExpand("rolePath", null);
            exchanger.addDeviceExpand("setting", null);
            devices.setRegister(1, 2, 182);
            ReallinksEventBus.newSysData.setSystemSwitch(false);
            // back in heating as before: the energy policy's cooling lock may still hold for the tests after it
            ReallinksEventBus.newSysData.setMode(ModeType.HEATING);
            awaitTrue(() -> !ReallinksEventBus.getSystemSwitch() && ReallinksEventBus.getCurrentModeType().equal(ModeType.HEATING));
        }
    }

    @Test
    public void sprayRunsFromFortyTwoDegreesOutsideItsHeatPumpAndStopsBelowForty() throws Exception {
        ReallinksEventBus.newSysData.setSystemSwitch(true);
        // 43.0 °C outside starts the spray on device 6.
        devices.setRegister(1, 4, 430);
        awaitTrue(() -> devices.register(6, 0) == 1);
        devices.setRegister(1, 4, 410);
        // 41.0 °C is inside the band between 40 and 42, so after five seconds the spray must still
        // run; 39.0 °C must stop it.
        Thread.sleep(5000);
        assertEquals(1, devices.register(6, 0));
        devices.setRegister(1, 4, 390);
        awaitTrue(() -> devices.register(6, 0) == 0);
        // 125 puts the outside temperature back to 12.5 °C for later tests.
        devices.setRegister(1, 4, 125);
        ReallinksEventBus.newSysData.setSystemSwitch(false);
        awaitTrue(() -> !ReallinksEventBus.getSystemSwitch());
    }

    @Test
    public void buildingSystemOnAnRs485LineReadsAndSwitchesTheRtuSlave() throws Exception {
        File line = new File(App.instance.getCacheDir(), "bms");
        line.mkdirs();
        // The link is named tty1 so that the edge's port prefix ".../tty" plus the slave's port
        // "1" reaches it.
        new ProcessBuilder("socat", "pty,raw,echo=0,link=" + line + "/tty1", "pty,raw,echo=0,link=" + line + "/building").start();
        awaitTrue(() -> new File(line, "tty1").exists() && new File(line, "building").exists());
        // temp/slave names port 1 of the edge's serial ports (edge.expands.commPortId); the slave reopens on a change, as debug does
        ReallinksEventBus.getProductInfo().getEdge().getExpands().put("commPortId", line + "/tty");
        FileUtils.writeStringToFile(new File(ReallinksEventBus.getPath() + "temp/slave"), "{\"tcp\":{\"port\":" + SLAVE_PORT + ",\"slaveId\":1},"
                + "\"rtu\":{\"commPortId\":\"1\",\"baudRate\":9600,\"dataBits\":8,\"stopBits\":1,\"parity\":0,\"slaveId\":1}}", StandardCharsets.UTF_8);
        // Closing and reopening SlaveManage makes it read the temp/slave file just written.
        SlaveManage.getInstance().close();
        SlaveManage.getInstance().open();
        // 9600 baud, 8 data bits, 1 stop bit and parity 0 match the rtu section of temp/slave; RTU
        // encoding is set separately.
        SerialParameters serial = new SerialParameters(line + "/building", 9600, 0, 0, 8, 1, 0, false);
        serial.setEncoding(Modbus.SERIAL_ENCODING_RTU);
        ModbusSerialMaster building = new ModbusSerialMaster(serial);
        building.connect();
        try {
            // Unit 1 is the slaveId in temp/slave; register 6 at 2 matches the two rooms seen over
            // TCP.
            awaitTrue(() -> rtuRegister(building, 6) == 2);
            building.writeSingleRegister(1, 1, new SimpleRegister(1));
            awaitTrue(() -> ReallinksEventBus.getSystemSwitch() && devices.register(1, 0) == 1);
            building.writeSingleRegister(1, 1, new SimpleRegister(0));
            awaitTrue(() -> !ReallinksEventBus.getSystemSwitch());
        } finally {
            building.disconnect();
        }
    }

    @Test
    public void roomWhoseEnableNamesOnlyCoolingStillFollowsTheSystemIntoHeating() throws Exception {
        Device bedroom = ReallinksEventBus.getDevices().get("201");
        Object enable = bedroom.getDeviceExpand("enable").orElse(null);
        Map<String, Boolean> coolingOnly = new HashMap<>();
        coolingOnly.put("refrigeration", true);
        bedroom.addDeviceExpand("enable", coolingOnly);
        try {
            // Register 1 is set to 1 first so that its change to 2 shows the room followed the
            // system into heating.
            devices.setRegister(12, 1, 1);
            ReallinksEventBus.newSysData.setMode(ModeType.HEATING);
            ReallinksEventBus.newSysData.setSystemSwitch(true);
            awaitTrue(() -> devices.register(12, 1) == 2);
        } finally {
            // The saved enable value goes back even if it was null.
            bedroom.addDeviceExpand("enable", enable);
            ReallinksEventBus.newSysData.setSystemSwitch(false);
            awaitTrue(() -> !ReallinksEventBus.getSystemSwitch());
        }
    }

    @Test
    public void ventilationKeepsTheRoomsVentilatingWhenTheSceneIsSetAgain() throws Exception {
        ReallinksEventBus.newSysData.setMode(ModeType.VENTILATE);
        ReallinksEventBus.newSysData.setSystemSwitch(true);
        awaitTrue(() -> ReallinksEventBus.getSystemSwitch() && devices.register(11, 1) == 5);
        ReallinksEventBus.newSysData.setSceneType(SceneType.AUTO);
        // A null scene on newSysData shows the engine has consumed the AUTO request.
        awaitTrue(() -> ReallinksEventBus.newSysData.getSceneType() == null);
        // For 12 seconds, every 200 ms, room 11's register 1 must stay at 5; a single read could
        // miss a short change.
        for (long end = System.currentTimeMillis() + 12000; System.currentTimeMillis() < end; Thread.sleep(200)) {
            assertEquals(5, devices.register(11, 1));
        }
        ReallinksEventBus.newSysData.setSystemSwitch(false);
        // left in heating: the heat pump runs for the tests that switch the system on in the last mode
        ReallinksEventBus.newSysData.setMode(ModeType.HEATING);
        awaitTrue(() -> !ReallinksEventBus.getSystemSwitch() && ReallinksEventBus.getCurrentModeType().equal(ModeType.HEATING));
    }

    @Test
    public void aDeviceWithoutATypeLetsTheSystemStartAndStopAndItsTasksRun() throws Exception {
        Map<String, Object> meter = ReallinksEventBus.getDevices().get("7").getDeviceMetadata().getExpands();
        // remove returns the old value so it can be put back in the finally block; if there was
        // none, null is put back.
        Object type = meter.remove("deviceType");
        try {
            ReallinksEventBus.newSysData.setMode(ModeType.HEATING);
            ReallinksEventBus.newSysData.setSystemSwitch(true);
            // Types are compared by their strings, not by identity, since getEventType may return
            // a different instance with the same type.
            awaitTrue(() -> ReallinksEventBus.getEventType().getType().equals(RLEventType.RUNNING.getType()) && devices.register(1, 0) == 1);
            ReallinksEventBus.newSysData.setSystemSwitch(false);
            awaitTrue(() -> ReallinksEventBus.getEventType().getSubType().equals(RLEventType.STOP_EXECUTETASK.getSubType()));
        } finally {
            meter.put("deviceType", type);
        }
    }

    @Test
    public void pidResetAfterAModeSwitchStartsFromTheResetOutput() {
        // heating, 2 °C above the set point: the reset output plus one integral step
        PIDAlgo heating = new PIDAlgo();
        heating.setCondition(ModeType.HEATING.getMain());
        // reset takes the output to restart from (50) and the current and set values; the cooling
        // case below checks that a reset also drops an output that was held at the limit.
        heating.reset(50, 22, 20);
        assertEquals(52, heating.execute(22, 20), 0.001);
        // reset after an output held at the maximum: the reset output, not the maximum
        PIDAlgo cooling = new PIDAlgo();
        // Without setCondition, execute(0, 100) drives the output to its maximum of 100.
        assertEquals(100, cooling.execute(0, 100), 0.001);
        cooling.reset(50, 20, 20);
        assertEquals(50, cooling.execute(20, 20), 0.001);
    }

    /**
     * Reads one holding register of unit 1; any failure returns -1 so awaitTrue keeps polling
     * instead of failing.
     */
    private static int rtuRegister(ModbusSerialMaster master, int ref) {
        try {
            return master.readMultipleRegisters(1, ref, 1)[0].getValue();
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Sets the same humidity on both rooms, devices 11 and 12, in tenths of a percent.
     */
    private static void roomHumidity(int permille) {
        devices.setRegister(11, 4, permille);
        devices.setRegister(12, 4, permille);
    }

    /**
     * Builds a timetable window from start to end as HH:mm strings; seconds are dropped.
     */
    private static RLProductInfo.Edge.RunTime.Item window(LocalTime start, LocalTime end) {
        RLProductInfo.Edge.RunTime.Item item = new RLProductInfo.Edge.RunTime.Item();
        item.setStart(start.format(DateTimeFormatter.ofPattern("HH:mm")));
        item.setEnd(end.format(DateTimeFormatter.ofPattern("HH:mm")));
        return item;
    }

    /**
     * Opens a new client for each message, publishes it with QoS 1 and no retain, then
     * disconnects, so each message is a separate session.
     */
    private static void localControl(String topic, String message) throws Exception {
        MqttClient local = new MqttClient("tcp://127.0.0.1:1884", "local-test", new MemoryPersistence());
        local.connect();
        local.publish(topic, message.getBytes(StandardCharsets.UTF_8), 1, false);
        local.disconnect();
    }
}
