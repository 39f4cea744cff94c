/*
 * Shows one place comment in a list row and lets its author edit it. The holder is built once per
 * row view, and bindModel stores the comment that onClick later reads, so bindModel must run
 * before the row can be clicked. A click compares the comment's e-mail with the e-mail saved in
 * default shared preferences. On a match it opens a dialog filled with the shown text and posts
 * the edited comment through Retrofit. When the server answers with status 1, the row's text and
 * date are refreshed.
 */
package com.solnotra.superloc;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonObject;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class PlaceCommentController extends RecyclerView.ViewHolder implements View.OnClickListener {
    TextView tvComment;
    TextView tvUser;
    TextView tvDate;
    Context ctx;
    /**
     * Set only by bindModel; onClick dereferences it, so a click before binding would fail.
     */
    PlaceComment placeComment;

    public PlaceCommentController(View row, Context ctx) {
        super(row);
        this.tvComment = (TextView) row.findViewById(R.id.comment);
        this.tvUser = (TextView) row.findViewById(R.id.user_comment);
        this.tvDate = (TextView) row.findViewById(R.id.datecomment);
        this.ctx = ctx;
        row.setOnClickListener(this);
    }

    @Override
    public void onClick(final View v) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        String emailUser = prefs.getString(FirstActivity.PREFS_EMAIL, "");
        // The comparison ignores case. With no saved e-mail the default is "", so only a comment
        // with an empty e-mail would match.
        if (!placeComment.email.equalsIgnoreCase(emailUser)) {
            Toast.makeText(v.getContext(), ctx.getString(R.string.you_can_only_change_your_comment), Toast.LENGTH_LONG).show();
        } else {
            LayoutInflater inflater = ((Activity) v.getContext()).getLayoutInflater();
            final View form = inflater.inflate(R.layout.comment_dialog, null);
            EditText etComment = (EditText) form.findViewById(R.id.editTextComment);
            // Starts from the displayed text rather than placeComment.comment; the two differ
            // after a send that the server did not accept.
            etComment.setText(tvComment.getText().toString());

            AlertDialog.Builder alertDialog = new AlertDialog.Builder(v.getContext());
            alertDialog.setTitle(ctx.getString(R.string.your_comment)).setView(form)
            .setPositiveButton(ctx.getString(R.string.send), new DialogInterface.OnClickListener() {
                public void onClick(final DialogInterface dialog, int arg1) {
                    final EditText etComment = (EditText) form.findViewById(R.id.editTextComment);
                    String comment = etComment.getText().toString();
                    // Only an exactly empty string is rejected; text made only of spaces is sent.
                    if (comment.equalsIgnoreCase("")) {
                        Toast.makeText(ctx, ctx.getString(R.string.comment_cant_empty), Toast.LENGTH_LONG).show();
                    } else {
                        // The bound model takes the new text before the request, because this same
                        // object is the body posted below.
                        placeComment.comment = comment;

                        RestAdapter restAdapter = new RestAdapter.Builder()
                                .setEndpoint("https://server.example").build();
                        restAdapter.setLogLevel(RestAdapter.LogLevel.NONE);
                        MyInterface mi = restAdapter.create(MyInterface.class);
                        // Retrofit 1 delivers this callback on the Android main thread, so the
                        // views can be updated inside it.
                        mi.postComment(0, placeComment, new Callback<JsonObject>() {
                            @Override
                            public void success(JsonObject jsonObject, Response response) {
                                String status = jsonObject.get("message").getAsString();
                                Toast.makeText(ctx,
                                        status,
                                        Toast.LENGTH_LONG).show();
                                // The server's message is shown for every reply, but the row
                                // changes only when status is 1. The new date comes from the
                                // server, not from the device clock.
                                if (jsonObject.get("status").getAsInt() == 1) {
                                    tvDate.setText(jsonObject.get("date_update").getAsString());
                                    tvComment.setText(etComment.getText().toString());
                                }
                            }

                            @Override
                            public void failure(RetrofitError error) {
                                // A RetrofitError can carry a null message; the localized
                                // send_failed text replaces it.
                                String s = error.getMessage() == null ? ctx.getString(R.string.send_failed) : error.getMessage();
                                Toast.makeText(ctx, s, Toast.LENGTH_LONG).show();
                            }
                        });

                    }
                }
            })
            .setNegativeButton(ctx.getString(R.string.abort), null).show();
        }
    }

    void bindModel(PlaceComment placeComment) {
        this.placeComment = placeComment;
        tvComment.setText(placeComment.comment);
        // mask the middle of the e-mail's local part
        String maskedEmail = placeComment.email.replaceAll("(?<=.{3}).(?=[^@]*?.@)", "*");

        tvUser.setText(placeComment.nickname + " <" + maskedEmail + ">");
        tvDate.setText(placeComment.date_update);

    }

}
