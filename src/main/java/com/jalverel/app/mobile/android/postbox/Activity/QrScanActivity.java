/*
 * Scans QR codes continuously and uses a valid code to request a login for the user id passed in
 * the USER_ID extra. The decoded text must split on ";" into exactly two parts, a machine number
 * and a login code, which are posted with the user id to /app/qrLogin/qrLogin.do.
 * HttpConnectionData reports the outcome back through connectionSuccess or connectionFailed. The
 * CaptureManager is paused while a code is handled and, on each failure path, resumed when the
 * user dismisses the alert, so only one code is processed at a time. A successful login finishes
 * the activity with RESULT_OK for the caller.
 */
package com.jalverel.app.mobile.android.postbox.Activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.jalverel.app.mobile.android.postbox.Network.ConnectionListener;
import com.jalverel.app.mobile.android.postbox.Network.HttpConnectionData;
import com.jalverel.app.mobile.android.postbox.R;
import com.jalverel.app.mobile.android.postbox.Util.Common.CommonAlert;
import com.jalverel.app.mobile.android.postbox.Util.Common.CommonConstants;
import com.google.zxing.ResultPoint;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.CaptureActivity;
import com.journeyapps.barcodescanner.CaptureManager;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class QrScanActivity  extends CaptureActivity implements DecoratedBarcodeView.TorchListener , ConnectionListener {

    public static final int QR_SCANNER = 11000;
    /**
     * Created in onCreate; the lifecycle overrides and the result handlers pause and resume
     * scanning through it.
     */
    private CaptureManager cm;
    private String userId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qrscan);
        // Sent as loginId in the login request together with the two parts of the scanned code.
        userId = getIntent().getStringExtra("USER_ID");

        DecoratedBarcodeView decoratedBarcodeView = findViewById(R.id.qr_reader_view);
        decoratedBarcodeView.setTorchListener(this);
        decoratedBarcodeView.setStatusText(getResources().getString(R.string.qr_recoding_msg));


        cm = new CaptureManager(QrScanActivity.this, decoratedBarcodeView);
        // Applies any scanner options carried by the launching intent, plus saved state, before
        // decoding starts.
        cm.initializeFromIntent(getIntent(), savedInstanceState);
        cm.decode();

        // decodeContinuous keeps delivering results, so the callback pauses the manager first to
        // stop further scans while this one is handled.
        decoratedBarcodeView.decodeContinuous(new BarcodeCallback() {

            @Override
            public void barcodeResult(BarcodeResult result) {
                cm.onPause();
                String qrText = result.toString();
                if( qrText != null && qrText.length() != 0){
                    // The expected form is "machineNum;loginCode". For example, "M1;ABC" gives
                    // machineNum M1 and loginCode ABC, while a text with one or three parts shows
                    // the failure alert and scanning resumes only when the alert is dismissed.
                    String[] arrayQrData = qrText.split(";");
                    if( arrayQrData.length != 2 ){
                        CommonAlert.show(QrScanActivity.this
                                , getResources().getString(R.string.notice)
                                , getResources().getString(R.string.qr_recoding_post_login_faile)
                                , new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        cm.onResume();
                                    }
                                });
                        return;
                    }

                    // QR login request
                    Map<String,String> requestParams  = new HashMap<String,String>();
                    requestParams.put("os", "A");
                    requestParams.put("machineNum", arrayQrData[0]);
                    requestParams.put("loginCode", arrayQrData[1]);
                    requestParams.put("loginId", userId);

                    HttpConnectionData httpClient = new HttpConnectionData(QrScanActivity.this);
                    // No result is handled here; the response arrives later in connectionSuccess
                    // or connectionFailed on this activity.
                    httpClient.process("/app/qrLogin/qrLogin.do", "POST", requestParams, "qrLogin", CommonConstants.QR_LOGIN_TIMER
                            , true);

                }else{
                    // An empty scan result shows the same failure alert as a malformed code.
                    CommonAlert.show(QrScanActivity.this
                            , getResources().getString(R.string.notice)
                            , getResources().getString(R.string.qr_recoding_post_login_faile)
                            , new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    cm.onResume();
                                }
                            });
                    cm.onResume();
                }
            }

            @Override
            public void possibleResultPoints(List<ResultPoint> resultPoints) {

            }
        });

        findViewById(R.id.closeBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onTorchOn() {

        Log.d("debug", ">>>>>>>>>>>>> onTorchOn ");
    }

    @Override
    public void onTorchOff() {
        Log.d("debug", ">>>>>>>>>>>>> onTorchOff ");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Lets the capture manager store its own state, which initializeFromIntent reads back
        // after recreation.
        cm.onSaveInstanceState(outState);
    }

    @Override
    protected void onPause() {
        super.onPause();
        cm.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        cm.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        cm.onDestroy();
    }

    @Override
    public void connectionSuccess(final String result, String requestTag) throws JSONException {
        // Scanning stays paused until an alert is dismissed or the activity finishes.
        cm.onPause();
        Log.d("DEBUG", "result >>>  "+result);
        JSONObject jsonResult = new JSONObject(result);
        int resultCode = jsonResult.getInt("resultCode");
                if( resultCode == 1) {
                    int loginResult = jsonResult.getInt("loginResult");
                    if( loginResult == 1){
                        // 성공 로그인 됨.
                        Intent intent = new Intent();
                        // The intent carries no data; the caller learns of success only through
                        // RESULT_OK.
                        setResult(RESULT_OK, intent);
                        finish();
                    }else{
                        CommonAlert.show(QrScanActivity.this
                                , getResources().getString(R.string.notice)
                                , getResources().getString(R.string.qr_recoding_post_login_faile)
                                , new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        cm.onResume();
                                    }
                                });
                    }

                }else{
                    CommonAlert.show(QrScanActivity.this
                            , getResources().getString(R.string.notice)
                            , getResources().getString(R.string.qr_recoding_post_login_faile)
                            , new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    cm.onResume();
                                }
                            });

        }
    }

    @Override
    public void connectionFailed(String result, String requestTag) {
        cm.onPause();
        CommonAlert.show(QrScanActivity.this
                , null
                , getResources().getString(R.string.qr_recoding_post_login_faile)
                , new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        cm.onResume();
                    }
                });
    }

}
