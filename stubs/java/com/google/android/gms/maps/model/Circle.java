// Stand-in for Google Maps (play-services-maps, not served pre-AndroidX by Maven Central): a
// circle kept in its map's circle list until removed.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Circle {
    private final List<Circle> owner;
    private final CircleOptions options;

    public Circle(List<Circle> owner, CircleOptions options) {
        this.owner = owner;
        this.options = options;
    }

    public void remove() {
        owner.remove(this);
    }
}
