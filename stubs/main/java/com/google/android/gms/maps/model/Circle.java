// Stand-in for Google Maps' Circle: the real maps library needs Google Play services and draws map tiles.
// A circle on the stand-in GoogleMap; remove() takes it off that map's circle list.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Circle {

    private final CircleOptions options;
    private final List<Circle> onMap;

    public Circle(CircleOptions options, List<Circle> onMap) {
        this.options = options;
        this.onMap = onMap;
    }

    public void remove() {
        onMap.remove(this);
    }

    public LatLng getCenter() {
        return options.getCenter();
    }

    public double getRadius() {
        return options.getRadius();
    }
}
