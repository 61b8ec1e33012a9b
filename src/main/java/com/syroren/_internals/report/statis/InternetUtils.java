/*
 * Reports the app's current network type as a short string, using the application context held by
 * HMRContext and Android's ConnectivityManager.
 */
package com.syroren._internals.report.statis;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.syroren._internals.utility.HMRContext;

public final class InternetUtils {
    /**
     * The app's current network type: "wifi", "mobile", "other", or "none" when not connected.
     */
    public static String getNetworkState() {
        // HMRContext.getAppContext() must already be set; a missing ConnectivityManager is handled
        // below as no network.
        ConnectivityManager manager = (ConnectivityManager) HMRContext.getAppContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        // A network that is still connecting counts as "none", the same as having no active
        // network.
        if (info == null || !info.isConnected()) {
            return "none";
        }
        switch (info.getType()) {
            case ConnectivityManager.TYPE_WIFI:
                return "wifi";
            case ConnectivityManager.TYPE_MOBILE:
                return "mobile";
            // Any other type, for example TYPE_ETHERNET or TYPE_VPN, is reported as "other".
            default:
                return "other";
        }
    }
}
