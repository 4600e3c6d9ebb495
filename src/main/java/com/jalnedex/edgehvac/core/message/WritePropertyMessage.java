/*
 * Device message that asks for properties to be written, holding them as a name-to-value map. It
 * is built by one of the static of factories and then filled by chained addProperty calls. Its
 * message type is fixed to properties_write, and JSON conversion goes through the Jsonable
 * defaults.
 */
package com.jalnedex.edgehvac.core.message;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.jalnedex.edgehvac.core.metadata.Jsonable;
import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

import java.util.HashMap;
import java.util.Map;

@Data
@NoArgsConstructor
@AllArgsConstructor(access = AccessLevel.PRIVATE)
@EqualsAndHashCode(callSuper = true)
@ToString
public class WritePropertyMessage extends DeviceMessage implements Jsonable {

    private Map<String,Object> properties = new HashMap<>();
    /**
     * Goes through the private Lombok constructor, which keeps the given map itself rather than a
     * new HashMap, so later addProperty writes land in the caller's map. The message id, device id
     * and timestamp are not set here.
     */
    public static WritePropertyMessage of(final Map<String,Object> properties){
        return new WritePropertyMessage(properties);
    }
    public static WritePropertyMessage of(String messageId,String deviceId){
        WritePropertyMessage writePropertyMessage = new WritePropertyMessage();
        writePropertyMessage.setMessageId(messageId);
        writePropertyMessage.setDeviceId(deviceId);
        // The timestamp is the current epoch milliseconds, stored as a decimal string.
        writePropertyMessage.setTimestamp(String.valueOf(System.currentTimeMillis()));
        return writePropertyMessage;
    }
    public static WritePropertyMessage of(String messageId,String deviceId,String timestamp){
        WritePropertyMessage writePropertyMessage = new WritePropertyMessage();
        writePropertyMessage.setMessageId(messageId);
        writePropertyMessage.setDeviceId(deviceId);
        writePropertyMessage.setTimestamp(timestamp);
        return writePropertyMessage;
    }

    public WritePropertyMessage addProperty(String propertyName,Object propertyValue){
        // A repeated name replaces the earlier value, and returning this lets calls chain.
        this.getProperties().put(propertyName,propertyValue);
        return this;
    }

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
        return MessageType.properties_write;
    }
}
