/*
 * Checks under Robolectric that the engine, started on the sample installation copied into the
 * app's files with no active network, reaches the STOP stage after reporting the read-config and
 * init-config stages with the NONE code and registering device key "2" in the fresh air
 * controller.
 */
package com.jalnedex.edgehvac.hvac.business;

import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.google.common.eventbus.Subscribe;
import com.jalnedex.edgehvac.core.utils.EventBusUtil;
import com.jalnedex.edgehvac.hvac.common.HVACError;
import com.jalnedex.edgehvac.hvac.common.RLEventType;
import com.jalnedex.edgehvac.hvac.common.message.SystemStageMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class EngineStartTest {

    @Test
    public void startsFromLocalConfigIntoStop() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        TestEngine.prepare(context);
        // The subscriber adds to this list and the test thread streams over it, and these may be
        // different threads; a copy-on-write list lets the stream read it safely while messages
        // still arrive.
        List<SystemStageMessage> stages = new CopyOnWriteArrayList<>();
        // Registered before open so that no stage message posted during start-up is missed.
        EventBusUtil.register(new Object() {
            @Subscribe
            public void onStage(SystemStageMessage message) {
                stages.add(message);
            }
        });

        ReallinksEventBus.of().open(context);

        // Polls every 200 ms for up to 60 s and fails through assertEquals if STOP is never
        // reached.
        TestEngine.awaitStop();
        // Each check needs at least one message of that subtype with the NONE code; messages of
        // that subtype with other codes don't fail the test.
        assertTrue(stages.stream().anyMatch(s -> s.getSubType().equals(RLEventType.INIT_READCONFIG.getSubType()) && s.getRetCode().equals(HVACError.NONE.code)));
        assertTrue(stages.stream().anyMatch(s -> s.getSubType().equals(RLEventType.INIT_INITCONFIG.getSubType()) && s.getRetCode().equals(HVACError.NONE.code)));
        assertTrue(ReallinksEventBus.freshAirController.getDevices().containsKey("2"));
    }
}
