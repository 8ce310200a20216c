// Stand-in for Google Drive (play-services-drive, not served by Maven Central): a list of
// Metadata returned by a query or a folder listing.
package com.google.android.gms.drive;

import java.util.Iterator;
import java.util.List;

public class MetadataBuffer implements Iterable<Metadata> {
    private final List<Metadata> items;

    MetadataBuffer(List<Metadata> items) {
        this.items = items;
    }

    public int getCount() {
        return items.size();
    }

    public Metadata get(int index) {
        return items.get(index);
    }

    @Override
    public Iterator<Metadata> iterator() {
        return items.iterator();
    }
}
