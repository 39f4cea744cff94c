package com.solnotra.superloc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.SearchView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.util.ArrayList;

import retrofit.RetrofitError;

/** The lists of the main screen's pages, filled once the location is known. */
public class MainScreenTest extends DeviceTest {
    static Fragment fragment(MainActivity main, int position) {
        return main.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + position);
    }

    static View page(MainActivity main, int position) {
        return fragment(main, position).getView();
    }

    static String titles(View page) throws InterruptedException {
        RecyclerView rv = (RecyclerView) page.findViewById(R.id.rv);
        waitFor(() -> rv.getAdapter() != null || page.findViewById(R.id.textViewEmpty).getVisibility() == View.VISIBLE);
        if (rv.getAdapter() == null) return "";
        rv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 480, 4000);
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < rv.getChildCount(); i++) {
            s.append(((TextView) rv.getChildAt(i).findViewById(R.id.textViewTitle)).getText()).append(';');
        }
        return s.toString();
    }

    static String empty(View page) {
        return ((TextView) page.findViewById(R.id.textViewEmpty)).getText().toString();
    }

    @Test
    public void nearMeListsPlacesWithinRadiusNearestFirst() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("National Monument;Old Town Cafe;", titles(page(main, 0)));
        assertTrue(ShadowLog.getLogs().stream().noneMatch(l -> l.msg.contains(EMAIL)));
    }

    @Test
    public void nearMeTellsAnEmptyListAndAFailedRequest() throws Exception {
        Location far = new Location(LocationManager.GPS_PROVIDER);
        far.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, far);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("", titles(page(main, 0)));
        assertEquals(app.getString(R.string.empty_location), empty(page(main, 0)));

        server.stop();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("", titles(page(main, 0)));
        assertEquals(ShadowToast.getTextOfLatestToast(), empty(page(main, 0)));
        assertFalse(empty(page(main, 0)).isEmpty());

        ActivityController<MainActivity> closed = Robolectric.buildActivity(MainActivity.class).setup();
        MainFragment byMe = (MainFragment) fragment(closed.get(), 1);
        closed.pause().stop().destroy();
        byMe.success(new ArrayList<Place>(), null);
        byMe.failure(RetrofitError.networkError("https://api.placefinder.example/app/get.php", new IOException("closed")));
    }

    @Test
    public void byMeListsTheUsersOwnPlaces() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("National Monument;Botanical Garden;", titles(page(main, 1)));
    }

    @Test
    public void favoritesListStoredIdsOrTellsThereAreNone() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("", titles(page(main, 2)));
        assertEquals(app.getString(R.string.dont_have_favorite), empty(page(main, 2)));

        new DBHelper(app).getWritableDatabase().execSQL("insert into favorite (id_place) values (3)");
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("Botanical Garden;", titles(page(main, 2)));
    }

    static void search(MainActivity main, String query) {
        MenuBuilder menu = new MenuBuilder(main);
        main.onCreateOptionsMenu(menu);
        ((SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.search))).setQuery(query, true);
    }

    @Test
    public void searchNarrowsTheCurrentPage() throws Exception {
        new DBHelper(app).getWritableDatabase().execSQL("insert into favorite (id_place) values (1), (3)");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        titles(page(main, 0));
        search(main, "cafe");
        waitFor(() -> ((RecyclerView) page(main, 0).findViewById(R.id.rv)).getAdapter().getItemCount() == 1);
        assertEquals("Old Town Cafe;", titles(page(main, 0)));

        ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
        pager.setCurrentItem(2);
        titles(page(main, 2));
        search(main, "garden");
        waitFor(() -> ((RecyclerView) page(main, 2).findViewById(R.id.rv)).getAdapter().getItemCount() == 1);
        assertEquals("Botanical Garden;", titles(page(main, 2)));
    }

    @Test
    public void searchOnPointsOfInterestOpensMaps() {
        Intent maps = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:-6.1754,106.8272?q=atm")).setPackage("com.google.android.apps.maps");
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new android.content.pm.ActivityInfo();
        info.activityInfo.packageName = "com.google.android.apps.maps";
        info.activityInfo.name = "Maps";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(maps, info);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(3);
        search(main, "atm");
        assertEquals(maps.getData(), shadowOf(main).getNextStartedActivity().getData());
    }

    @Test
    public void settingsChangedReloadThePages() throws Exception {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = c.get();
        assertEquals("National Monument;Old Town Cafe;", titles(page(main, 0)));
        shadowOf(main).clickMenuItem(R.id.settings);
        Intent settings = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(FirstActivity.class.getName(), settings.getComponent().getClassName());
        c.pause();
        prefs.edit().putInt(FirstActivity.PREFS_RADIUS, 100).commit();
        shadowOf(main).receiveResult(settings, Activity.RESULT_OK, null);
        c.resume();
        waitFor(() -> ((RecyclerView) page(main, 0).findViewById(R.id.rv)).getAdapter().getItemCount() == 3);
    }

    @Test
    public void pushRegistrationSendsTheIdToTheServer() throws Exception {
        prefs.edit().putBoolean(FirstActivity.PREFS_GCM_ALLOW, true).commit();
        Robolectric.buildActivity(MainActivity.class).setup();
        waitFor(() -> ShadowLog.getLogsForTag("MainActivity").stream().anyMatch(l -> l.msg.startsWith("regid submitted") && l.msg.contains("\"status\":1")));
    }
}
