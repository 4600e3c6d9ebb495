/*
 * Receives each master write to a coil or a holding register, along with its old and new value.
 */
package com.jalnedex.edgehvac.core.server.slave;

public interface SlaveCallback {
	void onRecCoilWriteMessage(int offset, boolean oldValue, boolean newValue);

	void onRecHoldingRegisterWriteMessage(int offset, short oldValue, short newValue);
}
