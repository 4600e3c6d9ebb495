/*
 * Parses a function call from JSON text into a function id plus an ordered list of string-keyed
 * input maps, one map per element of the inputs array.
 */
package com.jalnedex.edgehvac.hvac.common.model;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

@Data
@ToString
@EqualsAndHashCode(callSuper = true)
public class FunctionMsg extends BaseMsg{
	private String functionId;
	List<Map<String, String>> inputs;

	/**
	 * Returns null for null text. The deviceId, messageId and timestamp fields are not read from
	 * the JSON, so they stay null. A missing functionId or inputs key makes get return null, and
	 * the call then throws NullPointerException.
	 */
	public static FunctionMsg of(String content) throws Exception{
		if (null == content){
			return null;
		}
		ObjectMapper objectMapper = new ObjectMapper();
		JsonNode jsonNode = objectMapper.readTree(content);
		FunctionMsg functionMsg = new FunctionMsg();
		functionMsg.functionId = jsonNode.get("functionId").asText();
		functionMsg.inputs = new ArrayList<>();
		for (Iterator<JsonNode> it = jsonNode.get("inputs").elements(); it.hasNext();) {
			JsonNode next = it.next();
			// Each element is converted as a JSON object whose scalar values become strings, so
			// {"speed":3} yields speed mapped to "3".
			Map<String, String> input = objectMapper.convertValue(next, new TypeReference<Map<String, String>>() {});
			functionMsg.inputs.add(input);
		}
		return functionMsg;
	}

}
