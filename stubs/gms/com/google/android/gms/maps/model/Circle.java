// Stand-in for a Google Maps circle: keeps its values and its place on the map; nothing is drawn.
package com.google.android.gms.maps.model;

import java.util.List;

public class Circle {
    private final List<Circle> map;
    private LatLng center;
    private final double radius;

    public Circle(List<Circle> map, CircleOptions options) {
        this.map = map;
        center = options.center;
        radius = options.radius;
    }

    public LatLng getCenter() {
        return center;
    }

    public void setCenter(LatLng center) {
        this.center = center;
    }

    public void remove() {
        map.remove(this);
    }
}
