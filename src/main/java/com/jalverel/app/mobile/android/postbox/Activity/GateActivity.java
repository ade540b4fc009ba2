/*
 * Entry point for deep links: when the incoming URI has scheme postbox and host deeplink, its
 * moveurl query value is saved in the link preferences and forwarded, then IntroActivity is
 * started and this activity finishes.
 */
package com.jalverel.app.mobile.android.postbox.Activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.jalverel.app.mobile.android.postbox.Util.Common.CommonConstants;

public class GateActivity extends AppCompatActivity {

    SharedPreferences sharedPrefs;
    private String tag = "### GateActivity : ";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Uri data = getIntent().getData();
        if(CommonConstants.CHANGE_DEV) Log.d(tag," data ===="+data);
        String moveURL = "";
        // Any other URI, or no URI at all, leaves moveURL empty, so IntroActivity receives an
        // empty extra.
        if (data != null && "postbox".equals(data.getScheme()) && "deeplink".equals(data.getHost())) {
            // getQueryParameter returns null when moveurl is absent, and that null is then both
            // stored and forwarded.
            moveURL = data.getQueryParameter("moveurl");
            sharedPrefs = this.getSharedPreferences(CommonConstants.PREFS_NAME_LINK, MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPrefs.edit();
            editor.putString(CommonConstants.PREFS_KEY_LINK,moveURL);
            // commit writes synchronously, so the link is saved before IntroActivity is launched.
            editor.commit();
        }
        if(CommonConstants.CHANGE_DEV) Log.d("GateActivity"," moveURL ==== "+moveURL);
        Intent intent = new Intent(GateActivity.this, IntroActivity.class);

        intent.putExtra("moveUrl", moveURL);
        // Adding the two flags gives the same result as OR-ing them, because they are distinct
        // bits.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK + Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }
}
