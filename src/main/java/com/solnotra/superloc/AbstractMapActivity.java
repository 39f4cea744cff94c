/*
 * Base activity for the map screens. It adds an options menu whose legal item opens
 * LegalNoticesActivity. checkPlayServices first asks GoogleApiAvailability whether Play services
 * can be used, then reads the device's OpenGL ES major version from the system feature list and
 * finishes the activity when it is below 2. ErrorDialogFragment carries a Play services status
 * code in its arguments, builds the matching error dialog from it, and finishes its host activity
 * when that dialog is dismissed.
 */
package com.solnotra.superloc;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.FeatureInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GooglePlayServicesUtil;

public class AbstractMapActivity extends AppCompatActivity {
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.actions_edit_maps, menu);
        return(super.onCreateOptionsMenu(menu));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId()==R.id.legal) {
            startActivity(new Intent(this, LegalNoticesActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * A Play services failure shows one of two toasts, depending on whether the user can resolve
     * it, and returns false. On success, a device reporting OpenGL ES below 2 gets a toast and
     * finish() is called, yet the method still returns true, so a caller sees the same result
     * either way.
     */
    protected boolean checkPlayServices()
    {
        GoogleApiAvailability api= GoogleApiAvailability.getInstance();
        int status= api.isGooglePlayServicesAvailable(this);
        if (status!= ConnectionResult.SUCCESS) {
            if (api.isUserResolvableError(status)) {
                Toast.makeText(this, R.string.you_have_to_activate_google_play,Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(this,"Maaf, Perangkat Anda tidak didukung",Toast.LENGTH_LONG).show();
            }
            return false;
        }
        else {
            int version=getVersionFromPackageManager(this);
            if (version<2) {
                Toast.makeText(this,R.string.no_maps,Toast.LENGTH_LONG).show();
                finish();
            }
            return(true);
        }
    }

    /**
     * Android reports the OpenGL ES level as the system feature whose name is null. The method
     * returns the major version of the first such entry. It falls back to 1 when that entry has no
     * version, when there is no such entry, or when the feature array is null or empty.
     */
    private static int getVersionFromPackageManager(Context ctxt) {
        PackageManager pm=ctxt.getPackageManager();
        FeatureInfo[] features=pm.getSystemAvailableFeatures();

        if (features!=null) {
            if (features.length>0) {
                for (FeatureInfo fi : features) {
                    if (fi.name==null) {
                        if(fi.reqGlEsVersion!= FeatureInfo.GL_ES_VERSION_UNDEFINED) {
                            return(getMajorVersion(fi.reqGlEsVersion));
                        }
                        else {
                            return(1); // Lack of property means OpenGL ES version 1
                        }
                    }
                }
            }
        }

        return(1);
    }

    private static int getMajorVersion(int glEsVersion) {
        // The major version sits in the upper 16 bits and the minor version in the lower 16. For
        // example, 0x00030001 masks to 0x00030000 and shifts to 3.
        return((glEsVersion & 0xffff0000) >> 16);
    }

    public static class ErrorDialogFragment extends DialogFragment {
        static final String ARG_STATUS="status";

        /**
         * The status travels in the arguments Bundle rather than a field, so it is still there
         * when the system recreates the fragment.
         */
        static ErrorDialogFragment newInstance(int status) {
            Bundle args=new Bundle();
            args.putInt(ARG_STATUS, status);
            ErrorDialogFragment result=new ErrorDialogFragment();
            result.setArguments(args);
            return(result);
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Request code 0 is passed, so any result the dialog produces is not told apart from
            // other requests.
            return GooglePlayServicesUtil.getErrorDialog(getArguments().getInt(ARG_STATUS), getActivity(), 0);
        }

        @Override
        public void onDismiss(DialogInterface dlg) {
            // The fragment can already be detached when the dialog is dismissed; without this
            // check getActivity() would be null.
            if (getActivity()!=null) {
                getActivity().finish();
            }
        }
    }
}
