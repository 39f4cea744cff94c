/*
 * Robolectric tests that build each start-up activity through its lifecycle and check, from the
 * intents it starts, where it leads.
 */
package com.solnotra.superloc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

/** The launcher, SuperSplash, leads to the main screen, through settings on first run. */
public class StartTest extends DeviceTest {
    @Test
    public void splashOpensMainScreen() {
        SuperSplash splash = Robolectric.buildActivity(SuperSplash.class).setup().get();
        // getNextStartedActivity takes the intent off Robolectric's queue, so null here shows the
        // splash starts nothing during setup.
        assertEquals(null, shadowOf(splash).getNextStartedActivity());
        // Runs main-looper tasks due within 2000 ms of simulated time, so the splash's delayed
        // start must fall inside that window.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
        // Opening MainActivity with the very intent the splash sent checks that it does not finish
        // at once, as the first-run path below does.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        assertTrue(!main.isFinishing());
    }

    @Test
    public void firstRunGoesToSettings() {
        // Removing the first-time key with a synchronous commit(), before the activity is built,
        // makes MainActivity see a first run.
        prefs.edit().remove(FirstActivity.PREFS_FIRST_TIME).commit();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(FirstActivity.class.getName(), shadowOf(main.get()).getNextStartedActivity().getComponent().getClassName());
        assertTrue(main.get().isFinishing());
    }

    @Test
    public void broadcastScreenShowsItsLayout() {
        BroadcastActivity broadcast = Robolectric.buildActivity(BroadcastActivity.class).setup().get();
        ViewGroup content = (ViewGroup) broadcast.findViewById(android.R.id.content);
        assertEquals(app.getString(R.string.broadcast), ((TextView) content.getChildAt(0)).getText().toString());
    }
}
