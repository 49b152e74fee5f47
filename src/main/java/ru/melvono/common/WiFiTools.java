/*
 * Reports whether the device's active network is connected and is not one of the five mobile
 * network types checked here.
 */
package ru.melvono.common;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class WiFiTools {

    public static boolean isWifiConnected(Context ctx) {
        final ConnectivityManager connMgr = (ConnectivityManager)
                ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo activeInfo = connMgr.getActiveNetworkInfo();
        // No active network yields false; any other connected type, Wi-Fi or otherwise, yields
        // true.
        return activeInfo != null && activeInfo.isConnected()
                && activeInfo.getType() != ConnectivityManager.TYPE_MOBILE
                && activeInfo.getType() != ConnectivityManager.TYPE_MOBILE_DUN
                && activeInfo.getType() != ConnectivityManager.TYPE_MOBILE_HIPRI
                && activeInfo.getType() != ConnectivityManager.TYPE_MOBILE_MMS
                && activeInfo.getType() != ConnectivityManager.TYPE_MOBILE_SUPL;
    }
}
