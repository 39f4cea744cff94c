package com.solnotra.superloc;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.FeatureInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.solnotra.placesserver.PlacesServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;

import java.io.FileReader;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;

/**
 * A device as the user has it after the first settings: signed in as budi@example.com, standing
 * at the National Monument, with Play services and OpenGL ES 2, and the places server stand-in
 * reached over HTTPS through the proxy settings. The JDK's own TLS serves both ends, so
 * Robolectric's Conscrypt is left out.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public abstract class DeviceTest {
    static final String EMAIL = "budi@example.com";
    PlacesServer server;
    Application app;
    SharedPreferences prefs;

    @Before
    public void setUpDevice() throws Exception {
        server = new PlacesServer(0, new FileReader("stubs/server/places.json"));
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(server.port()));
        HttpsURLConnection.setDefaultSSLSocketFactory(PlacesServer.sslContext().getSocketFactory());
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        prefs.edit().putInt(FirstActivity.PREFS_FIRST_TIME, 0).putString(FirstActivity.PREFS_EMAIL, EMAIL)
                .putString(FirstActivity.PREFS_NICKNAME, "budi").putInt(FirstActivity.PREFS_RADIUS, 20)
                .putBoolean(FirstActivity.PREFS_GCM_ALLOW, false).commit();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.GET_ACCOUNTS);
        PackageInfo gms = new PackageInfo();
        gms.packageName = "com.google.android.gms";
        gms.applicationInfo = new ApplicationInfo();
        gms.applicationInfo.packageName = gms.packageName;
        gms.applicationInfo.enabled = true;
        shadowOf(app.getPackageManager()).installPackage(gms);
        FeatureInfo gl = new FeatureInfo();
        gl.reqGlEsVersion = 0x20000;
        shadowOf(app.getPackageManager()).addSystemAvailableFeature(gl);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(-6.1754);
        here.setLongitude(106.8272);
        here.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
    }

    /**
     * Lets the app's requests still under way (Retrofit names their threads after the path) hand
     * their answers to this test's main thread, not to the next test's.
     */
    @After
    public void stopServer() throws Exception {
        waitFor(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().startsWith("Retrofit-/")));
        Thread.sleep(50);
        shadowOf(Looper.getMainLooper()).idle();
        server.stop();
    }

    int rows(String table) {
        Cursor c = new DBHelper(app).getReadableDatabase().rawQuery("select * from " + table, null);
        int n = c.getCount();
        c.close();
        return n;
    }

    /** Runs the main thread until done holds, while the app's requests are answered. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }
}
