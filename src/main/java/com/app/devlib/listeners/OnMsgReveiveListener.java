/*
 * Callback that receives one incoming message as a string.
 */
package com.app.devlib.listeners;

public interface OnMsgReveiveListener {
    void onMsgReveive(String msg);
}
