/*
 * Holds a response whose nested bean carries a boolean result and a reason string.
 */
package com.jalnedex.edgehvac.core.server.tesla;

public class TResponseBean {
	public ResponseBean response;

	public static class ResponseBean {
		public boolean result;
		public String reason;
	}
}
