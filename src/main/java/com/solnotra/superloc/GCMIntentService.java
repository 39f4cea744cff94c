/*
 * Receives GCM deliveries through GCMBaseIntentServiceCompat and sends message, error and deleted
 * intents down one path. dumpEvent logs every extra. When the extra "cmd" is "0", it stores the
 * payload as a new row in the inbox table and raises a notification. Tapping that notification
 * opens MainActivity carrying the command, summary, sent time and message id.
 */
package com.solnotra.superloc;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v7.app.NotificationCompat;
import android.util.Log;

public class GCMIntentService extends GCMBaseIntentServiceCompat {

    public GCMIntentService(){
        super("GCMIntentService");
    }

    @Override
    protected void onMessage(Intent message){
        dumpEvent("onMessage",message);
    }

    @Override
    protected void onError(Intent message){
        dumpEvent("onError",message);
    }

    @Override
    protected void onDeleted(Intent message){
        dumpEvent("onDeleted",message);
    }


    private void dumpEvent(String event, Intent message){
        Bundle bun=message.getExtras();
        // Each extra is read with getString, so a value that is not a String is logged as null.
        for (String key : bun.keySet()) {
            Log.d(getClass().getSimpleName(), String.format("%s: %s=%s", event, key, bun.getString(key)));
        }
        // Only cmd "0", compared case-insensitively, is stored and notified; every other command,
        // and any intent without cmd, is only logged.
        if (bun.getString("cmd")!=null && bun.getString("cmd").equalsIgnoreCase("0")) {
            String cmd=bun.getString("cmd");
            String title=bun.getString("title");
            String sentTime=bun.getString("sentTime");
            String msgid=bun.getString("msgid");
            String address=bun.getString("address");
            String summary=bun.getString("summary");
            String phone=bun.getString("phone");
            String url=bun.getString("url");
            String lat=bun.getString("lat");
            String lng=bun.getString("lng");
            String contactEmail=bun.getString("contactEmail");
            DBHelper dbHelper=new DBHelper(this);
            SQLiteDatabase db=dbHelper.getWritableDatabase();
            // The ten placeholders are bound in the same order as the column list. The values go
            // in as strings, lat and lng included.
            String sql="insert into inbox (id_inbox, title, address, summary, phone, url, lat, lng, contact_email, sent_time) values (?,?,?,?,?,?,?,?,?,?);";
            db.execSQL(sql, new Object[]{msgid, title, address, summary, phone, url, lat, lng, contactEmail, sentTime});
            db.close();
            // The title serves as both ticker and title, and the summary becomes the body. e is
            // null, so the normal branch runs.
            raiseNotification(cmd, title, title, summary, sentTime, msgid, null);
        }
    }

    /**
     * A non-null exception switches to an error notification with the exception message and no
     * content intent, so tapping it opens nothing.
     */
    private  void raiseNotification(String cmd, String ticker, String title, String content, String sentTime, String msgid, Exception e){
        NotificationCompat.Builder b=new NotificationCompat.Builder(this);
        b.setAutoCancel(true)
                .setDefaults(NotificationCompat.DEFAULT_ALL)
                .setWhen(System.currentTimeMillis());
        if (e==null) {
            b.setContentTitle(title)
                    .setContentText(content)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setTicker(ticker);
            Intent outbound=new Intent(this, MainActivity.class);
            outbound.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
            outbound.putExtra("cmd", cmd);
            outbound.putExtra("content", content);
            outbound.putExtra("sentTime", sentTime);
            outbound.putExtra("msgid", msgid);
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent, so its extras are
            // replaced by those of the newest message.
            b.setContentIntent(PendingIntent.getActivity(this, 0, outbound, PendingIntent.FLAG_UPDATE_CURRENT));
        } else { // error
            b.setContentTitle("EXCEPTION!")
                    .setContentText(e.getMessage())
                    .setSmallIcon(android.R.drawable.stat_notify_error)
                    .setTicker("EXCEPTION!");
        }
        NotificationManager mgr=(NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // The id is always the same, so each new notification replaces the one before instead of
        // adding another.
        mgr.notify(NOTIFY_ID, b.build());
    }

    private static int NOTIFY_ID=9386;
}
