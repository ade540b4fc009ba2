/*
 * Stand-in for the FingerPush SDK (not served by any registry): the service that receives a push
 * hands the starting Intent's extras (the push's "data.*" fields) to onMessage.
 */
package com.fingerpush.android;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

public abstract class FingerPushFcmListener extends Service {
    public abstract void onMessage(Context context, Bundle bundle);

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.getExtras() != null) {
            onMessage(this, intent.getExtras());
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
