/*
 * Exposes login, auto-login and logout calls to page script. Each method moves onto the activity's
 * UI thread before touching the DB helper or shared preferences, because bridge methods are
 * invoked on a WebView background thread. The context must be the MainActivity itself, since every
 * method casts it.
 */
package com.jalverel.app.mobile.android.postbox.Util.WebViewUtil;

import android.content.Context;
import android.webkit.JavascriptInterface;

import com.jalverel.app.mobile.android.postbox.Activity.MainActivity;
import com.jalverel.app.mobile.android.postbox.Util.Common.CommonConstants;
import com.jalverel.app.mobile.android.postbox.Util.Common.CommonUtil;

/**
 * 웹 페이지 스크립트가 호출하는 myJs 브릿지. 호출은 UI 스레드에서 처리한다.
 */
public class JavaScriptInterfaceUtils {
    private Context context;

    public JavaScriptInterfaceUtils(Context context) {
        this.context = context;
    }

    // 로그인: 사용자 저장, 푸시 수신 동의 확인, 멤버 시퀀스 저장
    @JavascriptInterface
    public void login(final String userId, final String memberSeq) {
        // A context that is not an Activity fails this cast with ClassCastException before
        // anything is queued.
        final MainActivity activity = (MainActivity) context;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.pushInfoRequest(userId);
                // memberSeq must parse as a decimal int. Otherwise parseInt throws on the UI
                // thread after pushInfoRequest has already run, and no member sequence is saved.
                activity.getDbHelper().saveEnvironmentMemberSeq(Integer.parseInt(memberSeq));
            }
        });
    }

    // 자동 로그인 여부와 인증키 저장 (다음 실행 시 MainActivity 가 헤더로 사용)
    @JavascriptInterface
    public void setAutoLogin(final String autoLoginYn, final String authKey) {
        ((MainActivity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                CommonUtil.setSharedPreference(context, CommonConstants.PREFS_NAME_AUTOLOGINYN, autoLoginYn);
                CommonUtil.setSharedPreference(context, CommonConstants.PREFS_NAME_AUTHKEY, authKey);
            }
        });
    }

    // 로그아웃: 저장된 사용자 삭제
    @JavascriptInterface
    public void logout() {
        final MainActivity activity = (MainActivity) context;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // An empty USER_ID and member sequence -1 are the logged-out values that the
                // notice and QR menu actions check for.
                activity.getDbHelper().saveEnvironmentField("USER_ID", "");
                activity.getDbHelper().saveEnvironmentMemberSeq(-1);
            }
        });
    }
}
