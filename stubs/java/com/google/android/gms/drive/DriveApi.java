// Stand-in for Google Drive (play-services-drive, not served by Maven Central): queries, folders
// and new contents, backed by DriveStore's folder on this machine.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.drive.query.Query;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class DriveApi {

    public static class MetadataBufferResult implements Result {
        private final Status status;
        private final MetadataBuffer buffer;

        MetadataBufferResult(Status status, MetadataBuffer buffer) {
            this.status = status;
            this.buffer = buffer;
        }

        @Override
        public Status getStatus() {
            return status;
        }

        public MetadataBuffer getMetadataBuffer() {
            return buffer;
        }
    }

    public static class DriveContentsResult implements Result {
        private final Status status;
        private final DriveContents contents;

        DriveContentsResult(Status status, DriveContents contents) {
            this.status = status;
            this.contents = contents;
        }

        @Override
        public Status getStatus() {
            return status;
        }

        public DriveContents getDriveContents() {
            return contents;
        }
    }

    DriveApi() {
    }

    /** Matches every item in the Drive, at any depth; newest first. */
    public PendingResult<MetadataBufferResult> query(GoogleApiClient client, Query query) {
        try {
            List<Metadata> found = new ArrayList<>();
            for (Metadata m : DriveStore.all(client)) {
                if (query.matches(m)) {
                    found.add(m);
                }
            }
            return new PendingResult<>(new MetadataBufferResult(new Status(Status.SUCCESS), new MetadataBuffer(found)));
        } catch (IOException e) {
            return new PendingResult<>(new MetadataBufferResult(new Status(Status.ERROR), null));
        }
    }

    public DriveFolder getRootFolder(GoogleApiClient client) {
        return new DriveFolder(new DriveId(""));
    }

    public DriveFolder getFolder(GoogleApiClient client, DriveId id) {
        return new DriveFolder(id);
    }

    public DriveFile getFile(GoogleApiClient client, DriveId id) {
        return new DriveFile(id);
    }

    /** Empty contents in a scratch file, to be filled and then given to DriveFolder.createFile. */
    public PendingResult<DriveContentsResult> newDriveContents(GoogleApiClient client) {
        try {
            File scratch = new File(DriveStore.root(client), ".contents");
            scratch.mkdirs();
            File file = File.createTempFile("contents", ".tmp", scratch);
            return new PendingResult<>(new DriveContentsResult(new Status(Status.SUCCESS), new DriveContents(file)));
        } catch (IOException e) {
            return new PendingResult<>(new DriveContentsResult(new Status(Status.ERROR), null));
        }
    }
}
