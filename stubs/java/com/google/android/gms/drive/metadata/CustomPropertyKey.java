// Stand-in for Google Drive (play-services-drive, not served by Maven Central): the name and
// visibility of an app-defined property.
package com.google.android.gms.drive.metadata;

public final class CustomPropertyKey {
    public static final int PUBLIC = 0;

    private final String key;
    private final int visibility;

    public CustomPropertyKey(String key, int visibility) {
        this.key = key;
        this.visibility = visibility;
    }

    public String getKey() {
        return key;
    }

    public int getVisibility() {
        return visibility;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof CustomPropertyKey && ((CustomPropertyKey) o).key.equals(key)
                && ((CustomPropertyKey) o).visibility == visibility;
    }

    @Override
    public int hashCode() {
        return key.hashCode() * 31 + visibility;
    }
}
