/*
 * Handles the auto scene by turning the input string straight into SceneData, without adding
 * defaults or writing to disk as the leave-home and sleep handlers do.
 */
package com.jalnedex.edgehvac.hvac.business.scene;

import com.elvishew.xlog.XLog;
import com.jalnedex.edgehvac.core.device.Device;
import com.jalnedex.edgehvac.hvac.common.SceneType;

public class AutoScene implements Scene<String, SceneData> {

    @Override
    public SceneType getSceneType() {
        return SceneType.AUTO;
    }

    @Override
    public SceneData process(Device device, String input) {
        // A null input yields null from SceneData.of, and any parse error is logged and also
        // yields null.
        try {
            return SceneData.of(input);
        } catch (Exception e) {
            XLog.e("process failure, input->" + input + " exception->", e);
        }
        return null;
    }
}
