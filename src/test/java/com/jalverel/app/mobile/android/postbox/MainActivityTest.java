/*
 * Builds MainActivity against the test API server and checks it through its Robolectric shadows.
 * It covers the first page and headers chosen from stored auto-login values, and the quick menu
 * and exit text fetched from the server. It checks the myJs bridge's effects on DBHelper,
 * preferences and push registration, the back key's URL rules and the floating menu's actions. It
 * also covers the web clients' SSL, file-chooser, link and offline handling. Web view events are
 * raised by calling the registered clients directly, since nothing is loaded. NetworkState,
 * BackPressCloseHandler and CommonUtil's cookie helpers are also checked on their own.
 */
package com.jalverel.app.mobile.android.postbox;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.Switch;
import android.widget.TextView;

import com.fingerpush.android.FingerPushManager;
import com.jalverel.app.mobile.android.postbox.Activity.ConfigActivity;
import com.jalverel.app.mobile.android.postbox.Activity.MainActivity;
import com.jalverel.app.mobile.android.postbox.Activity.PushHistoryActivity;
import com.jalverel.app.mobile.android.postbox.Activity.QrScanActivity;
import com.jalverel.app.mobile.android.postbox.DataBase.DBHelper;
import com.jalverel.app.mobile.android.postbox.Network.NetworkState;
import com.jalverel.app.mobile.android.postbox.Util.BackPressCloseHandler;
import com.jalverel.app.mobile.android.postbox.Util.Common.CommonUtil;
import com.jalverel.app.mobile.android.postbox.Util.WebViewUtil.JavaScriptInterfaceUtils;
import com.jalverel.app.mobile.android.postbox.View.FabView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.util.Map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The main web screen, the site bridge, the back key, the floating menu, web helpers. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends AppHost {
    /**
     * The page loaded first when auto-login values are stored; LOGOUT is loaded first when they
     * are not.
     */
    private static final String MAIN = "https://www.parcel.example/main/index.do";
    private static final String LOGOUT = "https://www.parcel.example/member/logout/index.do";
    private final Application app = RuntimeEnvironment.getApplication();
    private final DBHelper db = new DBHelper(app);
    private ActivityController<MainActivity> controller;
    private MainActivity main;
    private WebView webView;
    private FabView fab;

    private void start() {
        // Each call builds a fresh activity and rebinds every field, so a second start in one test
        // talks to the new activity while the earlier one is left as it was.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        webView = main.findViewById(R.id.mainWebView);
        fab = main.findViewById(R.id.fabView);
    }

    private JavaScriptInterfaceUtils myJs() {
        // The object the activity registered under the name page script uses; calling its methods
        // here does what a call from the page would do.
        return (JavaScriptInterfaceUtils) shadowOf(webView).getJavascriptInterface("myJs");
    }

    private void pageFinished() {
        // Raises the finished-page event on the activity's own client, since the web view never
        // does so here.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, webView.getUrl());
    }

    private String shownText() {
        // Reads the message of the latest dialog, which must be a shown AlertDialog.
        return String.valueOf(shadowOf((AlertDialog) shownDialog()).getMessage());
    }

    @Test
    public void firstLoadHeadersUserAgentQuickMenuAndMenuShown() {
        start();
        // No auto-login is stored, so the first page is LOGOUT and no Authorization header is
        // sent.
        assertEquals(LOGOUT, webView.getUrl());
        assertNull(shadowOf(webView).getLastAdditionalHttpHeaders().get("Authorization"));
        // The user agent keeps the WebView default and ends with the app version as a suffix.
        assertTrue(webView.getSettings().getUserAgentString().endsWith(", postbox_android_1.0.06"));

        ViewGroup quickMenu = fab.findViewById(R.id.dynamicFabLayout);
        // Also waits until the popup request has gone out before the checks below.
        idleUntil(() -> quickMenu.getChildCount() == 1 && server.last("/app/popup/appPopupSearch.do") != null);
        ViewGroup entry = (ViewGroup) quickMenu.getChildAt(0);
        // Child 0 of an entry is its label; child 1 is the button that loads the entry's page.
        assertEquals("택배 조회", ((TextView) entry.getChildAt(0)).getText().toString());
        entry.getChildAt(1).performClick();
        assertEquals("https://www.parcel.example/delivery/list.do", webView.getUrl());

        // The floating menu stays hidden until the first page finishes.
        assertEquals(View.GONE, fab.getVisibility());
        pageFinished();
        assertEquals(View.VISIBLE, fab.getVisibility());
    }

    @Test
    public void loginThroughBridgeStoresUserAsksConsentAndRegisters() {
        // A fixed UUID lets the push registration be found under a known key.
        db.saveEnvironmentField("UUID", "device-1");
        start();
        myJs().login("tester", "5");
        idleUntil(() -> shownDialog() != null);
        // The first login's consent dialog hides the marketing row, so only the info switch is
        // offered, and it is turned off here.
        assertEquals(View.GONE, shownDialog().findViewById(R.id.mktNoitLayout).getVisibility());
        ((Switch) shownDialog().findViewById(R.id.individualNoitSw)).setChecked(false);
        clickInDialog(R.id.confirmBtn);
        assertEquals("tester", db.getEnvironmentField("USER_ID"));
        assertEquals(5, db.getMemberSeq());
        // Marketing is stored as Y and info as N, and the choice sets the push library's advertise
        // preference to true without showing a toast.
        assertEquals("Y", db.getEnvironmentField("MARKETING_NOIT_YN"));
        assertEquals("N", db.getEnvironmentField("INDIVIDUAL_NOIT_YN"));
        assertTrue(app.getSharedPreferences(FingerPushManager.PREFS, Context.MODE_PRIVATE).getBoolean("advertise", false));
        assertNull(ShadowToast.getLatestToast());
        // The registration is sent off the main thread, so the test waits for it; it carries the
        // member id and both choices.
        idleUntil(() -> server.registrations.containsKey("device-1"));
        Map<String, String> registered = server.registrations.get("device-1");
        assertEquals("tester", registered.get("memberId"));
        assertEquals("Y", registered.get("marketingPush"));
        assertEquals("N", registered.get("infoPush"));

        // Robolectric runs the test on the main thread, where runOnUiThread runs its work at once,
        // so any dialog would already show here.
        myJs().login("tester", "5");   // the same user again
        assertNull(shownDialog());

        myJs().login("other", "6");   // a later login asks for marketing too, and says what was chosen
        // Switching the marketing row off for the new user shows the cancel toast and clears
        // advertise.
        assertEquals(View.VISIBLE, shownDialog().findViewById(R.id.mktNoitLayout).getVisibility());
        ((Switch) shownDialog().findViewById(R.id.marketingNoitSw)).setChecked(false);
        clickInDialog(R.id.confirmBtn);
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith(app.getString(R.string.push_receive_cancel_msg)));
        assertFalse(app.getSharedPreferences(FingerPushManager.PREFS, Context.MODE_PRIVATE).getBoolean("advertise", true));

        myJs().logout();
        // Logout leaves the logged-out values: an empty USER_ID and member sequence -1.
        assertEquals("", db.getEnvironmentField("USER_ID"));
        assertEquals(-1, db.getMemberSeq());
    }

    @Test
    public void autoLoginSavedThroughBridgeLoadsMainPageWithHeadersNextStart() {
        start();
        myJs().setAutoLogin("Y", "auth-key-1");
        pageFinished();
        // Destroying the first activity before building the second leaves only the stored
        // preferences to carry the auto-login over.
        controller.pause().stop().destroy();

        start();
        // With auto-login stored, the first page is MAIN, and the stored key and flag go along as
        // headers.
        assertEquals(MAIN, webView.getUrl());
        Map<String, String> headers = shadowOf(webView).getLastAdditionalHttpHeaders();
        assertEquals("auth-key-1", headers.get("Authorization"));
        assertEquals("Y", headers.get("AutoLoginYn"));
    }

    @Test
    public void backClosesMenuFirst() {
        start();
        // Opening the menu with its main button and then pressing back only closes it; the page
        // and the activity stay.
        fab.findViewById(R.id.mainFab).performClick();
        assertTrue(fab.isOpen());
        main.onBackPressed();
        assertFalse(fab.isOpen());
        assertEquals(LOGOUT, webView.getUrl());
        assertFalse(main.isFinishing());
    }

    /** Back with the previous and current page in the web view's history, and the page it then loads. */
    private String backFrom(String previous, String current) {
        ShadowWebView shadow = shadowOf(webView);
        // Two history entries make going back possible, and loading current makes getUrl report it
        // before back; the returned URL is whatever back then loaded.
        shadow.pushEntryToHistory(previous);
        shadow.pushEntryToHistory(current);
        webView.loadUrl(current);
        main.onBackPressed();
        return webView.getUrl();
    }

    @Test
    public void backFollowsUrlRules() throws Exception {
        // A popup flag of 0 leaves the activity without server exit text, so back on MAIN gives
        // the confirm alert.
        server.data.getJSONObject("popup").put("flag", 0);
        start();
        String site = "https://www.parcel.example";
        // Each pair is the previous page, then the current page. Some cases go to MAIN: a payment
        // return before the current page, the login page and the charge-order list. Some sections
        // go to their start page, a page after find-id completion goes to login, and any other
        // page goes back in history.
        assertEquals(MAIN, backFrom(site + "/pay/returnMblPay.do", site + "/order/view.do"));
        assertEquals(MAIN, backFrom(site + "/x/a.do", site + "/member/login/index.do"));
        assertEquals(MAIN, backFrom(site + "/x/a.do", site + "/my-page/charge-order/list.do"));
        assertEquals(site + "/my-page/main/index.do", backFrom(site + "/x/a.do", site + "/my-page/adrs/list.do"));
        assertEquals(site + "/member-join/index.do", backFrom(site + "/x/a.do", site + "/member-join/certification.do"));
        assertEquals(site + "/member/login/index.do", backFrom(site + "/member/find/id/complete.do", site + "/x/b.do"));
        assertEquals(site + "/x/a.do", backFrom(site + "/x/a.do", site + "/x/b.do"));   // goes back

        // Back on MAIN asks whether to exit; the negative button keeps the activity.
        backFrom(site + "/x/a.do", MAIN);
        click(awaitAlert(R.string.backpress_alert_txt), DialogInterface.BUTTON_NEGATIVE);
        assertFalse(main.isFinishing());

        // With no history to go back to, back from a page other than MAIN loads MAIN.
        shadowOf(webView).setCanGoBack(false);
        webView.loadUrl(site + "/x/b.do");
        main.onBackPressed();
        assertEquals(MAIN, webView.getUrl());
    }

    @Test
    public void exitUsesServerPopupTextOrConfirmAlert() throws Exception {
        start();
        // the popup's answer must have reached the activity, not just the stand-in
        idleUntil(() -> !"".equals(org.robolectric.util.ReflectionHelpers.getField(main, "finishText")));
        webView.loadUrl(MAIN);
        main.onBackPressed();
        AlertDialog finish = (AlertDialog) shownDialog();
        // With server exit text, back on MAIN shows that text in the app's own dialog layout; the
        // positive button finishes the activity.
        assertEquals("오늘도 이용해 주셔서 감사합니다.", ((TextView) finish.findViewById(R.id.msgTv)).getText().toString());
        click(finish, DialogInterface.BUTTON_POSITIVE);
        assertTrue(main.isFinishing());

        server.data.getJSONObject("popup").put("flag", 0);
        start();
        // The server keeps the requests from both starts, so a count of 2 means the second
        // activity has asked; idle then lets it handle the answer.
        idleUntil(() -> server.requests.stream().filter(r -> r.get("path").equals("/app/popup/appPopupSearch.do")).count() == 2);
        idle();
        webView.loadUrl(MAIN);
        main.onBackPressed();
        // Without server text, the exit prompt is the string-resource alert, and its positive
        // button finishes the activity.
        click(awaitAlert(R.string.backpress_alert_txt), DialogInterface.BUTTON_POSITIVE);
        assertTrue(main.isFinishing());
    }

    private void menu(int fabId) {
        // Clicks a menu button and runs the main looper, so the work and dialogs the click posted
        // are done before the checks.
        fab.findViewById(fabId).performClick();
        idle();
    }

    @Test
    public void menuOpensNoticesAndSettings() {
        start();
        // Member sequence -1 means nobody is logged in, so notices show a login message instead.
        db.saveEnvironmentMemberSeq(-1);
        menu(R.id.noticeFab);
        assertEquals("로그인 후 이용하세요", shownText());

        db.saveEnvironmentMemberSeq(5);
        menu(R.id.noticeFab);
        // With a member sequence, notices start for a result with the push-history request code.
        ShadowActivity.IntentForResult notices = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(PushHistoryActivity.class.getName(), notices.intent.getComponent().getClassName());
        assertEquals(MainActivity.REQUEST_PUSH_HISTORY_ACTIVITY, notices.requestCode);

        menu(R.id.configFab);
        ShadowActivity.IntentForResult config = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(ConfigActivity.class.getName(), config.intent.getComponent().getClassName());
        assertEquals(MainActivity.REQUEST_CONFIG_ACTIVITY, config.requestCode);
        // Opening settings also stores IS_CONFIG as true.
        assertTrue(CommonUtil.getSharedPreferencesBoolean(app, "IS_CONFIG"));
    }

    @Test
    public void qrLoginNeedsUserAndCamera() {
        start();
        menu(R.id.qrLoginFab);
        // QR login first needs a stored USER_ID; this message comes while it is unset.
        assertEquals("로그인 후 이용하세요.", shownText());

        db.saveEnvironmentField("USER_ID", "tester");
        menu(R.id.qrLoginFab);
        // Next it needs the camera permission; the positive button of the alert shown without it
        // opens settings for a result.
        assertTrue(shownText().startsWith("카메라 권한이 없습니다."));
        click((AlertDialog) shownDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(ConfigActivity.class.getName(), shadowOf(main).getNextStartedActivityForResult().intent.getComponent().getClassName());

        shadowOf(app).grantPermissions("android.permission.CAMERA");
        menu(R.id.qrLoginFab);
        // With both in place, the scanner starts for a result and receives the user id.
        ShadowActivity.IntentForResult qr = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(QrScanActivity.class.getName(), qr.intent.getComponent().getClassName());
        assertEquals("tester", qr.intent.getStringExtra("USER_ID"));
        assertEquals(MainActivity.REQUEST_QRSCAN_ACTIVITY, qr.requestCode);
    }

    @Test
    public void shareOnlyServicePages() {
        start();
        menu(R.id.shareFab);
        // The first page can't be shared: a message shows and no activity is started.
        assertEquals("사용 하실 수 없습니다.", shownText());
        assertNull(shadowOf(main).getNextStartedActivity());

        webView.loadUrl("https://www.jalverel.example/event/7");
        menu(R.id.shareFab);
        // A shareable page goes out through a chooser that wraps ACTION_SEND with the page URL as
        // its text.
        Intent chooser = shadowOf(main).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("https://www.jalverel.example/event/7", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void sslErrorAsksAndItsButtonsProceedOrCancel() {
        start();
        String[] answer = new String[1];
        // Records whether proceed or cancel was called.
        SslErrorHandler handler = new SslErrorHandler() {
            @Override
            public void proceed() {
                answer[0] = "proceed";
            }

            @Override
            public void cancel() {
                answer[0] = "cancel";
            }
        };
        SslError error = new SslError(SslError.SSL_EXPIRED, (SslCertificate) null, MAIN);
        shadowOf(webView).getWebViewClient().onReceivedSslError(webView, handler, error);
        // An expired-certificate error gives its own line, followed by the question whether to
        // continue.
        assertEquals(app.getString(R.string.msg_noti_ssl_expired) + "\n" + app.getString(R.string.msg_ask_continue), shownText());
        click((AlertDialog) shownDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals("proceed", answer[0]);

        // A null error falls back to the default message.
        shadowOf(webView).getWebViewClient().onReceivedSslError(webView, handler, null);
        assertTrue(shownText().startsWith(app.getString(R.string.msg_noti_ssl_default)));
        click((AlertDialog) shownDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertEquals("cancel", answer[0]);
    }

    @Test
    public void fileChooserHandsPickedUriOrNullToPage() {
        start();
        Uri[][] received = new Uri[1][];
        ValueCallback<Uri[]> page = value -> received[0] = value;
        Uri picked = Uri.parse("content://media/external/images/media/12");

        // Null chooser parameters still start an ACTION_CHOOSER intent.
        shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, page, null);
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The picked Uri reaches the page's callback as a one-element array.
        shadowOf(main).receiveResult(chooser, android.app.Activity.RESULT_OK, new Intent().setData(picked));
        assertArrayEquals(new Uri[]{picked}, received[0]);

        // Preset to an empty array, so a null afterwards proves the callback ran with null on
        // cancel.
        received[0] = new Uri[0];
        shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, page, null);
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivity(), android.app.Activity.RESULT_CANCELED, null);
        assertNull(received[0]);
    }

    @Test
    public void nonWebLinksGoToOtherApps() {
        start();
        // tel: and intent: links return true and start an activity with the link as its data; the
        // intent link keeps intent as its scheme.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "tel:0212345678"));
        assertEquals(Uri.parse("tel:0212345678"), shadowOf(main).getNextStartedActivity().getData());
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "intent://scan#Intent;scheme=zxing;end"));
        assertEquals("intent", shadowOf(main).getNextStartedActivity().getData().getScheme());
        // An https address returns false, so the web view loads it.
        assertFalse(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, MAIN));
    }

    private static void network(boolean internet) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // isOnline follows the INTERNET capability of the active network: present means online,
        // absent means offline.
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        if (internet) {
            shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        }
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), capabilities);
    }

    @Test
    public void networkStateAndLoadErrorWhileOffline() {
        network(true);
        assertTrue(NetworkState.isOnline(app));
        network(false);
        assertFalse(NetworkState.isOnline(app));

        start();
        WebResourceRequest request = new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(MAIN); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return null; }
        };
        WebResourceError error = new WebResourceError() {
            public int getErrorCode() { return -2; }
            public CharSequence getDescription() { return "net::ERR_INTERNET_DISCONNECTED"; }
        };
        // Being offline and getting a main-frame error brings up the not-online alert, whose
        // positive button finishes the activity.
        shadowOf(webView).getWebViewClient().onReceivedError(webView, request, error);
        click(awaitAlert(R.string.not_online), DialogInterface.BUTTON_POSITIVE);
        assertTrue(main.isFinishing());
    }

    @Test
    public void doubleBackPressWithinTwoSecondsClearsBadgeAndFinishes() {
        start();
        app.getSharedPreferences("push_count", Context.MODE_PRIVATE).edit().putInt("push_count", 4).commit();
        // The handler is built on the activity directly; two presses with no looper time between
        // them fall within its window.
        BackPressCloseHandler handler = new BackPressCloseHandler(main);
        handler.onBackPressed();
        // The first press only shows the toast.
        assertEquals(app.getString(R.string.backpress_txt), ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        handler.onBackPressed();
        // The second press finishes the activity, resets push_count to 0 and broadcasts a badge
        // update naming IntroActivity as the class.
        assertTrue(main.isFinishing());
        assertEquals(0, app.getSharedPreferences("push_count", Context.MODE_PRIVATE).getInt("push_count", -1));
        Intent badge = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertEquals("com.jalverel.app.mobile.android.postbox.Activity.IntroActivity", badge.getStringExtra("badge_count_class_name"));
    }

    @Test
    public void cookiesAreReadAndOnlyExistingOnesReplaced() throws Exception {
        // CookieManager is process-wide, so these cookies need no activity.
        android.webkit.CookieManager cookies = android.webkit.CookieManager.getInstance();
        cookies.setCookie(MAIN, "usid=zzz");
        cookies.setCookie(MAIN, "sid=abc");
        cookies.setCookie(MAIN, "name=%ED%99%8D");
        cookies.setCookie(MAIN, "token=YWI=");
        assertEquals("abc", CommonUtil.getCookie(app, MAIN, "sid", false));
        // With decode true, the stored value is URL-decoded.
        assertEquals("홍", CommonUtil.getCookie(app, MAIN, "name", true));
        // A value containing '=' comes back whole, so the name is split off at the first '=' only.
        assertEquals("YWI=", CommonUtil.getCookie(app, MAIN, "token", false));
        CommonUtil.setCookie(MAIN, "sid", "xyz", false);
        // setCookie replaces an existing cookie but adds none for an unknown name.
        CommonUtil.setCookie(MAIN, "missing", "1", false);
        assertEquals("xyz", CommonUtil.getCookie(app, MAIN, "sid", false));
        assertNull(CommonUtil.getCookie(app, MAIN, "missing", false));
    }
}
