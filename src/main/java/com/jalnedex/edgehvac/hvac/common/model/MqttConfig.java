/*
 * Holds MQTT connection settings read from a JSON node: port, secret, server URL, a ts value and a
 * map of extra settings.
 */
package com.jalnedex.edgehvac.hvac.common.model;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Map;

import lombok.Data;
import lombok.ToString;

@Data
@ToString
public class MqttConfig {

	private String port;
	private String secret;
	private String serverUrl;
	private String ts;
	private Map<String, Object> expands;


	/**
	 * Each scalar key is read with asText, so numbers become text. A missing key makes get return
	 * null and throws NullPointerException, but a missing expands gives a null map.
	 */
	public static MqttConfig fromJson(JsonNode jsonNode){
		MqttConfig config = new MqttConfig();
		config.setPort(jsonNode.get("port").asText());
		config.setSecret(jsonNode.get("secret").asText());
		config.setServerUrl(jsonNode.get("serverUrl").asText());
		config.setTs(jsonNode.get("ts").asText());
		config.setExpands(new ObjectMapper().convertValue(jsonNode.get("expands"), new TypeReference<Map<String, Object>>() {}));
		return config;
	}
}
