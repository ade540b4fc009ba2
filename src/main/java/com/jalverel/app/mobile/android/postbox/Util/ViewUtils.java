/*
 * Converts dp to pixels with the screen density and uses that to give a view a fixed
 * floating-button elevation of six dp.
 */
package com.jalverel.app.mobile.android.postbox.Util;

import android.content.Context;
import android.support.v4.view.ViewCompat;
import android.view.View;

/**
 * View 공통 처리
 */
public class ViewUtils {

    // 플로팅 버튼 그림자 높이 (dp)
    private static final int COMPONENT_ELEVATION_DP = 6;

    public static void setComponentElevation(Context context, View view) {
        ViewCompat.setElevation(view, dpToPx(context, COMPONENT_ELEVATION_DP));
    }

    public static int dpToPx(Context context, int dp) {
        // Rounds to the nearest pixel: 6 dp at density 2.75 gives 16.5, which rounds to 17.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
