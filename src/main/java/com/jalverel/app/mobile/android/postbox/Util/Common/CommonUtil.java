/*
 * Static helpers for the WebView app: app version lookup, a saved link opened once, WebView cookie
 * read and replace, external browser launch, current-time formatting and simple preference values.
 * loadSavedLink uses isServiceLink to choose between the WebView and the browser, and removes the
 * link after use. getCookie calls synchronizeCookieForce after reading. The typed string and
 * boolean preference helpers use the PREFS_COMMON file, while the Object version of
 * setSharedPreference writes to PREFS_NAME_AUTOLOGINYN.
 */
package com.jalverel.app.mobile.android.postbox.Util.Common;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

/**
 * 공통으로 Util 함수를 사용하는 Class
 */

final public class CommonUtil {

    static public final String DATE_DB_FORMAT = "yyyy-MM-dd HH:mm:ss";
    static public final String DATE_BASE_FORMAT = "yyyy년 MM월 dd일";

    // App Version
    static public String getAppVer(Context context) {
        // Returns "0" when the package lookup fails, instead of throwing.
        String ret = "0";
        try {
            ret = context.getPackageManager().getPackageInfo(getPackageName(context), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return ret;
    }

    // PackageName
    static public String getPackageName(Context context) {
        return context.getPackageName();
    }

    // 저장된 링크 로드 (외부 링크는 브라우저로 열고 메인 화면 로드)
    static public void loadSavedLink(Context ctx, WebView wv, Map<String, String> header) {
        SharedPreferences prefs = ctx.getSharedPreferences(CommonConstants.PREFS_NAME_LINK, Context.MODE_PRIVATE);
        // An empty or missing saved link leaves the WebView untouched.
        String link = prefs.getString(CommonConstants.PREFS_KEY_LINK, "");
        if (!"".equals(link)) {
            try {
                Uri uri = Uri.parse(link);
                if (uri.getScheme() == null || uri.getScheme().isEmpty()) {
                    link = "https://" + link;
                }
                // Service links open in the WebView with the caller's headers; any other link goes
                // to the external browser while the WebView shows MAIN_URL.
                if (isServiceLink(Uri.parse(link))) {
                    wv.loadUrl(link, header);
                } else {
                    CommonUtil.openBrowser(ctx, link);
                    wv.loadUrl(CommonConstants.MAIN_URL, header);
                }
                // Storing null removes the key, so the same link is not opened again on the next
                // call.
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString(CommonConstants.PREFS_KEY_LINK, null);
                editor.commit();
            } catch (Exception e) {
                // On an exception the main page loads; if it came before the removal above, the
                // link stays saved.
                wv.loadUrl(CommonConstants.MAIN_URL, header);
            }
        }
    }

    // 서비스 도메인(하위 도메인 포함) 또는 서비스 서버 주소의 http/https 링크인지 확인
    private static boolean isServiceLink(Uri uri) {
        // A link counts only with an http or https scheme and a host, and the host is compared in
        // lowercase.
        String scheme = uri.getScheme();
        String host = uri.getHost();
        if (scheme == null || host == null) {
            return false;
        }
        scheme = scheme.toLowerCase(Locale.ROOT);
        if (!"https".equals(scheme) && !"http".equals(scheme)) {
            return false;
        }
        host = host.toLowerCase(Locale.ROOT);
        // These two fixed hosts are accepted directly.
        if ("203.0.113.10".equals(host) || "203.0.113.20".equals(host)) {
            return true;
        }
        String base = Uri.parse(CommonConstants.HOST).getHost();
        if (base == null) {
            return false;
        }
        base = base.toLowerCase(Locale.ROOT);
        if (base.startsWith("www.")) {
            base = base.substring(4);
        }
        return host.equals(base) || host.endsWith("." + base);
    }

    // SharedPreference 에 적용
    static public void setSharedPreference(Context context, String strKey, Object value) {
        // Picks the put method from the runtime type. A null value fails every instanceof test and
        // is stored by the last branch as an empty string, and unlisted types are stored as their
        // toString. The commit runs even if a put failed and was logged.
        SharedPreferences.Editor autoPrf = context.getSharedPreferences(CommonConstants.PREFS_NAME_AUTOLOGINYN, Context.MODE_PRIVATE).edit();
        try {
            if (value instanceof String) {
                autoPrf.putString(strKey, null == value ? "" : (String) value);
            } else if (value instanceof Integer) {
                autoPrf.putInt(strKey, null == value ? 0 : (Integer) value);
            } else if (value instanceof Float) {
                autoPrf.putFloat(strKey, null == value ? 0.0f : (Float) value);
            } else if (value instanceof Long) {
                autoPrf.putLong(strKey, null == value ? 0 : (Long) value);
            } else if (value instanceof Boolean) {
                autoPrf.putBoolean(strKey, null == value ? false : (Boolean) value);
            } else {
                value = null == value ? "" : value.toString();
                autoPrf.putString(strKey, (String) value);
            }
        } catch (Exception e) {
            Log.e("POSTBOX", "## Can't convert to data type with unrecognized value. -> " + value);
        }
        autoPrf.commit();
    }

    // SharedPreference 에 적용
    static public void setSharedPreference(Context context, String strKey, boolean value) {
        // Unlike the Object version, this overload writes to PREFS_COMMON, where
        // getSharedPreferencesBoolean reads.
        SharedPreferences.Editor editor = context.getSharedPreferences(CommonConstants.PREFS_COMMON, Context.MODE_PRIVATE).edit();
        editor.putBoolean(strKey, value);
        editor.commit();
    }

    //WebView의 Cookie값을 읽어온다.
    static public String getCookie(Context ctx, String url, String name, boolean isDecoding) throws UnsupportedEncodingException {
        CookieManager cookieManager = CookieManager.getInstance();
        String cookieString = cookieManager.getCookie(url);
        String cookieValue = null;

        // Runs after the read, so it persists cookies but has no effect on the value read here.
        synchronizeCookieForce(ctx);

        if (cookieString != null) {
            String[] cookies = cookieString.split(";");
            for (String cookie : cookies) {
                // The first entry whose name, before the first "=", is name wins. The value is all
                // the text after that "=", e.g. "a=b=c" gives "b=c".
                // A match without "=" returns "", and no match returns null.
                String[] value = cookie.split("=", 2);
                if (value[0].trim().equals(name)) {

                    if (value.length > 1) {
                        if (isDecoding) {
                            cookieValue = URLDecoder.decode(value[1], "UTF-8"); // HEX값으로 넘어와서 디코딩이 필요하다.
                        } else {
                            cookieValue = value[1];
                        }

                    } else {
                        return "";
                    }
                    break;
                }
            }
        }
        // Logs the result only when the CHANGE_DEV flag is on.
        if (CommonConstants.CHANGE_DEV) {
            Log.e("DEBUG", "##### CommonUtil getCookie cookieValue : " + cookieValue);
        }

        return cookieValue;
    }

    //WebView의 Cookie값을 저장한다. (이미 있는 쿠키만 변경)
    static public String setCookie(String url, String name, String value, boolean isEncoding) throws UnsupportedEncodingException {
        // Only a cookie already present for url under that name is replaced. If none matches,
        // nothing is set. The value is URL-encoded as UTF-8 when isEncoding is true, and name is
        // returned in every case.
        CookieManager cookieManager = CookieManager.getInstance();
        String cookieString = cookieManager.getCookie(url);

        if (cookieString != null) {
            String[] cookies = cookieString.split(";");
            for (String cookie : cookies) {
                // Names are trimmed because the entries after the first start with the space that
                // follows each ";".
                if (cookie.split("=", 2)[0].trim().equals(name)) {
                    String cookieValue = name + "=" + (isEncoding ? URLEncoder.encode(value, "UTF-8") : value);
                    cookieManager.setCookie(url, cookieValue);
                    break;
                }
            }
        }

        return name;
    }

    //Cookie 강제 동기화
    static public void synchronizeCookieForce(Context context) {
        // On Lollipop and later, flush writes cookies to persistent storage; older versions need
        // the CookieSyncManager instance created before sync.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CookieManager.getInstance().flush();
        } else {
            CookieSyncManager.createInstance(context);
            CookieSyncManager.getInstance().sync();
        }
    }

    // 외부 브라우져 호출
    static public void openBrowser(Context ctx, String tourl) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(tourl));
        // NEW_TASK lets the browser start from a non-Activity context such as the application
        // context.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            ctx.startActivity(intent);
        } catch (ActivityNotFoundException error) {
            // If no app can handle the URI, the error is only printed and the caller gets no
            // signal.
            System.out.println("openBrowser => " + error.getMessage());
        }
    }

    // 현재시간 날짜 변환
    static public String getNowDate(String format) {

        // Uses the default locale and time zone; format is a SimpleDateFormat pattern such as
        // DATE_DB_FORMAT, and an invalid pattern throws IllegalArgumentException.
        SimpleDateFormat sdf = new SimpleDateFormat(format);
        return sdf.format(new Date());
    }

    // SharedPreferences Set (String)
    static public void setSharedPreferencesString(Context context, String key, String value) {
        SharedPreferences.Editor editor = context.getSharedPreferences(CommonConstants.PREFS_COMMON, Context.MODE_PRIVATE).edit();
        editor.putString(key, value);
        editor.commit();
    }

    // SharedPreferences Set (boolean)
    static public void setSharedPreferencesBoolean(Context context, String key, boolean value) {
        SharedPreferences.Editor editor = context.getSharedPreferences(CommonConstants.PREFS_COMMON, Context.MODE_PRIVATE).edit();
        editor.putBoolean(key, value);
        editor.commit();
    }

    // SharedPreferences Get (String)
    static public String getSharedPreferencesString(Context context, String key) {
        String result = "";
        SharedPreferences prefs = context.getSharedPreferences(CommonConstants.PREFS_COMMON, Context.MODE_PRIVATE);
        // A missing key reads as "" here and as false in the boolean getter.
        result = prefs.getString(key, result);
        return result;
    }

    // SharedPreferences Get (boolean)
    static public boolean getSharedPreferencesBoolean(Context context, String key) {
        boolean result = false;
        SharedPreferences prefs = context.getSharedPreferences(CommonConstants.PREFS_COMMON, Context.MODE_PRIVATE);
        result = prefs.getBoolean(key, result);
        return result;
    }
}
