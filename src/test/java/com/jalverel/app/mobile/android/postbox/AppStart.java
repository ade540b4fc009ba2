/*
 * Walks the app from its launch intent through each activity it starts in its own package. The
 * main looper advances in 100 ms steps, and the test prints each activity's class name and the
 * visible text of each newly shown dialog. Intents for other packages are only printed. The walk
 * ends when an activity goes 300 steps without starting another. The test asserts nothing.
 */
package com.jalverel.app.mobile.android.postbox;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import apiserver.ApiServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start (README): Android's part of running the app under Robolectric, with the API server
 * stand-in up. It starts the launcher activity, idles the main looper while answers come in,
 * starts each activity the app asks for in turn, and prints each screen and any dialog's text.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        ApiServer server = ApiServer.start();
        Context app = RuntimeEnvironment.getApplication();
        Intent next = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Dialog shown = null;
        while (next != null) {
            Activity activity = Robolectric.buildActivity(
                    Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
            System.out.println("screen: " + activity.getClass().getSimpleName());
            // Cleared here because the inner loop stops as soon as next is set.
            next = null;
            // Up to 300 steps of 100 ms give each screen 30 s of looper time; the 10 ms sleep
            // gives the server threads real time to answer.
            for (int i = 0; i < 300 && next == null; i++) {
                shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
                Thread.sleep(10);
                Dialog dialog = ShadowDialog.getLatestDialog();
                // shown remembers the last printed dialog, so a dialog that stays on screen is
                // printed once rather than on every step.
                if (dialog != null && dialog != shown && dialog.isShowing()) {
                    shown = dialog;
                    System.out.println("dialog: " + text(dialog.getWindow().getDecorView()).trim());
                }
                next = shadowOf(activity).getNextStartedActivity();
                // An intent with no component, or one for another package, can't be built here, so
                // it is printed and dropped, and the current screen keeps idling.
                if (next != null && (next.getComponent() == null || !next.getComponent().getPackageName().equals(app.getPackageName()))) {
                    System.out.println("hands on: " + next);
                    next = null;
                }
            }
        }
        server.stop();
    }

    private static String text(View view) {
        if (view instanceof TextView) {
            // A TextView contributes its text and a newline only when it is shown and non-empty; a
            // ViewGroup concatenates its children depth-first; any other view adds nothing.
            return view.isShown() && ((TextView) view).getText().length() > 0 ? ((TextView) view).getText() + "\n" : "";
        }
        StringBuilder text = new StringBuilder();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            text.append(text(((ViewGroup) view).getChildAt(i)));
        }
        return text.toString();
    }
}
