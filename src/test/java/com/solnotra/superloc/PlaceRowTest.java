/*
 * Exercises the buttons of a place row in the main screen's list. Each button is checked through
 * the views it changes, the favorite table, the Tracker and GoogleMap logs, or the intent it
 * starts. The row helper opens a page of main, calls titles on it, and returns the view holder at
 * a position as a RowController. Every test therefore sets main before calling row. The favorite
 * table is counted with rows, and icons are identified by their resource id.
 */
package com.solnotra.superloc;

import static com.solnotra.superloc.MainScreenTest.page;
import static com.solnotra.superloc.MainScreenTest.titles;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** What a place row does, and the map of a place it opens. */
public class PlaceRowTest extends DeviceTest {
    /**
     * Set by each test before row is called. Reassigning it makes later rows come from the new
     * activity.
     */
    MainActivity main;

    /**
     * findViewHolderForAdapterPosition returns null for a position with no bound view holder, so a
     * row not yet laid out yields null.
     */
    RowController row(int page, int position) throws InterruptedException {
        View v = page(main, page);
        titles(v);
        return (RowController) ((RecyclerView) v.findViewById(R.id.rv)).findViewHolderForAdapterPosition(position);
    }

    /**
     * Returns the drawable resource the favorite button's image was created from, which tells the
     * plain and green icons apart.
     */
    static int favoriteIcon(RowController row) {
        return shadowOf(row.btnFav.getDrawable()).getCreatedFromResId();
    }

    /**
     * A click adds a favorite row and turns the icon green, and a second click undoes both. Places
     * 1 and 3 are then inserted directly, so page 2 lists both. Adding and then removing a
     * favorite on page 0 leaves page 2 unchanged. A click on page 2's first row removes that place
     * from the page and the table.
     */
    @Test
    public void favoriteTogglesTableAndIconAndLeavesTheFavoritePage() throws Exception {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RowController monument = row(0, 0);
        assertEquals(R.drawable.ic_action_favorite, favoriteIcon(monument));
        monument.btnFav.performClick();
        assertEquals(1, rows("favorite"));
        assertEquals(R.drawable.ic_action_favorite_green, favoriteIcon(monument));
        monument.btnFav.performClick();
        assertEquals(0, rows("favorite"));
        assertEquals(R.drawable.ic_action_favorite, favoriteIcon(monument));

        // Written straight to the database, then the main screen is rebuilt so the favorite page
        // loads these rows.
        new DBHelper(app).getWritableDatabase().execSQL("insert into favorite (id_place) values (1), (3)");
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("National Monument;Botanical Garden;", titles(page(main, 2)));
        RowController cafe = row(0, 1);
        cafe.btnFav.performClick();
        cafe.btnFav.performClick();
        // Runs any refresh posted by the two clicks before page 2 is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("National Monument;Botanical Garden;", titles(page(main, 2)));
        row(2, 0).btnFav.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Botanical Garden;", titles(page(main, 2)));
        assertEquals(1, rows("favorite"));
    }

    /**
     * Row 0 starts at 4.0. The listener is called directly with 5 and fromUser true. After the
     * reply, the count reads 2, which implies one earlier rating, and the average is (4 + 5) / 2 =
     * 4.5. The bar keeps 5 and a success toast appears.
     */
    @Test
    public void ratingIsSubmittedAndTheAverageShown() throws Exception {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RowController monument = row(0, 0);
        assertEquals("4.0", monument.tvPopularity.getText().toString());
        monument.rb.getOnRatingBarChangeListener().onRatingChanged(monument.rb, 5, true);
        waitFor(() -> monument.tvTotUserRating.getText().toString().equals("2"));
        assertEquals("4.5", monument.tvPopularity.getText().toString());
        assertEquals(5f, monument.rb.getRating(), 0);
        assertEquals("Rating is submitted successfully", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Share and mail wrap their real intent in EXTRA_INTENT, so it is read from there. Call dials
     * the row's number with a tel: URI. The Tracker log must hold an event whose category names
     * RowController and the place. The map button opens MapDetailsActivity, which logs a marker at
     * the place's coordinates. A click on the row opens comments for id_place 1.
     */
    @Test
    public void buttonsShareDialMailMapAndOpenComments() throws Exception {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RowController monument = row(0, 0);
        monument.btnShare.performClick();
        Intent share = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("http://maps.google.com/maps?q=-6.1754,106.8272"));
        monument.btnCall.performClick();
        assertEquals("tel:0213822255", shadowOf(main).getNextStartedActivity().getDataString());
        monument.btnContactEmail.performClick();
        Intent mail = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("info@monas.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertTrue(ShadowLog.getLogsForTag("Tracker").stream().anyMatch(l -> l.msg.contains("&ec=RowController - National Monument")));

        monument.btnMap.performClick();
        Intent map = shadowOf(main).getNextStartedActivity();
        assertEquals(MapDetailsActivity.class.getName(), map.getComponent().getClassName());
        Robolectric.buildActivity(MapDetailsActivity.class, map).setup();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowLog.getLogsForTag("GoogleMap").stream().anyMatch(l -> l.msg.startsWith("marker National Monument at lat/lng: (-6.1754,106.8272)")));

        monument.itemView.performClick();
        Intent comments = shadowOf(main).getNextStartedActivity();
        assertEquals(PlaceCommentActivity.class.getName(), comments.getComponent().getClassName());
        assertEquals(1, comments.getIntExtra("id_place", 0));
    }

    /**
     * Only row 0 shows its edit icon. Clicking it starts PlaceEditActivity for a result with mode
     * 0 and id_place 1. The default of -2 cannot be mistaken for a real mode.
     */
    @Test
    public void editIsShownOnlyToTheOwner() throws Exception {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RowController monument = row(0, 0), cafe = row(0, 1);
        assertEquals(View.GONE, cafe.ivEdit.getVisibility());
        assertEquals(View.VISIBLE, monument.ivEdit.getVisibility());
        monument.ivEdit.performClick();
        Intent edit = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(PlaceEditActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(0, edit.getIntExtra("mode", -2));
        assertEquals(1, edit.getIntExtra("id_place", 0));
    }
}
