package com.dranelia.articlesreader.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class ConnectivityUtil {

    /**
     * True when a network is connected, so that a sync goes to the server rather than the file
     * cache.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // No active network gives null, and a network that is still connecting counts as not
        // available.
        return info != null && info.isConnected();
    }
}
