/*
 * Builds a system-state message whose nested content object carries the switch, mode, scene, fan
 * speed and device identity. Chained setters return the message, so callers can fill the header
 * and content fields in one expression; the class implements Jsonable.
 */
package com.jalnedex.edgehvac.hvac.common.message;

import com.jalnedex.edgehvac.core.metadata.Jsonable;
import com.jalnedex.edgehvac.hvac.common.SystemInfo;
import com.jalnedex.edgehvac.hvac.common.utils.CommonUtils;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

@Data
@ToString
@EqualsAndHashCode(callSuper = true)
public class SystemStateMessage extends BaseMessage implements Jsonable {
	/**
	 * Created eagerly so the chained content setters below never meet a null content; passing null
	 * to setContent would make them throw NullPointerException.
	 */
	private System content = new System();

	public void setContent(System content) {
		this.content = content;
	}



	@Data
	public static class System {
		// HVAC系统开关
		public Boolean systemSwitch = false;
		// 模式
		public String mode;
		// 场景
		public String scene;
		// 风速
		public String fanSpeed;
		// IP地址
		public String ip;
		// 软件类型
		public String softwareType;
		// 软件版本
		public String version;
		/**
		 * Mode stays null, while scene, fan speed and software type get fixed defaults. The IP is
		 * looked up on each construction, so it is the host address at the time the message is
		 * built.
		 */
		public System() {
			this.scene = "default";
			this.fanSpeed = "lowWind";
			this.ip = CommonUtils.getIpAddress();
			this.softwareType = "hvac";
			this.version = SystemInfo.SOFTWAREVERSION;
		}
	}

	/**
	 * Chained counterparts of the inherited header setters: they write the base fields directly
	 * and return this message.
	 */
	public SystemStateMessage setSSMessageId(String messageId){
		this.messageId = messageId;
		return this;
	}


	public SystemStateMessage setSSTimestamp(String timestamp){
		this.timestamp = timestamp;
		return this;
	}

	/**
	 * These setters change the current content object in place, so a System given earlier to
	 * setContent sees the change too.
	 */
	public SystemStateMessage setSystemSwitch(Boolean systemSwitch) {
		this.content.systemSwitch = systemSwitch;
		return this;
	}

	public SystemStateMessage setMode(String mode){
    	this.content.mode = mode;
    	return this;
	}

	public SystemStateMessage setScene(String scene) {
		this.content.scene = scene;
		return this;
	}

	public SystemStateMessage setFanSpeed(String fanSpeed) {
		this.content.fanSpeed = fanSpeed;
		return this;
	}
}
