package com.solnotra.superloc;

/**
 * Bus message carrying the device's location once it is known.
 */
public class LocationReadyEvent {
    double lat;
    double lng;

    LocationReadyEvent(double lat, double lng) {
        this.lat = lat;
        this.lng = lng;
    }
}
