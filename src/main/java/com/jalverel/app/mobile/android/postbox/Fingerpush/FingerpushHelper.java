/*
 * Wraps FingerPushManager calls that register the device, bind a user ID to it, and switch
 * personal and advertising push on or off. Every method is static and uses its Context only to get
 * the manager. Each returns before the server answers, and results arrive later through
 * NetworkUtility.ObjectListener callbacks. Most callbacks are empty, so outcomes are dropped; only
 * the pushEnable callbacks log the result code. setIdentity chains two requests, sending the user
 * ID from inside the device registration callback.
 */
package com.jalverel.app.mobile.android.postbox.Fingerpush;

import android.content.Context;
import android.util.Log;

import com.fingerpush.android.FingerPushManager;
import com.fingerpush.android.NetworkUtility;

import org.json.JSONObject;

public class FingerpushHelper {

    /**
     * 핑거푸시 디바이스 설정
     *
     * @param context
     */
    public static void setDevice(Context context) {
        // The registration result is ignored: both callbacks are empty, so neither success nor
        // failure reaches the caller.
        FingerPushManager.getInstance(context).setDevice(new NetworkUtility.ObjectListener() {
            @Override
            public void onComplete(String resultCode, String message, JSONObject result) {
            }
            @Override
            public void onError(String resultCode, String message) {
            }
        });
    }

    /**
     * 핑거푸시 개인식별 정보 설정
     *
     * @param context
     * @param userID  식별 ID (고객정보를 이용한 숫자나 문자열)
     */
    public static void setIdentity(final Context context, final String userID) {
        // The identity call is nested in the device registration callback, so the user ID is sent
        // only after the registration request has answered.
        FingerPushManager.getInstance(context).setDevice(new NetworkUtility.ObjectListener() {
            @Override
            public void onComplete(String result_code, String message, JSONObject result) {
                // Only codes 200 and 201 lead on to the identity call; any other completion code
                // ends here without sending the user ID.
                if (result_code.equals("200") || result_code.equals("201")) {
                    FingerPushManager.getInstance(context).setIdentity(userID, new NetworkUtility.ObjectListener() {
                        @Override
                        public void onComplete(String result_code, String message, JSONObject result) {
                        }
                        @Override
                        public void onError(String result_code, String message) {
                        }
                    });
                }
            }
            @Override
            public void onError(String result_code, String message) {
                // Error code 504 also leads to the identity call with the same empty listener;
                // every other error code drops the user ID.
                if (result_code.equals("504")) {
                    FingerPushManager.getInstance(context).setIdentity(userID, new NetworkUtility.ObjectListener() {
                        @Override
                        public void onComplete(String result_code, String message, JSONObject result) {
                        }
                        @Override
                        public void onError(String result_code, String message) {
                        }
                    });
                }
            }
        });
    }

    /**
     * 광고성 푸시 동의 설정
     *
     * @param context
     * @param enable
     */
    public static void marketingEnable(Context context, String enable) {
        // Only the exact string "Y" enables; "y", "N", an empty string or null all pass false.
        marketingEnable(context, "Y".equals(enable));
    }

    /**
     * 광고성 푸시 동의 설정
     *
     * @param context
     * @param enable
     */
    public static void marketingEnable(Context context, boolean enable) {
        FingerPushManager.getInstance(context).setAdvertisePushEnable(enable, new NetworkUtility.ObjectListener() {

            @Override
            public void onComplete(String resultCode, String message, JSONObject result) {
            }

            @Override
            public void onError(String resultCode, String message) {
            }
        });
    }

    /**
     * 개인 푸시 동의 설정
     *
     * @param context
     * @param enable
     */
    public static void pushEnable(Context context, String enable) {
        // Same mapping as marketingEnable: only "Y" turns personal push on, and anything else,
        // null included, turns it off.
        pushEnable(context, "Y".equals(enable));
    }

    /**
     * 개인 푸시 동의 설정
     *
     * @param context
     * @param enable
     */
    public static void pushEnable(Context context, boolean enable) {
        // The callbacks only write the result code to the debug log; the caller is not told
        // whether the change took effect.
        FingerPushManager.getInstance(context).setPushEnable(enable, new NetworkUtility.ObjectListener() {

            @Override
            public void onComplete(String resultCode, String message, JSONObject result) {
                Log.d("DEBUG", "pushEnable onComplete code >> " + resultCode);
            }

            @Override
            public void onError(String resultCode, String message) {
                Log.d("DEBUG", "pushEnable onError code >> " + resultCode);
            }
        });
    }

}
