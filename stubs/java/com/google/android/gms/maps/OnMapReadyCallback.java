/*
 * Stand-in for Google Maps' OnMapReadyCallback (Play services is not served here in a form this
 * code builds against).
 */
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap map);
}
