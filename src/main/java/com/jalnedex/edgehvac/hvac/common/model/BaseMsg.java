/*
 * Common header fields, with Lombok accessors, shared by the model messages.
 */
package com.jalnedex.edgehvac.hvac.common.model;

import lombok.Data;

@Data
public abstract class BaseMsg {
	private String deviceId;
	private String messageId;
	private String timestamp;

}
