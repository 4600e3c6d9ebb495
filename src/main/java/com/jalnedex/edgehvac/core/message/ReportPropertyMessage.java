/*
 * Property report from a device, carrying a map of property values and comparing inherited fields
 * in equality.
 */
package com.jalnedex.edgehvac.core.message;

import com.jalnedex.edgehvac.core.metadata.Jsonable;
import lombok.Data;
import lombok.EqualsAndHashCode;

import java.util.HashMap;
import java.util.Map;

/**
 * 属性上报
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class ReportPropertyMessage extends DeviceMessageReply implements Jsonable {
    /**
     * Starts empty rather than null, so callers can add values directly.
     */
    private Map<String, Object> properties = new HashMap<>();

    @Override
    public MessageType getMessageType() {
        return MessageType.properties_report;
    }
}
