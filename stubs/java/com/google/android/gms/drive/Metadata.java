// Stand-in for Google Drive (play-services-drive, not served by Maven Central): what is known
// about one Drive item.
package com.google.android.gms.drive;

import com.google.android.gms.drive.metadata.CustomPropertyKey;

import java.util.HashMap;
import java.util.Map;

public class Metadata {
    private final DriveId driveId;
    private final String title;
    private final boolean folder;
    final long created;
    final Map<CustomPropertyKey, String> customProperties = new HashMap<>();

    Metadata(DriveId driveId, String title, boolean folder, long created) {
        this.driveId = driveId;
        this.title = title;
        this.folder = folder;
        this.created = created;
    }

    public DriveId getDriveId() {
        return driveId;
    }

    public String getTitle() {
        return title;
    }

    public boolean isFolder() {
        return folder;
    }

    public Map<CustomPropertyKey, String> getCustomProperties() {
        return customProperties;
    }
}
