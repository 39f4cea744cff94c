package com.solnotra.superloc;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** A place's comments: listed, added, and changed only by their author. */
public class CommentsTest extends DeviceTest {
    PlaceCommentActivity activity;
    RecyclerView rv;

    PlaceCommentController row(int position) {
        rv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 480, 2000);
        return (PlaceCommentController) rv.findViewHolderForAdapterPosition(position);
    }

    /** Types the comment into the open dialog and sends it. */
    static void send(String comment) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.editTextComment)).setText(comment);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void commentsAreListedAddedAndOnlyTheOwnChanged() throws Exception {
        activity = Robolectric.buildActivity(PlaceCommentActivity.class,
                new Intent(app, PlaceCommentActivity.class).putExtra("id_place", 1).putExtra("title", "National Monument")).setup().get();
        rv = (RecyclerView) activity.findViewById(R.id.rv);
        waitFor(() -> rv.getAdapter() != null);
        PlaceCommentController first = row(0);
        assertEquals("sari <sar*****i@example.com>", first.tvUser.getText().toString());

        first.itemView.performClick();
        assertEquals(app.getString(R.string.you_can_only_change_your_comment), ShadowToast.getTextOfLatestToast());

        activity.findViewById(R.id.add_comment).performClick();
        send("");
        assertEquals(app.getString(R.string.comment_cant_empty), ShadowToast.getTextOfLatestToast());
        activity.findViewById(R.id.add_comment).performClick();
        send("Clean and quiet in the morning");
        waitFor(() -> rv.getAdapter().getItemCount() == 2);
        assertEquals("Your comment is added", ShadowToast.getTextOfLatestToast());

        PlaceCommentController mine = row(1);
        assertEquals("Clean and quiet in the morning", mine.tvComment.getText().toString());
        mine.itemView.performClick();
        send("Crowded at noon");
        waitFor(() -> "Your comment is changed".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Crowded at noon", mine.tvComment.getText().toString());
    }

    @Test
    public void aPlaceWithoutCommentsSaysSo() throws Exception {
        activity = Robolectric.buildActivity(PlaceCommentActivity.class,
                new Intent(app, PlaceCommentActivity.class).putExtra("id_place", 2)).setup().get();
        View empty = activity.findViewById(R.id.textViewEmpty);
        waitFor(() -> empty.getVisibility() == View.VISIBLE);
        assertEquals(app.getString(R.string.no_comments), ((android.widget.TextView) empty).getText().toString());
    }
}
