/*
 * Map of the points of interest of one kind: it takes "lat", "lng" and "type" (a Places type)
 * extras, asks the Places nearby search for that type within the user's radius and marks each
 * result with its name and vicinity.
 */
package com.solnotra.superloc;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Locale;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class PoiMapActivity extends AbstractMapActivity implements OnMapReadyCallback, Callback<JsonObject> {
    private GoogleMap map;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.map_activity);
        setTitle(getIntent().getStringExtra("type"));
        if (checkPlayServices()) {
            ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(this);
        }
    }

    @Override
    public void onMapReady(GoogleMap map) {
        this.map = map;
        double lat = getIntent().getDoubleExtra("lat", 0);
        double lng = getIntent().getDoubleExtra("lng", 0);
        map.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(lat, lng)));
        map.animateCamera(CameraUpdateFactory.zoomTo(14));
        // The radius setting is in km; the Places search takes metres.
        int radius = PreferenceManager.getDefaultSharedPreferences(this).getInt(FirstActivity.PREFS_RADIUS, 20) * 1000;
        MyInterface mi = new RestAdapter.Builder().setEndpoint(getString(R.string.places_endpoint)).build()
                .create(MyInterface.class);
        mi.poiSearchType(lat + "," + lng, radius, getIntent().getStringExtra("type"),
                Locale.getDefault().getLanguage(), getString(R.string.places_api_key), this);
    }

    @Override
    public void success(JsonObject json, Response response) {
        String status = json.get("status").getAsString();
        if (!status.equals("OK")) {
            Toast.makeText(this, status.equals("ZERO_RESULTS") ? getString(R.string.no_poi_found) : status, Toast.LENGTH_LONG).show();
            return;
        }
        for (JsonElement element : json.getAsJsonArray("results")) {
            JsonObject result = element.getAsJsonObject();
            JsonObject location = result.getAsJsonObject("geometry").getAsJsonObject("location");
            map.addMarker(new MarkerOptions()
                    .position(new LatLng(location.get("lat").getAsDouble(), location.get("lng").getAsDouble()))
                    .title(result.get("name").getAsString())
                    .snippet(result.get("vicinity").getAsString()));
        }
    }

    @Override
    public void failure(RetrofitError error) {
        Toast.makeText(this, error.getMessage() == null ? "Retrofit Error" : error.getMessage(), Toast.LENGTH_LONG).show();
    }
}
