// Stand-in for Google Maps' Marker: the real maps library needs Google Play services and draws map tiles.
// A marker on the stand-in GoogleMap; as on a real map, one info window shows at a time among that map's markers.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {

    private final LatLng position;
    private final String title;
    private BitmapDescriptor icon;
    private boolean infoWindowShown;
    private final List<Marker> onMap;

    public Marker(MarkerOptions options, List<Marker> onMap) {
        this.position = options.getPosition();
        this.title = options.getTitle();
        this.icon = options.getIcon();
        this.onMap = onMap;
    }

    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
    }

    public BitmapDescriptor getIcon() {
        return icon;
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    public void showInfoWindow() {
        for (Marker other : onMap) {
            other.infoWindowShown = false;
        }
        infoWindowShown = true;
    }

    public void hideInfoWindow() {
        infoWindowShown = false;
    }

    public boolean isInfoWindowShown() {
        return infoWindowShown;
    }
}
