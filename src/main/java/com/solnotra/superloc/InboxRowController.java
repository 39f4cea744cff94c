/*
 * View holder for one inbox row. bindModel copies a Place into the text views and shows the call
 * and email buttons only when there is a phone number or address. onClick branches on the view id
 * to compose an email, open the dialer, share a text, open Google Maps, or delete the row. A
 * delete must be confirmed. It then removes the row from the inbox table and posts a FavoriteEvent
 * so the list can drop the same position.
 */
package com.solnotra.superloc;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import de.greenrobot.event.EventBus;

public class InboxRowController extends RecyclerView.ViewHolder implements View.OnClickListener {
    TextView tvTitle, tvAddress, tvSummary, tvWeb, tvDistance;
    ImageButton btnCall, btnShare, btnMap, btnContactEmail, ivRemove;
    /**
     * The Context from the adapter, used to build dialogs, read preferences and start activities.
     */
    Context ctx;
    private SQLiteDatabase db;
    /**
     * The model from the most recent bindModel call. Click handlers read it, so a click acts on
     * whatever row the holder currently shows.
     */
    Place place;
    private SharedPreferences prefs;
    private String userEmail;

    public InboxRowController(View row, Context ctx) {
        super(row);
        tvTitle=(TextView) row.findViewById(R.id.textViewTitle);
        tvAddress=(TextView) row.findViewById(R.id.textViewAddress);
        tvSummary=(TextView) row.findViewById(R.id.textViewSummary);
        tvWeb=(TextView) row.findViewById(R.id.textViewWeb);
        tvDistance=(TextView) row.findViewById(R.id.textViewDistance);
        btnCall=(ImageButton) row.findViewById(R.id.buttonCall);
        btnShare=(ImageButton) row.findViewById(R.id.buttonShare);
        btnMap=(ImageButton) row.findViewById(R.id.buttonMap);
        btnContactEmail=(ImageButton) row.findViewById(R.id.buttonEmail);
        ivRemove=(ImageButton) row.findViewById(R.id.ivDelete);
        this.ctx=ctx;
        // Each holder opens its own writable database handle, which the delete action uses.
        db= new DBHelper(ctx).getWritableDatabase();
        // Share, map and delete always get this listener. Call and email are wired only in
        // bindModel, and only when they have data.
        btnShare.setOnClickListener(this);
        btnMap.setOnClickListener(this);
        ivRemove.setOnClickListener(this);
        prefs=PreferenceManager.getDefaultSharedPreferences(this.ctx);
        userEmail=prefs.getString(FirstActivity.PREFS_EMAIL,"");
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.buttonEmail:
                Intent intent=new Intent(Intent.ACTION_SEND);
                intent.putExtra(Intent.EXTRA_EMAIL, new String[]{place.contact_email});
                intent.putExtra(Intent.EXTRA_SUBJECT, place.title);
                intent.putExtra(Intent.EXTRA_TEXT, "Mohon infonya");
                // The message/rfc822 type limits the chooser to apps that handle email.
                intent.setType("message/rfc822");
                ctx.startActivity(Intent.createChooser(intent, "Choose an Email client :"));
                break;
            case R.id.buttonCall:
                intent=new Intent(Intent.ACTION_DIAL);
                // ACTION_DIAL opens the dialer with the number filled in and does not place the
                // call itself.
                intent.setData(Uri.parse("tel:"+place.phone));
                ctx.startActivity(intent);
                break;
            case R.id.buttonShare:
                intent=new Intent(Intent.ACTION_SEND).setType("text/plain");
                intent.putExtra(Intent.EXTRA_SUBJECT, place.title);
                // The shared text joins the summary, a location label, a maps link and the web
                // address. For lat -6.2 and lng 106.8 the link ends in "?q=-6.2,106.8".
                intent.putExtra(
                        Intent.EXTRA_TEXT,
                        place.summary + "\n\n"+ctx.getString(R.string.location)+"http://maps.google.com/maps?q="+String.valueOf(place.lat)+","+String.valueOf(place.lng)+"\n\nWeb: "+place.url
                );
                ctx.startActivity(Intent.createChooser(intent,"Share a Message via"));
                break;
            case R.id.buttonMap:
                // Create a Uri from an intent string. Use the result to create an Intent.
                Uri gmmIntentUri=Uri.parse("geo:0,0?q="+String.valueOf(place.lat)+","+String.valueOf(place.lng));

                // Create an Intent from gmmIntentUri. Set the action to ACTION_VIEW
                Intent mapIntent=new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                // Make the Intent explicit by setting the Google Maps package
                mapIntent.setPackage("com.google.android.apps.maps");

                // Attempt to start an activity that can handle the Intent
                if (mapIntent.resolveActivity(ctx.getPackageManager()) != null) {
                    // resolveActivity returns null when no app in the Maps package can handle the
                    // intent; in that case the tap does nothing.
                    ctx.startActivity(mapIntent);
                }
                break;
            case R.id.ivDelete:
                new AlertDialog.Builder(ctx).setTitle("Konfirmasi")
                            .setMessage("Yakin akan menghapus: "+place.title+" ?")
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // id_place is an int, so concatenating it produces a plain
                                    // numeric literal in the SQL.
                                    String sql="delete from inbox where id_inbox="+String.valueOf(place.id_place);
                                    db.execSQL(sql);

                                    // Post Event
                                    FavoriteEvent favoriteEvent=new FavoriteEvent();
                                    // The position is read when the user confirms, not when the
                                    // dialog opened, so it reflects the list as it is at that
                                    // moment.
                                    favoriteEvent.rowPosition=getAdapterPosition();
                                    favoriteEvent.mode=1;
                                    // InboxFragment receives this event on the main thread and
                                    // removes the same index from its list.
                                    EventBus.getDefault().post(favoriteEvent);

                                    Toast.makeText(ctx, "Pesan sudah di hapus", Toast.LENGTH_LONG).show();
                                }
                            })
                            .setNegativeButton(android.R.string.cancel, null)
                            .create()
                            .show();
                break;

        }
    }

    void bindModel(Place place){
        this.place=place;
        tvTitle.setText(place.title);
        tvAddress.setText(place.address);
        tvSummary.setText(place.summary);
        // Only a null url hides the web field; an empty string still shows it.
        if (place.url==null) {
            tvWeb.setVisibility(View.GONE);
        } else {
            tvWeb.setText(place.url);
            tvWeb.setVisibility(View.VISIBLE);
        }
        // Distance is printed with three decimals, so 1.23456 becomes "1.235 km". The default
        // locale can put a comma in place of the dot.
        tvDistance.setText(String.format("%.3f", place.distance)+" km");
        // A null or empty phone hides the call button, so ACTION_DIAL never runs without a number.
        if (place.phone==null||place.phone.equalsIgnoreCase("")) {
            btnCall.setVisibility(View.GONE);
        } else {
            btnCall.setVisibility(View.VISIBLE);
            btnCall.setOnClickListener(this);
        }

        // The email button follows the same rule as the call button; a null or empty contact
        // address hides it.
        if (place.contact_email==null||place.contact_email.equalsIgnoreCase("")) {
            btnContactEmail.setVisibility(View.GONE);
        } else {
            btnContactEmail.setOnClickListener(this);
            btnContactEmail.setVisibility(View.VISIBLE);
        }
    }
}
