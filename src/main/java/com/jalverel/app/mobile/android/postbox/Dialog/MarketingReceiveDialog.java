/*
 * Shows, as soon as it is constructed, a non-cancelable dialog built from a custom layout and
 * reports the user's choice once: the cancel button dismisses it and calls back with false, the
 * confirm button dismisses it and calls back with true.
 */
package com.jalverel.app.mobile.android.postbox.Dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import com.jalverel.app.mobile.android.postbox.R;

public class MarketingReceiveDialog extends AlertDialog.Builder {
    public interface Callback {
        void callback(boolean result);
    }

    private Context context = null;
    private Callback listener = null;
    private boolean isFirstLogin = false;


    public MarketingReceiveDialog(Context context, int themeResId, boolean isFirstLogin, Callback listener) {
        super(context, themeResId);

        this.context = context;
        this.listener = listener;
        this.isFirstLogin = isFirstLogin;

        init();
    }

    public MarketingReceiveDialog(Context context, int themeResId, Callback listener) {
        super(context, themeResId);

        this.context = context;
        this.listener = listener;
        this.isFirstLogin = false;

        init();
    }

    private void init() {
        this.setCancelable(false);

        // The context must be an Activity, since its layout inflater is reached through this cast.
        LayoutInflater inflater = ((Activity)this.context).getLayoutInflater();

        View view = inflater.inflate(R.layout.view_marketing_receivei, null);

        this.setView(view);

        // The buttons live in the custom view, not in the builder, so their listeners are attached
        // after show() and must dismiss the returned dialog themselves.
        final AlertDialog dialog = show();

        view.findViewById(R.id.cancelBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                listener.callback(false);
            }
        });

        view.findViewById(R.id.confirmBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                listener.callback(true);
            }
        });
    }
}
