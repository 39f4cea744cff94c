/*
 * Drives the place editor and its map screens through Robolectric. Each test builds the launching
 * activity and captures the intent it starts for a result. It then builds the started activity
 * from that intent, acts on its views, and hands the result back by hand with receiveResult. The
 * text and type helpers read and write views by id, and map idles the main looper until the map
 * fragment's callback has delivered the map. A shadow geocoder answers every reverse lookup with
 * one fixed address. One test breaks requests by pointing https.proxyPort at port 1, then points
 * it back at server.port().
 */
package com.solnotra.superloc;

import static com.solnotra.superloc.MainScreenTest.page;
import static com.solnotra.superloc.MainScreenTest.titles;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.FeatureInfo;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

/** Adding, editing and deleting a place, and its map screens. */
public class PlaceEditTest extends DeviceTest {
    /**
     * Reads a view's shown text by id. Throws ClassCastException if the id names a view that is
     * not a TextView, and NullPointerException if the activity has no such view.
     */
    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Sets an EditText's whole content directly, as finished typing would leave it, without
     * dispatching key events. Because EditText is a TextView, text can read it back.
     */
    static void type(Activity a, int id, String s) {
        ((EditText) a.findViewById(id)).setText(s);
    }

    /**
     * Opens the editor in mode 1 from the main menu and presses ok three times. A four-letter
     * title gives min_title. With a longer title and a four-letter address, the toast is
     * min_address. With a full address, the editor finishes with RESULT_OK and the main list grows
     * to three rows.
     */
    @Test
    public void addPlaceChecksItsFieldsAndReturnsTheServersMessage() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView byMe = (RecyclerView) page(main, 1).findViewById(R.id.rv);
        titles(page(main, 1));
        shadowOf(main).clickMenuItem(R.id.add);
        Intent add = shadowOf(main).getNextStartedActivityForResult().intent;
        // The menu's add item starts the editor with mode 1, while a row's edit icon passes mode 0
        // (see PlaceRowTest).
        assertEquals(1, add.getIntExtra("mode", 0));
        PlaceEditActivity edit = Robolectric.buildActivity(PlaceEditActivity.class, add).setup().get();
        assertEquals("-6.1754", text(edit, R.id.textViewLat));
        type(edit, R.id.editTextTitle, "Pier");
        edit.findViewById(R.id.buttonOk).performClick();
        assertEquals(app.getString(R.string.min_title), ShadowToast.getTextOfLatestToast());
        type(edit, R.id.editTextTitle, "Fish Market Pier");
        type(edit, R.id.editTextSummary, "Fresh");
        type(edit, R.id.editTextAddress, "Pier");
        edit.findViewById(R.id.buttonOk).performClick();
        assertEquals(app.getString(R.string.min_address), ShadowToast.getTextOfLatestToast());
        type(edit, R.id.editTextAddress, "Muara Baru, Jakarta");
        edit.findViewById(R.id.buttonOk).performClick();
        // Saving completes some time after the click, so the test polls until the editor finishes
        // instead of checking right away.
        waitFor(edit::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
        // Separately built activities are not linked, so the editor's code and intent are
        // delivered to the main screen by hand, with the same intent that started it.
        shadowOf(main).receiveResult(add, Activity.RESULT_OK, shadowOf(edit).getResultIntent());
        assertEquals("The place is added", ShadowToast.getTextOfLatestToast());
        // The list refreshes after the result, so the row count is polled until it reaches three.
        waitFor(() -> byMe.getAdapter().getItemCount() == 3);
        assertEquals("National Monument;Fish Market Pier;Botanical Garden;", titles(page(main, 1)));
    }

    /**
     * First a delete is tried while https.proxyPort points at port 1. The editor does not finish,
     * and the test waits for buttonOk to be enabled again. With the port restored, a rename is
     * saved and row 0 shows the new title. A second editor built from the same intent then deletes
     * the place, leaving one row.
     */
    @Test
    public void editAndDeleteUpdateTheServerAndReloadTheMainScreen() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        titles(page(main, 1));
        RecyclerView rv = (RecyclerView) page(main, 1).findViewById(R.id.rv);
        ((RowController) rv.findViewHolderForAdapterPosition(0)).ivEdit.performClick();
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        PlaceEditActivity edit = Robolectric.buildActivity(PlaceEditActivity.class, intent).setup().get();
        assertEquals("National Monument", text(edit, R.id.editTextTitle));
        System.setProperty("https.proxyPort", "1");
        edit.findViewById(R.id.buttonDelete).performClick();
        // The method reference is bound to this one button when the line runs. The wait ends once
        // that button is enabled again, before the port is restored.
        waitFor(edit.findViewById(R.id.buttonOk)::isEnabled);
        System.setProperty("https.proxyPort", String.valueOf(server.port()));
        type(edit, R.id.editTextTitle, "Monas Tower");
        edit.findViewById(R.id.buttonOk).performClick();
        waitFor(edit::isFinishing);
        // The new title comes back as the title extra of the result intent.
        assertEquals("Monas Tower", shadowOf(edit).getResultIntent().getStringExtra("title"));
        shadowOf(main).receiveResult(intent, Activity.RESULT_OK, shadowOf(edit).getResultIntent());
        waitFor(() -> "Monas Tower".equals(((RowController) rv.findViewHolderForAdapterPosition(0)).tvTitle.getText().toString()));

