// Stand-in for Google Drive (play-services-drive, not served by Maven Central): the metadata
// given to a new folder or file.
package com.google.android.gms.drive;

import com.google.android.gms.drive.metadata.CustomPropertyKey;

import java.util.HashMap;
import java.util.Map;

public final class MetadataChangeSet {
    final String title;
    final String mimeType;
    final Map<CustomPropertyKey, String> customProperties;

    private MetadataChangeSet(Builder b) {
        title = b.title;
        mimeType = b.mimeType;
        customProperties = new HashMap<>(b.customProperties);
    }

    public static class Builder {
        private String title;
        private String mimeType;
        private final Map<CustomPropertyKey, String> customProperties = new HashMap<>();

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setMimeType(String mimeType) {
            this.mimeType = mimeType;
            return this;
        }

        public Builder setCustomProperty(CustomPropertyKey key, String value) {
            customProperties.put(key, value);
            return this;
        }

        public MetadataChangeSet build() {
            return new MetadataChangeSet(this);
        }
    }
}
