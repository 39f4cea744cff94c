/*
 * Settings screen, which is also shown on first run. It fills its fields from default
 * SharedPreferences, asks for GET_ACCOUNTS before listing the device's Google accounts in a
 * spinner, and derives a nickname from the chosen address. On OK it checks the inputs and saves
 * every preference. It then either starts MainActivity (first run) or returns RESULT_OK to its
 * caller. A banner ad follows the activity lifecycle, and an analytics screen view is sent on
 * every resume.
 */
package com.solnotra.superloc;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class FirstActivity extends AppCompatActivity implements View.OnClickListener, AdapterView.OnItemSelectedListener {
    /**
     * Keys into the default SharedPreferences. They are public because other classes read them;
     * InboxRowController reads PREFS_EMAIL, for example.
     */
    public static final String PREFS_FIRST_TIME ="firsttime";
    public static final String PREFS_RADIUS ="radius";
    public static final String PREFS_GCM_ALLOW ="gcm_allow";
    public static final String PREFS_NICKNAME ="nickname";
    public static final String PREFS_EMAIL ="email";

    EditText etName, etRadius; Spinner spEmail; Button btnOk;
    SharedPreferences prefs;

    /**
     * The email from the last save, or an empty string if nothing has been saved. It is only used
     * to preselect the spinner.
     */
    private String savedEmail; //ini yg di save sebelumnya
    /**
     * Request code that onRequestPermissionsResult matches to recognise the GET_ACCOUNTS request.
     */
    private final int RESULT_PERMS_ACCOUNT_MANAGER=50;
    private AdView adView=null;
    private CheckBox cbGcm=null;
    /**
     * The spinner position the nickname was last taken for; the first layout reports it again.
     */
    private int emailPosition;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.first_activity);

        // Obtain the shared Tracker instance.
        AnalyticsApplication application = (AnalyticsApplication) getApplication();
        // mTracker has to be set here, because onResume, which always runs after onCreate, sends a
        // hit through it.
        mTracker = application.getDefaultTracker();
        etName=(EditText) findViewById(R.id.editTextName);
        etRadius=(EditText) findViewById(R.id.editTextRadius);
        spEmail=(Spinner) findViewById(R.id.spinnerEmail);
        cbGcm=(CheckBox) findViewById(R.id.checkBoxGcm);
        btnOk=(Button) findViewById(R.id.buttonOk);
        btnOk.setOnClickListener(this);
        prefs= PreferenceManager.getDefaultSharedPreferences(this);
        etName.setText(prefs.getString(PREFS_NICKNAME, ""));
        cbGcm.setChecked(prefs.getBoolean(PREFS_GCM_ALLOW, true));
        // Radius defaults to 20 when none has been stored.
        etRadius.setText(String.valueOf(prefs.getInt(PREFS_RADIUS,20)));

        savedEmail=prefs.getString(PREFS_EMAIL, "");

        // The account list is only built once the permission is held. Otherwise the answer arrives
        // in onRequestPermissionsResult, which calls getAccountNames() if access was granted.
        if( ActivityCompat.checkSelfPermission(this, android.Manifest.permission.GET_ACCOUNTS)!= (PackageManager.PERMISSION_GRANTED)) {
            ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.GET_ACCOUNTS},RESULT_PERMS_ACCOUNT_MANAGER);
        } else {
            getAccountNames();
        }

        setTitle(getString(R.string.settings));

        adView= (AdView) findViewById(R.id.adView);
        // The emulator and the one listed device ID receive test ads instead of live ones.
        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
                .addTestDevice("TEST_DEVICE_ID")
                .build();
        adView.loadAd(adRequest);
    }

    public void getAccountNames(){
        String[] arrAcc=getAccountNames(this);
        if (arrAcc.length>0) {
            ArrayAdapter<String> aa=new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, arrAcc);
            aa.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spEmail.setAdapter(aa);
            if (!savedEmail.equalsIgnoreCase("")) {
                int position=aa.getPosition(savedEmail);
                spEmail.setSelection(position, true);
            }

            if (etName.getText().toString().equalsIgnoreCase("")) { //ambil dari google account jika masih kosong
                etName.setText(spEmail.getSelectedItem().toString().split("@")[0]);
            }
            Log.d(getClass().getSimpleName(), "2: "+etName.getText().toString());
        } else {
            Toast.makeText(this, getString(R.string.dont_have_email), Toast.LENGTH_LONG).show();
            startAddGoogleAccountIntent(this); //open turn on google account intent
            finish();
        }
        // The listener is attached after the spinner is filled, and a selection of another address
        // replaces the nickname.
        emailPosition=spEmail.getSelectedItemPosition();
        spEmail.setOnItemSelectedListener(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Denial ends in a toast and finish() whether or not the rationale check is true, so both
        // branches behave the same.
        switch(requestCode) {
            case RESULT_PERMS_ACCOUNT_MANAGER:
                if( ActivityCompat.checkSelfPermission(this, android.Manifest.permission.GET_ACCOUNTS )== PackageManager.PERMISSION_GRANTED) {
                    getAccountNames();
                } else {
                    if (!shouldShowAccountManagerRationale()) {
                        Toast.makeText(this, getString(R.string.give_access_user_account), Toast.LENGTH_LONG).show();
                        finish();
                    } else {
                        Toast.makeText(this, getString(R.string.give_access_user_account), Toast.LENGTH_LONG).show();
                        finish();
                    }
                }
                break;
        }
    }

    /**
     * True when the user has denied the permission before without choosing never to be asked
     * again.
     */
    private boolean shouldShowAccountManagerRationale() {
        // Should we show an explanation?
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.GET_ACCOUNTS)) {
            return true;
        }
        return false;
    }

    private void alert(String msg) {
        AlertDialog.Builder builder=new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.info))
                .setMessage(msg)
                .setNeutralButton(android.R.string.ok, null)
                .create()
                .show();
    }

    @Override
    public void onClick(View v) {
        // An empty radius field, or one too long for an int, is refused. Only the upper bound of
        // 100 is checked, so 0 or a negative number is accepted.
        int radius;
        try {
            radius=Integer.valueOf(etRadius.getText().toString());
        } catch (NumberFormatException e) {
            Toast.makeText(this, getString(R.string.radius_number), Toast.LENGTH_LONG).show();
            return;
        }
        if (radius>100) {
            Toast.makeText(this, getString(R.string.radius_max), Toast.LENGTH_LONG).show();
        } else {
            // A nickname needs at least 5 characters; "abcd" is rejected and "abcde" is accepted.
            if (etName.getText().toString().length()< 5) {
                Toast.makeText(this, getString(R.string.nickname_min), Toast.LENGTH_LONG).show();
            } else {
                // firstTime is read before the same key is set to 0 below. The default of 1 means
                // settings have never been saved.
                int firstTime=prefs.getInt(PREFS_FIRST_TIME, 1);
                SharedPreferences.Editor edit=prefs.edit();
                edit.putInt(PREFS_RADIUS, radius);
                Log.d(getClass().getSimpleName(), "3:"+etName.getText().toString());
                edit.putString(PREFS_NICKNAME, etName.getText().toString());
                edit.putString(PREFS_EMAIL, spEmail.getSelectedItem().toString());
                edit.putInt(PREFS_FIRST_TIME, 0);
                edit.putBoolean(PREFS_GCM_ALLOW, cbGcm.isChecked());
                // apply() writes to disk in the background. The in-memory values are visible at
                // once to anything started next.
                edit.apply();
                // On first run there is no caller waiting for a result, so MainActivity is
                // started. CLEAR_TOP|SINGLE_TOP reuses an existing instance instead of stacking a
                // new one. Later visits report RESULT_OK instead.
                if (firstTime==1) {
                    Intent intent =new Intent(this, MainActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(intent);
                } else {
                    setResult(RESULT_OK);
                }
                finish();
            }
        }
    }

    /**
     * Returns the names of all accounts of type "com.google"; the array is empty when there are
     * none.
     */
    public static String[] getAccountNames(Context context) {
        AccountManager accountManager=AccountManager.get(context);
        Account[] accounts=accountManager.getAccountsByType("com.google");
        String[] names=new String[accounts.length];
        for (int i=0; i<names.length; i++) {
            names[i]=accounts[i].name;
        }
        return(names);
    }

    public static void startAddGoogleAccountIntent(Context context) {
        // FLAG_ACTIVITY_NEW_TASK is set because the given Context need not be an Activity.
        Intent addAccountIntent=new Intent(Settings.ACTION_ADD_ACCOUNT).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(addAccountIntent);
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Choosing another address overwrites whatever nickname was typed with its local part.
        if (position==emailPosition) return;
        emailPosition=position;
        etName.setText(spEmail.getSelectedItem().toString().split("@")[0]);
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        Log.d(getClass().getSimpleName(), "5:"+etName.getText().toString());
    }

    @Override
    public void onStop() {
        // The ad is paused in onStop, resumed in onResume and destroyed in onDestroy, so it
        // follows the activity's visibility.
        if(adView!=null) {
            adView.pause();
        }
        super.onStop();
    }

    @Override
    public void onDestroy() {
        if(adView!=null) {
            adView.destroy();
        }
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        if(adView!=null) {
            adView.resume();
        }
        // Each resume records one screen view named after this class.
        mTracker.setScreenName(getClass().getSimpleName());
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    private Tracker mTracker;
}
