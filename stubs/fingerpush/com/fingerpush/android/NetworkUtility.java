/*
 * Stand-in for the FingerPush SDK (not served by any registry): only the listener type the app
 * passes to FingerPushManager.
 */
package com.fingerpush.android;

import org.json.JSONObject;

public class NetworkUtility {
    public interface ObjectListener {
        void onComplete(String resultCode, String message, JSONObject result);

        void onError(String resultCode, String message);
    }
}
