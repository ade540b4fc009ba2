/*
 * Drives the push path end to end by starting the SDK's intent service with a push's data extras
 * and checking what it leaves behind: rows in the push history table, the badge counter in shared
 * preferences with its broadcast, and posted notifications. The settings written through DBHelper
 * before each push decide whether it is dropped, stored but not shown, or shown. A separate test
 * opens the notification's target activity directly to check what a tap does. The last test checks
 * the order of device registration and identity in the SDK's preferences, which AppHost's idle
 * calls let complete.
 */
package com.jalverel.app.mobile.android.postbox;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.fingerpush.android.FingerPushManager;
import com.jalverel.app.mobile.android.postbox.Activity.DummiActiviy;
import com.jalverel.app.mobile.android.postbox.DataBase.DBHelper;
import com.jalverel.app.mobile.android.postbox.Fingerpush.FingerpushHelper;
import com.jalverel.app.mobile.android.postbox.Fingerpush.IntentService;
import com.jalverel.app.mobile.android.postbox.Util.Common.CommonUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A push received through the FingerPush service, and its notification tapped. */
@RunWith(RobolectricTestRunner.class)
public class PushTest extends AppHost {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Built on the same application as the service, so settings saved here are the ones the
     * service reads and the rows it writes are the ones queried here.
     */
    private final DBHelper db = new DBHelper(app);

    /** Delivers a push as the SDK does: the service started with the push's data.* extras. */
    private void receive(String type, String memberSeq, String message) {
        Intent push = new Intent(app, IntentService.class)
                .putExtra("data.MSG_TYPE", type)
                .putExtra("data.title", "배송 안내")
                .putExtra("data.message", message)
                .putExtra("data.weblink", "https://www.parcel.example/delivery/view.do?no=77")
                .putExtra("data.QUEUEIDX", "77")
                .putExtra("data.time", "2026-12-17 10:00:00");
        // Marketing pushes are sent without a member seq, so the extra is left out rather than set
        // to null.
        if (memberSeq != null) {
            push.putExtra("data.MEMBER_SEQ", memberSeq);
        }
        // The asserts that follow each call depend on the push being fully handled by the time
        // this returns.
        Robolectric.buildService(IntentService.class, push).create().startCommand(0, 1);
    }

    private List<Notification> posted() {
        // The shadow keeps every notification posted during the test, so counts accumulate across
        // several pushes.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    private int pushCount() {
        // Reads the same preference file and key as the badge counter, with 0 when nothing has
        // been counted yet.
        return app.getSharedPreferences("push_count", Context.MODE_PRIVATE).getInt("push_count", 0);
    }

    @Test
    public void marketingPushIsStoredCountedAndNotified() {
        receive("1", null, "%EB%B0%B0%EC%86%A1+%EC%99%84%EB%A3%8C");

        // Queried with -1 because this push carried no member seq.
        List<Map<String, String>> rows = db.selectListPushHistory(-1);
        assertEquals(1, rows.size());
        assertEquals("배송 완료", rows.get(0).get("MESSAGE"));
        assertEquals("77", rows.get(0).get("QUEUE_IDX"));
        assertEquals(1, pushCount());
        // The badge update is the latest broadcast, and its count matches the stored counter.
        Intent badge = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertEquals("android.intent.action.BADGE_COUNT_UPDATE", badge.getAction());
        assertEquals(1, badge.getIntExtra("badge_count", -1));

        assertEquals(1, posted().size());
        Notification notification = posted().get(0);
        assertEquals("배송 안내", notification.extras.getString(Notification.EXTRA_TITLE));
        // The saved intent is the one wrapped in the PendingIntent, so it shows what a tap will
        // open.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(DummiActiviy.class.getName(), tap.getComponent().getClassName());
        assertEquals("https://www.parcel.example/delivery/view.do?no=77", tap.getStringExtra("WEB_LINK"));
        assertEquals("77", tap.getStringExtra("QUEUE_IDX"));
    }

