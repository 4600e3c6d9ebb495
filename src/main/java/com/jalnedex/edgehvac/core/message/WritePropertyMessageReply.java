/*
 * Device reply to a property write, holding the written properties as a name-to-value map. The
 * id-based of factories set the message id, device id and a timestamp, and addProperty calls then
 * fill the map. The message type is fixed to properties_write_reply, and JSON conversion goes
 * through the Jsonable defaults.
 */
package com.jalnedex.edgehvac.core.message;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.jalnedex.edgehvac.core.metadata.Jsonable;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

import java.util.HashMap;
import java.util.Map;

@Data
@NoArgsConstructor
@EqualsAndHashCode(callSuper = true)
@ToString
public class WritePropertyMessageReply extends DeviceMessageReply implements Jsonable {
    private Map<String,Object> properties = new HashMap<>();
    public static WritePropertyMessageReply of(JsonNode jsonNode){
        return null;
    }
    public static WritePropertyMessageReply of(String messageId,String deviceId){
        WritePropertyMessageReply writePropertyMessageReply = new WritePropertyMessageReply();
        writePropertyMessageReply.setMessageId(messageId);
        writePropertyMessageReply.setDeviceId(deviceId);
        // When no timestamp is given, the current epoch milliseconds are stored as a decimal
        // string.
        writePropertyMessageReply.setTimestamp(String.valueOf(System.currentTimeMillis()));
        return writePropertyMessageReply;
    }
    public static WritePropertyMessageReply of(String messageId,String deviceId,String timestamp){
        // A caller-supplied timestamp is stored as given, with no format check.
        WritePropertyMessageReply writePropertyMessageReply = new WritePropertyMessageReply();
        writePropertyMessageReply.setMessageId(messageId);
        writePropertyMessageReply.setDeviceId(deviceId);
        writePropertyMessageReply.setTimestamp(timestamp);
        return writePropertyMessageReply;
    }

    public WritePropertyMessageReply addProperty(String propertyName,Object propertyValue){
        // The same name given twice keeps only the last value, and returning this lets calls
        // chain.
        this.getProperties().put(propertyName,propertyValue);
        return this;
    }

    /**
     * This override only delegates, so its behavior is whatever the Jsonable default provides.
     */
    @Override
    public <T> T fromJson(String jsonStr, Class<T> type) throws JsonProcessingException {
        return Jsonable.super.fromJson(jsonStr, type);
    }

    @Override
    public <T> String toJson(T type) throws JsonProcessingException {
        return Jsonable.super.toJson(type);
    }

    /**
     * 获取消息类型
     *
     * @return 消息类型
     */
    @Override
    public MessageType getMessageType() {
        return MessageType.properties_write_reply;
    }
}
