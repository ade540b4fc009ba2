/*
 * Hosts the app's site in a WebView, picks the first page from saved auto-login preferences and
 * keeps a shared request-header map that is also handed to the web view client. Back presses are
 * routed by the current and previous history URLs, either to fixed pages, back one step or into an
 * exit prompt. A quick-menu request on create and on refresh fills the floating button view. Both
 * its success and its failure chain a second request whose image or text becomes the exit dialog.
 * Web file inputs are served through a picker/camera chooser whose result comes back through
 * onActivityResult into the pending upload callback.
 */
package com.jalverel.app.mobile.android.postbox.Activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.ValueCallback;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebHistoryItem;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.jalverel.app.mobile.BuildConfig;
import com.jalverel.app.mobile.android.postbox.DataBase.DBHelper;
import com.jalverel.app.mobile.android.postbox.Dialog.FinishDialog;
import com.jalverel.app.mobile.android.postbox.Dialog.PushReceiveNotificationsDialog;
import com.jalverel.app.mobile.android.postbox.Fingerpush.FingerpushHelper;
import com.jalverel.app.mobile.android.postbox.Network.ConnectionListener;
import com.jalverel.app.mobile.android.postbox.Network.HttpConnectionData;
import com.jalverel.app.mobile.android.postbox.R;
import com.jalverel.app.mobile.android.postbox.Util.BackPressCloseHandler;
import com.jalverel.app.mobile.android.postbox.Util.Badge;
import com.jalverel.app.mobile.android.postbox.Util.Common.CommonAlert;
import com.jalverel.app.mobile.android.postbox.Util.Common.CommonConstants;
import com.jalverel.app.mobile.android.postbox.Util.Common.CommonUtil;
import com.jalverel.app.mobile.android.postbox.Util.RealPathUtil;
import com.jalverel.app.mobile.android.postbox.Util.WebViewUtil.CustomWebChromeClient;
import com.jalverel.app.mobile.android.postbox.Util.WebViewUtil.CustomWebViewClient;
import com.jalverel.app.mobile.android.postbox.Util.WebViewUtil.JavaScriptInterfaceUtils;
import com.jalverel.app.mobile.android.postbox.Util.WebViewUtil.UriValueCallback;
import com.jalverel.app.mobile.android.postbox.View.FabView;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/*
*                Main Activity
* */
public class MainActivity extends BaseActivity implements ConnectionListener {

    /**
     * Request code for the file chooser; it differs from the 2001–2003 codes so onActivityResult
     * can tell the results apart.
     */
    private static final int INPUT_FILE_REQUEST_CODE = 1;
    public Context context = this;

    private FabView fabView;
    private DBHelper dbHelper;

    private HttpConnectionData httpConnectionData;

    private WebView webView;
    /**
     * Headers sent with every loadUrl that passes this map; onResume adds referer, Authorization
     * and AutoLoginYn, and the same map instance is passed to the web view client.
     */
    private Map<String, String> mWvHeader = new HashMap<>();
    private SwipeRefreshLayout refreshLayout;

    private final static String TYPE_IMAGE = "image/*";
    /**
     * Holds the pending upload callback: the Uri[] form is used on Lollipop and later, the
     * single-Uri form on older devices; whichever is set must be answered once and cleared.
     */
    private UriValueCallback mUriValueCallback;
    /**
     * "file:" URI of the temp file the camera was asked to write to, set by imageChooser and read
     * when the chooser returns without data.
     */
    public String cameraPhotoPath;

    private static final String tag = "### MainActivity : ";

    private SharedPreferences sharedPrefs;
    private BackPressCloseHandler mBackPressCloseHandler;
    private String pref_authKey = "";
    private String pref_autoLoginYn = "";

    /**
     * Exit-dialog content filled by the "finishImage" response; appFinish prefers the bitmap, then
     * non-empty text, then a plain confirm.
     */
    private Bitmap finishImageBitmap = null;
    private String finishText = "";

