// Stand-in for Google Drive (play-services-drive, not served by Maven Central): one condition of
// a query, "field equals value".
package com.google.android.gms.drive.query;

import com.google.android.gms.drive.Metadata;
import com.google.android.gms.drive.metadata.CustomPropertyKey;

public class Filter {
    private final CustomPropertyKey property; // null: the title
    private final String value;

    Filter(CustomPropertyKey property, String value) {
        this.property = property;
        this.value = value;
    }

    boolean matches(Metadata m) {
        String actual = property == null ? m.getTitle() : m.getCustomProperties().get(property);
        return value == null ? actual == null : value.equals(actual);
    }
}
