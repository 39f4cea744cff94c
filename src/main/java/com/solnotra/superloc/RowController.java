/*
 * Binds one place to a list row and turns the row's buttons into actions. The constructor looks up
 * the views, opens the local favourites database, reads the signed-in email from preferences and
 * installs the rating listener. After that, bindModel must run before any click or rating, because
 * every handler reads the place it stores. Clicks either start other activities or share intents,
 * or they toggle a favourite row in SQLite and post a removal event. Ratings are sent to a remote
 * service, and each action also reports an analytics event.
 */
package com.solnotra.superloc;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.JsonObject;
import com.squareup.picasso.Picasso;

import de.greenrobot.event.EventBus;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * One holder is reused for many places as the list scrolls, so every per-place view state is reset
 * in bindModel rather than in the constructor.
 */
public class RowController extends RecyclerView.ViewHolder
        implements View.OnClickListener {
    TextView tvTitle;
    TextView tvAddress;
    TextView tvSummary;
    TextView tvWeb;
    TextView tvDistance;
    TextView tvPopularity;
    TextView tvReviewer;
    TextView tvTotUserRating;
    ImageButton btnCall;
    ImageButton btnShare;
    ImageButton btnMap;
    ImageButton btnFav;
    ImageButton btnContactEmail;
    RatingBar rb;
    ImageButton ivEdit;
    ImageButton ibBroadcast;

    ImageView imageViewPicture;

    private SharedPreferences prefs;

    Context ctx;
    private SQLiteDatabase db;
    /**
     * Cached result of the favourite lookup in bindModel; the favourite button flips it and uses
     * it to choose between delete and insert.
     */
    private boolean isFavorite;

    private Tracker mTracker;

    /**
     * Read once at construction and empty when no email is stored; used for rating submissions and
     * to decide whether the edit button is shown.
     */
    private String userEmail;


    public RowController(View row, Context  context) {
        super(row);

        tvTitle = (TextView) row.findViewById(R.id.textViewTitle);
        tvAddress = (TextView) row.findViewById(R.id.textViewAddress);
        tvSummary = (TextView) row.findViewById(R.id.textViewSummary);
        tvWeb = (TextView) row.findViewById(R.id.textViewWeb);
        tvDistance = (TextView) row.findViewById(R.id.textViewDistance);
        tvPopularity = (TextView) row.findViewById(R.id.textViewRating);
        tvReviewer = (TextView) row.findViewById(R.id.textViewReviewer);
        tvTotUserRating = (TextView) row.findViewById(R.id.textViewTotal);

        btnCall = (ImageButton) row.findViewById(R.id.buttonCall);
        btnShare = (ImageButton) row.findViewById(R.id.buttonShare);
        btnMap = (ImageButton) row.findViewById(R.id.buttonMap);
        btnFav = (ImageButton) row.findViewById(R.id.buttonFav);
        btnContactEmail = (ImageButton) row.findViewById(R.id.buttonEmail);

        rb = (RatingBar) row.findViewById(R.id.ratingBar);

        ivEdit = (ImageButton) row.findViewById(R.id.ivEdit);
        ibBroadcast = (ImageButton) row.findViewById(R.id.ibBroadcast);

        imageViewPicture = (ImageView) row.findViewById(R.id.imageViewPicture);

        // Throws ClassCastException unless the application object is an AnalyticsApplication.
        AnalyticsApplication application = (AnalyticsApplication) context.getApplicationContext();
        mTracker = application.getDefaultTracker();

        ctx = context;
        // Opened once per holder and reused for both the favourite query and the favourite writes.
        db = new DBHelper(ctx).getWritableDatabase();

        // A tap on the row body matches no button id, so onClick sends it to the default branch;
        // call and email buttons get this listener in bindModel, only when they are shown.
        row.setOnClickListener(this);
        btnShare.setOnClickListener(this);
        btnMap.setOnClickListener(this);
        btnFav.setOnClickListener(this);

        prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        userEmail = prefs.getString(FirstActivity.PREFS_EMAIL, "");

        rb.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener(){
            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                // The rb.setRating calls in bindModel and in the success callback also fire this
                // listener, but with fromUser false, so they never resubmit.
                if (fromUser) {
                    // Remembers the place that was rated, so the callback can later tell whether
                    // this holder has been rebound to a different place.
                    final Place rated = place;
                    RestAdapter restAdapter = new RestAdapter.Builder()
                            .setEndpoint("https://places.example")
                            .build();

                    restAdapter.setLogLevel(RestAdapter.LogLevel.NONE);

                    MyInterface mi = restAdapter.create(MyInterface.class);
                    mi.submitRating(place.id_place, userEmail, rating, new Callback<JsonObject>() {

                        @Override
                        public void success(JsonObject jsonObject, Response response) {
                            // A status of 1 means the rating was stored; any other value is shown
                            // to the user through the returned msg text.
                            int status = jsonObject.get("status").getAsInt();
                            if (status == 1) {
                                Toast.makeText(ctx, "Rating is submitted successfully",
                                        Toast.LENGTH_LONG).show();
                                float myRating = jsonObject.get("my_rating").getAsFloat();
                                float rating = jsonObject.get("rating").getAsFloat();
                                int totUserRating = jsonObject.get("tot_user_rating").getAsInt();
                                // A holder bound to another place since then keeps that row.
                                if (place.id_place != rated.id_place) return;
                                rb.setRating(myRating);
                                tvPopularity.setText(String.valueOf(rating));
                                tvTotUserRating.setText(String.valueOf(totUserRating));
                            } else {
                                String msg = jsonObject.get("msg").getAsString();
                                Toast.makeText(ctx, msg, Toast.LENGTH_LONG).show();
                            }
                        }

                        @Override
                        public void failure(RetrofitError error) {
                            // Connection errors can have no message, so a fixed text is shown
                            // instead.
                            String s = (error.getMessage() == null) ? "Error connection" : error.getMessage() ;
                            Toast.makeText(ctx, s, Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        });
    }


    @Override
    public void onClick(View view) {
        Intent i;
        String s;

        // Dispatches on the clicked view's id; the row itself and any other unmatched id open the
        // comments screen.
        switch ( view.getId() ) {
            case  R.id.buttonEmail:
                i = new Intent(Intent.ACTION_SEND);
                i.putExtra(Intent.EXTRA_EMAIL, new String[]{place.contact_email});
                i.putExtra(Intent.EXTRA_SUBJECT, place.title);
                i.putExtra(Intent.EXTRA_TEXT, "Mohon infonya");

                // This MIME type narrows the chooser to apps that handle email messages.
                i.setType("message/rfc822");
                ctx.startActivity(Intent.createChooser(i, "Choose an Email client :"));

                mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("RowController - " + place.title)
                        .setAction("Email")
                        .build());
                break;


            case  R.id.buttonCall:
                // ACTION_DIAL only fills in the number in the dialer and needs no call permission;
                // the user still has to press call.
                i = new Intent(Intent.ACTION_DIAL);
                i.setData(Uri.parse("tel:" + place.phone));
                ctx.startActivity(i);

                mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("RowController - " + place.title)
                        .setAction("Call")
                        .build());
                break;

            case  R.id.buttonMap:
                mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("RowController - " + place.title)
                        .setAction("MapDetailsActivity")
                        .build());

                i = new Intent(ctx, MapDetailsActivity.class);
                i.putExtra("title", place.title);
                i.putExtra("lat", place.lat);
                i.putExtra("lng", place.lng);
                ctx.startActivity(i);
                break;

            case R.id.buttonFav:
                s = "";
                // A removal posts a FavoriteEvent with mode 0, the adapter position and the place
                // id, so a subscriber can drop or update the row; an addition posts no event.
                if (isFavorite) {
                    Toast.makeText(ctx, ctx.getString(R.string.deleted_from_favorite), Toast.LENGTH_LONG).show();
                    FavoriteEvent ev = new FavoriteEvent();
                    ev.rowPosition = getAdapterPosition();
                    ev.idPlace = place.id_place;
                    ev.mode = 0;
                    EventBus.getDefault().post(ev);
                    s = "delete from favorite where id_place=" + String.valueOf(place.id_place);
                    btnFav.setImageResource(R.drawable.ic_action_favorite);
                    isFavorite = false;
                } else {
                    Toast.makeText(ctx, ctx.getString(R.string.added_to_favorite), Toast.LENGTH_LONG).show();
                    s = "insert into favorite (id_place) values (" + String.valueOf(place.id_place) + ")";
                    btnFav.setImageResource(R.drawable.ic_action_favorite_green);
                    isFavorite = true;
                }
                // Runs after the icon and flag are already toggled; the delete removes every
                // favourite row with this id, while the insert adds one row.
                db.execSQL(s);

                mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("RowController - " + place.title)
                        .setAction("Favorite")
                        .build());
                break;

            case R.id.buttonShare:
                i = new Intent(Intent.ACTION_SEND).setType("text/plain");
                i.putExtra(Intent.EXTRA_SUBJECT, place.title);
                // Builds the share text from the summary, a blank line, the location label with a
                // maps query link, and the web address; for example, lat -6.2 and lng 106.8 give
                // q=-6.2,106.8.
                s = place.summary + "\n\n" +
                        ctx.getString(R.string.location) +
                        "http://maps.google.com/maps?q=" + String.valueOf(place.lat) + "," + String.valueOf(place.lng) +
                        "\n\nWeb: " +
                        place.url;
                i.putExtra(Intent.EXTRA_TEXT, s);
                ctx.startActivity(Intent.createChooser(i, "Share a Message via"));

                mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("RowController - " + place.title)
                        .setAction("Share")
                        .build());
                break;

            default:
                // Passes the place's fields as extras, so the comments screen can show the place
                // without loading it again.
                i = new Intent(ctx, PlaceCommentActivity.class);
                i.putExtra("id_place", place.id_place);
                i.putExtra("added_email", place.added_email);
                i.putExtra("lat", place.lat);
                i.putExtra("lng", place.lng);
                i.putExtra("url", place.url);
                i.putExtra("phone", place.phone);
                i.putExtra("title", place.title);
                i.putExtra("address", place.address);
                i.putExtra("summary", place.summary);
                i.putExtra("used_expired", place.used_expired);
                i.putExtra("date_expired", place.date_expired);

                ctx.startActivity(i);

                mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("RowController - " + place.title)
                        .setAction("Default")
                        .build());
                break;
        }
    }


    /**
     * Set only by bindModel and read by every click and rating handler; it stays null until the
     * first bind.
     */
    Place place;
    /**
     * Resets every view that depends on the place, because the holder may still show a previous
     * place.
     */
    void bindModel(Place place) {
        this.place = place;
        String urlPicture = "https://images.example/apps/superlocation/getplacepic.php?id_place=" + String.valueOf(place.id_place);
        // Picasso loads asynchronously and cancels an earlier pending load into the same
        // ImageView, so a recycled row does not get the old place's picture.
        Picasso.with(ctx)
                .load(urlPicture)
                .into(imageViewPicture);

        tvTitle.setText(place.title);
        tvAddress.setText(place.address);
        tvSummary.setText(place.summary);

        // Only null hides the web text; an empty string leaves it visible and blank.
        if (place.url == null) {
            tvWeb.setVisibility(View.GONE);
        } else {
            tvWeb.setVisibility(View.VISIBLE);
            tvWeb.setText(place.url);
        }

        // Formats with the default locale and three decimals; for example, 1.23456 becomes "1.235
        // km", with a comma as the separator in some locales.
        tvDistance.setText(String.format("%.3f", place.distance) + " km");
        tvPopularity.setText(String.valueOf(place.popularity));
        tvReviewer.setText("Comments: " + String.valueOf(place.reviewer));
        tvTotUserRating.setText(String.valueOf(place.totUserRating));

        // Does not resubmit, because the listener sees fromUser as false here.
        rb.setRating(place.user_score);

        String s = "select id_place from favorite where id_place=" + String.valueOf(place.id_place) ;
        Cursor cursor = db.rawQuery(s, null);
        // Any matching row marks the place as a favourite; duplicate rows count the same as one.
        isFavorite = cursor.getCount() > 0;
        cursor.close();
        if (isFavorite) {
            btnFav.setImageResource(R.drawable.ic_action_favorite_green);
        } else {
            btnFav.setImageResource(R.drawable.ic_action_favorite);
        }

        // Set Call action
        if ((place.phone == null) || (place.phone.equalsIgnoreCase(""))) {
            // Null or empty phone hides the button; when it is shown again later, the listener is
            // attached once more.
            btnCall.setVisibility(View.GONE);
        } else {
            btnCall.setOnClickListener(this);
            btnCall.setVisibility(View.VISIBLE);
        }

        // Set Contact Email
        if ((place.contact_email == null) || (place.contact_email.equalsIgnoreCase(""))) {
            // Uses the same rule as the call button: a null or empty contact email hides the email
            // action.
            btnContactEmail.setVisibility(View.GONE);
        } else {
            btnContactEmail.setOnClickListener(this);
            btnContactEmail.setVisibility(View.VISIBLE);
        }

        // Shows the edit action only for places added by the stored email, compared ignoring case;
        // added_email must not be null or this throws.
        if (place.added_email.equalsIgnoreCase(userEmail)) {
            ivEdit.setVisibility(View.VISIBLE);
            ivEdit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The click reads this.place when it runs, so it uses whatever place is bound
                    // at that moment; the cast below requires the holder's context to be an
                    // Activity, which gets the result under REQUEST_EDIT_PLACE.
                    Intent i = new Intent(ctx, PlaceEditActivity.class);
                    i.putExtra("mode", 0);
                    i.putExtra("id_place", place.id_place);
                    i.putExtra("added_email", place.added_email);
                    i.putExtra("url", place.url);
                    i.putExtra("phone", place.phone);
                    i.putExtra("title", place.title);
                    i.putExtra("address", place.address);
                    i.putExtra("summary", place.summary);
                    i.putExtra("used_expired", place.used_expired);
                    i.putExtra("date_expired", place.date_expired);
                    i.putExtra("contact_email", place.contact_email);
                    i.putExtra("lat", place.lat);
                    i.putExtra("lng", place.lng);

                    ((Activity) ctx).startActivityForResult(i,
                            MainActivity.REQUEST_EDIT_PLACE);
                }
            });
        } else {
            ivEdit.setVisibility(View.GONE);
            ibBroadcast.setVisibility(View.GONE);
        }

        // Hides the broadcast button after either branch, so it is never shown.
        ibBroadcast.setVisibility(View.GONE);
    }

}
