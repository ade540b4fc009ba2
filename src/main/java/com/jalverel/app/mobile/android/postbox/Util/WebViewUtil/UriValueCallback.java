/*
 * Holds the page's pending file-chooser callbacks between the chooser start and the activity
 * result. filePathCallback takes a Uri array; uploadMessage takes the single Uri of the older
 * openFileChooser form. Both start null.
 */
package com.jalverel.app.mobile.android.postbox.Util.WebViewUtil;

import android.net.Uri;
import android.webkit.ValueCallback;

/**
 * 파일 선택 결과를 기다리는 웹 페이지의 callback 보관
 */
public class UriValueCallback {
    private ValueCallback<Uri[]> filePathCallback;
    private ValueCallback<Uri> uploadMessage;

    public ValueCallback<Uri[]> getFilePathCallback() {
        return filePathCallback;
    }

    public void setFilePathCallback(ValueCallback<Uri[]> filePathCallback) {
        this.filePathCallback = filePathCallback;
    }

    public ValueCallback<Uri> getUploadMessage() {
        return uploadMessage;
    }

    public void setUploadMessage(ValueCallback<Uri> uploadMessage) {
        this.uploadMessage = uploadMessage;
    }
}
