/*
 * Reacts to WebView page events for MainActivity. A finished page clears the first-load flag,
 * shows the floating menu and lets CommonUtil load any link saved from a deep link. An SSL error
 * is put to the user, whose answer proceeds or cancels the load. Non-web links leave the WebView.
 * A main-frame load error while offline hands over to the activity's not-online handling. The
 * header map given at construction is reused for the saved-link load.
 */
package com.jalverel.app.mobile.android.postbox.Util.WebViewUtil;

import android.content.Context;
import android.content.DialogInterface;
import android.net.http.SslError;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.jalverel.app.mobile.android.postbox.Activity.MainActivity;
import com.jalverel.app.mobile.android.postbox.Network.NetworkState;
import com.jalverel.app.mobile.android.postbox.Util.Common.CommonAlert;
import com.jalverel.app.mobile.android.postbox.Util.Common.CommonConstants;
import com.jalverel.app.mobile.android.postbox.Util.Common.CommonUtil;

import java.util.Map;

/**
 * 페이지 로드 완료, SSL 오류, 외부 앱 링크, 로드 오류 처리
 */
public class CustomWebViewClient extends WebViewClient {
    private Context context;
    private MainActivity activity;
    private Map<String, String> header;

    public CustomWebViewClient(Context context, MainActivity activity, WebView webView, Map<String, String> header) {
        this.context = context;
        this.activity = activity;
        this.header = header;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        // Runs on every finished page, not just the first, so later pages also show the menu and
        // pass through loadSavedLink.
        CommonConstants.FIRSTLOAD = false;
        activity.getFabView().show();
        // 딥링크로 저장된 링크가 있으면 한번 로드한다.
        CommonUtil.loadSavedLink(context, view, header);
    }

    @Override
    public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
        // The load stays pending until a button is tapped: the positive listener calls proceed,
        // the negative one calls cancel. The message text depends on the SslError passed in,
        // including null.
        CommonAlert.showConfirm(activity, CommonConstants.getSslErrorMessage(context, error),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        handler.proceed();
                    }
                },
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        handler.cancel();
                    }
                });
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // tel:, intent:, market: 등 웹 페이지가 아닌 링크는 다른 앱으로 넘긴다.
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            CommonUtil.openBrowser(context, url);
            return true;
        }
        // False lets the WebView load web addresses itself.
        return false;
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        super.onReceivedError(view, request, error);
        // Errors for subresources, or errors while the device is still online, only get the
        // default handling.
        if (request.isForMainFrame() && !NetworkState.isOnline(context)) {
            activity.notOnline();
        }
    }
}
