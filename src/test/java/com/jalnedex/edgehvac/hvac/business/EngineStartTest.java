package com.jalnedex.edgehvac.hvac.business;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.elvishew.xlog.XLog;
import com.google.common.eventbus.Subscribe;
import com.jalnedex.edgehvac.core.utils.EventBusUtil;
import com.jalnedex.edgehvac.hvac.common.HVACError;
import com.jalnedex.edgehvac.hvac.common.RLEventType;
import com.jalnedex.edgehvac.hvac.common.message.SystemStageMessage;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class EngineStartTest {

    @Test
    public void startsFromLocalConfigIntoStop() throws Exception {
        XLog.init();
        Context context = RuntimeEnvironment.getApplication();
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        for (String name : new String[]{"product.json", "productService.json", "freshair-tcp.json"}) {
            FileUtils.copyURLToFile(getClass().getResource("/engine/" + name), new File(context.getFilesDir(), "config/" + name));
        }
        List<SystemStageMessage> stages = new CopyOnWriteArrayList<>();
        EventBusUtil.register(new Object() {
            @Subscribe
            public void onStage(SystemStageMessage message) {
                stages.add(message);
            }
        });

        ReallinksEventBus.of().open(context);

        long deadline = System.currentTimeMillis() + 60000;
        while (!ReallinksEventBus.getEventType().getType().equals(RLEventType.STOP.getType()) && System.currentTimeMillis() < deadline) {
            Thread.sleep(200);
        }
        assertEquals(RLEventType.STOP.getType(), ReallinksEventBus.getEventType().getType());
        assertTrue(stages.stream().anyMatch(s -> s.getSubType().equals(RLEventType.INIT_READCONFIG.getSubType()) && s.getRetCode().equals(HVACError.NONE.code)));
        assertTrue(stages.stream().anyMatch(s -> s.getSubType().equals(RLEventType.INIT_INITCONFIG.getSubType()) && s.getRetCode().equals(HVACError.NONE.code)));
        assertTrue(ReallinksEventBus.freshAirController.getDevices().containsKey("fa1"));
    }
}
