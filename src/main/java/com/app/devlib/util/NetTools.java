package com.app.devlib.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.jalnedex.edgehvac.hvac.common.utils.CommonUtils;

/**
 * Eager singleton with no mutable state.
 */
public class NetTools {
    private static final NetTools instance = new NetTools();

    public static NetTools getInstance() {
        return instance;
    }

    /**
     * @return the first IPv4 address that isn't loopback, or "" without one
     */
    public String getIp(Context context) {
        return CommonUtils.getIpAddress();
    }

    /**
     * @return "WIFI", "MOBILE", ... or "NONE" without a connection
     */
    public String getNetType(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo is null without a default network. A non-null result may still be
        // disconnected, hence both checks.
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info == null || !info.isConnected() ? "NONE" : info.getTypeName();
    }
}
