/*
 * Answers connection questions from the active network, using the context that MusicApplication
 * keeps.
 */
package com.LorbeTix.MusicSince50;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/** The network conditions that downloads and the cache depend on. */
public final class NetworkUtils
{
    private static NetworkInfo activeNetwork()
    {
        ConnectivityManager cm = (ConnectivityManager) MusicApplication.context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Null when there is no connectivity service or no active network, and each caller then
        // reports false.
        return cm != null ? cm.getActiveNetworkInfo() : null;
    }

    public static boolean isConnected()
    {
        NetworkInfo info = activeNetwork();
        return info != null && info.isConnected();
    }

    public static boolean isWifiConnected()
    {
        NetworkInfo info = activeNetwork();
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /** Downloads may run on any connection but a metered one that isn't Wi-Fi. */
    public static boolean isDownloadAllowed()
    {
        ConnectivityManager cm = (ConnectivityManager) MusicApplication.context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // For example, Wi-Fi gives true and metered mobile data gives false. Unmetered mobile or
        // ethernet gives true, and no connection gives false.
        return isConnected() && (isWifiConnected() || !cm.isActiveNetworkMetered());
    }
}
