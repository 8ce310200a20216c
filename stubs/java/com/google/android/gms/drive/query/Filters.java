// Stand-in for Google Drive (play-services-drive, not served by Maven Central): builds filters.
package com.google.android.gms.drive.query;

import com.google.android.gms.drive.metadata.CustomPropertyKey;

public class Filters {
    public static Filter eq(SearchableField field, String value) {
        return new Filter(null, value);
    }

    public static Filter eq(CustomPropertyKey key, String value) {
        return new Filter(key, value);
    }
}
