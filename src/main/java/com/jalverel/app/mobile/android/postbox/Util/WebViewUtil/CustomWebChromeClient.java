/*
 * Passes each file-chooser request from the page straight to MainActivity, which owns the result
 * callbacks, and answers geolocation prompts itself. File-chooser requests come in the Lollipop
 * form or the three older openFileChooser forms. Of the constructor's arguments, only the activity
 * is kept.
 */
package com.jalverel.app.mobile.android.postbox.Util.WebViewUtil;

import android.content.Context;
import android.net.Uri;
import android.webkit.GeolocationPermissions;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.jalverel.app.mobile.android.postbox.Activity.MainActivity;

/**
 * 파일 첨부는 MainActivity 로 넘기고, 위치정보 요청은 허용한다.
 */
public class CustomWebChromeClient extends WebChromeClient {
    private MainActivity activity;

    public CustomWebChromeClient(MainActivity activity, Context context, WebView webView) {
        this.activity = activity;
    }

    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
        // The WebView gets whatever the activity returns; true tells it that filePathCallback will
        // be answered.
        return activity.onShowFileChooser(webView, filePathCallback, fileChooserParams);
    }

    // 롤리팝 이전 WebView 가 호출하는 형태
    public void openFileChooser(ValueCallback<Uri> uploadMsg) {
        activity.openFileChooser(uploadMsg);
    }

    public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType) {
        activity.openFileChooser(uploadMsg, acceptType);
    }

    public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
        activity.openFileChooser(uploadMsg, acceptType, capture);
    }

    @Override
    public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
        // Grants the origin's request for this prompt only: allow is true and retain is false, so
        // the WebView asks again next time.
        callback.invoke(origin, true, false);
    }
}
