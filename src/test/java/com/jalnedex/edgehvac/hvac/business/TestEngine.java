package com.jalnedex.edgehvac.hvac.business;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.ghgande.j2mod.modbus.procimg.SimpleProcessImage;
import com.ghgande.j2mod.modbus.procimg.SimpleRegister;
import com.ghgande.j2mod.modbus.slave.ModbusSlave;
import com.ghgande.j2mod.modbus.slave.ModbusSlaveFactory;
import com.jalnedex.edgehvac.hvac.common.RLEventType;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.IOException;

/**
 * The small installation of src/test/resources/engine (a fresh-air unit and one room), read by the engine at start
 * with the network reported off.
 */
public class TestEngine {
    private static final String[] FILES = {"product.json", "productService.json", "freshair-tcp.json", "room-tcp.json"};

    public static void prepare(Context context) throws IOException {
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        for (String name : FILES) {
            FileUtils.copyURLToFile(TestEngine.class.getResource("/engine/" + name), new File(context.getFilesDir(), "config/" + name));
        }
    }

    /**
     * The room's thermostat on its Modbus TCP port: on, cooling, set to 26.0 °C, 22.5 °C and 45.0 % in the room, low fan.
     */
    public static ModbusSlave startRoomDevice() throws Exception {
        SimpleProcessImage image = new SimpleProcessImage(1);
        for (int value : new int[]{1, 1, 260, 225, 450, 1}) {
            image.addRegister(new SimpleRegister(value));
        }
        ModbusSlave slave = ModbusSlaveFactory.createTCPSlave(15021, 2);
        slave.addProcessImage(1, image);
        slave.open();
        return slave;
    }

    /**
     * Starts the engine on the installation and waits until it has loaded it (stage STOP).
     */
    public static void start(Context context) throws Exception {
        prepare(context);
        ReallinksEventBus.of().open(context);
        awaitStop();
    }

    public static void awaitStop() throws InterruptedException {
        long deadline = System.currentTimeMillis() + 60000;
        while (!ReallinksEventBus.getEventType().getType().equals(RLEventType.STOP.getType()) && System.currentTimeMillis() < deadline) {
            Thread.sleep(200);
        }
        assertEquals(RLEventType.STOP.getType(), ReallinksEventBus.getEventType().getType());
    }
}
