package com.jalnedex.edgehvac.hvac.business;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.ghgande.j2mod.modbus.facade.ModbusTCPMaster;
import com.ghgande.j2mod.modbus.procimg.SimpleRegister;
import com.jalnedex.edgehvac.hvac.common.RLEventType;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.IOException;

/**
 * The sample installation of the stand-ins (stubs/standin/installation), read by the engine at start with the
 * network reported off.
 */
public class TestEngine {
    public static void prepare(Context context) throws IOException {
        // Reports no active network; this has to happen before the engine is opened.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // Merges into the config folder: same-named files are overwritten, and files the sample
        // lacks stay.
        FileUtils.copyDirectory(new File("stubs/standin/installation"), new File(context.getFilesDir(), "config"));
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
        // Polls every 200 ms for up to 60 s; the assert below fails the test if STOP was not
        // reached in time.
        long deadline = System.currentTimeMillis() + 60000;
        while (!ReallinksEventBus.getEventType().getType().equals(RLEventType.STOP.getType()) && System.currentTimeMillis() < deadline) {
            Thread.sleep(200);
        }
        assertEquals(RLEventType.STOP.getType(), ReallinksEventBus.getEventType().getType());
    }

    /**
     * @return a holding register of the engine's Modbus slave for a building system, -1 when it doesn't answer
     */
    public static int slaveRegister(int port, int ref) {
        ModbusTCPMaster master = new ModbusTCPMaster("127.0.0.1", port);
        try {
            master.connect();
            // Unit id 1, one register at ref; any exception, such as a refused connection, gives
            // -1.
            return master.readMultipleRegisters(1, ref, 1)[0].getValue();
        } catch (Exception e) {
            return -1;
        } finally {
            master.disconnect();
        }
    }

    /**
     * Unlike slaveRegister, a failure here propagates to the test.
     */
    public static void writeSlaveRegister(int port, int ref, int value) throws Exception {
        ModbusTCPMaster master = new ModbusTCPMaster("127.0.0.1", port);
        try {
            master.connect();
            master.writeSingleRegister(1, ref, new SimpleRegister(value));
        } finally {
            master.disconnect();
        }
    }
}
