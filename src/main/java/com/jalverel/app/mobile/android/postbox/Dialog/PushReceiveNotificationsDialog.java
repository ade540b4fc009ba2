/*
 * Shows, from its constructor, a non-cancelable dialog with switches for marketing and individual
 * push notifications; on confirm it dismisses and reports each choice as Y or N, the same form the
 * settings table stores. In first-login mode the marketing part is hidden and marketing is always
 * reported as Y.
 */
package com.jalverel.app.mobile.android.postbox.Dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Switch;

import com.jalverel.app.mobile.android.postbox.R;

public class PushReceiveNotificationsDialog extends AlertDialog.Builder {
    public interface Callback {
        void callback(String mkt_noit_yn, String ind_noit_yn);
    }

    private Context context = null;
    private Callback listener = null;
    private boolean isFirstLogin = false;
    
    public PushReceiveNotificationsDialog(Context context, int themeResId, boolean isFirstLogin, Callback listener) {
        super(context, themeResId);

        this.context = context;
        this.listener = listener;
        this.isFirstLogin = isFirstLogin;

        init();
    }

    public PushReceiveNotificationsDialog(Context context, int themeResId, Callback listener) {
        super(context, themeResId);

        this.context = context;
        this.listener = listener;
        this.isFirstLogin = false;

        init();
    }

    private void init() {
        this.setCancelable(false);

        // The cast requires the context to be an Activity.
        LayoutInflater inflater = ((Activity)this.context).getLayoutInflater();

        View view = inflater.inflate(R.layout.view_push_receive_noti, null);

        final Switch marketingNoitSw = view.findViewById(R.id.marketingNoitSw);
        final Switch individualNoitSw = view.findViewById(R.id.individualNoitSw);

        // Both the switch container and its label are hidden, so the marketing switch cannot be
        // changed in this mode.
        if(this.isFirstLogin) {
            view.findViewById(R.id.mktNoitLayout).setVisibility(View.GONE);
            view.findViewById(R.id.mktNoitTv).setVisibility(View.GONE);
        }

        this.setView(view);

        final AlertDialog dialog = show();

        view.findViewById(R.id.confirmBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();

                if(isFirstLogin) {
                    // The hidden marketing switch is not read; for example an unchecked individual
                    // switch gives the pair Y, N.
                    listener.callback("Y", individualNoitSw.isChecked() ? "Y" : "N");
                } else {
                    listener.callback(marketingNoitSw.isChecked() ? "Y" : "N", individualNoitSw.isChecked() ? "Y" : "N");
                }
            }
        });
    }
}
