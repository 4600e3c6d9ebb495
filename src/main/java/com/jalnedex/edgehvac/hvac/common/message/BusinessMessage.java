/*
 * Parses a JSON string into a business message with a software type, a software version and a
 * free-form content map, on top of the id and timestamp kept in the base class.
 */
package com.jalnedex.edgehvac.hvac.common.message;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import lombok.Data;
import lombok.EqualsAndHashCode;

import java.util.Map;
import java.util.Objects;

@Data
@EqualsAndHashCode(callSuper = true)
public class BusinessMessage extends BaseMessage{
    private String softwareType;

    private String softwareVersion;

    private Map<String, Object> content;

    /**
     * Returns null for null input; malformed JSON makes readTree throw, which the broad throws
     * clause passes on.
     */
    public static BusinessMessage of(String message) throws Exception {
        if(Objects.isNull(message)){
            return null;
        }
        ObjectMapper objectMapper = new ObjectMapper();
        JsonNode jsonNode = objectMapper.readTree(message);

        BusinessMessage businessMessage = new BusinessMessage();
        // get returns null for an absent field, so a payload without messageId, softwareType or
        // softwareVersion fails with a NullPointerException.
        businessMessage.setMessageId(jsonNode.get("messageId").asText());
        // the timestamp is the local receive time, not taken from the payload
        businessMessage.setTimestamp(String.valueOf(System.currentTimeMillis()));
        businessMessage.softwareType = jsonNode.get("softwareType").asText();
        businessMessage.softwareVersion = jsonNode.get("softwareVersion").asText();

        JsonNode contentNode = jsonNode.get("content");

        // Turns the content object into a map; a content value that is not a JSON object makes
        // convertValue throw.
        Map<String, Object> contentMap =
                objectMapper.convertValue(contentNode, new TypeReference<Map<String, Object>>() {});
        businessMessage.content = contentMap;
        return businessMessage;
    }
}