    //설정/수신PUSH/QR화면 수정시 해당 내용을 Intent해서 다시 WebView 작동 여부 판단
    public static final int REQUEST_CONFIG_ACTIVITY = 2001;
    public static final int REQUEST_PUSH_HISTORY_ACTIVITY = 2002;
    public static final int REQUEST_QRSCAN_ACTIVITY = 2003;

    public Map<String, String> getWvHeader() {
        return mWvHeader;
    }
    /**
     * Loads the logout page with the current headers so the server session ends inside the
     * WebView.
     */
    public void logout(){
        webView.loadUrl("https://www.parcel.example/member/logout/index.do",mWvHeader);
    }
    public DBHelper getDbHelper() {
        return dbHelper;
    }

    public FabView getFabView() {
        return fabView;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // The DB helper must exist before the push identity is set below, since the identity is
        // read from its UUID field.
        httpConnectionData = new HttpConnectionData(this);
        dbHelper = new DBHelper(this);

        refreshLayout = findViewById(R.id.swipRefreshLayout);
        webView = findViewById(R.id.mainWebView);
        fabView = findViewById(R.id.fabView);
        // The floating button view gets the WebView before getSettings installs clients;
        // getSettings returns the same instance, so the reassignment keeps the reference.
        fabView.initWebview(this, webView, findViewById(R.id.dummyLayout));
        webView = getSettings(webView);
        mUriValueCallback = new UriValueCallback();

        // Starts the quick-menu → finishImage request chain handled in
        // connectionSuccess/connectionFailed.
        new HttpConnectionData(this).process("/app/quickMenu/selectQuickMenu.do", "POST", null, "quickMenu");

        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                new HttpConnectionData(MainActivity.this).process("/app/quickMenu/selectQuickMenu.do", "POST", null, "quickMenu");
                webView.reload();
                // The spinner is stopped right away; the reload and the menu request continue in
                // the background.
                refreshLayout.setRefreshing(false);
            }
        });

        mBackPressCloseHandler = new BackPressCloseHandler(this);

        // Preferences holding AutoLoginYn and Authorization, re-read in onResume so changes made
        // on other screens take effect.
        sharedPrefs = getSharedPreferences(CommonConstants.PREFS_NAME_AUTOLOGINYN, Activity.MODE_PRIVATE);
        FingerpushHelper.setIdentity(this, dbHelper.getEnvironmentField("UUID"));
        FingerpushHelper.pushEnable(this, true);

        Badge badge = new Badge(context);
        // Clears the launcher badge count each time the activity is created or resumed.
        badge.setCount(0);

        // Hardware layers from KitKat on, software rendering on older versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        }
        else {
            webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // END is set true in onDestroy and back to false whenever the activity is in front.
        CommonConstants.END = false;
        final String defaultUrl = "https://www.parcel.example/main/index.do"; //디폴트
        String logoutUrl = "https://www.parcel.example/member/logout/index.do"; //로그아웃(자동로그인X,처음실행)
        sharedPrefs = getSharedPreferences(CommonConstants.PREFS_NAME_AUTOLOGINYN, Activity.MODE_PRIVATE);

        pref_autoLoginYn = sharedPrefs.getString("AutoLoginYn", "");
        pref_authKey = sharedPrefs.getString("Authorization", "");

        // On a first load the start page depends on auto-login: "Y" loads the main page with auth
        // headers, any other value (including a missing one, read as "") loads the logout page.
        if (CommonConstants.FIRSTLOAD) {
            mWvHeader.put("referer", defaultUrl);
            String url = "";

            if(!"Y".equals(pref_autoLoginYn)){
                url = logoutUrl;
            } else {
                mWvHeader.put("Authorization", pref_authKey);
                mWvHeader.put("AutoLoginYn", pref_autoLoginYn);
                url = defaultUrl;
            }
            webView.loadUrl(url, mWvHeader);
        } else {
            // On later resumes only a page under the main URL is reloaded, so refreshed auth
            // headers reach it; any other page is left as it is.
            if (webView.getUrl().indexOf(defaultUrl) > -1) {
                mWvHeader.put("Authorization", pref_authKey);
                mWvHeader.put("AutoLoginYn", pref_autoLoginYn);
                webView.loadUrl(defaultUrl, mWvHeader);
            }
        }

        Badge badge = new Badge(context);
        badge.setCount(0);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            // Below Lollipop cookies are persisted through CookieSyncManager; newer versions use
            // the CookieManager set up in getSettings.
            CookieSyncManager.getInstance().startSync();
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    public WebView getSettings(WebView webView) {

        // Both clients receive this activity, and the web view client also receives the shared
        // header map.
        CustomWebViewClient client = new CustomWebViewClient(context,this, webView, mWvHeader);
        CustomWebChromeClient chromeClient = new CustomWebChromeClient(this, context, webView);

        webView.setWebViewClient(client);
        webView.setWebChromeClient(chromeClient);

        // Exposes the JavaScript bridge to page scripts under the name "myJs".
        webView.addJavascriptInterface(new JavaScriptInterfaceUtils(context), "myJs");

        //웹뷰 새창 생성 설정
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        // New-window requests from scripts are allowed and go to the chrome client installed
        // above.
        webView.getSettings().setSupportMultipleWindows(true);

        //javascript 사용 가능 설정
        webView.getSettings().setJavaScriptEnabled(true);

        //local storage 사용 가능 설정
        webView.getSettings().setDomStorageEnabled(true);

        //위치정보 사용 가능 설정
        webView.getSettings().setGeolocationEnabled(true);

        //줌 설정
        webView.getSettings().setSupportZoom(false);
        webView.getSettings().setBuiltInZoomControls(false);
        webView.getSettings().setDisplayZoomControls(false);

        // 현재 브라우저 환경설정에 의해서 캐쉬를 자동으로 설정한다.
        webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        //url 캐시 사용
        webView.getSettings().setAppCacheEnabled(true);

        //wide viewport 세팅
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadWithOverviewMode(true);

        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setAllowContentAccess(true);
        webView.getSettings().setLoadsImagesAutomatically(true);

        //User-Agent 설정
        webView.getSettings().setUserAgentString(webView.getSettings().getUserAgentString() + ", postbox_android_"+ CommonUtil.getAppVer(this));

        // Remote WebView debugging is switched on only in the dev configuration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && CommonConstants.CHANGE_DEV ) {
            WebView.setWebContentsDebuggingEnabled(true);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // From Lollipop on, mixed HTTP/HTTPS content is loaded in compatibility mode and
            // third-party cookies are accepted for this WebView.
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

            CookieManager cm = CookieManager.getInstance();
            cm.setAcceptCookie(true);

            cm.setAcceptThirdPartyCookies(webView,true); // 중요
        }

        return webView;
    }

    @Override
    public void onBackPressed() {
        // An open floating menu takes the back press first; only a closed menu lets navigation
        // run.
        if(fabView.isOpen()){
            fabView.close();
            return;
        }
        // url ends up as the previous history entry's URL, or stays "" when there is none or the
        // lookup throws; the checks below compare it and the current URL.
        WebBackForwardList list = webView.copyBackForwardList();
        String url = "";
        if (webView.canGoBack()) {

            try {
                if (list.getSize() > 0 && list.getCurrentIndex() > 0) {
                    WebHistoryItem item = list.getItemAtIndex(list.getCurrentIndex() - 1);
                    url = item.getUrl();
                }
            } catch (Exception e) {
            }

            // The "my-page" test stops "/my-page/main/index.do" from counting as the main page;
            // only the real main page asks to exit.
            if (webView.getUrl().indexOf("main/index.do") > -1 && webView.getUrl().indexOf("my-page") == -1) {
                // Pages reached from payment returns, deletion, login setup or from the listed
                // result/entry pages go to the main page instead of stepping back into them; e.g.
                // a previous entry containing "returnMblPay.do" sends the user to the main page.
                appFinish();
            } else if (
                    url.indexOf("returnMblPay.do") > -1  // 모바일 결제시 특정 url(returnMblPay.do), 제휴카드 탈퇴,해지신청내역, 나이스인증결과, 회원가입)
                            || url.indexOf("delete.do") > -1
                            || url.indexOf("setLogin.do") > -1
                            || (webView.getUrl().indexOf("/member/login/index.do") > -1 && webView.getUrl().indexOf("?") == -1)   //현재 페이지가 로그인 페이지 일 경우
                            || (webView.getUrl().indexOf("payError.ini") > -1  // 이니시스 결제 에러 페이지 체크
                            || (webView.getUrl().indexOf("signup-charge/complete.do") > -1  // 결제 취소페이지 체크
                            || (webView.getUrl().equals("https://www.parcel.example/my-page/charge-order/list.do")  // 신규충전 충전페이지 체크 (complete.do 뒤로가면 payError.ini페이지 나옴)
                            || webView.getUrl().indexOf("/my-page/main/index.do") > -1  // 마이페이지 메인 체크
                            || webView.getUrl().indexOf("/member-join/index.do") > -1))))  // 회원가입 약관동의 체크
                {
                webView.loadUrl("https://www.parcel.example/main/index.do", mWvHeader);
            } else if (webView.getUrl().indexOf("/my-page/adrs/list.do") > -1 || webView.getUrl().indexOf("/my-page/member/index.do") > -1) { // 뒤로가기 시 마이페이지로 이동
                webView.loadUrl("https://www.parcel.example/my-page/main/index.do", mWvHeader);
            } else if (webView.getUrl().indexOf("/member-join/certification.do") > -1) {    //회원가입시 인증화면에서는 약관동의로 이동
                webView.loadUrl("https://www.parcel.example/member-join/index.do", mWvHeader);
            } else if (// 아이디찾기 완료화면 일 때 넘어올 수 있는 화면 or 비밀번호 찾기 인증번호 입력 화면 일 때 넘어올 수 있는 화면
// 로그인 화면으로 이동
                    url.indexOf("member/find/id/complete.do") > -1 ||
                            (webView.getUrl().indexOf("/member/find/pw/memberInfoForm.do") > -1 && url.indexOf("/member/find/pw/email.do") > -1)) {
                webView.loadUrl("https://www.parcel.example/member/login/index.do", mWvHeader);
            } else {
                // Every other page simply steps back one history entry.
                webView.goBack();
            }


        } else if (webView.getUrl().indexOf("main/index.do") == -1) {
            webView.loadUrl("https://www.parcel.example/main/index.do", mWvHeader);
        } else {
            appFinish();
        }

    }

    /**
     * The server-provided image wins over text; with neither, a confirm dialog finishes the
     * activity only when confirmed.
     */
    private void appFinish() {
        if (finishImageBitmap != null) {
            new FinishDialog(this, R.style.AlertDialogCustom, finishImageBitmap, null);
        } else if (finishText != null && !"".equals(finishText)) {
            new FinishDialog(this, R.style.AlertDialogCustom, null, finishText);
        } else {
            CommonAlert.showConfirm(this, getResources().getString(R.string.backpress_alert_txt), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            }, null);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

        // A successful QR scan only shows a confirmation alert.
        if (requestCode == REQUEST_QRSCAN_ACTIVITY && resultCode == RESULT_OK) {
            CommonAlert.show(this, getResources().getString(R.string.qr_recoding_post_login_success));
        }
        else if (requestCode == REQUEST_PUSH_HISTORY_ACTIVITY && resultCode == RESULT_OK) {
            String pushURL = "";
            try {
                // A missing intent or extra leaves pushURL empty and nothing is opened; otherwise
                // the URL opens through CommonUtil.openBrowser.
                pushURL = intent.getStringExtra("PUSH_URL");

            } catch (Exception e) {
            }

            if(pushURL != null && pushURL.length() > 0) {
                CommonUtil.openBrowser(MainActivity.this, pushURL);
            }
        }
        else if (requestCode == REQUEST_CONFIG_ACTIVITY && resultCode == RESULT_OK) {
            try {
                // RE_START reopens the config screen with CLEAR_TOP and the same request code and
                // returns, so LOG_IN_OUT is not read for that result.
                boolean reData = intent.getBooleanExtra("RE_START", false);
                if(reData){
                    CommonUtil.setSharedPreference(context,"IS_CONFIG", true);
                    Intent i = new Intent(context, ConfigActivity.class);
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivityForResult(i, REQUEST_CONFIG_ACTIVITY);
                    return;
                }
            } catch (Exception e) {
            }
            String logYN = "";
            try {
                logYN = intent.getStringExtra("LOG_IN_OUT");            //로그인 로그아웃 처리
            } catch (Exception e) {
            }
            // "IN" and "OUT" load the login or logout page; these loads do not pass the header
            // map.
            if("IN".equals(logYN)) {
                webView.loadUrl("https://www.parcel.example/member/login/index.do");
            }else if("OUT".equals(logYN)) {
                webView.loadUrl("https://www.parcel.example/member/logout/index.do");
            }
        }
        else if (requestCode == INPUT_FILE_REQUEST_CODE && resultCode == RESULT_OK) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

                // With no pending callback the result is handed to the superclass instead.
                if (mUriValueCallback.getFilePathCallback() == null) {
                    super.onActivityResult(requestCode, resultCode, intent);
                    return;
                }

                // The chosen or captured image is sent as a one-element array and the callback is
                // cleared so a later chooser can register a new one.
                Uri[] results = new Uri[]{getResultUri(intent,cameraPhotoPath)};

                mUriValueCallback.getFilePathCallback().onReceiveValue(results);
                mUriValueCallback.setFilePathCallback(null);

            } else {

                if (mUriValueCallback.getUploadMessage() == null) {
                    super.onActivityResult(requestCode, resultCode, intent);
                    return;
                }

                // Pre-Lollipop path: the same resolution, delivered through the single-Uri
                // callback.
                Uri result = getResultUri(intent,cameraPhotoPath);

                if(CommonConstants.CHANGE_DEV) Log.d(getClass().getName(), "openFileChooser : "+result);
                mUriValueCallback.getUploadMessage().onReceiveValue(result);
                mUriValueCallback.setUploadMessage(null);
            }
        } else {
            // Any other result, including a cancelled chooser, answers pending upload callbacks
            // with null and clears them so the page's file input is not left waiting.
            if (mUriValueCallback.getFilePathCallback() != null) {
                mUriValueCallback.getFilePathCallback().onReceiveValue(null);
            }
            if (mUriValueCallback.getUploadMessage() != null) {
                mUriValueCallback.getUploadMessage().onReceiveValue(null);
            }
            mUriValueCallback.setFilePathCallback(null);
            mUriValueCallback.setUploadMessage(null);

            super.onActivityResult(requestCode, resultCode, intent);
        }

    }

    /**
     * An intent with no data string means the camera branch was taken, so the pre-created photo
     * file is used; otherwise the returned URI is used as is on Lollipop+, or turned into a
     * "file:" path before it.
     */
    private Uri getResultUri(Intent data,String cameraPhotoPath){
        Uri results = null;

        if (data == null || TextUtils.isEmpty(data.getDataString())) {
            if (cameraPhotoPath != null) {
                results = Uri.parse(cameraPhotoPath);
            }
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                results = Uri.parse(data.getDataString());
            } else {
                results = Uri.parse("file:"+RealPathUtil.getRealPath(this, data.getData()));
            }
        }
        return results;
    }

    @Override
    protected void onDestroy() {
        dbHelper.close();
        dbHelper = null;
        // Resets the static flags so the next MainActivity instance starts again with the
        // first-load path in onResume.
        CommonConstants.FIRSTLOAD = true;
        CommonConstants.isClearHistory = false;
        CommonConstants.END = true;
        super.onDestroy();
    }

    /**
     * The one-argument form opens only the image picker, while the other two forms go through
     * imageChooser, which also offers the camera.
     */
    public void openFileChooser(ValueCallback<Uri> uploadMsg) {
        mUriValueCallback.setUploadMessage(uploadMsg);

        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType(TYPE_IMAGE);
        startActivityForResult(i, INPUT_FILE_REQUEST_CODE);

    }
    public void openFileChooser(ValueCallback<Uri> uploadMsg, String AcceptType) {
        openFileChooser(uploadMsg, AcceptType, "");
    }

    public void openFileChooser(ValueCallback<Uri> uploadMsg, String AcceptType, String capture) {
        mUriValueCallback.setUploadMessage(uploadMsg);
        imageChooser();
    }


    /**
     * Any callback still pending from an earlier chooser is answered with null before the new one
     * is stored; returning true tells the WebView this activity handles the chooser.
     */
    public boolean onShowFileChooser(
            WebView webView, ValueCallback<Uri[]> filePathCallback,
            WebChromeClient.FileChooserParams fileChooserParams) {

        if (mUriValueCallback.getFilePathCallback() != null) {
            mUriValueCallback.getFilePathCallback().onReceiveValue(null);
        }

        mUriValueCallback.setFilePathCallback(filePathCallback);

        imageChooser();
        return true;
    }

    private void imageChooser() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        String photoPath = "";
        // The camera option is kept only if a camera app resolves and a temp file could be
        // created, since its output is written to that file.
        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {

            File photoFile = null;
            try {
                photoFile = createImageFile();
                takePictureIntent.putExtra("PhotoPath", photoPath);
            } catch (IOException ex) {
                // Error occurred while creating the File
                Log.e(getClass().getName(), "Unable to create Image File", ex);
            }

            if (photoFile != null) {
                photoPath = "file:" + photoFile.getAbsolutePath();
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                        Uri.fromFile(photoFile));
            } else {
                takePictureIntent = null;
            }
        }
        // Remembered for getResultUri, which uses it when the camera returns no data.
        cameraPhotoPath = photoPath;

        Intent contentSelectionIntent = new Intent(Intent.ACTION_GET_CONTENT);
        contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE);
        contentSelectionIntent.setType(TYPE_IMAGE);

        Intent[] intentArray;
        if (takePictureIntent != null) {
            intentArray = new Intent[]{takePictureIntent};
        } else {
            intentArray = new Intent[0];
        }

        // Chooser offers the image picker as the main intent and the camera intent, if any, as an
        // extra option; both results come back under INPUT_FILE_REQUEST_CODE.
        Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
        chooserIntent.putExtra(Intent.EXTRA_INTENT, contentSelectionIntent);
        chooserIntent.putExtra(Intent.EXTRA_TITLE, "첨부하기");
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);
        startActivityForResult(chooserIntent, INPUT_FILE_REQUEST_CODE);
    }

    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES);
        return File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
    }

    public void pushInfoRequest(final String userId) {
        // Shared with the dialog callback below; userId must be non-null because equals is called
        // on it.
        final String savedUserId = dbHelper.getEnvironmentField("USER_ID");
        final String beforeUserId = dbHelper.getEnvironmentField("BEFOR_USER_ID");

        // Only a user ID different from the stored one is saved, with the member sequence reset to
        // -1.
        if(!userId.equals(savedUserId)) {

            dbHelper.saveEnvironmentField("USER_ID", userId);
            dbHelper.saveEnvironmentMemberSeq(-1);
            // The consent dialog appears only if the ID also differs from the previous one; e.g.
            // stored "a", previous "a", new "b" saves "b" to both fields and shows the dialog, and
            // calling again with "b" does nothing.
            if(!userId.equals(beforeUserId)) {
                dbHelper.saveEnvironmentField("BEFOR_USER_ID", userId);
                boolean isFirstLogin = false;
                // A stored first-login flag of "Y" is consumed here; on a first login the toast
                // below is skipped.
                if ("Y".equals(dbHelper.getAppFirstLogin())) {
                    dbHelper.saveFirstLogin();
                    isFirstLogin = true;
                }
                final boolean finalIsFirstLogin = isFirstLogin;
                new PushReceiveNotificationsDialog(this, R.style.AlertDialogCustom, isFirstLogin, new PushReceiveNotificationsDialog.Callback() {
                    @Override
                    public void callback(String marketingYn, String infoYn) {
                        // Saves both choices, applies the marketing choice to the push helper,
                        // then registers the device, user, OS "A", app version and both choices
                        // with the server.
                        dbHelper.savePushNoitInfo(marketingYn, infoYn);
                        String deviceId = dbHelper.getEnvironmentField("UUID");

                        FingerpushHelper.marketingEnable(MainActivity.this, marketingYn);
                        if(!finalIsFirstLogin){
                            // The toast is today's date followed by the confirm or cancel message
                            // for marketing push.
                            String noticeMsg = CommonUtil.getNowDate("yyyy년 MM월 dd일");
                            if ("Y".equals(marketingYn)) {
                                noticeMsg += getResources().getString(R.string.push_receive_confirm_msg);
                            } else {
                                noticeMsg += getResources().getString(R.string.push_receive_cancel_msg);
                            }

                            Toast.makeText(MainActivity.this, noticeMsg, Toast.LENGTH_SHORT).show();
                        }

                        Map<String, String> requestData = new HashMap<>();
                        requestData.put("deviceId", deviceId);  //유저의 단말 ID
                        requestData.put("memberId", userId);
                        requestData.put("os", "A"); //디바이스 OS구분, A: Android
                        requestData.put("version", BuildConfig.VERSION_NAME);
                        requestData.put("marketingPush", marketingYn);   //마케팅 수신동의여부
                        requestData.put("infoPush", infoYn);    //처리함 알림 동의여부
                        httpConnectionData.process("/app/user/appUserRegister.do", "POST", requestData, "AppUserRegister");
                    }
                });
            }
        }
    }

    @Override
    public void connectionSuccess(String response, String requestCode) throws JSONException {
        // A response that is not valid JSON throws JSONException before any case runs.
        final JSONObject jsonObject = new JSONObject(response);
        switch (requestCode) {
            case "quickMenu":
                // The menu is rebuilt only when resultCode is 1, but the finishImage request is
                // chained either way, as connectionFailed also does.
                if (jsonObject.getInt("resultCode") == 1) {
                    fabView.setDynamicFab(jsonObject.toString());
                }
                httpConnectionData.process("/app/popup/appPopupSearch.do", "POST",  null, "finishImage");
                break;
            case "queueIdxSend":
                break;
            case "finishImage":
                // Old exit content is cleared first, so a response without resultCode 1 leaves
                // appFinish with the plain confirm.
                finishImageBitmap = null;
                finishText = "";
                if (jsonObject.getInt("resultCode") == 1) {
                    if (jsonObject.getInt("flag") == 1) {
                        // The bitmap arrives asynchronously; until onResourceReady runs, appFinish
                        // still falls back to text or the confirm.
                        Glide.with(getApplicationContext())
                                .asBitmap()
                                .load(jsonObject.getString("imgPath"))
                                .into(new SimpleTarget<Bitmap>() {
                                    @Override
                                    public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                                        finishImageBitmap = resource;
                                    }
                                });

                    } else if (jsonObject.getInt("flag") == 2) {
                        finishText = jsonObject.getString("cntn");
                    }
                }
                break;
        }
    }

    @Override
    public void connectionFailed(String response, String requestCode) {
        // Only a failed quick-menu request continues the chain; other failed requests are ignored
        // here.
        switch (requestCode) {
            case "quickMenu":
                httpConnectionData.process("/app/popup/appPopupSearch.do", "POST",  null, "finishImage");
                break;
        }
    }
}
