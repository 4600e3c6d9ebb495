/*
 * Runs the launch screen under Robolectric against a local vendor cloud. It checks that the
 * loading dialog is shown, waits for Welcome to start MainActivity and finish, then checks the app
 * config and MQTT settings that startup fetched. The engine is prepared and the vendor cloud
 * started before Welcome is set up, because Welcome's startup reads from them.
 */
package com.app.ral;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import com.app.devlib.app.App;
import com.app.devlib.util.AppData;
import com.app.devlib.util.mqtt.MqttBiz;
import com.jalnedex.edgehvac.hvac.business.TestEngine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class WelcomeTest {

    @Test
    public void startsTheGatewayAndOpensMain() throws Exception {
        // Checks that App.instance is the application Robolectric created, since every call below
        // passes App.instance as the context.
        assertSame(RuntimeEnvironment.getApplication(), App.instance);
        TestEngine.prepare(App.instance);
        Gateway.startVendorCloud(App.instance);

        ActivityController<Welcome> welcome = Robolectric.buildActivity(Welcome.class).setup();
        // The loading dialog is the latest dialog; its first content child holds the status text.
        ViewGroup content = ShadowDialog.getLatestDialog().findViewById(android.R.id.content);
        assertTrue(((TextView) content.getChildAt(0)).getText().toString().endsWith(" 网关初始化中"));

        Intent next = null;
        long deadline = System.currentTimeMillis() + 60000;
        // Polls for at most 60 s of wall time; if MainActivity never starts, next stays null.
        while (next == null && System.currentTimeMillis() < deadline) {
            Thread.sleep(100);
            // The real sleep lets startup's background threads run, and idleFor then runs the main
            // looper tasks due in the next 100 ms of Robolectric time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            next = shadowOf(welcome.get()).getNextStartedActivity();
        }
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(welcome.get().isFinishing());
        // the app config from the vendor cloud: its pages, and the broker and topics of its MQTT
        assertEquals("https://api.vendor.example/pages/about.html", AppData.appConf.aboutUsUrl);
        assertEquals(Gateway.BROKER_PORT, MqttBiz.mqttConf.port);
        // Three subscriptions are expected once the vendor config has been applied.
        assertEquals(3, MqttBiz.subscriptions.size());
    }
}
