// Stand-in for Google Drive (play-services-drive, not served by Maven Central): a query whose
// filters must all hold.
package com.google.android.gms.drive.query;

import com.google.android.gms.drive.Metadata;

import java.util.ArrayList;
import java.util.List;

public class Query {
    private final List<Filter> filters;

    private Query(List<Filter> filters) {
        this.filters = filters;
    }

    /** Used by the stand-in DriveApi: true when every filter holds for the item. */
    public boolean matches(Metadata m) {
        for (Filter f : filters) {
            if (!f.matches(m)) {
                return false;
            }
        }
        return true;
    }

    public static class Builder {
        private final List<Filter> filters = new ArrayList<>();

        public Builder addFilter(Filter filter) {
            filters.add(filter);
            return this;
        }

        public Query build() {
            return new Query(new ArrayList<>(filters));
        }
    }
}
