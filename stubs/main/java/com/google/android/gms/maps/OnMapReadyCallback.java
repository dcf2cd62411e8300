// Stand-in for Google Maps' OnMapReadyCallback: the real maps library needs Google Play services and draws map tiles.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
