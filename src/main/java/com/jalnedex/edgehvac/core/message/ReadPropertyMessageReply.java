/*
 * Reply to a property read, carrying a map of property values and comparing inherited fields in
 * equality.
 */
package com.jalnedex.edgehvac.core.message;

import com.jalnedex.edgehvac.core.metadata.Jsonable;
import lombok.Data;
import lombok.EqualsAndHashCode;

import java.util.HashMap;
import java.util.Map;

/**
 * 读取属性的回复
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class ReadPropertyMessageReply extends DeviceMessageReply implements Jsonable {
    /**
     * Starts empty rather than null, so callers can add values directly.
     */
    private Map<String, Object> properties = new HashMap<>();

    @Override
    public MessageType getMessageType() {
        return MessageType.properties_read_reply;
    }
}
