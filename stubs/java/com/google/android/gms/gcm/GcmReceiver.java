/*
 * Stand-in for Google Cloud Messaging's GcmReceiver (not served here): it hands each c2dm RECEIVE
 * broadcast, holding a wake lock, to the service of this app that declares the same action.
 */
package com.google.android.gms.gcm;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.support.v4.content.WakefulBroadcastReceiver;

import java.util.List;

public class GcmReceiver extends WakefulBroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Intent query = new Intent(intent.getAction()).setPackage(context.getPackageName());
        List<ResolveInfo> services = context.getPackageManager().queryIntentServices(query, 0);
        if (!services.isEmpty()) {
            Intent service = new Intent(intent)
                    .setComponent(new ComponentName(context, services.get(0).serviceInfo.name));
            startWakefulService(context, service);
        }
    }
}