        // A fresh editor built from the same intent targets the same place. This time the delete
        // goes through, so the activity finishes.
        edit = Robolectric.buildActivity(PlaceEditActivity.class, intent).setup().get();
        edit.findViewById(R.id.buttonDelete).performClick();
        waitFor(edit::isFinishing);
        shadowOf(main).receiveResult(intent, Activity.RESULT_OK, shadowOf(edit).getResultIntent());
        waitFor(() -> rv.getAdapter().getItemCount() == 1);
        assertEquals("Botanical Garden;", titles(page(main, 1)));
    }

    /**
     * The expiry button starts disabled, and the checkbox enables it. The chosen date is shown as
     * year-month-day with a two-digit month. updateDate counts months from 0, so month 0 appears
     * as 01. The summary field opens EditTextActivity on touch, and its text comes back into the
     * field.
     */
    @Test
    public void expiryDateAndSummaryEditor() {
        PlaceEditActivity edit = Robolectric.buildActivity(PlaceEditActivity.class,
                new Intent(app, PlaceEditActivity.class).putExtra("mode", 1).putExtra("summary", "Old text")).setup().get();
        Button date = (Button) edit.findViewById(R.id.buttonExpired);
        assertFalse(date.isEnabled());
        edit.findViewById(R.id.checkBox).performClick();
        assertTrue(date.isEnabled());
        date.performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(2027, 0, 15);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs work queued on the main looper by the dialog click before the button's text is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("2027-01-15", date.getText().toString());

        long now = SystemClock.uptimeMillis();
        // The summary field reacts to a touch down, not a click, so a raw ACTION_DOWN at (0,0) is
        // dispatched. uptimeMillis serves as both down time and event time, as MotionEvent
        // expects.
        edit.findViewById(R.id.editTextSummary).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 0, 0));
        ShadowActivity.IntentForResult opened = shadowOf(edit).getNextStartedActivityForResult();
        // EDIT_SUMMARY is the request code the returned result is matched against in the place
        // editor.
        assertEquals(SolnotraConstants.EDIT_SUMMARY, opened.requestCode);
        Intent summary = opened.intent;
        EditTextActivity editor = Robolectric.buildActivity(EditTextActivity.class, summary).setup().get();
        assertEquals("Old text", text(editor, R.id.editText));
        type(editor, R.id.editText, "A longer text about the place");
        editor.onOk(null);
        // Passes the text editor's own result code and intent back, and the place editor copies
        // the returned text into its summary field.
        shadowOf(edit).receiveResult(summary, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        assertEquals("A longer text about the place", text(edit, R.id.editTextSummary));
    }

    /**
     * getMapAsync delivers the map through a callback. The one-slot array lets the lambda store
     * it, because a lambda can only capture effectively final locals. Idling the looper runs the
     * callback before the method returns. If the callback has not run by then, the result is null.
     */
    static GoogleMap map(PlaceEditMapsActivity activity) {
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map[0] = m);
        shadowOf(Looper.getMainLooper()).idle();
        return map[0];
    }

    /** The device's geocoder, knowing one address. */
    @Implements(Geocoder.class)
    public static class OneAddressGeocoder {
        @Implementation
        protected List<Address> getFromLocation(double lat, double lng, int max) {
            // Address line, locality and country are set. The map screen shows them joined by ",
            // ".
            Address address = new Address(Locale.getDefault());
            address.setAddressLine(0, "Jalan Sabang 20");
            address.setLocality("Jakarta");
            address.setCountryName("Indonesia");
            return Collections.singletonList(address);
        }
    }

    /**
     * Location permission is denied before the map opens. The map screen requests it with code 50
     * and leaves my-location off. After a grant is delivered, my-location turns on, and the
     * address shown is the geocoder's one answer. A marker at a new point is passed to
     * onMarkerDragEnd. Once the latitude text changes, onOk returns the new latitude and the
     * address to the editor.
     */
    @Test
    @Config(shadows = OneAddressGeocoder.class)
    public void pickLocationOnMapAsksForLocationAndReturnsTheDraggedPlace() throws Exception {
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        PlaceEditActivity edit = Robolectric.buildActivity(PlaceEditActivity.class,
                new Intent(app, PlaceEditActivity.class).putExtra("mode", 1).putExtra("lat", -6.1754).putExtra("lng", 106.8272)).setup().get();
        edit.findViewById(R.id.buttonMaps).performClick();
        Intent pick = shadowOf(edit).getNextStartedActivityForResult().intent;
        PlaceEditMapsActivity maps = Robolectric.buildActivity(PlaceEditMapsActivity.class, pick).setup().get();
        GoogleMap map = map(maps);
        // 50 is the code the map screen requests with. The same number has to be passed to
        // onRequestPermissionsResult below.
        assertEquals(50, shadowOf(maps).getLastRequestedPermission().requestCode);
        assertFalse(map.isMyLocationEnabled());
        // The shadow's permission is granted as well as reported in the callback, so any later
        // permission check by the map screen agrees with the result.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        maps.onRequestPermissionsResult(50, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_GRANTED});
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(map.isMyLocationEnabled());
        assertEquals(1, ShadowLog.getLogsForTag("GoogleMap").size());
        assertEquals("Jalan Sabang 20, Jakarta, Indonesia", text(maps, R.id.textViewAddress));

        // The test builds this marker itself and hands it to onMarkerDragEnd, so only its position
        // matters.
        Marker dragged = map.addMarker(new MarkerOptions().position(new LatLng(-6.187, 106.826)));
        maps.onMarkerDragEnd(dragged);
        // The latitude text updates some time after the handler runs, so it is polled. The map
        // screen shows -6.187 for -6.187.
        waitFor(() -> text(maps, R.id.textViewLat).equals("-6.187"));
        maps.onOk(null);
        shadowOf(edit).receiveResult(pick, shadowOf(maps).getResultCode(), shadowOf(maps).getResultIntent());
        assertEquals("-6.187", text(edit, R.id.textViewLat));
        // The address is unchanged, since OneAddressGeocoder returns it for any point.
        assertEquals("Jalan Sabang 20, Jakarta, Indonesia", text(edit, R.id.editTextAddress));
    }

    /**
     * The permission is denied and the rationale flag is set. A denied result then shows an
     * AlertDialog. Its positive button finishes the map screen once the looper has run.
     */
    @Test
    public void refusedLocationEndsInTheAlertThatClosesTheMap() {
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Makes shouldShowRequestPermissionRationale return true for fine location when the map
        // screen asks.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, true);
        // Built without an intent, so no lat or lng extras are given.
        PlaceEditMapsActivity maps = Robolectric.buildActivity(PlaceEditMapsActivity.class).setup().get();
        maps.onRequestPermissionsResult(50, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_DENIED});
        android.support.v7.app.AlertDialog alert = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(alert.isShowing());
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(maps.isFinishing());
    }

    /**
     * The map menu's legal item starts LegalNoticesActivity with plain startActivity, not for a
     * result. That screen must show non-empty notice text.
     */
    @Test
    public void legalNoticesOpenFromTheMapMenu() {
        PlaceEditMapsActivity maps = Robolectric.buildActivity(PlaceEditMapsActivity.class).setup().get();
        shadowOf(maps).clickMenuItem(R.id.legal);
        Intent legal = shadowOf(maps).getNextStartedActivity();
        assertEquals(LegalNoticesActivity.class.getName(), legal.getComponent().getClassName());
        LegalNoticesActivity notices = Robolectric.buildActivity(LegalNoticesActivity.class, legal).setup().get();
        assertFalse(text(notices, R.id.legal).isEmpty());
    }

    /**
     * First only an OpenGL ES 1.0 feature is offered, and the map details screen toasts no_maps
     * and finishes. Then the Play services package is deleted. The screen toasts
     * you_have_to_activate_google_play and stays open, and nothing is logged under GoogleMap.
     */
    @Test
    public void mapScreensNeedPlayServicesAndOpenGlEs2() {
        // Removes the default features so the feature added below is the only GL ES version the
        // screen sees.
        shadowOf(app.getPackageManager()).clearSystemAvailableFeatures();
        FeatureInfo gl = new FeatureInfo();
        // reqGlEsVersion keeps the major version in the high 16 bits and the minor in the low 16,
        // so 0x10000 is version 1.0.
        gl.reqGlEsVersion = 0x10000;
        shadowOf(app.getPackageManager()).addSystemAvailableFeature(gl);
        MapDetailsActivity details = Robolectric.buildActivity(MapDetailsActivity.class).setup().get();
        assertEquals(app.getString(R.string.no_maps), ShadowToast.getTextOfLatestToast());
        assertTrue(details.isFinishing());

        // Lets the first screen's queued work run before the log is cleared, so none of its
        // entries reach the GoogleMap check below.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowLog.clear();
        // Play services is found by its package name. Deleting that package from the shadow
        // package manager makes it look missing.
        shadowOf(app.getPackageManager()).deletePackage("com.google.android.gms");
        details = Robolectric.buildActivity(MapDetailsActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.you_have_to_activate_google_play), ShadowToast.getTextOfLatestToast());
        assertFalse(details.isFinishing());
        assertTrue(ShadowLog.getLogsForTag("GoogleMap").isEmpty());
    }
}
