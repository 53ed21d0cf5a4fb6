/*
 * A lazily created single instance that holds the system ConnectivityManager. initNetworkUtil must
 * run before isMobileConnected, which otherwise reads a null manager.
 */
package com.jalrivik.dctrail.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtil {
    private static NetworkUtil networkUtil;
    private ConnectivityManager connectivityManager;

    public static NetworkUtil getInstance() {
        if (networkUtil == null) {
            networkUtil = new NetworkUtil();
        }
        return networkUtil;
    }

    /**
     * Each call replaces the stored manager with one taken from the given context.
     */
    public void initNetworkUtil(Context context) {
        connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /**
     * True when the active connection is a mobile (cellular) one.
     */
    public boolean isMobileConnected() {
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        // No active network, a network that is not yet connected, or a Wi-Fi connection all give
        // false.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_MOBILE;
    }
}
