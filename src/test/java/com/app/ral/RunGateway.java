package com.app.ral;

import com.app.devlib.app.App;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * The program's start (start.sh): the app under Robolectric on the stand-ins of Gateway, from Welcome to MainActivity,
 * printing what the screens show and then what changes, until -Dgateway.seconds have passed.
 */
@RunWith(RobolectricTestRunner.class)
public class RunGateway {

    @Test
    public void run() throws Exception {
        // Seconds to run, 120 unless -Dgateway.seconds is set, turned into an end time in
        // milliseconds.
        long until = System.currentTimeMillis() + Long.getLong("gateway.seconds", 120) * 1000;
        Gateway.startStandIns(App.instance);
        System.out.println("网关 " + Gateway.GATEWAY_ID + " (JVM " + ProcessHandle.current().pid() + "), IoT cloud " + Gateway.cloud.domain()
                + ", devices on 127.0.0.1:" + standin.HvacDevices.PORT + ", MQTT broker 127.0.0.1:" + Gateway.BROKER_PORT);
        MainActivity main = Gateway.open(text -> System.out.println("加载: " + text));
        System.out.println("MainActivity");
        List<String> shown = new ArrayList<>();
        // A do-while, so the screens are printed at least once even when the set time is zero.
        do {
            List<String> lines = new ArrayList<>(Gateway.home(main));
            lines.addAll(Gateway.rooms(main));
            for (String line : lines) {
                if (!shown.contains(line)) {
                    System.out.println(line);
                }
            }
            // Only lines absent from the previous pass are printed, so a line that vanishes and
            // comes back is printed again.
            shown = lines;
            Gateway.idle(1000);
        } while (System.currentTimeMillis() < until);
    }
}
