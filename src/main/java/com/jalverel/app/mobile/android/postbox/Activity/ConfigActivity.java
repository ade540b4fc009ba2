/*
 * Builds the settings screen only when the IS_CONFIG preference flag is set; the flag is cleared
 * on entry, and without it the activity returns RE_START to its caller and closes. Stored values
 * from DBHelper and the auto-login preferences fill the switches and quiet-hour labels inside
 * loadEnvironmentField, with isLoadEnvironment stopping onCheckedChanged so that loading does not
 * write back. Changes to the notification switches and hour buttons are saved to DBHelper at once,
 * and on destroy a logged-in user's push choices are posted to the server. A version request runs
 * on load, is retried once on failure, and its reply toggles the update button.
 */
package com.jalverel.app.mobile.android.postbox.Activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import com.jalverel.app.mobile.BuildConfig;
import com.jalverel.app.mobile.android.postbox.DataBase.DBHelper;
import com.jalverel.app.mobile.android.postbox.Fingerpush.FingerpushHelper;
import com.jalverel.app.mobile.android.postbox.Network.ConnectionListener;
import com.jalverel.app.mobile.android.postbox.Network.HttpConnectionData;
import com.jalverel.app.mobile.android.postbox.R;
import com.jalverel.app.mobile.android.postbox.Support.PermissionSupport;
import com.jalverel.app.mobile.android.postbox.Util.Common.CommonConstants;
import com.jalverel.app.mobile.android.postbox.Util.Common.CommonUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 설정
 */
public class ConfigActivity extends BaseActivity implements View.OnClickListener,ConnectionListener, CompoundButton.OnCheckedChangeListener {
    /**
     * DB 처리
     */
    private DBHelper dbHelper;

    /**
     * Network
     */
    private HttpConnectionData httpConnectionData;

    /**
     * True while switches are being set in code; onCheckedChanged returns early while it is set,
     * so loading does not save settings or call FingerpushHelper.
     */
    private boolean isLoadEnvironment = false;
    /**
     * 권한 관련
     */
    private PermissionSupport permissionSupport;

    /**
     * 로그인 정보
     */
    private TextView idTv;
    private TextView loginStatTv;
    /**
     * Stored USER_ID, turned into the empty string when absent; the empty string means logged out,
     * both here and in onClick.
     */
    private String userId = "";
    /**
     * Decides which controls are enabled in onCreate and whether onDestroy sends the push
     * settings.
     */
    private boolean isLogin = false;
    /**
     * 자동 로그인 설정
     */
    private View autoLoginView;
    private Switch autoLoginSw;
    /**
     * 푸쉬 알림 설정
     */
    private View marketingNotiView;
    private Switch marketingNotiSw;
    private View individualNotiView;
    private Switch individualNotiSw;

    private View prohibitionTimeView;
    private Switch prohibitionTimeSw;

    /**
     * 권한 설정
     */
    private View cameraView;
    private Switch cameraSw;
    private Button cameraBtn;

    private View locationView;
    private Switch locationSw;
    private Button locationBtn;

    private View storageView;
    private Switch storageSw;
    private Button storageBtn;

    private View phoneView;
    private Switch phoneSw;

