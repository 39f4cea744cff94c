/*
 * Shows a place passed in the intent extras ("title", "lat", "lng") on a map with one draggable
 * marker, and lets the user move it and return the new position. The latitude and longitude text
 * views are the shared state: drag callbacks write them, onMapReady reads them back to place the
 * camera, and onOk parses them into the result. Reverse geocoding runs in a background
 * GetAddressTask, once on creation and again after each drag ends, and fills the address view.
 * Fine-location permission is requested at creation, and a grant reruns map setup to turn on the
 * my-location layer.
 */
package com.solnotra.superloc;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class PlaceEditMapsActivity extends AbstractMapActivity implements OnMapReadyCallback, GoogleMap.OnMarkerDragListener {

	private Tracker mTracker;
	private TextView tvTitle, tvLat, tvLng, tvAddress;
	private AdView adView = null;
	private SupportMapFragment mapFrag;
	/**
	 * The single pending geocoding task; each new lookup cancels the previous one, and a cancelled
	 * AsyncTask never reaches onPostExecute, so an older address cannot overwrite a newer one.
	 */
	private GetAddressTask getAddress = null;
	/**
	 * True only on a fresh start with no saved state; onMapReady centres the camera and adds the
	 * marker only then and clears it, so a later getMapAsync callback (such as the one after a
	 * permission grant) adds no second marker.
	 */
	private boolean needsInit = false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AnalyticsApplication application = (AnalyticsApplication) getApplication();
		mTracker = application.getDefaultTracker();
		setContentView(R.layout.place_edit_maps_activity);
		tvTitle = (TextView) findViewById(R.id.textViewTitle);
		tvLat = (TextView) findViewById(R.id.textViewLat);
		tvLng = (TextView) findViewById(R.id.textViewLng);
		tvAddress = (TextView) findViewById(R.id.textViewAddress);
		tvTitle.setText(getIntent().getStringExtra("title"));
		// Missing extras default to 0, so the map would then start at latitude 0, longitude 0.
		double lat = getIntent().getDoubleExtra("lat", 0);
		double lng = getIntent().getDoubleExtra("lng", 0);
		tvLat.setText(String.valueOf(lat));
		tvLng.setText(String.valueOf(lng));
		if (getAddress != null) getAddress.cancel(true);
		getAddress = new GetAddressTask(this);
		LatLng position = new LatLng(lat, lng);
		getAddress.execute(position);
		// The map fragment, the map callback and the permission request are set up only when
		// checkPlayServices() returns true; otherwise mapFrag stays null and onMapReady is never
		// called.
		if (checkPlayServices()) {
			mapFrag = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
			if (savedInstanceState == null) {
				needsInit = true;
			}
			// Retaining the fragment keeps the map across configuration changes, and needsInit
			// stays false then because savedInstanceState is non-null.
			mapFrag.setRetainInstance(true);
			mapFrag.getMapAsync(this);		
			if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, RESULT_PERMS_ACCESS_FINE_LOCATION);
			}
		}
		adView = (AdView) findViewById(R.id.adView);
		AdRequest adRequest = new AdRequest.Builder()
			.addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
			.addTestDevice("TEST_DEVICE_ID")	
		.build();
		adView.loadAd(adRequest);
	}

	
	/**
	 * The returned coordinates are parsed from the text views, so they hold the intent values or
	 * the last dragged position; the address is whatever text the address view shows at that
	 * moment.
	 */
	public void onOk(View v) {
		Intent result = new Intent();
		result.putExtra("lat", Double.valueOf(tvLat.getText().toString()));
		result.putExtra("lng", Double.valueOf(tvLng.getText().toString()));
		result.putExtra("address", tvAddress.getText().toString());
		setResult(Activity.RESULT_OK, result);
		finish();
	}
	
	public void onCancel(View v) {
		finish();
	}

	public void onStop() {
		if (adView != null) {
			adView.pause();
		}
		super.onStop();
	}
	
	
	public void onDestroy() {
		if (adView != null) adView.destroy();
		// Cancels a lookup still in flight so it does not write to this activity's views after it
		// is destroyed.
		if (getAddress != null) getAddress.cancel(true);
		super.onDestroy();
	}

	public void onResume() {
		super.onResume();
		if (adView != null) {
			adView.resume();		}
		// A screen-view hit named after this class is sent on every resume, not just the first.
		mTracker.setScreenName(this.getClass().getSimpleName());
		mTracker.send(new HitBuilders.ScreenViewBuilder().build());
	}


	@Override
	public void onMapReady(GoogleMap map) {
		// Reads the coordinates back from the text views rather than the intent, so they reflect
		// any drag made before the map was ready.
		double lat = Double.valueOf(tvLat.getText().toString());
		double lng = Double.valueOf(tvLng.getText().toString());
		if (needsInit) {
			CameraUpdate center = CameraUpdateFactory.newLatLng(new LatLng(lat, lng));
			CameraUpdate zoom = CameraUpdateFactory.zoomTo(16);
			map.moveCamera(center);
			// The camera jumps to the point first and then animates the zoom to level 16 around
			// it.
			map.animateCamera(zoom);
			addMarker(map, lat, lng);
			needsInit = false;
		}
		// The fields follow the dragged pin whether or not fine location is granted.
		map.setOnMarkerDragListener(this);
		if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
			map.setMyLocationEnabled(true);
		}
	}
	
	private void addMarker(GoogleMap map, double lat, double lon) {
		map.addMarker(new MarkerOptions()
        .position(new LatLng(lat, lon))
        .draggable(true));
	}


	@Override
	public void onMarkerDragStart(Marker marker) {
		// All three drag callbacks copy the marker position into the text views, but only
		// onMarkerDragEnd starts geocoding, so one lookup runs per drag instead of one per move.
		LatLng position = marker.getPosition();
		tvLat.setText(String.valueOf(position.latitude));
		tvLng.setText(String.valueOf(position.longitude));
	}


	@Override
	public void onMarkerDrag(Marker marker) {
		LatLng position = marker.getPosition();
		tvLat.setText(String.valueOf(position.latitude));
		tvLng.setText(String.valueOf(position.longitude));
	}


	@Override
	public void onMarkerDragEnd(Marker marker) {
		LatLng position = marker.getPosition();
		tvLat.setText(String.valueOf(position.latitude));
		tvLng.setText(String.valueOf(position.longitude));
		
		if (getAddress != null) getAddress.cancel(true);
		getAddress = new GetAddressTask(this);
		// For example, dropping the marker at 1.5, 2.5 cancels any running lookup and starts a new
		// one for 1.5, 2.5.
		getAddress.execute(position);
	}

	
	/**
	 * Request code 50 links the request made in onCreate to the matching case in
	 * onRequestPermissionsResult.
	 */
	private final int RESULT_PERMS_ACCESS_FINE_LOCATION = 50;
	/**
	 * Rereads the current permission state rather than inspecting grantResults.
	 */
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case RESULT_PERMS_ACCESS_FINE_LOCATION:
				// If permission is still denied, the screen closes after the alert. If it was
				// granted, the map setup is run again so the location layer is enabled.
				if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
					// Whether or not a rationale would be shown, the alert is given this activity.
					if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
						MainActivity.alert(getString(R.string.have_to_give_gps_permission), getString(android.R.string.ok), null, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								finish();
							}
						}, this);
					}
					else {
						MainActivity.alert(getString(R.string.have_to_give_gps_permission), getString(android.R.string.ok), null, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								finish();
							}
						}, this);
					}
				}
				else {
					// Requesting the map again reruns onMapReady; needsInit is already false, so
					// only the drag listener and the my-location layer are set.
					mapFrag.getMapAsync(this);
				}
		}
	}

	//*** INNER CLASSES
	protected class GetAddressTask extends AsyncTask<LatLng, Void, String> {
		/**
		 * A non-static inner task, so it can call the activity's getString and update tvAddress.
		 */
		Context localContext;
		/**
		 * Kept in a field so the illegal-argument error message can include the coordinates.
		 */
		private LatLng location;

		public GetAddressTask(Context context) {
			super();
			localContext = context;
		}

		protected String doInBackground(LatLng... params) {			
			
			Geocoder geocoder = new Geocoder(localContext, Locale.getDefault());

			String address_output_string = "";

			location = params[0];

			// Call the synchronous getFromLocation() method with the 
			// latitude and longitude of the requested location
			List<Address> addresses; 
			try {
				addresses = geocoder.getFromLocation(location.latitude,
												location.longitude, 1);
			} catch (IOException ioException) {
				// Log an error message
				Log.e(getClass().getSimpleName(), "IO Exception in Geocoder.getFromLocation()");
				ioException.printStackTrace();
				return "";
			} catch (IllegalArgumentException illegalArgumentException) {
				// Build an error message
				String errorString = getString(
						R.string.illegal_argument_exception,
						location.latitude,
						location.longitude);
				// Log the error and print the stack trace
				Log.e(getClass().getSimpleName(), errorString);
				illegalArgumentException.printStackTrace();
				return "";
			}
			// A null or empty result list leaves the return value as the empty string.
			if (addresses != null && addresses.size() > 0) {
				Address address = addresses.get(0);
				// Format the first line of address (if available),
				// city, and country name.
				address_output_string =
					getString(
							R.string.address_output_string,
						// If there's a street address, add it
						(address.getMaxAddressLineIndex() >= 0) ? address.getAddressLine(0) : "",
						// Locality is usually a city
						address.getLocality(),
						// The country of the address
						address.getCountryName()
					);
			}
			return address_output_string;
		}

		@Override
		protected void onPostExecute(String address) {
			// An empty result leaves the address view's previous text in place, but the view is
			// enabled in either case.
			if (!address.equalsIgnoreCase("")) {
				tvAddress.setText(address);
			}
			tvAddress.setEnabled(true);
			Log.d(getClass().getSimpleName(), "address="+address);
		}
		
	}
	

}
