// Stand-in for Google Maps (play-services-maps, not served pre-AndroidX by Maven Central): a
// marker icon, by drawable resource id.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }
}
