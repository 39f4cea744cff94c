/*
 * Base service for GCM deliveries. Each intent is sorted by its GCM message type into onError
 * (a send error), onDeleted (messages deleted on the server) or onMessage, then the wake lock the
 * receiver took for it is released.
 */
package com.solnotra.superloc;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.google.android.gms.gcm.GoogleCloudMessaging;

public abstract class GCMBaseIntentServiceCompat extends IntentService {

    public GCMBaseIntentServiceCompat(String name) {
        super(name);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String messageType = GoogleCloudMessaging.getInstance(this).getMessageType(intent);
        if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
            onError(intent);
        } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
            onDeleted(intent);
        } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
            onMessage(intent);
        }
        WakefulBroadcastReceiver.completeWakefulIntent(intent);
    }

    protected abstract void onMessage(Intent message);

    protected abstract void onError(Intent message);

    protected abstract void onDeleted(Intent message);
}
