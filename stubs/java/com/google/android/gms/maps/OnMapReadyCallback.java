// Stand-in for Google Maps (play-services-maps, not served pre-AndroidX by Maven Central).
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
