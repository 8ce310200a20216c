// Stand-in for Google Drive (play-services-drive, not served by Maven Central): the metadata
// fields a query can filter on.
package com.google.android.gms.drive.query;

public final class SearchableField {
    public static final SearchableField TITLE = new SearchableField();

    private SearchableField() {
    }
}
