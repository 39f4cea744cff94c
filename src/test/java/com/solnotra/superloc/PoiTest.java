/*
 * Covers the point-of-interest page of the main screen and PoiMapActivity. The grid test waits for
 * the page's list to appear, lays it out by hand so view holders exist, and follows a click to the
 * map intent. The map tests start PoiMapActivity from an intent built by poiMap. They read the
 * outcome from the GoogleMap log and from toasts.
 */
package com.solnotra.superloc;

import static com.solnotra.superloc.MainScreenTest.page;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** The grid of point-of-interest kinds, and the map of one kind around the user. */
public class PoiTest extends DeviceTest {
    /**
     * The list is polled until visible, and it then holds seven kinds. Measuring and laying out at
     * 480 by 2000 pixels creates the view holders, so position 3 can be read. Its click passes the
     * kind in lower case and the user's latitude to PoiMapActivity.
     */
    @Test
    public void gridShowsTheEnglishKindsOnceLocatedAndOpensTheirMap() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView rv = (RecyclerView) page(main, 3).findViewById(R.id.rv);
        waitFor(() -> rv.getVisibility() == View.VISIBLE);
        assertEquals(7, rv.getAdapter().getItemCount());
        rv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 480, 2000);
        View hospital = rv.findViewHolderForAdapterPosition(3).itemView;
        assertEquals("Hospital", ((TextView) hospital).getText().toString());
        hospital.performClick();
        Intent map = shadowOf(main).getNextStartedActivity();
        assertEquals(PoiMapActivity.class.getName(), map.getComponent().getClassName());
        assertEquals("hospital", map.getStringExtra("type"));
        assertEquals(-6.1754, map.getDoubleExtra("lat", 0), 0);
    }

    /**
     * Carries only the extras PoiMapActivity reads: lat, lng and type.
     */
    static Intent poiMap(double lat, double lng, String type) {
        return new Intent().putExtra("lat", lat).putExtra("lng", lng).putExtra("type", type);
    }

    /**
     * Exactly one hospital is found around the given point, so one marker is logged with its name,
     * position and address.
     */
    @Test
    public void poiMapMarksThePlacesOfThatKindWithinTheRadius() throws Exception {
        Robolectric.buildActivity(PoiMapActivity.class, poiMap(-6.1754, 106.8272, "hospital")).setup();
        waitFor(() -> !ShadowLog.getLogsForTag("GoogleMap").isEmpty());
        assertEquals(1, ShadowLog.getLogsForTag("GoogleMap").size());
        assertTrue(ShadowLog.getLogsForTag("GoogleMap").get(0).msg.startsWith("marker City Hospital at lat/lng: (-6.188,106.845): Jalan Kramat Raya 128"));
    }

    /**
     * At (0, 0) the search finds nothing and shows no_poi_found. After server.stop() a search from
     * the real point fails, so a different toast appears and no marker is logged.
     * ShadowToast.reset clears the first toast, so the wait only ends on the new one.
     */
    @Test
    public void poiMapTellsNoResultAndAFailedRequest() throws Exception {
        Robolectric.buildActivity(PoiMapActivity.class, poiMap(0, 0, "atm")).setup();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(app.getString(R.string.no_poi_found), ShadowToast.getTextOfLatestToast());

        server.stop();
        ShadowToast.reset();
        Robolectric.buildActivity(PoiMapActivity.class, poiMap(-6.1754, 106.8272, "atm")).setup();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertFalse(ShadowToast.getTextOfLatestToast().equals(app.getString(R.string.no_poi_found)));
        assertTrue(ShadowLog.getLogsForTag("GoogleMap").isEmpty());
    }
}
