/*
 * Exercises the push history, settings and QR login screens through Robolectric. Each screen is
 * started directly, or from MainActivity's floating buttons, with DBHelper and shared preferences
 * preparing what it reads. The result a screen sets is handed back to MainActivity with
 * mainAnswered, so the tests also cover how main reacts: reopening settings, loading the login
 * page, or showing the QR login alert. Network work such as the version check, device registration
 * and the QR login request goes to the AppHost server, whose recorded requests and answers the
 * tests wait on and inspect.
 */
package com.jalverel.app.mobile.android.postbox;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Camera;
import android.net.Uri;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.fingerpush.android.FingerPushManager;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.jalverel.app.mobile.android.postbox.Activity.ConfigActivity;
import com.jalverel.app.mobile.android.postbox.Activity.MainActivity;
import com.jalverel.app.mobile.android.postbox.Activity.PushHistoryActivity;
import com.jalverel.app.mobile.android.postbox.Activity.QrScanActivity;
import com.jalverel.app.mobile.android.postbox.DataBase.DBHelper;
import com.jalverel.app.mobile.android.postbox.Util.Common.CommonUtil;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Push history, settings and QR login. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest extends AppHost {
    private final Application app = RuntimeEnvironment.getApplication();
    private final DBHelper db = new DBHelper(app);

    /** MainActivity, with the screen that its floating menu button starts for a result answered by the given result. */
    private static MainActivity mainAnswered(int menuFab, int resultCode, Intent result) {
        // setup() runs the activity through resume, so its floating buttons are ready to click.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(menuFab).performClick();
        // Feeds the started screen's result back to main, as if that screen had finished with it.
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, resultCode, result);
        return main;
    }

    // ---- push history ----

    private PushHistoryActivity history(int memberSeq) {
        // The stored member seq picks which member's rows the history screen lists.
        db.saveEnvironmentMemberSeq(memberSeq);
        return Robolectric.buildActivity(PushHistoryActivity.class).setup().get();
    }

    private static View row(ListView list, int position) {
        // Builds the row view straight from the adapter, with no layout pass, so its fields can be
        // read.
        return list.getAdapter().getView(position, null, list);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void pushHistoryListsMembersPushesNewestFirstAndOpensLinks() {
        // Member 5 gets two rows and member 6 one, so member 5's list holds 2; this row's blank
        // message and missing image hide those views.
        db.insertPushHistory("1", "1", "이벤트", " ", "", "0", null, "2026-12-01 09:00:00", "", 5);
        db.insertPushHistory("2", "0", "배송 완료", "상자가 도착했습니다", "https://www.parcel.example/d/2", "1",
                System.getProperty("postbox.api.host") + "/img/popup.png", "2026-12-10 12:00:00", "", 5);
        db.insertPushHistory("3", "1", "다른 회원", "", "", "0", null, "2026-12-11 12:00:00", "", 6);
        PushHistoryActivity activity = history(5);
        ListView list = activity.findViewById(R.id.pushHistoryLv);
        // Rows are ordered by receive time, so the 12-10 row comes before the 12-01 row.
        assertEquals(2, list.getAdapter().getCount());

        View newest = row(list, 0);
        assertEquals("배송 완료", text(newest, R.id.titleTv));
        assertEquals("개인화", text(newest, R.id.flagTv));
        // Only the date part of the receive time is shown.
        assertEquals("2026-12-10", text(newest, R.id.receiveDtTv));
        assertEquals(View.VISIBLE, newest.findViewById(R.id.messageTv).getVisibility());
        assertEquals(View.VISIBLE, newest.findViewById(R.id.bannerImg).getVisibility());
        View older = row(list, 1);
        assertEquals("마케팅", text(older, R.id.flagTv));
        assertEquals(View.GONE, older.findViewById(R.id.messageTv).getVisibility());
        assertEquals(View.GONE, older.findViewById(R.id.bannerImg).getVisibility());

        // A row with an empty link starts nothing when clicked.
        list.performItemClick(older, 1, 0);
        assertNull(shadowOf(activity).getNextStartedActivity());
        list.performItemClick(newest, 0, 0);
        assertEquals(Uri.parse("https://www.parcel.example/d/2"), shadowOf(activity).getNextStartedActivity().getData());

        db.insertPushHistory("4", "1", "새 알림", "", "", "0", null, "2026-12-12 08:00:00", "", 5);
        SwipeRefreshLayout refresh = activity.findViewById(R.id.swipRefreshLayout);
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(refresh, "mListener")).onRefresh();
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("새 알림", text(row(list, 0), R.id.titleTv));
    }

    @Test
    public void pushHistoryWithoutRowsShowsEmptyView() {
        PushHistoryActivity activity = history(7);
        // Member 7 has no rows, so the empty view replaces the list.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pushEmptyLayout).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.swipRefreshLayout).getVisibility());
    }

    // ---- settings ----

    private ActivityController<ConfigActivity> config() {
        CommonUtil.setSharedPreference(app, "IS_CONFIG", true);
        return Robolectric.buildActivity(ConfigActivity.class).setup();
    }

    private static Switch rowSwitch(Activity activity, int rowId) {
        return activity.findViewById(rowId).findViewById(R.id.onOffSw);
    }

    @Test
    public void settingsWithoutIsConfigAskMainToOpenThemAgain() {
        // A stored user id ensures the early finish is caused by the missing flag, not by a
        // logged-out state.
        db.saveEnvironmentField("USER_ID", "tester");
        // finishing in onCreate, the activity goes straight to onDestroy, as on Android
        ActivityController<ConfigActivity> controller = Robolectric.buildActivity(ConfigActivity.class).create();
        ConfigActivity config = controller.get();
        assertTrue(config.isFinishing());
        assertNull(shownDialog());   // no version check under way
        controller.destroy();
        assertEquals(Activity.RESULT_OK, shadowOf(config).getResultCode());
        // RE_START asks main to open settings again; main then sets IS_CONFIG and restarts the
        // screen with its request code.
        assertTrue(shadowOf(config).getResultIntent().getBooleanExtra("RE_START", false));

        MainActivity main = mainAnswered(R.id.configFab, Activity.RESULT_OK, shadowOf(config).getResultIntent());
        ShadowActivity.IntentForResult again = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(ConfigActivity.class.getName(), again.intent.getComponent().getClassName());
        assertEquals(MainActivity.REQUEST_CONFIG_ACTIVITY, again.requestCode);
        assertTrue(CommonUtil.getSharedPreferencesBoolean(app, "IS_CONFIG"));
    }

    @Test
    public void loggedOutSettingsOfferLoginWithPushSwitchesDisabled() {
        // The camera switch follows the granted permission; location is not granted, so its switch
        // stays off.
        shadowOf(app).grantPermissions("android.permission.CAMERA");
        ConfigActivity config = config().get();
        assertFalse(CommonUtil.getSharedPreferencesBoolean(app, "IS_CONFIG"));
        assertEquals("로그인", ((TextView) config.findViewById(R.id.loginStatTv)).getText().toString());
        assertFalse(rowSwitch(config, R.id.marketingNotiView).isEnabled());
        assertFalse(rowSwitch(config, R.id.individualNotiView).isEnabled());
        assertFalse(config.findViewById(R.id.stTmPlusBtn).isEnabled());
        assertTrue(rowSwitch(config, R.id.cameraView).isChecked());
        assertFalse(rowSwitch(config, R.id.locationView).isChecked());

        assertEquals("1.0.06", ((TextView) config.findViewById(R.id.installVersionTv)).getText().toString());
        TextView serverVersion = config.findViewById(R.id.serverVersionTv);
        // The server version arrives asynchronously; matching the installed 1.0.06 leaves the
        // update button disabled.
        idleUntil(() -> serverVersion.getText().length() > 0);
        assertEquals("1.0.06", serverVersion.getText().toString());
        assertFalse(config.findViewById(R.id.appUpdateBtn).isEnabled());

        config.findViewById(R.id.loginStatTv).performClick();
        // When logged out, tapping login ends the screen with LOG_IN_OUT "IN", which main answers
        // by loading the login page.
        assertEquals("IN", shadowOf(config).getResultIntent().getStringExtra("LOG_IN_OUT"));
        MainActivity main = mainAnswered(R.id.configFab, Activity.RESULT_OK, shadowOf(config).getResultIntent());
        assertEquals("https://www.parcel.example/member/login/index.do", ((android.webkit.WebView) main.findViewById(R.id.mainWebView)).getUrl());
    }

    @Test
    public void loggedInSettingsStoreSwitchesAndHoursAndRegisterOnLeaving() throws Exception {
        db.saveEnvironmentField("USER_ID", "tester");
        db.saveEnvironmentField("UUID", "device-1");
        // A newer server version is what enables the update button waited on below.
        server.data.put("version", "1.0.07");
        ActivityController<ConfigActivity> controller = config();
        ConfigActivity config = controller.get();
        assertEquals("로그아웃", ((TextView) config.findViewById(R.id.loginStatTv)).getText().toString());
        idleUntil(() -> config.findViewById(R.id.appUpdateBtn).isEnabled());

        Switch marketing = rowSwitch(config, R.id.marketingNotiView);
        Switch individual = rowSwitch(config, R.id.individualNotiView);
        Switch quiet = rowSwitch(config, R.id.prohibitionTimeView);
        View startPlus = config.findViewById(R.id.stTmPlusBtn);
        View endMinus = config.findViewById(R.id.edTmMinusBtn);
        assertFalse(startPlus.isEnabled());
        // Turning quiet hours on stores Y and enables the hour buttons.
        quiet.performClick();
        assertEquals("Y", db.getEnvironmentField("PROHIBITION_TIME_YN"));
        assertTrue(startPlus.isEnabled());
        for (int i = 0; i < 4; i++) {
            startPlus.performClick();
        }
        for (int i = 0; i < 9; i++) {
            endMinus.performClick();
        }
        // The label shows the hour with a suffix, while the stored value is the two-digit hour.
        assertEquals("24시", ((TextView) config.findViewById(R.id.stTmTv)).getText().toString());
        assertEquals("24", db.getEnvironmentField("PROHIBITION_START_TIME"));
        assertEquals("00", db.getEnvironmentField("PROHIBITION_END_TIME"));

        marketing.performClick();
        // Switching marketing off also updates the SDK's advertise preference, which needs the
        // queued work to run.
        idle();
        assertEquals("N", db.getEnvironmentField("MARKETING_NOIT_YN"));
        assertFalse(app.getSharedPreferences(FingerPushManager.PREFS, Context.MODE_PRIVATE).getBoolean("advertise", true));
        assertTrue(quiet.isEnabled());
        individual.performClick();
        assertEquals("N", db.getEnvironmentField("INDIVIDUAL_NOIT_YN"));
        // Quiet hours stay enabled while either push type is on, and with both off they and their
        // buttons are disabled.
        assertFalse(quiet.isEnabled());
        assertFalse(startPlus.isEnabled());

        // Leaving the screen sends the device registration, keyed by UUID, with the user id and
        // both push settings.
        controller.pause().stop().destroy();
        idleUntil(() -> server.registrations.containsKey("device-1"));
        Map<String, String> registered = server.registrations.get("device-1");
        assertEquals("tester", registered.get("memberId"));
        assertEquals("N", registered.get("marketingPush"));
        assertEquals("N", registered.get("infoPush"));
    }

    // ---- QR login ----

    private QrScanActivity scanner() {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // A back-facing camera must be registered with the shadow so the scanner has a camera to
        // open.
        ShadowCamera.addCameraInfo(0, back);
        // The user id passed here is the loginId sent with the QR login request.
        Intent intent = new Intent(app, QrScanActivity.class).putExtra("USER_ID", "tester");
        return Robolectric.buildActivity(QrScanActivity.class, intent).setup().get();
    }

    /** The camera is a device: hands the scanner's callback the decoded text, as the camera would. */
    private static void scan(QrScanActivity activity, String text) {
        DecoratedBarcodeView view = activity.findViewById(R.id.qr_reader_view);
        // The decode callback is read from the barcode view by reflection, since no camera
        // delivers frames.
        BarcodeCallback callback = ReflectionHelpers.getField(view.getBarcodeView(), "callback");
        callback.barcodeResult(new BarcodeResult(new Result(text, null, null, BarcodeFormat.QR_CODE), null));
    }

    private static void failureAlertDismissed() {
        click(awaitAlert(R.string.qr_recoding_post_login_faile), DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void qrCodeHeldByServerLogsInAndMainShowsSuccess() {
        QrScanActivity activity = scanner();
        // A code with two ';'-separated parts is accepted and sent, and the screen finishes with
        // RESULT_OK.
        scan(activity, "KIOSK-01;482913");
        idleUntil(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("tester", server.last("/app/qrLogin/qrLogin.do").get("loginId"));

        // A stored user and the camera permission are set up so main's QR button starts the
        // scanner; the OK result then makes main show the success alert.
        db.saveEnvironmentField("USER_ID", "tester");
        shadowOf(app).grantPermissions("android.permission.CAMERA");
        mainAnswered(R.id.qrLoginFab, Activity.RESULT_OK, new Intent());
        awaitAlert(R.string.qr_recoding_post_login_success);
    }

    @Test
    public void badQrCodesAlertFailure() {
        QrScanActivity activity = scanner();
        // Three parts are rejected before any request, so the server records none.
        scan(activity, "KIOSK-01;482913;9");
        failureAlertDismissed();
        assertNull(server.last("/app/qrLogin/qrLogin.do"));

        scan(activity, "KIOSK-01;000 000&x");
        failureAlertDismissed();
        // The code part is sent exactly as scanned, with its space and '&', and the failure alert
        // comes from the server's answer.
        assertEquals("000 000&x", server.last("/app/qrLogin/qrLogin.do").get("loginCode"));

        // With the server stopped the request fails; dismissing that alert leaves the scanner open
        // for another try.
        server.stop();
        scan(activity, "KIOSK-01;482913");
        AlertDialog down = awaitAlert(R.string.qr_recoding_post_login_faile);
        assertEquals("", String.valueOf(shadowOf(down).getTitle()));   // the failed request's alert has no title
        click(down, DialogInterface.BUTTON_POSITIVE);
        assertFalse(activity.isFinishing());

        activity.findViewById(R.id.closeBtn).performClick();
        assertTrue(activity.isFinishing());
    }
}
