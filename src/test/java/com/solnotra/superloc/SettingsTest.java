/*
 * Tests the settings screen FirstActivity. The open helper clears the saved nickname and adds two
 * Google accounts before building the screen, and ok fills radius and nickname and then presses
 * ok. The tests check the nickname taken from the chosen account, the radius and nickname limits,
 * what is saved to prefs, the screen view logged under Tracker, the first-run start of the main
 * screen, and the account permission flow.
 */
package com.solnotra.superloc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** The settings screen, and the screen view it sends. */
public class SettingsTest extends DeviceTest {
    /**
     * With no saved nickname, the name field is filled from the selected account, and EMAIL is the
     * second account added.
     */
    FirstActivity open() {
        prefs.edit().remove(FirstActivity.PREFS_NICKNAME).commit();
        shadowOf(AccountManager.get(app)).addAccount(new Account("sari.dewi@example.com", "com.google"));
        shadowOf(AccountManager.get(app)).addAccount(new Account(EMAIL, "com.google"));
        return Robolectric.buildActivity(FirstActivity.class).setup().get();
    }

    /**
     * Sets both fields and clicks ok. The outcome is read from the toast, from prefs or from
     * whether the screen finishes.
     */
    static void ok(FirstActivity first, String radius, String nickname) {
        ((EditText) first.findViewById(R.id.editTextRadius)).setText(radius);
        ((EditText) first.findViewById(R.id.editTextName)).setText(nickname);
        first.findViewById(R.id.buttonOk).performClick();
    }

    /**
     * A radius of 101 is rejected and 100 is accepted, so 100 is the maximum. The nickname budi (4
     * letters) is too short, while budiman (7) passes. Valid input saves both values, sets
     * RESULT_OK and finishes.
     */
    @Test
    public void settingsAreCheckedAndSavedThenReturnOk() {
        FirstActivity first = open();
        assertEquals(EMAIL, ((Spinner) first.findViewById(R.id.spinnerEmail)).getSelectedItem());
        assertEquals("budi", ((TextView) first.findViewById(R.id.editTextName)).getText().toString());
        assertTrue(ShadowLog.getLogsForTag("Tracker").stream().anyMatch(l -> l.msg.contains("&cd=FirstActivity")));

        ok(first, "101", "budiman");
        assertEquals(app.getString(R.string.radius_max), ShadowToast.getTextOfLatestToast());
        ok(first, "100", "budi");
        assertEquals(app.getString(R.string.nickname_min), ShadowToast.getTextOfLatestToast());
        ok(first, "100", "budiman");
        assertEquals(100, prefs.getInt(FirstActivity.PREFS_RADIUS, 0));
        assertEquals("budiman", prefs.getString(FirstActivity.PREFS_NICKNAME, ""));
        assertEquals(Activity.RESULT_OK, shadowOf(first).getResultCode());
        assertTrue(first.isFinishing());
    }

    /**
     * A saved nickname is shown even though the saved email differs from both accounts. Selecting
     * the second spinner item replaces it with budi. An empty radius gives radius_number and
     * leaves the screen open.
     */
    @Test
    public void aSavedNicknameStaysUntilAnotherAccountIsChosen() {
        shadowOf(AccountManager.get(app)).addAccount(new Account("sari.dewi@example.com", "com.google"));
        shadowOf(AccountManager.get(app)).addAccount(new Account(EMAIL, "com.google"));
        prefs.edit().putString(FirstActivity.PREFS_NICKNAME, "Pak Budi").putString(FirstActivity.PREFS_EMAIL, "budi@old.example").commit();
        FirstActivity first = Robolectric.buildActivity(FirstActivity.class).setup().get();
        // Runs the spinner selection callback posted during setup before the name field is read.
        shadowOf(Looper.getMainLooper()).idle();
        TextView name = (TextView) first.findViewById(R.id.editTextName);
        assertEquals("Pak Budi", name.getText().toString());
        ((Spinner) first.findViewById(R.id.spinnerEmail)).setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("budi", name.getText().toString());

        ok(first, "", "budiman");
        assertEquals(app.getString(R.string.radius_number), ShadowToast.getTextOfLatestToast());
        assertFalse(first.isFinishing());
    }

    /**
     * With the first-time flag removed, valid input stores 0 under PREFS_FIRST_TIME and starts
     * MainActivity. The intent's flags are exactly CLEAR_TOP and SINGLE_TOP.
     */
    @Test
    public void firstRunSettingsOpenTheMainScreen() {
        prefs.edit().remove(FirstActivity.PREFS_FIRST_TIME).commit();
        FirstActivity first = open();
        ok(first, "20", "budiman");
        // The default of 1 makes this fail unless 0 was really written.
        assertEquals(0, prefs.getInt(FirstActivity.PREFS_FIRST_TIME, 1));
        Intent main = shadowOf(first).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP, main.getFlags());
    }

    /**
     * With GET_ACCOUNTS denied, the screen requests it with code 50. A denied answer toasts
     * give_access_user_account and finishes. A second screen then receives a grant. No accounts
     * were added in this test, so it toasts dont_have_email, opens the add-account settings action
     * and finishes.
     */
    @Test
    public void accountsAreAskedForAndWithoutOneTheScreenCloses() {
        shadowOf(app).denyPermissions(Manifest.permission.GET_ACCOUNTS);
        FirstActivity first = Robolectric.buildActivity(FirstActivity.class).setup().get();
        assertEquals(50, shadowOf(first).getLastRequestedPermission().requestCode);
        first.onRequestPermissionsResult(50, new String[]{Manifest.permission.GET_ACCOUNTS}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(app.getString(R.string.give_access_user_account), ShadowToast.getTextOfLatestToast());
        assertTrue(first.isFinishing());

        first = Robolectric.buildActivity(FirstActivity.class).setup().get();
        shadowOf(app).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        first.onRequestPermissionsResult(50, new String[]{Manifest.permission.GET_ACCOUNTS}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(app.getString(R.string.dont_have_email), ShadowToast.getTextOfLatestToast());
        assertEquals(Settings.ACTION_ADD_ACCOUNT, shadowOf(first).getNextStartedActivity().getAction());
        assertTrue(first.isFinishing());
    }
}
