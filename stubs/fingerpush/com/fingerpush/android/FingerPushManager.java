/*
 * Stand-in for the FingerPush SDK (not served by any registry). It keeps the device's push state
 * (registration, identity, marketing and push flags) in the app's preferences and, as the SDK's
 * server would, answers each call later on the main looper with result code "200".
 */
package com.fingerpush.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

public class FingerPushManager {
    public static final String PREFS = "fingerpush";

    private final SharedPreferences prefs;

    private FingerPushManager(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** The state lives in the preferences, so every instance sees the same device. */
    public static FingerPushManager getInstance(Context context) {
        return new FingerPushManager(context);
    }

    public void setDevice(NetworkUtility.ObjectListener listener) {
        prefs.edit().putBoolean("device", true).commit();
        answer(listener);
    }

    public void setIdentity(String identity, NetworkUtility.ObjectListener listener) {
        prefs.edit().putString("identity", identity).commit();
        answer(listener);
    }

    public void setAdvertisePushEnable(boolean enable, NetworkUtility.ObjectListener listener) {
        prefs.edit().putBoolean("advertise", enable).commit();
        answer(listener);
    }

    public void setPushEnable(boolean enable, NetworkUtility.ObjectListener listener) {
        prefs.edit().putBoolean("push", enable).commit();
        answer(listener);
    }

    private void answer(final NetworkUtility.ObjectListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onComplete("200", "OK", new JSONObject());
            }
        });
    }
}
