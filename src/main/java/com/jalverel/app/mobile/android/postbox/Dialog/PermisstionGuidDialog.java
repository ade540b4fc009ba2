/*
 * Shows a non-cancelable guide dialog from its constructor; its only button dismisses it and then
 * calls the callback with no arguments.
 */
package com.jalverel.app.mobile.android.postbox.Dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import com.jalverel.app.mobile.android.postbox.R;

public class PermisstionGuidDialog extends AlertDialog.Builder {
    public interface Callback {
        void callback();
    }

    private Context context = null;
    private PermisstionGuidDialog.Callback listener = null;

    public PermisstionGuidDialog(Context context, int themeResId, Callback listener) {
        super(context, themeResId);

        this.context = context;
        this.listener = listener;

        init();
    }

    private void init() {
        this.setCancelable(false);

        // The cast requires the context to be an Activity.
        LayoutInflater inflater = ((Activity)this.context).getLayoutInflater();

        View view = inflater.inflate(R.layout.view_permission_guid, null);

        final Button confirmBtn = view.findViewById(R.id.confirmBtn);
        this.setView(view);

        // The returned dialog is kept so the custom button, which the builder does not manage, can
        // dismiss it.
        final AlertDialog ad = show();

        confirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ad.dismiss();
                // The callback runs after dismiss, so the dialog is already closing when the
                // caller reacts.
                listener.callback();
            }
        });
    }
}
