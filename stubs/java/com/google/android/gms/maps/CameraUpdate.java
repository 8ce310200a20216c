// Stand-in for Google Maps (play-services-maps, not served pre-AndroidX by Maven Central): a
// camera move to a target, with a zoom level or keeping the current one (null).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {
    final LatLng target;
    final Float zoom;

    CameraUpdate(LatLng target, Float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
