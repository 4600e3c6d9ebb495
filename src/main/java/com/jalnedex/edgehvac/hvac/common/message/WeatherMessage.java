/*
 * Carries a weather message: a type and a subtype plus a free-form content map, on top of the
 * shared message header fields.
 */
package com.jalnedex.edgehvac.hvac.common.message;

import java.util.HashMap;
import java.util.Map;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

@Data
@ToString
@EqualsAndHashCode(callSuper = true)
public class WeatherMessage extends BaseMessage {

	private String type;
	private String subType;
	private Map<String, Object> content = new HashMap<>();

	public void setContent(Map<String, Object> content) {
		this.content = content;
	}
	/**
	 * Fills only the header and type fields; content starts as an empty mutable HashMap, so
	 * callers add entries through getContent() afterwards.
	 */
	public static WeatherMessage of (String messageId, String timestamp, String type, String subType ){
		WeatherMessage weatherMessage = new WeatherMessage();
		weatherMessage.setMessageId(messageId);
		weatherMessage.setTimestamp(timestamp);
		weatherMessage.setType(type);
		weatherMessage.setSubType(subType);
		return weatherMessage;
	}
}
