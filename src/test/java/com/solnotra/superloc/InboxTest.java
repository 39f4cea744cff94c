package com.solnotra.superloc;

import static com.solnotra.superloc.MainScreenTest.page;
import static com.solnotra.superloc.MainScreenTest.titles;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/** The inbox of pushed messages, and a push delivery stored and notified. */
public class InboxTest extends DeviceTest {
    static Intent delivery(String cmd, String msgid, String title) {
        return new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("cmd", cmd).putExtra("msgid", msgid)
                .putExtra("title", title).putExtra("summary", "Half price today").putExtra("address", "Jalan Sabang 20")
                .putExtra("phone", "0211234567").putExtra("url", "http://promo.example").putExtra("lat", "-6.187")
                .putExtra("lng", "106.826").putExtra("contactEmail", "promo@example.com").putExtra("sentTime", "2026-12-18 09:00");
    }

    /** Delivers a push as the GCM receiver hands it on, and lets the service handle it. */
    void push(Intent delivery) {
        app.sendBroadcast(delivery);
        shadowOf(Looper.getMainLooper()).idle();
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(GCMIntentService.class.getName(), service.getComponent().getClassName());
        Robolectric.buildIntentService(GCMIntentService.class, service).create().handleIntent();
    }

    @Test
    public void pushWithCommandZeroIsStoredAndItsNotificationOpensTheInbox() throws Exception {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        push(delivery("1", "6", "Ignored"));
        assertEquals(0, rows("inbox"));
        assertTrue(shadowOf(nm).getAllNotifications().isEmpty());

        push(delivery("0", "7", "Noodle promo"));
        assertEquals(1, rows("inbox"));
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, open).setup().get();
        assertEquals(4, ((ViewPager) main.findViewById(R.id.pager)).getCurrentItem());
        assertEquals("Noodle promo;", titles(page(main, 4)));

        ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(0);
        push(delivery("0", "8", "Coffee promo"));
        main.onNewIntent(shadowOf(shadowOf(nm).getAllNotifications().get(0).contentIntent).getSavedIntent());
        assertEquals(4, ((ViewPager) main.findViewById(R.id.pager)).getCurrentItem());
        assertEquals("Coffee promo;Noodle promo;", titles(page(main, 4)));
    }

    @Test
    public void inboxListsNewestFirstWithItsButtonsAndAConfirmedDelete() throws Exception {
        push(delivery("0", "7", "Noodle promo"));
        push(delivery("0", "8", "Coffee promo"));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().recreate().get();
        assertEquals("Coffee promo;Noodle promo;", titles(page(main, 4)));
        RecyclerView rv = (RecyclerView) page(main, 4).findViewById(R.id.rv);
        InboxRowController coffee = (InboxRowController) rv.findViewHolderForAdapterPosition(0);

        coffee.btnCall.performClick();
        assertEquals("tel:0211234567", shadowOf(main).getNextStartedActivity().getDataString());
        coffee.btnContactEmail.performClick();
        Intent mail = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("promo@example.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        coffee.btnShare.performClick();
        Intent share = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("maps?q=-6.187,106.826"));
        coffee.btnMap.performClick();
        assertNull(shadowOf(main).getNextStartedActivity());

        coffee.ivRemove.performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, rows("inbox"));
        assertEquals(1, rv.getAdapter().getItemCount());
        assertEquals("Noodle promo;", titles(page(main, 4)));
    }
}