    /**
     * 버전 정보
     */
    private TextView installVersionTv;
    private TextView serverVersionTv;
    /**
     * Shows the quiet-hour start as two digits followed by 시, for example 09시;
     * prohibitionTimeSetting parses the first two characters back into the hour.
     */
    private TextView stTmTv;
    private Button stTmMinusBtn;
    private Button stTmPlusBtn;
    private TextView edTmTv;
    private Button edTmMinusBtn;
    private Button edTmPlusBtn;
    private Button appUpdateBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_config);

        // The flag works once: it is cleared here, so if this activity is created again without
        // the flag being set again, it takes the else branch.
        if(CommonUtil.getSharedPreferencesBoolean(this,"IS_CONFIG")){
            CommonUtil.setSharedPreference(this,"IS_CONFIG",false);
        }else {
            // Without the flag, the caller gets RESULT_OK with RE_START and the screen is never
            // built; onDestroy relies on dbHelper staying null in this case.
            Intent intent = new Intent();
            intent.putExtra("RE_START", true);
            setResult(RESULT_OK, intent);
            finish();
            return;
        }

        dbHelper = new DBHelper(this);

        userId = dbHelper.getEnvironmentField("USER_ID");
        // A missing field comes back as null and is turned into the empty string so the equals
        // checks below work.
        if(userId == null) userId = "";

        httpConnectionData = new HttpConnectionData(this);

        /**
         * 권한 체크
         */
        permissionSupport = new PermissionSupport(this);

        idTv = findViewById(R.id.idTv);
        idTv.setText(userId);

        /**
         * 로그인 정보
         */
        loginStatTv = findViewById(R.id.loginStatTv);

        // The label names the action the user can take, so a logged-out user sees 로그인 and a
        // logged-in user sees 로그아웃.
        if("".equals(userId)){
            loginStatTv.setText("로그인");
            isLogin = false;
        }else{
            loginStatTv.setText("로그아웃");
            isLogin = true;
        }

        /**
         * 타이틀
         */
        findViewById(R.id.backImg).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });



        loginStatTv.setOnClickListener(this);

        /**
         * 로그인 설정
         */
        autoLoginView = findViewById(R.id.autoLoginView);
        setLabel(autoLoginView,getResources().getString(R.string.config_login_auto));
        autoLoginSw = getSwitch(autoLoginView);

        /**
         * 푸쉬 알림 설정
         */

        marketingNotiView = findViewById(R.id.marketingNotiView);
        setLabel(marketingNotiView,getResources().getString(R.string.config_push_noti_marketing));
        marketingNotiSw = getSwitch(marketingNotiView);
        // Only the three notification switches get this listener; the auto-login switch is only
        // displayed.
        marketingNotiSw.setOnCheckedChangeListener(this);

        individualNotiView = findViewById(R.id.individualNotiView);
        setLabel(individualNotiView,getResources().getString(R.string.config_push_noti_idividual));
        individualNotiSw = getSwitch(individualNotiView);
        individualNotiSw.setOnCheckedChangeListener(this);

        prohibitionTimeView = findViewById(R.id.prohibitionTimeView);
        setLabel(prohibitionTimeView,getResources().getString(R.string.config_push_noti_prohibition_time));
        prohibitionTimeSw = getSwitch(prohibitionTimeView);
        prohibitionTimeSw.setOnCheckedChangeListener(this);

        /**
         * 권한 설정
         */
        cameraView = findViewById(R.id.cameraView);
        setLabel(cameraView,getResources().getString(R.string.config_permission_camera));
        cameraSw = getSwitch(cameraView);
        // Permission switches are display-only and mirror the grant state from permissionCheck;
        // the matching button opens system settings, where the user changes it.
        cameraSw.setClickable(false);

        cameraBtn = findViewById(R.id.cameraBtn);
        cameraBtn.setOnClickListener(this);

        locationView = findViewById(R.id.locationView);
        setLabel(locationView,getResources().getString(R.string.config_permission_location));
        locationSw = getSwitch(locationView);
        locationSw.setClickable(false);

        locationBtn = findViewById(R.id.locationBtn);
        locationBtn.setOnClickListener(this);

        storageView = findViewById(R.id.storageView);
        setLabel(storageView,getResources().getString(R.string.config_permission_storage));
        storageSw = getSwitch(storageView);
        storageSw.setClickable(false);

        storageBtn = findViewById(R.id.storageBtn);
        storageBtn.setOnClickListener(this);

        phoneView = findViewById(R.id.phoneView);
        setLabel(phoneView,getResources().getString(R.string.config_permission_phone));
        phoneSw = getSwitch(phoneView);
        // The phone permission has no settings button, only the read-only switch.
        phoneSw.setClickable(false);
        /**
         * 버전 정보
         */
        installVersionTv = findViewById(R.id.installVersionTv);
        serverVersionTv = findViewById(R.id.serverVersionTv);

        stTmTv = findViewById(R.id.stTmTv);
        stTmMinusBtn = findViewById(R.id.stTmMinusBtn);
        stTmMinusBtn.setOnClickListener(this);
        stTmPlusBtn = findViewById(R.id.stTmPlusBtn);
        stTmPlusBtn.setOnClickListener(this);

        edTmTv = findViewById(R.id.edTmTv);
        edTmMinusBtn = findViewById(R.id.edTmMinusBtn);
        edTmMinusBtn.setOnClickListener(this);
        edTmPlusBtn = findViewById(R.id.edTmPlusBtn);
        edTmPlusBtn.setOnClickListener(this);

        appUpdateBtn = findViewById(R.id.appUpdateBtn);
        appUpdateBtn.setOnClickListener(this);

        // Must run after every view above is bound, since it sets switches and labels and calls
        // setProhibitionTimeEnable.
        loadEnvironmentField();

        // Push notification controls and hour labels are usable only when logged in.
        findViewById(R.id.pushNotiTv).setEnabled(isLogin);
        marketingNotiView.findViewById(R.id.labelTv).setEnabled(isLogin);
        marketingNotiSw.setEnabled(isLogin);

        individualNotiView.findViewById(R.id.labelTv).setEnabled(isLogin);
        individualNotiSw.setEnabled(isLogin);

        prohibitionTimeView.findViewById(R.id.labelTv).setEnabled(isLogin);
        prohibitionTimeSw.setEnabled(isLogin);

        stTmTv.setEnabled(isLogin);
        edTmTv.setEnabled(isLogin);

        // The auto-login switch always stays disabled; its state comes from the preferences read
        // in loadEnvironmentField.
        autoLoginSw.setEnabled(false);
        prohibitionTimeSw.setEnabled(isLogin);
        // When logged in, the hour buttons follow the rules in setProhibitionTimeEnable(); when
        // logged out, all four are disabled.
        if(isLogin) {
            setProhibitionTimeEnable();
        }else{
            setProhibitionTimeEnable(isLogin);
        }

    }



    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(dbHelper == null) return;    // finished in onCreate before the screen was built

        // Sent before the database is closed because pushInfoRequest reads the UUID field through
        // dbHelper.
        if(isLogin){
            pushInfoRequest();
        }
        dbHelper.close();
        dbHelper = null;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            // Login and logout are handled by the caller: this screen only reports which one
            // through LOG_IN_OUT and closes.
            case R.id.loginStatTv:
                Intent intent = new Intent();
                if("".equals(userId)){      //로그인 처리 화면
                    intent.putExtra("LOG_IN_OUT","IN");
                }else{      //로그아웃 처리 화면
                    intent.putExtra("LOG_IN_OUT","OUT");
                }
                setResult(RESULT_OK, intent);
                finish();
                break;
            case R.id.cameraBtn:
            case R.id.locationBtn:
            case R.id.storageBtn:
                // Opens this app's system details page; the switches are refreshed in onResume
                // when the user comes back.
                Intent i = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                i.setData(Uri.parse("package:" + getPackageName()));
                startActivity(i);
                break;
            case R.id.appUpdateBtn:
                // Opens the store listing for the package and closes the settings screen.
                Intent appIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.jalverel.app.mobile.android.postbox"));
                startActivity(appIntent);
                finish();
                break;
            // S or E picks the start or end hour, and M or P steps it down or up by one.
            case R.id.stTmMinusBtn:
                prohibitionTimeSetting("S","M");
                break;
            case R.id.stTmPlusBtn:
                prohibitionTimeSetting("S","P");
                break;
            case R.id.edTmMinusBtn:
                prohibitionTimeSetting("E","M");
                break;
            case R.id.edTmPlusBtn:
                prohibitionTimeSetting("E","P");
                break;
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
        // Ignores changes made by loadEnvironmentField or permissionCheck.
        if(isLoadEnvironment) return;
        if(compoundButton == autoLoginSw){

        }else if(compoundButton == marketingNotiSw){
            // The marketing switch also updates FingerpushHelper, while the individual switch
            // below is only stored locally until onDestroy sends it.
            FingerpushHelper.marketingEnable(this,b);
            dbHelper.saveEnvironmentField("MARKETING_NOIT_YN",b?"Y":"N");
            setProhibitionTimeEnable();
        }else if(compoundButton == individualNotiSw){
            dbHelper.saveEnvironmentField("INDIVIDUAL_NOIT_YN",b?"Y":"N");
            setProhibitionTimeEnable();
        }else if(compoundButton == prohibitionTimeSw){
            dbHelper.saveEnvironmentField("PROHIBITION_TIME_YN",b?"Y":"N");
            // Turning the quiet-hour switch on or off directly enables or disables the four hour
            // buttons.
            setProhibitionTimeEnable(b);
        }
    }

    /**
     * Enables the quiet-hour switch when at least one notification switch is on; the hour buttons
     * then follow that switch, and otherwise they are disabled. Example: marketing off, individual
     * on and quiet hours checked gives an enabled switch and enabled buttons; with both
     * notifications off everything is disabled, whatever the quiet-hour switch shows.
     */
    private void setProhibitionTimeEnable(){
        boolean isEnable = false;
        if(marketingNotiSw.isChecked() || individualNotiSw.isChecked()){
            isEnable = true;
        }

        prohibitionTimeSw.setEnabled(isEnable);
        if(isEnable){
            setProhibitionTimeEnable(prohibitionTimeSw.isChecked());
        }else{
            setProhibitionTimeEnable(isEnable);
        }
    }

    /**
     * Sets both enabled and clickable on each of the four hour buttons.
     */
    private void setProhibitionTimeEnable(boolean isEnable){
        stTmMinusBtn.setEnabled(isEnable);
        stTmMinusBtn.setClickable(isEnable);
        stTmPlusBtn.setEnabled(isEnable);
        stTmPlusBtn.setClickable(isEnable);
        edTmMinusBtn.setEnabled(isEnable);
        edTmMinusBtn.setClickable(isEnable);
        edTmPlusBtn.setEnabled(isEnable);
        edTmPlusBtn.setClickable(isEnable);
    }

    /**
     * 금지시간 변경
     * @param type
     * @param moveType
     */
    private void prohibitionTimeSetting(String type, String moveType){
        // Each branch reads the current label, steps it by one hour, clamps it, and writes both
        // the label and the DBHelper field; start and end change independently and are never
        // compared.
        if("S".equals(type)){
            // Relies on the label beginning with a two-digit hour, as written by this method and
            // loadEnvironmentField; 09시 gives 9.
            int hourTime = Integer.parseInt(stTmTv.getText().toString().substring(0,2));
            if("M".equals(moveType)){
                hourTime--;
            }else{
                hourTime++;
            }

            // Clamps to 0 through 24: 00시 minus gives 0, and 24시 plus gives 24 rather than
            // wrapping.
            if(hourTime < 0){
                hourTime = 0;
            }else if(hourTime > 24){
                hourTime = 24;
            }

            // Zero-pads so the stored value and the label keep the two-digit form that the parse
            // above needs; 7 becomes 07.
            String resultStr = String.format("%02d",hourTime);
            stTmTv.setText(resultStr+"시");
            dbHelper.saveEnvironmentField("PROHIBITION_START_TIME",resultStr);
        }else{
            // Same stepping and clamping as the start branch, applied to the end hour and
            // PROHIBITION_END_TIME.
            int hourTime = Integer.parseInt(edTmTv.getText().toString().substring(0,2));
            if("M".equals(moveType)){
                hourTime--;
            }else{
                hourTime++;
            }

            if(hourTime < 0){
                hourTime = 0;
            }else if(hourTime > 24){
                hourTime = 24;
            }

            String resultStr = String.format("%02d",hourTime);
            edTmTv.setText(resultStr+"시");
            dbHelper.saveEnvironmentField("PROHIBITION_END_TIME",resultStr);
        }
    }

    /**
     * 설정 화면의 항목에 라벨 설정(일관적으로 처리)
     * @param view 설정항목 View
     * @param labelStr 라벨
     */
    private void setLabel(View view , String labelStr){
        ((TextView)view.findViewById(R.id.labelTv)).setText(labelStr);
    }

    /**
     * 설정 화면의 항목에 Switch를 취득(일관적으로 처리)
     * @param view
     * @return
     */
    private Switch getSwitch(View view){
        return view.findViewById(R.id.onOffSw);
    }

    /**
     * Reads auto-login from its preferences file and the notification and quiet-hour settings from
     * the DBHelper environment JSON, then refreshes the permission switches, the version display
     * and the hour button state.
     */
    private void loadEnvironmentField(){
        isLoadEnvironment = true;
        SharedPreferences shared = getSharedPreferences(CommonConstants.PREFS_NAME_AUTOLOGINYN, MODE_PRIVATE);
        if(shared != null){
            String autologinYn = shared.getString("AutoLoginYn","");
            autoLoginSw.setChecked("Y".equals(autologinYn));
        }

        // When no environment is stored, the method returns here and the steps after the JSON
        // block do not run.
        JSONObject json = dbHelper.getEnvironment();

        if(json == null){
            return;
        }

        // getString throws on a missing key, so one absent field skips every field read after it
        // in this block.
        try {
            String st = json.getString("MARKETING_NOIT_YN");
            marketingNotiSw.setChecked("Y".equals(st));     //마케팅 알림 여부

            st = json.getString("INDIVIDUAL_NOIT_YN");
            individualNotiSw.setChecked("Y".equals(st));     //개별 알림 여부

            boolean isCheck = "Y".equals(json.getString("PROHIBITION_TIME_YN"));
            prohibitionTimeSw.setChecked(isCheck);           //금지시간 여부
            stTmTv.setText(json.getString("PROHIBITION_START_TIME")+"시");     //금지 시작 시각
            edTmTv.setText(json.getString("PROHIBITION_END_TIME")+"시");     //금지 종료 시각

        } catch (JSONException e) {}
        permissionCheck();

        // permissionCheck lowers the flag on exit, so it is raised again before
        // setProhibitionTimeEnable touches the switches.
        isLoadEnvironment = true;
        installVersionTv.setText(BuildConfig.VERSION_NAME);       //설치 버전 표시
        // Starts the server request; the reply arrives later in connectionSuccess or
        // connectionFailed.
        appVersionCheck();                                          //버전 체크

        setProhibitionTimeEnable();
        isLoadEnvironment = false;
    }

    /**
     * Sets each read-only permission switch from PermissionSupport under the load flag; it is
     * called on load, on resume and after a permission request result.
     */
    private void permissionCheck(){
        isLoadEnvironment = true;
        cameraSw.setChecked(permissionSupport.checkPermission(ConfigActivity.this,new String[]{"android.permission.CAMERA"}));       //카메라 권한
        // Location and storage each pass two permissions in one call, so the switch shows
        // PermissionSupport's single answer for both.
        locationSw.setChecked(permissionSupport.checkPermission(ConfigActivity.this,
                new String[]{"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"}));    //위치 권한
        storageSw.setChecked(permissionSupport.checkPermission(ConfigActivity.this,
                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE","android.permission.READ_EXTERNAL_STORAGE"}));   //저장소 권한
        phoneSw.setChecked(permissionSupport.checkPermission(ConfigActivity.this,new String[]{"android.permission.CALL_PHONE"}));    //전화 권한
        isLoadEnvironment = false;
    }

    /**
     * Sends the installed version with os A under request type AppVersion; connectionFailed
     * retries once as AppVersion2.
     */
    private void appVersionCheck(){
        Map<String, String> map = new HashMap<>();
        map.put("version",BuildConfig.VERSION_NAME);
        map.put("os", "A");
        httpConnectionData.process("/app/version/appVersionSearch.do", "POST",map,"AppVersion",true);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        permissionCheck();
    }

    /**
     * Posts the device UUID, user id, installed version and the current marketing and individual
     * switch states to the user register endpoint; connectionSuccess ignores its reply.
     */
    public void pushInfoRequest(){
        Map<String, String> map = new HashMap<>();
        map.put("deviceId",dbHelper.getEnvironmentField("UUID"));
        map.put("memberId",userId);
        map.put("os","A");
        map.put("version",BuildConfig.VERSION_NAME);
        map.put("marketingPush",marketingNotiSw.isChecked()?"Y":"N");
        map.put("infoPush",individualNotiSw.isChecked()?"Y":"N");

        httpConnectionData.process("/app/user/appUserRegister.do","POST",map,"AppUserRegister");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Catches permission changes made in the system settings opened from the permission
        // buttons.
        permissionCheck();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void connectionSuccess(String jsonData, String requestType) throws JSONException {
        // Only version replies are handled; replies of other request types are parsed and dropped.
        JSONObject json = new JSONObject(jsonData);
        if("AppVersion".equals(requestType) || "AppVersion2".equals(requestType)){
            // A resultCode of 1 shows the server version and compares it with the installed one.
            if(json.getInt("resultCode") == 1){
                serverVersionTv.setText(json.getString("version"));         //서버 버전 표시
                // Any difference enables the button, not only a newer server version: with 1.0.06
                // installed, a server reply of 1.0.05 or 1.0.07 both enable it.
                if(!BuildConfig.VERSION_NAME.equals(json.getString("version"))){      //버전이 다를 경우
                    appUpdateBtn.setEnabled(true);
                }else{                  //버전이 같을 경우
                    appUpdateBtn.setEnabled(false);
                }
            }else{
                appUpdateBtn.setEnabled(false);     //성공 실패 COde를 "0"으로 리턴한 경우 -> 시스템 오류 등
            }
        }
    }

    @Override
    public void connectionFailed(String result, String requestType) {
        // A first failure repeats the same request as AppVersion2, so at most two attempts are
        // made; a failed AppVersion2 just disables the update button.
        if("AppVersion".equals(requestType)){
            Map<String, String> map = new HashMap<>();
            map.put("version",BuildConfig.VERSION_NAME);
            map.put("os", "A");
            httpConnectionData.process("/app/version/appVersionSearch.do", "POST",map,"AppVersion2",true);
        }else if("AppVersion2".equals(requestType)){
            appUpdateBtn.setEnabled(false);
        }
    }
}
