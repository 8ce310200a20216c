// Stand-in for Google Maps (play-services-maps, not served pre-AndroidX by Maven Central): a
// marker kept in its map's marker list until removed.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {
    private final List<Marker> owner;
    private final MarkerOptions options;

    public Marker(List<Marker> owner, MarkerOptions options) {
        this.owner = owner;
        this.options = options;
    }

    public void remove() {
        owner.remove(this);
    }
}
