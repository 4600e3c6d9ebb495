/*
 * Serializable holder for a result flag with its reason, plus url and code_verifier strings.
 */
package com.jalnedex.edgehvac.core.server.tesla;

import java.io.Serializable;

public class MsgBean implements Serializable {
	public Response response;
	public String url;
	public String code_verifier;

	/**
	 * A non-static inner class, so each instance needs an enclosing MsgBean, and serializing it
	 * also writes that MsgBean.
	 */
	class Response implements Serializable {
		public boolean result;
		public String reason;
	}
}
