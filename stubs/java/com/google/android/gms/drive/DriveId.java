// Stand-in for Google Drive (play-services-drive, not served by Maven Central): identifies one
// item by its path inside the stand-in's Drive folder ("" is the root).
package com.google.android.gms.drive;

public final class DriveId {
    private final String path;

    DriveId(String path) {
        this.path = path;
    }

    String getPath() {
        return path;
    }

    public DriveFile asDriveFile() {
        return new DriveFile(this);
    }

    public DriveFolder asDriveFolder() {
        return new DriveFolder(this);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DriveId && ((DriveId) o).path.equals(path);
    }

    @Override
    public int hashCode() {
        return path.hashCode();
    }

    @Override
    public String toString() {
        return "DriveId:/" + path;
    }
}
