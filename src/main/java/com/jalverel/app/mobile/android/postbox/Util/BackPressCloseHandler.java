/*
 * Implements press-back-twice-to-exit. A press more than 2000 ms after the last recorded press
 * shows a toast and records the time, and a press within that window clears the app badge and
 * finishes the Activity.
 */
package com.jalverel.app.mobile.android.postbox.Util;

import android.app.Activity;
import android.widget.Toast;

import com.jalverel.app.mobile.android.postbox.R;

/**
 * PostBox BackPress 이벤트
 */

public class BackPressCloseHandler {

    /**
     * Starting at 0 makes the first press always show the toast.
     */
    private long backKeyClickTime = 0;
    private Activity activity;

    public BackPressCloseHandler(Activity context) {
        this.activity = context;
    }

    public void onBackPressed() {
        // Example: a press at t=10000 toasts and stores 10000; a press at 11500 is within 12000
        // and exits; a press at 12500 toasts again.
        if (System.currentTimeMillis() > backKeyClickTime + 2000) {
            backKeyClickTime = System.currentTimeMillis();
            showToast();
            return;
        }

        if (System.currentTimeMillis() <= backKeyClickTime + 2000) {
            Badge badge = new Badge(activity);
            badge.setCount(0); // 뺴지 설정
            activity.finish();
        }
    }

    public void showToast() {
        Toast.makeText(activity, activity.getString(R.string.backpress_txt), Toast.LENGTH_SHORT).show();
    }
}
