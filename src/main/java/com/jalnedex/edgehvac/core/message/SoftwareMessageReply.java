/*
 * Reply record for a software-side message, carrying a result code and text, the message id,
 * timestamp, software type and an IP address. Lombok supplies the accessors, equality and
 * toString, and JSON conversion goes through the Jsonable defaults.
 */
package com.jalnedex.edgehvac.core.message;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.jalnedex.edgehvac.core.metadata.Jsonable;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

@Data
@NoArgsConstructor
@EqualsAndHashCode
@ToString
public class SoftwareMessageReply implements Jsonable {
    private String retMsg;
    private String messageId;
    private String timestamp;
    private String softwareType;

    /**
     * 返回码
     */
    private Integer retCode;
    private String ip;
    /**
     * The argument order is retMsg, messageId, timestamp, softwareType, retCode, ip, which differs
     * from the field order, so callers must match it. Every field is set from its argument, null
     * included.
     */
    public static SoftwareMessageReply of(String retMsg,String messageId,String timestamp,String softwareType,Integer retCode,String ip){
        SoftwareMessageReply softwareMessageReply = new SoftwareMessageReply();
        softwareMessageReply.setMessageId(messageId);
        softwareMessageReply.setRetMsg(retMsg);
        softwareMessageReply.setTimestamp(timestamp);
        softwareMessageReply.setSoftwareType(softwareType);
        softwareMessageReply.setRetCode(retCode);
        softwareMessageReply.setIp(ip);
        return softwareMessageReply;
    }

    @Override
    public <T> T fromJson(String jsonStr, Class<T> type) throws JsonProcessingException {
        return Jsonable.super.fromJson(jsonStr, type);
    }

    @Override
    public <T> String toJson(T type) throws JsonProcessingException {
        return Jsonable.super.toJson(type);
    }
}
