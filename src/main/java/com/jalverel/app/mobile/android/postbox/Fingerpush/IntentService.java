/*
 * Handles each incoming FingerPush FCM message and shows a notification that opens DummiActiviy.
 * First it checks the message against settings read through DBHelper, then records it and raises
 * the app icon badge count. The per-type opt-in is checked before anything is saved. The
 * quiet-hours window and the login and member checks come after the history insert and badge
 * increment, so messages they block are still stored and counted but not shown. Any exception in
 * these steps ends the handler silently with no notification.
 */
package com.jalverel.app.mobile.android.postbox.Fingerpush;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;

import com.jalverel.app.mobile.android.postbox.Activity.DummiActiviy;
import com.jalverel.app.mobile.android.postbox.DataBase.DBHelper;
import com.jalverel.app.mobile.android.postbox.R;
import com.jalverel.app.mobile.android.postbox.Util.Badge;
import com.jalverel.app.mobile.android.postbox.Util.Common.CommonConstants;
import com.jalverel.app.mobile.android.postbox.Util.Common.CommonUtil;
import com.fingerpush.android.FingerNotification;
import com.fingerpush.android.FingerPushFcmListener;

import java.net.URLDecoder;

public class IntentService extends FingerPushFcmListener {
    @Override
    public void onMessage(Context context, Bundle bundle) {
        handleMessage(context, bundle);
    }

