/*
 * Base class that ConfigActivity extends, adding one shared helper: notOnline shows a closing
 * alert through CommonAlert.showFinish.
 */
package com.jalverel.app.mobile.android.postbox.Activity;

import android.app.Activity;
import android.os.Bundle;

import com.jalverel.app.mobile.android.postbox.R;
import com.jalverel.app.mobile.android.postbox.Util.Common.CommonAlert;

/**
 * Activity 기본 Class
 */
public class BaseActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public void notOnline(){       //네트워크 연결상태가 아닐때
        // Uses this activity as the context and takes both the title and the message text from
        // string resources.
        CommonAlert.showFinish(BaseActivity.this,getResources().getString(R.string.title_notice_network), getResources().getString(R.string.not_online));
    }
}
