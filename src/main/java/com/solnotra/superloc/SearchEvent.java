/*
 * Holds a search request's position, search text and page number, all set once at construction.
 */
package com.solnotra.superloc;

public class SearchEvent {
    double lat;
    double lng;
    String search;
    int page;

    SearchEvent(double lat, double lng, String search, int p) {
        this.lat = lat;
        this.lng = lng;
        this.search = search;
        this.page = p;
    }
}