    private void handleMessage(Context context, Bundle bundle) {


        // weblink and QUEUEIDX are read outside the try because the notification intent built
        // after it needs them; missing keys give empty strings.
        final String weblink = bundle.getString("data.weblink", "");
        final String QUEUEIDX = bundle.getString("data.QUEUEIDX", "");

        try {

            String MEMBER_SEQ_STR = bundle.getString("data.MEMBER_SEQ", "-1");

            int MEMBER_SEQ = -1;
            try {
                // A missing or non-numeric MEMBER_SEQ leaves -1; for example "12a" fails to parse
                // and the sender is treated as member -1.
                MEMBER_SEQ = Integer.parseInt(MEMBER_SEQ_STR);
            } catch (Exception e) {
            }

            String MSG_TYPE = bundle.getString("data.MSG_TYPE", "");
            String title = bundle.getString("data.title", "");
            String imgUrl = bundle.getString("data.imgUrl");
            // The text is trimmed, then URL-decoded as UTF-8, so "+" becomes a space and %XX
            // escapes become characters; a malformed escape throws and the catch drops the
            // message.
            String message = URLDecoder.decode(bundle.getString("data.message", "").trim(), "UTF-8");
            String imageName = bundle.getString("data.img");
            String fingerpushResponseTime = bundle.getString("data.time");

            //DB 관련
            DBHelper db = new DBHelper(context);

            /*
            * MSG_TYPE 0 : 개인화메시지 , 1 : 광고성메시지
            * 설정에서 메시지 차단한 경우 뿌리지 않는다.
            * */
            if ("0".equals(MSG_TYPE)) {
                // MSG_TYPE "0" is gated by INDIVIDUAL_NOIT_YN; unless that is exactly "Y", the
                // database is closed and nothing is stored or shown.
                if (!"Y".equals(db.getEnvironmentField("INDIVIDUAL_NOIT_YN"))) {
                    db.close();
                    return;
                }
            } else {
                // Every other MSG_TYPE, including a missing one, is gated by MARKETING_NOIT_YN
                // instead.
                if (!"Y".equals(db.getEnvironmentField("MARKETING_NOIT_YN"))) {
                    db.close();
                    return;
                }
            }

            //메시지 DB에 저장
            db.insertPushHistory(QUEUEIDX, MSG_TYPE, title, message, weblink, imageName, imgUrl, fingerpushResponseTime, "", MEMBER_SEQ);

            //App 아이콘 표시 카운트 설정
            SharedPreferences pushCountPrefs = getSharedPreferences(CommonConstants.PUSH_COUNT, Context.MODE_PRIVATE);
            // The count starts at 0 when absent; commit writes synchronously, so the badge reads
            // the new value, e.g. 4 becomes 5.
            int pushCount = pushCountPrefs.getInt(CommonConstants.PUSH_COUNT, 0);
            SharedPreferences.Editor editor = pushCountPrefs.edit();
            editor.putInt(CommonConstants.PUSH_COUNT, pushCount + 1); //갯수 1 더하고
            editor.commit();
            new Badge(getApplicationContext()).setCount(pushCountPrefs.getInt(CommonConstants.PUSH_COUNT, 0)); //변경된 값으로 설정

            //푸시 금지기능 관련 체크
            if ("Y".equals(db.getEnvironmentField("PROHIBITION_TIME_YN"))) {

                // Both bounds are stored as text; a value that is not a number throws and, through
                // the catch, suppresses the notification.
                int PROHIBITION_START_TIME = Integer.parseInt(db.getEnvironmentField("PROHIBITION_START_TIME"));
                int PROHIBITION_END_TIME = Integer.parseInt(db.getEnvironmentField("PROHIBITION_END_TIME"));
                // The hour uses the "HH" pattern, 0 to 23. A start after the end spans midnight.
                int current_hour = Integer.parseInt(CommonUtil.getNowDate("HH"));

                // Both ends are inclusive: with start 9 and end 18, hour 18 is blocked; with start
                // 22 and end 7, hour 23 is blocked while hour 12 fails both tests and is shown.
                if (PROHIBITION_START_TIME <= PROHIBITION_END_TIME
                        ? PROHIBITION_START_TIME <= current_hour && PROHIBITION_END_TIME >= current_hour
                        : PROHIBITION_START_TIME <= current_hour || PROHIBITION_END_TIME >= current_hour) {
                    db.close();
                    return;
                }
            }

            int loginMemberSeq = db.getMemberSeq();

            db.close();


            //필요 조건을 체크하여 푸시를 발송한다.
            if ("0".equals(MSG_TYPE)) {
                //개인화메시지인 경우 로그인 필수!!!
                if (loginMemberSeq == -1) {
                    return;
                }

                //개인화메시지를 발송 할 때 서버에서 뿌려주는 MEMBER_SEQ와 현재 로그인한 MEMBER_SEQ와 비교하여 틀리면 푸시를 발송하지 않는다.
                if (MEMBER_SEQ != loginMemberSeq) {
                    // Reached when the payload's MEMBER_SEQ differs from the logged-in member; an
                    // unparsable one stays -1 and, since -1 was rejected above, never matches.
                    return;
                }
            }

        } catch (Exception e) {
            // A failure in decoding, the database or number parsing ends here without a
            // notification and without reporting the error.
            return;
        }

        Intent intent = new Intent(this, DummiActiviy.class);
        intent.putExtra("WEB_LINK", weblink);
        intent.putExtra("QUEUE_IDX", QUEUEIDX);

        // The request code comes from the clock, so each message usually gets its own
        // PendingIntent, and FLAG_CANCEL_CURRENT cancels an earlier one only when two codes
        // collide.
        PendingIntent pIntent = PendingIntent.getActivity(IntentService.this, (int) System.currentTimeMillis(), intent, PendingIntent.FLAG_CANCEL_CURRENT);

        FingerNotification notification = new FingerNotification(this);
        notification.setNotificationIdentifier((int) System.currentTimeMillis());
        notification.setIcon(R.mipmap.ic_launcher);
        notification.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            notification.setColor(Color.rgb(0,114,162));
        }

        // Android 8.0 and later need a notification channel, so one is created before showing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notification.createChannel("channel_id", "알림");
        }
        notification.setVibrate(new long[]{0, 500, 600, 1000});
        notification.setLights(Color.parseColor("#ffff00ff"), 500, 500);
        notification.showNotification(bundle, pIntent);
    }
}
