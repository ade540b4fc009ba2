/*
 * Holds app-wide constants and a few mutable static flags that other code reads and writes, such
 * as the home URL, the previous URL and the first-load state. The preference names here are shared
 * with CommonUtil and Badge. PREFS_COMMON backs the generic getters and setters,
 * PREFS_NAME_AUTOLOGINYN backs the Object version of setSharedPreference, PREFS_NAME_LINK with
 * PREFS_KEY_LINK holds the saved link, and PUSH_COUNT is both file name and key for the push
 * counter. getSslErrorMessage turns a WebView SSL error into a localized message.
 */
package com.jalverel.app.mobile.android.postbox.Util.Common;

import android.content.Context;
import android.net.http.SslError;

import com.jalverel.app.mobile.android.postbox.R;

/**
 * 공통으로 사용하는 Constants를 정의한 Class
 */

public class CommonConstants {
         public static final String HOST = "https://www.parcelshop.example";
         /**
          * CommonUtil.loadSavedLink loads this page when the saved link is external or loading it
          * fails.
          */
         public static final String MAIN_URL = "https://www.parcelshop.example/main/index.do";

         // 개발용 로그 출력 플래그
         public static boolean CHANGE_DEV = false;


         // home url
         public static String HOME_URL = "";

         /**
          * Non-final statics like this one, END, BEFORE_URL and isClearHistory are process-wide
          * state that returns to these initial values when the process restarts.
          */
         public static boolean FIRSTLOAD = true;
         public static boolean END = true;

         public static String BEFORE_URL = "";


         // permission
         public static final int PERMISSION_CAMERA_REQ_CD = 0x1;
         public static final int PERMISSION_STORAGE_REQ_CD = 0x2;

         public static final int INTROTIME = 1000; // 인트로 시간


         public static final int TIMER = 20000; // 타이머 20초

         public static final int QR_LOGIN_TIMER = 80000; // qr 타이머 80초

         public static final String CAMERA_PHOTO_PATH = "CameraPhotoPath";

         public static final String GET = "GET";
         public static final String POST = "POST";

         public static final String PREFS_COMMON = "POST_BOX";
         public static final String PREFS_NAME_USERINFOS = "Name_UserInfo";
         public static final String PREFS_NAME_LINK = "Name_Link";
         public static final String PREFS_KEY_USERINFOS = "Key_UserInfo";
         public static final String PREFS_KEY_LINK = "Key_link";
         public static final String PREFS_NAME_AUTHKEY = "Authorization";
         public static final String PREFS_NAME_AUTOLOGINYN = "AutoLoginYn";
         public static boolean isClearHistory = false;

         public static final String PUSH_LINK = "link";

         public static final String PUSH_COUNT = "push_count";

    /*
     * @ SSL 에러 메시지
     */
    public static String getSslErrorMessage(Context ctx, SslError error) {
        // Each branch appends its specific text, then a newline and the ask-continue text, so
        // every result ends with that question.
        final StringBuilder message = new StringBuilder();

        if (error != null) {
            switch (error.getPrimaryError()) {
                case SslError.SSL_UNTRUSTED:// 신뢰할수없는 인증서
                    message.append(ctx.getString(R.string.msg_noti_ssl_untrusted));
                    message.append("\n" + ctx.getString(R.string.msg_ask_continue));
                    break;
                case SslError.SSL_EXPIRED:// 만료된 인증서 오류
                    message.append(ctx.getString(R.string.msg_noti_ssl_expired));
                    message.append("\n" + ctx.getString(R.string.msg_ask_continue));
                    break;
                case SslError.SSL_IDMISMATCH://인증서 호스트 이름 일치하지 않음
                    message.append(ctx.getString(R.string.msg_noti_ssl_idmismatch));
                    message.append("\n" + ctx.getString(R.string.msg_ask_continue));
                    break;
                case SslError.SSL_NOTYETVALID://아직 유효한 인증서가 아닙니다.
                    message.append(ctx.getString(R.string.msg_noti_ssl_notyet_valid));
                    message.append("\n" + ctx.getString(R.string.msg_ask_continue));
                    break;
                case SslError.SSL_DATE_INVALID://날짜가 잘못된 인증서
                    message.append(ctx.getString(R.string.msg_noti_ssl_date_invalid));
                    message.append("\n" + ctx.getString(R.string.msg_ask_continue));
                    break;
                case SslError.SSL_INVALID://알 수없는 오류
                    message.append(ctx.getString(R.string.msg_noti_ssl_invalid));
                    message.append("\n" + ctx.getString(R.string.msg_ask_continue));
                    break;
                // Any primary error code not listed here, and a null error below, both give the
                // default text.
                default:
                    message.append(ctx.getString(R.string.msg_noti_ssl_default));
                    message.append("\n" + ctx.getString(R.string.msg_ask_continue));
                    break;
            }
        } else {
            message.append(ctx.getString(R.string.msg_noti_ssl_default));
            message.append("\n" + ctx.getString(R.string.msg_ask_continue));
        }
        return message.toString();
    }
}
