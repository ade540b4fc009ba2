/*
 * Stand-in for the FingerPush SDK (not served by any registry): builds and posts a real
 * notification with what it was given, its title and text taken from the push's data.title and
 * data.message.
 */
package com.fingerpush.android;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;

import java.net.URLDecoder;

public class FingerNotification {
    private final Context context;
    private final NotificationManager manager;
    private final Notification.Builder builder;
    private int identifier;

    public FingerNotification(Context context) {
        this.context = context;
        manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        builder = new Notification.Builder(context).setAutoCancel(true);
    }

    public void setNotificationIdentifier(int identifier) {
        this.identifier = identifier;
    }

    public void setIcon(int icon) {
        builder.setSmallIcon(icon);
    }

    public void setLargeIcon(Bitmap largeIcon) {
        builder.setLargeIcon(largeIcon);
    }

    public void setColor(int color) {
        builder.setColor(color);
    }

    public void createChannel(String id, String name) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(id, name, NotificationManager.IMPORTANCE_HIGH));
            builder.setChannelId(id);
        }
    }

    public void setVibrate(long[] pattern) {
        builder.setVibrate(pattern);
    }

    public void setLights(int argb, int onMs, int offMs) {
        builder.setLights(argb, onMs, offMs);
    }

    public void showNotification(Bundle bundle, PendingIntent intent) {
        String message = bundle.getString("data.message", "");
        try {
            message = URLDecoder.decode(message, "UTF-8");
        } catch (Exception e) {
        }
        builder.setContentTitle(bundle.getString("data.title", ""))
                .setContentText(message)
                .setContentIntent(intent);
        manager.notify(identifier, builder.build());
    }
}
