/*
 * Builds modal alert dialogs with a custom theme: show gives a single positive button, and
 * showConfirm adds a negative one. Every public overload ends in one of the two full versions,
 * filling in default title and button texts from string resources. Both full versions first
 * dismiss the dialog kept in the shared static field, so at most one dialog from this class is
 * showing at a time. Both also make the dialog non-cancelable, so only a button closes it.
 */
package com.jalverel.app.mobile.android.postbox.Util.Common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.view.ContextThemeWrapper;

import com.jalverel.app.mobile.android.postbox.R;

/**
 * 공통으로 사용하는 Alert을 정의한 Class
 */

public class CommonAlert {
    /**
     * The last dialog created here, shared by all calls; it is replaced on each show and closed by
     * init.
     */
    private static AlertDialog dialog;

    /**
     * Dismisses and cancels the previous dialog before a new one replaces it; without this, a
     * second call would stack dialogs on top of each other.
     */
    private static void init() {
        if (dialog != null) {
            dialog.dismiss();
            dialog.cancel();
        }

        dialog = null;
    }

    public static Dialog show(Context context, String title, String message, String positiveBtn, DialogInterface.OnClickListener listener) {
        //기존 Dilaog가 있다면 삭제
        init();

        // Wrapping the context applies R.style.AlertDialogCustom to the dialog without changing
        // the caller's own theme.
        AlertDialog.Builder b = new AlertDialog.Builder(new ContextThemeWrapper(context, R.style.AlertDialogCustom));

        if (title != null) {
            b.setTitle(title);
        }

        b.setMessage(message);
        // The back key and outside touches do not close the dialog; the user has to press a
        // button.
        b.setCancelable(false);

        // With a null listener the button only closes the dialog, because an AlertDialog dismisses
        // itself after any button click.
        if (listener != null) {
            b.setPositiveButton(positiveBtn, listener);
        } else {
            b.setPositiveButton(positiveBtn, null);
        }

        dialog = b.create();
        dialog.show();
        return dialog;
    }

    public static Dialog show(Context context, String message) {
        // Uses the notice string as the title, then falls through to the confirm-button version
        // with no listener.
        return show(context, context.getResources().getString(R.string.notice), message);
    }

    public static Dialog show(Context context, String title, String message) {
        return show(context, title, message, context.getResources().getString(R.string.confirm), null);
    }

    public static Dialog show(Context context, String title, String message, OnClickListener listener) {
        return show(context, title, message, context.getResources().getString(R.string.confirm), listener);
    }

    /**
     * Pressing confirm closes the dialog and then finishes ctx, which must be an Activity or the
     * cast throws ClassCastException.
     */
    public static Dialog showFinish(final Context ctx, String title, String message) {
        OnClickListener listener = new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                ((Activity) ctx).finish();
            }
        };
        return show(ctx, title, message, ctx.getResources().getString(R.string.confirm), listener);
    }

    public static Dialog showConfirm(Context context, String title, String message, String positiveBtn, String negativeBtn, DialogInterface.OnClickListener listener, DialogInterface.OnClickListener negaListener) {
        //기존 Dilaog가 있다면 삭제
        init();

        AlertDialog.Builder b = new AlertDialog.Builder(new ContextThemeWrapper(context, R.style.AlertDialogCustom));

        if (title != null) {
            b.setTitle(title);
        }

        b.setMessage(message);
        b.setCancelable(false);

        //Positive
        if (listener != null) {
            b.setPositiveButton(positiveBtn, listener);
        } else {
            b.setPositiveButton(positiveBtn, null);
        }

        //Negative
        if(negaListener != null){
            b.setNegativeButton(negativeBtn, negaListener);
        }else{
            b.setNegativeButton(negativeBtn, null);
        }

        dialog = b.create();
        dialog.show();
        return dialog;
    }

    public static Dialog showConfirm(Context context, String message) {
        return showConfirm(context, context.getResources().getString(R.string.notice), message);
    }

    /**
     * Confirm and cancel texts come from resources, and neither button has a listener, so both
     * simply close the dialog.
     */
    public static Dialog showConfirm(Context context, String title, String message) {
        return showConfirm(context, title, message
                , context.getResources().getString(R.string.confirm)
                , context.getResources().getString(R.string.cancel)
                , null, null
        );
    }

    /**
     * The title defaults to the notice string, and the caller supplies only the two button
     * reactions.
     */
    public static Dialog showConfirm(Context context, String message, OnClickListener positiveListener, OnClickListener negativeListener) {
        return showConfirm(context, context.getResources().getString(R.string.notice), message
                , context.getResources().getString(R.string.confirm)
                , context.getResources().getString(R.string.cancel)
                , positiveListener, negativeListener);
    }

    public static Dialog showConfirm(Context context, String title, String message, OnClickListener positiveListener, OnClickListener negativeListener) {
        return showConfirm(context, title, message
                , context.getResources().getString(R.string.confirm)
                , context.getResources().getString(R.string.cancel)
                , positiveListener, negativeListener);
    }
}
