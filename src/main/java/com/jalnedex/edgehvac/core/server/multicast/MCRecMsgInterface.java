/*
 * Callback for multicast messages; both overloads do nothing by default, so implementers override
 * only the one they need.
 */
package com.jalnedex.edgehvac.core.server.multicast;

public interface MCRecMsgInterface {
	default void onRecMessage(String ip, String port, String message) {
	}

	default void onRecMessage(String ip, String port, byte[] message) {
	}
}
