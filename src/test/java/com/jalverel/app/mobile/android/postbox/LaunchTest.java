/*
 * Drives IntroActivity from the launcher intent against the test API server. A first run passes
 * through the root-device prompt, permission guide, permission request and consent dialog. The
 * version check can prompt an update or fail into the not-online alert, and once the first run is
 * stored the launch goes straight to MainActivity. Deep links enter through GateActivity, pass
 * their target to IntroActivity and MainActivity as extras, and load once the web view reports a
 * finished page. Results are read back from DBHelper, the requests the server recorded and the
 * intents Robolectric captured.
 */
package com.jalverel.app.mobile.android.postbox;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.widget.ImageView;

import com.jalverel.app.mobile.android.postbox.Activity.GateActivity;
import com.jalverel.app.mobile.android.postbox.Activity.IntroActivity;
import com.jalverel.app.mobile.android.postbox.Activity.MainActivity;
import com.jalverel.app.mobile.android.postbox.DataBase.DBHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The launch chain from IntroActivity, and the deep link through GateActivity. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest extends AppHost {
    private final Application app = RuntimeEnvironment.getApplication();

    private IntroActivity launch() {
        // The package's launcher intent must name IntroActivity; every launch in this class starts
        // from that intent.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(IntroActivity.class.getName(), launcher.getComponent().getClassName());
        return Robolectric.buildActivity(IntroActivity.class, launcher).setup().get();
    }

    /** The root prompt (shown wherever "su" starts), answered to go on. */
    private void goOnPastRootPrompt() {
        // Acts only when a dialog already shows. awaitAlert then insists it is the rooting notice,
        // and fails the test after its wait if another dialog is up.
        if (shownDialog() != null) {
            click(awaitAlert(R.string.body_notice_rooting), DialogInterface.BUTTON_NEGATIVE);
        }
    }

    private Intent awaitStarted(Activity activity) {
        ShadowActivity shadow = shadowOf(activity);
        // getNextStartedActivity removes the intent it returns, so the array keeps the one the
        // condition saw; a second read would give the following intent or null.
        Intent[] next = new Intent[1];
        idleUntil(() -> (next[0] = shadow.getNextStartedActivity()) != null);
        return next[0];
    }

    /** A first run up to the consent dialog, answered with the given button. */
    private Intent firstRun(int consentButton) {
        IntroActivity intro = launch();
        goOnPastRootPrompt();
        clickInDialog(R.id.confirmBtn);   // permission guide
        // Activity.requestPermissions starts the system request activity with this action, so this
        // shows that the guide's confirm button asked for permissions.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(intro).getNextStartedActivity().getAction());
        ShadowActivity.PermissionsRequest request = shadowOf(intro).getLastRequestedPermission();
        assertTrue(java.util.Arrays.asList(request.requestedPermissions).contains("android.permission.CAMERA"));
        shadowOf(app).grantPermissions(request.requestedPermissions);
        // A new int array is all zeros, and PERMISSION_GRANTED is 0, so every requested permission
        // is reported to IntroActivity as granted.
        int[] granted = new int[request.requestedPermissions.length];
        intro.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
        // confirmBtn accepts the consent dialog and cancelBtn refuses it; either way IntroActivity
        // then starts the next activity.
        clickInDialog(consentButton);
        return awaitStarted(intro);
    }

    @Test
    public void launcherStartsWithItsFirstDialog() {
        // Checks only that some dialog is up right after setup, whichever comes first.
        launch();
        assertNotNull(shownDialog());
    }

    @Test
    public void firstRunShowsSplashGuidesAndStoresConsentThenSecondRunGoesStraightToMain() {
        Intent main = firstRun(R.id.confirmBtn);
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // A plain launch passes an empty deep-link extra to MainActivity, not an absent one.
        assertEquals("", main.getStringExtra("deepLinkingMoveUrl"));
        DBHelper db = new DBHelper(app);
        assertEquals("Y", db.getEnvironmentField("MARKETING_NOIT_YN"));
        assertEquals("N", db.getEnvironmentField("INDIVIDUAL_NOIT_YN"));
        assertEquals("N", db.getEnvironmentField("FIRST_RUN_YN"));
        // The version request sent to the server carries the app's own version name.
        assertEquals("1.0.06", server.last("/app/version/appVersionSearch.do").get("version"));
        String uuid = db.getEnvironmentField("UUID");
        // 36 characters is the length of a hyphenated UUID string: 32 hex digits and 4 hyphens.
        assertEquals(36, uuid.length());

        db.insertPushHistory("1", "1", "old", "", "", "0", null, "2026-10-01 09:00:00", "", -1);
        db.insertPushHistory("2", "1", "new", "", "", "0", null, "2026-12-01 09:00:00", "", -1);
        // The raw update sets the old entry's CREATE_DATE to 31 days before now, whatever date was
        // inserted, so it lies one day past the 30-day purge the next launch runs. The new entry
        // keeps its inserted date.
        android.database.sqlite.SQLiteDatabase file = android.database.sqlite.SQLiteDatabase.openDatabase(
                app.getDatabasePath("GS_STORE.db").getPath(), null, 0);
        file.execSQL("UPDATE TB_PUSH_HISTORY SET CREATE_DATE = DATETIME('now', '-31 day') WHERE TITLE = ?", new Object[]{"old"});
        file.close();

        IntroActivity second = launch();
        // The purge has already happened when setup returns, before the root prompt is answered.
        assertEquals(1, db.selectListPushHistory(-1).size());   // pushes older than 30 days purged
        goOnPastRootPrompt();
        ImageView splash = second.findViewById(R.id.imageView);
        // The second run shows the splash image, decoded to a BitmapDrawable, and then starts
        // MainActivity without any guide or consent dialog.
        idleUntil(() -> splash.getDrawable() instanceof BitmapDrawable);
        assertEquals(MainActivity.class.getName(), awaitStarted(second).getComponent().getClassName());
        // The UUID from the first run is reused, not regenerated.
        assertEquals(uuid, db.getEnvironmentField("UUID"));
    }

    @Test
    public void refusingConsentStoresN() {
        // Captured before the run, so a replacement of the process-wide default during it would
        // show up as a different object in assertSame.
        HostnameVerifier processDefault = HttpsURLConnection.getDefaultHostnameVerifier();
        firstRun(R.id.cancelBtn);
        assertEquals("N", new DBHelper(app).getEnvironmentField("MARKETING_NOIT_YN"));
        assertSame(processDefault, HttpsURLConnection.getDefaultHostnameVerifier());   // the requests' host check stays their own
    }

    @Test
    public void firstRunBeforeAndroidMGoesFromVersionCheckToConsent() {
        IntroActivity intro = launch();
        goOnPastRootPrompt();
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is lowered to API 22 once the launch has begun, and stays lowered while waiting
        // for the version request and the consent click, so the chain's later steps take the
        // branch without the permission guide.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.LOLLIPOP_MR1);
        try {
            idleUntil(() -> server.last("/app/version/appVersionSearch.do") != null);
            clickInDialog(R.id.confirmBtn);   // the consent dialog, no permission guide
        } finally {
            // Restored in finally because Build.VERSION.SDK_INT is a static shared by every later
            // test in the same process.
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        assertEquals(MainActivity.class.getName(), awaitStarted(intro).getComponent().getClassName());
        assertEquals("Y", new DBHelper(app).getEnvironmentField("MARKETING_NOIT_YN"));
    }

    @Test
    public void serverVersionDecidesBetweenUpdatePromptAndGoingOn() throws Exception {
        // A newer server version with forceUpdate Y must bring up the update alert.
        server.data.put("version", "1.0.07").put("forceUpdate", "Y");
        IntroActivity intro = launch();
        goOnPastRootPrompt();
        click(awaitAlert(R.string.app_update_msg), DialogInterface.BUTTON_POSITIVE);
        // The positive button opens the store page for this package and finishes IntroActivity.
        assertEquals(Uri.parse("market://details?id=com.jalverel.app.mobile.android.postbox"), awaitStarted(intro).getData());
        assertTrue(intro.isFinishing());

        // The same newer version with forceUpdate N brings no prompt, and the chain reaches the
        // permission guide.
        server.data.put("forceUpdate", "N");
        launch();
        goOnPastRootPrompt();
        clickInDialog(R.id.confirmBtn);   // the permission guide: the chain went on
    }

    @Test
    public void serverDownGivesNotOnlineAlertAfterOneVersionRetry() {
        // Without a version in its data, the server fails every version check.
        server.data.remove("version");   // the stand-in fails every version check
        IntroActivity intro = launch();
        goOnPastRootPrompt();
        click(awaitAlert(R.string.not_online), DialogInterface.BUTTON_POSITIVE);
        assertTrue(intro.isFinishing());
        // Two version requests, the first and one retry, come before the alert; the server's
        // recorded requests cover every path it saw in this test.
        assertEquals(2, server.requests.stream().filter(r -> r.get("path").equals("/app/version/appVersionSearch.do")).count());

        // Redirecting the splash path to itself makes that request loop until it fails, which must
        // also end in the not-online alert.
        server.redirects.put("/app/splash/selectSplashImgPath.do", "/app/splash/selectSplashImgPath.do");
        launch();   // a request caught in a redirect loop fails as well
        goOnPastRootPrompt();
        click(awaitAlert(R.string.not_online), DialogInterface.BUTTON_POSITIVE);

        // With the server stopped, requests fail outright and give the same alert.
        server.stop();
        launch();
        goOnPastRootPrompt();
        awaitAlert(R.string.not_online);
    }

    /** Gate -> Intro -> Main with the saved link, which the web view opens once. */
    private MainActivity deepLink(String link) {
        // Storing the first run as done lets IntroActivity go straight to MainActivity.
        new DBHelper(app).saveFirstRun();
        // The link goes unencoded into the moveurl query parameter; GateActivity must pass it on
        // unchanged as moveUrl and finish itself.
        GateActivity gate = Robolectric.buildActivity(GateActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("postbox://deeplink?moveurl=" + link))).setup().get();
        Intent intro = shadowOf(gate).getNextStartedActivity();
        assertEquals(link, intro.getStringExtra("moveUrl"));
        assertTrue(gate.isFinishing());
        IntroActivity introActivity = Robolectric.buildActivity(IntroActivity.class, intro).setup().get();
        goOnPastRootPrompt();
        Intent main = awaitStarted(introActivity);
        assertEquals(link, main.getStringExtra("deepLinkingMoveUrl"));
        // MainActivity is built from the intent IntroActivity started, so it gets the deep-link
        // extra exactly as it was passed along.
        return Robolectric.buildActivity(MainActivity.class, main).setup().get();
    }

    private static void pageFinished(MainActivity main) {
        android.webkit.WebView webView = main.findViewById(R.id.mainWebView);
        // The Robolectric WebView loads nothing and never calls its client, so the finished-page
        // event is raised by hand with the current URL.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, webView.getUrl());
    }

    @Test
    public void deepLinkToServiceOpensOnceInWebView() {
        String link = "https://www.parcelshop.example/event/view.do";
        MainActivity main = deepLink(link);
        android.webkit.WebView webView = main.findViewById(R.id.mainWebView);
        // Before any page finishes, the web view holds the first page, not the link.
        assertEquals("https://www.parcel.example/member/logout/index.do", webView.getUrl());
        pageFinished(main);
        assertEquals(link, webView.getUrl());
        // The saved link is loaded with a referer header naming the main page.
        assertEquals("https://www.parcel.example/main/index.do", shadowOf(webView).getLastAdditionalHttpHeaders().get("referer"));
        // A later finished page keeps the URL just loaded, so the first finished page used up the
        // saved link.
        webView.loadUrl("https://www.parcel.example/main/index.do");
        pageFinished(main);
        assertEquals("https://www.parcel.example/main/index.do", webView.getUrl());
    }

    @Test
    public void deepLinkElsewhereGoesToBrowserWithMainPageInWebView() {
        String link = "https://news.other.example/story";
        MainActivity main = deepLink(link);
        pageFinished(main);
        // A link outside the site is not loaded in the web view; an ACTION_VIEW intent for it is
        // started instead, and the web view is given a main page.
        Intent browser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(Uri.parse(link), browser.getData());
        android.webkit.WebView webView = main.findViewById(R.id.mainWebView);
        assertEquals("https://www.parcelshop.example/main/index.do", webView.getUrl());
    }
}
