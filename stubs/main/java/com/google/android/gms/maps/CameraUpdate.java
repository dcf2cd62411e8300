// Stand-in for Google Maps' CameraUpdate: the real maps library needs Google Play services and draws map tiles.
// Holds a new target and, unless NaN (keep current), a new zoom and tilt.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {

    final LatLng target;
    final float zoom;
    final float tilt;

    CameraUpdate(LatLng target, float zoom, float tilt) {
        this.target = target;
        this.zoom = zoom;
        this.tilt = tilt;
    }

    CameraPosition applyTo(CameraPosition current) {
        return new CameraPosition(target,
                Float.isNaN(zoom) ? current.zoom : zoom,
                Float.isNaN(tilt) ? current.tilt : tilt);
    }
}
