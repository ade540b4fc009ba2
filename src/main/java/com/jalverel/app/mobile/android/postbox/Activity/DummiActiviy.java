/*
 * Handles an incoming intent and closes at once: it resets the badge count to zero, reports
 * QUEUE_IDX to the push check endpoint when one is present, and opens WEB_LINK in a browser when
 * one is present.
 */
package com.jalverel.app.mobile.android.postbox.Activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.jalverel.app.mobile.android.postbox.Network.ConnectionListener;
import com.jalverel.app.mobile.android.postbox.Network.HttpConnectionData;
import com.jalverel.app.mobile.android.postbox.R;
import com.jalverel.app.mobile.android.postbox.Util.Badge;
import com.jalverel.app.mobile.android.postbox.Util.Common.CommonUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

public class DummiActiviy extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dummi);


        Badge bd = new Badge(this);
        bd.setCount(0);

        String linkUrl= "";
        String queueIdx = "";

        try{
            queueIdx = getIntent().getStringExtra("QUEUE_IDX");
            linkUrl = getIntent().getStringExtra("WEB_LINK");
        }catch (Exception e){ }

        Map<String, String> map = new HashMap<>();
        // A missing or whitespace-only index sends nothing; when a request is sent, the empty
        // listener ignores its result.
        if(queueIdx  != null && queueIdx.trim().length() > 0){
            map.put("seq",queueIdx);
            HttpConnectionData httpConnectionData = new HttpConnectionData(new ConnectionListener() {
                @Override
                public void connectionSuccess(String jsonData, String requestType) throws JSONException {

                }

                @Override
                public void connectionFailed(String result, String requestType) {

                }
            });
            httpConnectionData.process("/app/push/userCheckYn.do","POST",map,"queueIdxSend");

        }

        // The link is not trimmed, so any non-empty string is passed to CommonUtil.openBrowser.
        if(linkUrl != null && linkUrl.length() > 0){


            CommonUtil.openBrowser(this,linkUrl);
        }
        // Finishes in every case, whether or not a request was sent or a link opened.
        finish();
    }
}
