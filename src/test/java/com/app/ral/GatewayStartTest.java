/*
 * End-to-end start: every local service is started, the app is launched from Welcome, the loading
 * dialog must show the gateway-ready text, and then within a minute the rooms page must list the
 * living room at 22.5℃ and 45.0% as read from the devices.
 */
package com.app.ral;

import static org.junit.Assert.assertTrue;

import com.app.devlib.app.App;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GatewayStartTest {

    @Test
    public void startsThroughCloudAndDevicesToRoomTemperatures() throws Exception {
        Gateway.startStandIns(App.instance);
        List<String> loading = new ArrayList<>();
        MainActivity main = Gateway.open(loading::add);
        assertTrue(loading.contains("网关初始化完成"));

        // The room values arrive only after the engine has polled the devices, so the loop idles
        // half a second at a time for up to 60 s, advancing the engine threads and the main looper
        // between checks.
        long deadline = System.currentTimeMillis() + 60000;
        while (!Gateway.rooms(main).contains("房间 客厅: 22.5℃ 45.0%") && System.currentTimeMillis() < deadline) {
            Gateway.idle(500);
        }
        // The message is the full list of room lines, so a failure shows what was on screen
        // instead.
        assertTrue(Gateway.rooms(main).toString(), Gateway.rooms(main).contains("房间 客厅: 22.5℃ 45.0%"));
    }
}