    @Test
    public void settingsAndMembershipFilterPushes() {
        // With marketing pushes switched off, a type 1 push is neither stored nor counted.
        db.saveEnvironmentField("MARKETING_NOIT_YN", "N");
        receive("1", null, "hello");
        assertEquals(0, db.selectListPushHistory(-1).size());

        // Individual pushes switched off drop a type 0 push for member 5 in the same way.
        db.saveEnvironmentField("INDIVIDUAL_NOIT_YN", "N");
        receive("0", "5", "hello");
        assertEquals(0, db.selectListPushHistory(5).size());

        db.saveEnvironmentField("INDIVIDUAL_NOIT_YN", "Y");
        db.saveEnvironmentMemberSeq(-1);
        receive("0", "5", "hello");   // logged out: stored and counted, not shown
        db.saveEnvironmentMemberSeq(6);
        receive("0", "5", "hello");   // another member's push
        // Only the two pushes received with individual pushes on were stored for member 5; the two
        // filtered by settings earlier add no rows.
        assertEquals(2, db.selectListPushHistory(5).size());
        // The counter also rises for pushes that are stored but not shown.
        assertEquals(2, pushCount());
        assertTrue(posted().isEmpty());

        // Only once the logged-in member matches the push's member seq is a notification posted.
        db.saveEnvironmentMemberSeq(5);
        receive("0", "5", "hello");
        assertEquals(1, posted().size());
    }

    @Test
    public void quietHoursStoreAndCountWithoutNotifying() {
        db.saveEnvironmentField("PROHIBITION_TIME_YN", "Y");
        // Setting the start to the current hour puts now inside the quiet window.
        db.saveEnvironmentField("PROHIBITION_START_TIME", CommonUtil.getNowDate("HH"));
        receive("1", null, "hello");
        assertEquals(1, db.selectListPushHistory(-1).size());
        assertEquals(1, pushCount());
        assertTrue(posted().isEmpty());

        int hour = Integer.parseInt(CommonUtil.getNowDate("HH"));   // a window within one day, without this hour
        // A window that skips the current hour: at 09 it is 10 to 23, at 15 it is 00 to 14, so
        // this push is shown.
        db.saveEnvironmentField("PROHIBITION_START_TIME", String.format("%02d", hour < 12 ? hour + 1 : 0));
        db.saveEnvironmentField("PROHIBITION_END_TIME", String.format("%02d", hour < 12 ? 23 : hour - 1));
        receive("1", null, "hello");
        assertEquals(1, posted().size());
    }

    @Test
    public void malformedMessageIsDropped() {
        // "50%" is not a valid percent escape, so decoding fails and the push is neither stored,
        // counted nor shown.
        receive("1", null, "50%");
        assertEquals(0, db.selectListPushHistory(-1).size());
        assertEquals(0, pushCount());
        assertTrue(posted().isEmpty());
    }

    @Test
    public void notificationTapClearsBadgeSendsReceiptAndOpensLink() {
        // The counter is seeded at 3 so that its reset to 0 on tap can be seen.
        app.getSharedPreferences("push_count", Context.MODE_PRIVATE).edit().putInt("push_count", 3).commit();
        Intent tap = new Intent(app, DummiActiviy.class)
                .putExtra("WEB_LINK", "https://www.parcel.example/delivery/view.do?no=77")
                .putExtra("QUEUE_IDX", "77");
        DummiActiviy activity = Robolectric.buildActivity(DummiActiviy.class, tap).create().get();

        assertEquals(0, pushCount());
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(Uri.parse("https://www.parcel.example/delivery/view.do?no=77"), browser.getData());
        assertTrue(activity.isFinishing());
        // The read receipt goes out in the background, so the test waits until the server has
        // recorded queue index 77.
        idleUntil(() -> server.readReceipts.contains("77"));
    }

    @Test
    public void identityIsSetOnlyAfterDeviceRegistrationAnswers() {
        SharedPreferences device = app.getSharedPreferences(FingerPushManager.PREFS, Context.MODE_PRIVATE);
        // The device flag is written at once, but the identity only after the registration request
        // is answered.
        FingerpushHelper.setIdentity(app, "device-uuid");
        assertTrue(device.getBoolean("device", false));
        assertNull(device.getString("identity", null));
        idle();
        assertEquals("device-uuid", device.getString("identity", null));

        // Clearing the SDK preferences lets the second half start unregistered again.
        device.edit().clear().commit();
        FingerpushHelper.setDevice(app);
        assertTrue(device.getBoolean("device", false));
        idle();
        // Registering the device alone never stores an identity.
        assertFalse(device.contains("identity"));
    }
}
