/*
 * Runs the app's launch screen and walks the user through a chain of steps before the main screen
 * opens. onCreate makes sure a device UUID is stored, clears push history and starts a root check.
 * The chain then requests a splash image, shows it, and checks the app version. Next come a
 * first-run permission guide and a marketing consent dialog, then a delayed start of MainActivity.
 * The network steps are linked by request tags: each call to process names a tag, and
 * connectionSuccess or connectionFailed switches on that tag to pick the next step.
 */
package com.jalverel.app.mobile.android.postbox.Activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.jalverel.app.mobile.BuildConfig;
import com.jalverel.app.mobile.android.postbox.DataBase.DBHelper;
import com.jalverel.app.mobile.android.postbox.Dialog.MarketingReceiveDialog;
import com.jalverel.app.mobile.android.postbox.Dialog.PermisstionGuidDialog;
import com.jalverel.app.mobile.android.postbox.Network.ConnectionListener;
import com.jalverel.app.mobile.android.postbox.Network.HttpConnectionData;
import com.jalverel.app.mobile.android.postbox.R;
import com.jalverel.app.mobile.android.postbox.Support.PermissionSupport;
import com.jalverel.app.mobile.android.postbox.Util.Common.CommonAlert;
import com.jalverel.app.mobile.android.postbox.Util.Common.CommonConstants;
import com.jalverel.app.mobile.android.postbox.Util.Common.CommonUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the ConnectionListener for its own HttpConnectionData, so every server reply in the
 * launch chain comes back through connectionSuccess or connectionFailed.
 */
