// Stand-in for the Google Maps marker options: the values are kept.
package com.google.android.gms.maps.model;

public class MarkerOptions {
    BitmapDescriptor icon;
    LatLng position;
    String snippet;
    String title;

    public MarkerOptions icon(BitmapDescriptor icon) {
        this.icon = icon;
        return this;
    }

    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    public MarkerOptions snippet(String snippet) {
        this.snippet = snippet;
        return this;
    }

    public MarkerOptions title(String title) {
        this.title = title;
        return this;
    }
}
