package com.jalverel.app.mobile.android.postbox;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;

import com.bumptech.glide.Glide;
import com.jalverel.app.mobile.android.postbox.Util.Common.CommonConstants;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import apiserver.ApiServer;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** What the tests share: the API server stand-in, and idling the main looper while answers come in. */
public abstract class AppHost {
    protected ApiServer server;

    @Before
    public void startServer() throws Exception {
        server = ApiServer.start();
        CommonConstants.FIRSTLOAD = true;
    }

    @After
    public void stopServer() {
        server.stop();
        Glide.tearDown();
    }

    /** Runs the main looper, 100 ms of its clock at a time, until the condition holds. */
    protected static void idleUntil(BooleanSupplier condition) {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        fail("waited in vain");
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The latest dialog while it shows, else null. */
    protected static Dialog shownDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** Waits for an alert whose message is the given string resource, and returns it. */
    protected static AlertDialog awaitAlert(int messageId) {
        String message = RuntimeEnvironment.getApplication().getString(messageId);
        return awaitAlert(message);
    }

    protected static AlertDialog awaitAlert(String message) {
        idleUntil(() -> shownDialog() instanceof AlertDialog
                && message.equals(String.valueOf(shadowOf((AlertDialog) shownDialog()).getMessage())));
        return (AlertDialog) shownDialog();
    }

    /** Waits for a dialog holding the view id (the app's own dialog layouts), and clicks that view. */
    protected static void clickInDialog(int viewId) {
        idleUntil(() -> shownDialog() != null && shownDialog().findViewById(viewId) != null);
        shownDialog().findViewById(viewId).performClick();
        idle();
    }

    protected static void click(AlertDialog dialog, int which) {
        assertNotNull(dialog);
        dialog.getButton(which).performClick();
        idle();
    }
}
