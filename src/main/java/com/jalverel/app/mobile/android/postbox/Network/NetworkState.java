package com.jalverel.app.mobile.android.postbox.Network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.Log;

/**
 * Network 상태 체크 클래스
 */

public class NetworkState {
    /**
     * Any exception is logged and yields false.
     */
    public static boolean isOnline(Context con) {
        try {
            boolean result = false;
            ConnectivityManager connMgr = (ConnectivityManager) con.getSystemService(Context.CONNECTIVITY_SERVICE);

            // Below Q, the active NetworkInfo is used. From Q on, all networks are scanned.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
                result = networkInfo != null && networkInfo.isConnected();
            } else {
                Network[] network = connMgr.getAllNetworks();
                if(network.length > 0) {
                    result = false;
                    for (Network net : network) {
                        NetworkCapabilities nwc = connMgr.getNetworkCapabilities(net);
                        // True if any network reports the INTERNET capability; a network that is
                        // gone has no capabilities and is skipped. That capability means the
                        // network claims internet access, not that access has been validated.
                        if (nwc != null && nwc.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
                            result = true;
                        }
                    }
                }
            }

            return result;
        } catch (Exception e) {
            Log.e("NetworkState", "Exception : " + e.getMessage());
        }
        return false;
    }
}