public class IntroActivity extends BaseActivity implements ConnectionListener {
    private static final String TAG = "### IntroActivity : ";
    /**
     * Opened in onCreate, then closed and set to null in onDestroy, so it is only valid while the
     * activity is alive.
     */
    private DBHelper dbHelper;
    private SharedPreferences sharedPrefs;
    private PermissionSupport permissionSupport;
    private HttpConnectionData httpConnectionData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_intro);
        // Passing this makes the activity receive the results of every request sent through this
        // instance.
        httpConnectionData = new HttpConnectionData(this);
        dbHelper = new DBHelper(this);

        String uuid = dbHelper.getEnvironmentField("UUID");
        // A new random UUID is stored only when the field is missing or empty, so the same value
        // is kept on later launches.
        if (uuid == null || uuid.length() == 0) {
            dbHelper.saveEnvironmentField("UUID", UUID.randomUUID().toString());
        }
        // Push history older than 30 days is cleared on every launch.
        dbHelper.deletePushHistory();
        // Starts the launch chain; each later step is triggered by a dialog, a network callback or
        // the permission result.
        networkAndRootCheck();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        dbHelper.close();
        dbHelper = null;
    }


    /**
     * Left empty so the back key does nothing during the intro, and the user cannot leave partway
     * through the chain.
     */
    @Override
    public void onBackPressed() {
    }



    /********************************************************************************
     *
     * Root, Network 체크
     *
     ********************************************************************************/
    private void networkAndRootCheck() {

        // Resets the flag on every launch, so a true left from an earlier run only comes back if
        // the user accepts the rooting notice again.
        CommonUtil.setSharedPreferencesBoolean(this,"ROOT",false);

        try {
            // If running "su -" throws, no su binary could be started and the device is treated as
            // not rooted. Otherwise the started process is ended at once, and the user must choose:
            // the first listener closes the app, the second records ROOT as true and carries on.
            Runtime.getRuntime().exec("su -").destroy();

            CommonAlert.showConfirm(this, getResources().getString(R.string.body_notice_rooting),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            finish();
                        }
                    },
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            CommonUtil.setSharedPreferencesBoolean(IntroActivity.this,"ROOT",true);
                            rootingCheckAfter();
                        }
                    });

        } catch (Exception e) {
            // Any failure to start su is taken as a non-rooted device, and the chain goes on with
            // no dialog.
            rootingCheckAfter();
        }

    }


    /********************************************************************************
     *
     *  After Root, Network 체크
     *
     ********************************************************************************/
    public void rootingCheckAfter() {

        // Sends no parameters; the AppLodingImg reply loads the image and then calls
        // appVersionCheck.
        httpConnectionData.process("/app/splash/selectSplashImgPath.do", "POST", null,"AppLodingImg");
    }



    /********************************************************************************
     *
     *  앱 버전 체크
     *
     ********************************************************************************/
    private void appVersionCheck(){
        Map<String, String> params = new HashMap<>();
        params.put("version", BuildConfig.VERSION_NAME);
        // "A" is sent as the os value with the installed version name, for the server to compare
        // against.
        params.put("os","A");

        httpConnectionData.process("/app/version/appVersionSearch.do", "POST", params,"AppVersion");
    }

    /********************************************************************************
     *
     *  권한 체크
     *
     ********************************************************************************/
    private void permissionCheck() {
        // The guide dialog appears only on a first run with API 23 or higher and at least one
        // permission missing; in every other case the chain goes straight on to
        // pushAllowNotification.
        if ("Y".equals(dbHelper.getAppFirstRun())) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                permissionSupport = new PermissionSupport(this);
                if (!permissionSupport.checkAllPermission()) {
                    new PermisstionGuidDialog(this, R.style.AlertDialogCustom, new PermisstionGuidDialog.Callback() {
                        @Override
                        public void callback() {
                            // The system permission prompt answers through
                            // onRequestPermissionsResult, which carries the chain forward.
                            permissionSupport.requestPermission();
                        }
                    });
                } else {
                    pushAllowNotification();
                }
            } else {
                pushAllowNotification();
            }
        } else {
            pushAllowNotification();
        }
    }

    /********************************************************************************
     *
     *  푸시설정
     *
     ********************************************************************************/
    Runnable runnable = new Runnable(){
        @Override
        public void run() {
            onMainActivity();
        }
    };

    private void mainStart() {
        // Built on the calling thread's looper, so the runnable runs on the UI thread after
        // CommonConstants.INTROTIME milliseconds.
        Handler handler = new Handler();
        handler.postDelayed(runnable, CommonConstants.INTROTIME);

    }
    private void pushAllowNotification() {
        // On a first run, saveFirstRun is called before the consent dialog is shown, and the
        // dialog's answer goes to sendPushInfo. On any other run the chain moves straight to
        // mainStart.
        if ("Y".equals(dbHelper.getAppFirstRun())) {

            dbHelper.saveFirstRun();
            new MarketingReceiveDialog(this, R.style.AlertDialogCustom, new MarketingReceiveDialog.Callback() {
                @Override
                public void callback(boolean isAgree) {
                    // Only marketing consent comes from the user; the second flag is always sent
                    // as "N".
                    sendPushInfo(isAgree ? "Y" : "N", "N");
                }
            });

        }else{
            mainStart();
        }
    }

    /********************************************************************************
     *
     * 메인 호출
     *
     ********************************************************************************/
    public void onMainActivity() {

        SharedPreferences sp = getSharedPreferences(CommonConstants.PREFS_NAME_LINK, MODE_PRIVATE);
        // Defaults to an empty string, so MainActivity always gets a non-null deepLinkingMoveUrl
        // extra even when no link was saved.
        String key = "";
        if (sp != null) {
            key = sp.getString(CommonConstants.PREFS_KEY_LINK, "");
        }

        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("deepLinkingMoveUrl",key);
        // CLEAR_TOP removes any MainActivity instances above an existing one in the task, and the
        // intro finishes right after starting it.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);

        finish();
        // Called after finish so that a fade replaces the default transition when leaving the
        // intro.
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);

    }



    /********************************************************************************
     *
     * 푸시설정 결과
     *
     ********************************************************************************/
    public void sendPushInfo(String allPush, String bannerPush) {

        // Both values are "Y" or "N" strings stored as environment fields, and then the delayed
        // main start is scheduled.
        dbHelper.saveEnvironmentField("MARKETING_NOIT_YN",allPush);
        dbHelper.saveEnvironmentField("INDIVIDUAL_NOIT_YN",bannerPush);

        mainStart();
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Grant results are ignored, so the chain goes on whether or not the user granted the
        // permissions.
        pushAllowNotification();
    }



    /*****************************************************************************************************
     *
     *  네트워크 연결후 데이터 처리
     *
     ******************************************************************************************************/
    @Override
    public void connectionSuccess(String  response, String requestTag) throws JSONException {

        // A malformed response throws JSONException out of this method, before any case is
        // handled.
        JSONObject resJO = new JSONObject(response);

        switch(requestTag){
            case "AppVersion":
            // The retry tag from connectionFailed is handled the same way as the first attempt.
            case "AppVersion2":

                int resultCode = resJO.getInt("resultCode");
                // Any resultCode other than 1 skips the update logic and goes on to
                // permissionCheck.
                if(resultCode == 1){

                    // The match must be exact, so any difference from the server's version string
                    // leads to the forceUpdate check, even when the installed version is newer.
                    if(BuildConfig.VERSION_NAME.equals(resJO.getString("version") )) {
                        permissionCheck();
                    }else{

                        if("Y".equals(resJO.getString("forceUpdate"))){
                            // Both choices close the intro: the first opens the store page, and
                            // the second just finishes.
                            CommonAlert.showConfirm(IntroActivity.this, getResources().getString(R.string.app_update_msg),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.jalverel.app.mobile.android.postbox")));
                                            finish();
                                        }
                                    },
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            finish();
                                        }
                                    });
                        }else{
                            permissionCheck();
                        }
                    }

                }else{
                    permissionCheck();
                }
                break;
            case "AppLodingImg":

                // Reuses the variable declared in the AppVersion case, since all cases share one
                // switch scope.
                resultCode = resJO.getInt("resultCode");
                if(resultCode == 1){

                    // The image result, failure and a resultCode other than 1 each end in
                    // appVersionCheck, so a missing splash image never stops the chain.
                    Glide.with(getApplicationContext())
                            .asBitmap()
                            .load(resJO.getString("imgPath"))
                            .into(new SimpleTarget<Bitmap>() {
                                @Override
                                public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                                    ImageView imageView = findViewById(R.id.imageView);

                                    imageView.setImageBitmap(resource);

                                    appVersionCheck();
                                }

                                @Override
                                public void onLoadFailed(@Nullable Drawable errorDrawable) {
                                    ImageView imageView = findViewById(R.id.imageView);
                                    // If the image fails to load, the bundled ic_intro drawable is
                                    // shown instead.
                                    imageView.setImageResource(R.drawable.ic_intro);

                                    appVersionCheck();
                                }
                            });

                }else{

                    ImageView imageView = findViewById(R.id.imageView);
                    imageView.setImageResource(R.drawable.ic_intro);

                    appVersionCheck();

                }

                break;
            case "AppUserRegister":

                mainStart();

                break;
        }
    }

    @Override
    public void connectionFailed(String response, String requestTag) {

        // A failed version check is retried once with a fresh connection under the AppVersion2
        // tag. If that retry fails too, or any other request fails, the failure goes to notOnline.
        if(requestTag.equals("AppVersion")){
            Map<String, String> params = new HashMap<>();
            params.put("version", BuildConfig.VERSION_NAME);
            params.put("os","A");
            HttpConnectionData httpConnectionData = new HttpConnectionData(this);
            httpConnectionData.process("/app/version/appVersionSearch.do", "POST", params,"AppVersion2");
        }else{
            notOnline();
        }

    }

}
