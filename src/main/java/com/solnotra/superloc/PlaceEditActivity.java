/*
 * Edits one place, either adding a new one or updating or deleting an existing one, and reports
 * the outcome to the calling activity. onCreate fills the form from intent extras and reads the
 * user's e-mail and nickname from shared preferences. submitPlace checks the form, locks the
 * buttons and posts a Place through Retrofit with the activity itself as the callback. success
 * hands a result intent back and closes the screen, while failure unlocks the form. Two helper
 * screens return through onActivityResult: a full editor for the summary and a map that picks the
 * coordinates and address. The expiry date lives in dateAndTime and is shown on btnExpiredDate as
 * yyyy-MM-dd. The text on that button is the value that gets sent.
 */
package com.solnotra.superloc;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBarActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class PlaceEditActivity extends ActionBarActivity implements View.OnClickListener, retrofit.Callback<PlaceResponse> {
    // 1 adds a place, -1 deletes it, anything else updates it
    private int mode;
    private EditText etTitle;
    private EditText etAddress;
    private EditText etSummary;
    private EditText etPhone;
    private EditText etWeb;
    private EditText etContactEmail;
    private TextView tvLat;
    private TextView tvLng;
    private Button btnOk;
    private Button btnCancel;
    private Button btnDelete;
    private String email;
    private String nickname;
    private ProgressBar progressBar;
    private AdView adView = null;
    private int idPlace;
    private String addedEmail;
    private String url;
    private String phone;
    private String title;
    private String address;
    private String summary;
    private int usedExpired;
    /**
     * Never null after onCreate, which turns a missing extra into "".
     */
    private String dateExpired;
    private CheckBox cbExpiredDate;
    private Button btnExpiredDate;
    /**
     * Holds the chosen expiry day. It starts at the current time, is overwritten by a parsed
     * date_expired, and is changed by the date picker.
     */
    private Calendar dateAndTime;
    private Tracker mTracker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.place_edit_activity);
        AnalyticsApplication application = (AnalyticsApplication) getApplication();
        mTracker = application.getDefaultTracker();

        // A missing extra gives 0, which takes the update path.
        mode = getIntent().getIntExtra("mode", 0);
        idPlace = getIntent().getIntExtra("id_place", 0);
        addedEmail = getIntent().getStringExtra("added_email");
        url = getIntent().getStringExtra("url");
        phone = getIntent().getStringExtra("phone");
        title = getIntent().getStringExtra("title");
        address = getIntent().getStringExtra("address");
        summary = getIntent().getStringExtra("summary");
        usedExpired = getIntent().getIntExtra("used_expired", 0);
        dateExpired = (getIntent().getStringExtra("date_expired") == null) ? "" : getIntent().getStringExtra("date_expired");


        etTitle = (EditText) findViewById(R.id.editTextTitle);
        etAddress = (EditText) findViewById(R.id.editTextAddress);
        etSummary = (EditText) findViewById(R.id.editTextSummary);
        etPhone = (EditText) findViewById(R.id.editTextPhoneNumber);
        etWeb = (EditText) findViewById(R.id.editTextUrl);
        etContactEmail = (EditText) findViewById(R.id.editTextContactEmail);
        cbExpiredDate = (CheckBox) findViewById(R.id.checkBox);
        btnExpiredDate = (Button) findViewById(R.id.buttonExpired);
        tvLat = (TextView) findViewById(R.id.textViewLat);
        tvLng = (TextView) findViewById(R.id.textViewLng);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        btnOk = (Button) findViewById(R.id.buttonOk);
        btnDelete = (Button) findViewById(R.id.buttonDelete);
        btnCancel = (Button) findViewById(R.id.buttonCancel);
        // The delete button exists only for an existing place; mode 1 hides it.
        if (mode == 1) {
            btnOk.setText(getString(R.string.add));
            btnDelete.setVisibility(View.GONE);
            setTitle(getString(R.string.add_new_location));
        } else {
            btnOk.setText(getString(R.string.update));
            btnDelete.setVisibility(View.VISIBLE);
            setTitle(getString(R.string.change_info_location));
        }
        etTitle.setText(title);
        etAddress.setText(address);
        etSummary.setText(summary);
        // Touching the summary opens EditTextActivity with the current text instead of editing in
        // place. The result arrives in onActivityResult under EDIT_SUMMARY. Returning true
        // consumes every touch event, so the field itself never takes the input.
        etSummary.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    Intent i = new Intent(PlaceEditActivity.this, EditTextActivity.class);
                    i.putExtra(SolnotraConstants.EDIT_TEXT, etSummary.getText().toString());
                    startActivityForResult(i, SolnotraConstants.EDIT_SUMMARY);
                }
                return true;
            }
        });
        etPhone.setText(phone);
        etWeb.setText(url);
        etContactEmail.setText(getIntent().getStringExtra("contact_email"));
        // Coordinates are stored as text in the TextViews, and submitPlace, showMaps and success
        // parse them back with Double.valueOf.
        tvLat.setText(String.valueOf(getIntent().getDoubleExtra("lat", 0)));
        tvLng.setText(String.valueOf(getIntent().getDoubleExtra("lng", 0)));
        cbExpiredDate.setChecked(usedExpired != 0);
        // The date button is usable only while the expiry box is ticked; onClick keeps the two in
        // step.
        btnExpiredDate.setEnabled(cbExpiredDate.isChecked());

        cbExpiredDate.setOnClickListener(this);
        btnExpiredDate.setOnClickListener(this);
        dateAndTime = Calendar.getInstance();
        // With no stored date, the label shows today's date from Calendar.getInstance().
        if (dateExpired.equalsIgnoreCase("")) {
            updateLabel();
        } else {
            SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            try {
                // If parsing fails, dateAndTime stays at the current time and only the stack trace
                // is printed.
                dateAndTime.setTime(fmt.parse(dateExpired));
            } catch (ParseException e) {
                e.printStackTrace();
            }
            btnExpiredDate.setText(fmt.format(dateAndTime.getTime()));
            // This overwrites the formatted text set just before, so the button shows the received
            // string as it is. The parsed calendar only seeds the date picker.
            btnExpiredDate.setText(dateExpired);

        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Both values default to "" when absent. They are sent with every postPlace call, and the
        // e-mail is returned as added_email.
        email = prefs.getString(FirstActivity.PREFS_EMAIL, "");
        nickname = prefs.getString(FirstActivity.PREFS_NICKNAME, "");

        adView = (AdView)findViewById(R.id.adView);
        // Ads are requested as test ads on the emulator and on the listed test device.
        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
                .addTestDevice("TEST_DEVICE_ID")
                .build();
        adView.loadAd(adRequest);
    }

    /**
     * DatePicker and Calendar both count months from 0, so monthOfYear is stored without any
     * shift.
     */
    DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            dateAndTime.set(Calendar.YEAR, year);
            dateAndTime.set(Calendar.MONTH, monthOfYear);
            dateAndTime.set(Calendar.DAY_OF_MONTH, dayOfMonth);
            updateLabel();
        }
    };

    private void updateLabel() {
        SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        // Formats in the calendar's own time zone, so the printed day is the day that was set.
        fmt.setTimeZone(dateAndTime.getTimeZone());
        btnExpiredDate.setText(fmt.format(dateAndTime.getTime()));
    }


    /**
     * Handles both the OK and the Delete button, telling them apart by view id. The checks run in
     * order, title, then summary, then address, and each needs at least 5 characters. Only the
     * first failure is reported. For example, a 4-character title "Cafe" shows min_title, even for
     * a delete.
     */
    public void submitPlace(View v) {
        if (etTitle.getText().toString().length() < 5) {
            Toast.makeText(this, getString(R.string.min_title), Toast.LENGTH_LONG).show();
        } else if (etSummary.getText().toString().length() < 5) {
            Toast.makeText(this, getString(R.string.min_summary), Toast.LENGTH_LONG).show();
        } else if (etAddress.getText().toString().length() < 5) {
            Toast.makeText(this, getString(R.string.min_address), Toast.LENGTH_LONG).show();
        } else {

            if (v.getId() == R.id.buttonDelete) {
                // Marks the request as a delete. failure restores the original mode if it does not
                // go through.
                mode = -1;
            }
            // The buttons stay disabled until success or failure, so a second tap cannot send a
            // duplicate request.
            progressBar.setVisibility(View.VISIBLE);
            btnOk.setEnabled(false);
            btnCancel.setEnabled(false);
            btnDelete.setEnabled(false);

            RestAdapter restAdapter = new RestAdapter.Builder()
                    .setEndpoint(getString(R.string.url_server)).build();
            restAdapter.setLogLevel(RestAdapter.LogLevel.NONE);
            MyInterface mi = restAdapter.create(MyInterface.class);
            Place place = new Place();
            place.id_place = idPlace;
            place.title = etTitle.getText().toString();
            place.address = etAddress.getText().toString();
            place.summary = etSummary.getText().toString();
            place.phone = etPhone.getText().toString();
            place.contact_email = etContactEmail.getText().toString();
            place.url = etWeb.getText().toString();
            place.lat = Double.valueOf(tvLat.getText().toString());
            place.lng = Double.valueOf(tvLng.getText().toString());
            // The date below is sent even when the box is unticked; used_expired 0 tells the
            // server to ignore it.
            place.used_expired = cbExpiredDate.isChecked() ? 1 : 0;
            place.date_expired = btnExpiredDate.getText().toString();
            // The activity is the callback, so the reply lands in success or failure.
            mi.postPlace(mode, email, nickname, place, this);
        }
    }

    public void showCancel(View v) {
        finish();
    }

    public void showMaps(View v) {
        Intent intent = new Intent(this, PlaceEditMapsActivity.class);
        intent.putExtra("lat", Double.valueOf(tvLat.getText().toString()));
        intent.putExtra("lng", Double.valueOf(tvLng.getText().toString()));
        intent.putExtra("title", etTitle.getText().toString());
        // The request code 1339 is matched in onActivityResult to take the map's result.
        startActivityForResult(intent, 1339);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A map result replaces the coordinates and the address. A cancelled map leaves the form
        // as it was.
        if (requestCode == 1339 && resultCode == Activity.RESULT_OK) {
            tvLat.setText(String.valueOf(data.getDoubleExtra("lat", 0)));
            tvLng.setText(String.valueOf(data.getDoubleExtra("lng", 0)));
            etAddress.setText(data.getStringExtra("address"));
        }
        if (resultCode == Activity.RESULT_OK && requestCode == SolnotraConstants.EDIT_SUMMARY) {
            etSummary.setText(data.getStringExtra(SolnotraConstants.EDIT_TEXT));
        }
    }

    @Override
    public void onStop() {
        // The null checks guard the ad lifecycle calls; adView is assigned in onCreate.
        if (adView != null) {
            adView.pause();
        }
        super.onStop();
    }

    @Override
    public void onDestroy() {
        if (adView != null) {
            adView.destroy();
        }
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (adView != null) {
            adView.resume();
        }
        // Records a screen view for this activity each time it resumes.
        mTracker.setScreenName(getClass().getSimpleName());
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.checkBox:
                btnExpiredDate.setEnabled(cbExpiredDate.isChecked());
                break;
            case R.id.buttonExpired:
                // The picker opens on the day held in dateAndTime, and dateSetListener writes the
                // choice back.
                new DatePickerDialog(this, dateSetListener,
                        dateAndTime.get(Calendar.YEAR), dateAndTime.get(Calendar.MONTH), dateAndTime.get(Calendar.DAY_OF_MONTH)).show();
                break;
        }
    }

    @Override
    public void success(PlaceResponse placeResponse, Response response) {
        Intent result = new Intent();
        // For an add, the caller receives the server's status and message. For updates and
        // deletes, it receives the values from the form, so the caller can show the changes
        // without loading them again. The server status is not checked on this path.
        if (mode == 1) {
            result.putExtra("status", placeResponse.status);
            result.putExtra("msg", placeResponse.msg);
        } else {
            result.putExtra("id_place", idPlace);
            result.putExtra("lat", Double.valueOf(tvLat.getText().toString()));
            result.putExtra("lng", Double.valueOf(tvLng.getText().toString()));
            result.putExtra("url", etWeb.getText().toString());
            result.putExtra("phone", etPhone.getText().toString());
            result.putExtra("added_email", email);
            result.putExtra("title", etTitle.getText().toString());
            result.putExtra("address", etAddress.getText().toString());
            result.putExtra("summary", etSummary.getText().toString());
            result.putExtra("used_expired", cbExpiredDate.isChecked() ? 1 : 0);
            result.putExtra("date_expired", btnExpiredDate.getText().toString());
        }
        setResult(Activity.RESULT_OK, result);
        finish();
    }

    @Override
    public void failure(RetrofitError error) {
        // A failed delete must not turn the next update into a delete.
        mode = getIntent().getIntExtra("mode", 0);
        // Restores the form to its state before submitPlace, so the user can retry.
        progressBar.setVisibility(View.GONE);
        btnOk.setEnabled(true);
        btnCancel.setEnabled(true);
        btnDelete.setEnabled(true);
        Toast.makeText(this,
                error.getMessage() == null ? "Retrofit Error" : error.getMessage(),
                Toast.LENGTH_LONG).show();
    }

}
