// Stand-in for Google Drive (play-services-drive, not served by Maven Central): a folder, a real
// directory under the stand-in's Drive folder.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.io.IOException;

public class DriveFolder {

    public static class DriveFolderResult implements Result {
        private final Status status;
        private final DriveFolder folder;

        DriveFolderResult(Status status, DriveFolder folder) {
            this.status = status;
            this.folder = folder;
        }

        @Override
        public Status getStatus() {
            return status;
        }

        public DriveFolder getDriveFolder() {
            return folder;
        }
    }

    public static class DriveFileResult implements Result {
        private final Status status;

        DriveFileResult(Status status) {
            this.status = status;
        }

        @Override
        public Status getStatus() {
            return status;
        }
    }

    private final DriveId id;

    DriveFolder(DriveId id) {
        this.id = id;
    }

    public DriveId getDriveId() {
        return id;
    }

    public PendingResult<DriveFolderResult> createFolder(GoogleApiClient client, MetadataChangeSet changeSet) {
        try {
            DriveId created = DriveStore.create(client, id, changeSet, null);
            return new PendingResult<>(new DriveFolderResult(new Status(Status.SUCCESS), new DriveFolder(created)));
        } catch (IOException e) {
            return new PendingResult<>(new DriveFolderResult(new Status(Status.ERROR), null));
        }
    }

    /** Stores the contents (their scratch file is moved in) as a new file in this folder. */
    public PendingResult<DriveFileResult> createFile(GoogleApiClient client, MetadataChangeSet changeSet,
                                                     DriveContents contents) {
        try {
            DriveStore.create(client, id, changeSet, contents.file);
            return new PendingResult<>(new DriveFileResult(new Status(Status.SUCCESS)));
        } catch (IOException e) {
            return new PendingResult<>(new DriveFileResult(new Status(Status.ERROR)));
        }
    }

    /** The items directly in this folder, newest first. */
    public PendingResult<DriveApi.MetadataBufferResult> listChildren(GoogleApiClient client) {
        try {
            return new PendingResult<>(new DriveApi.MetadataBufferResult(new Status(Status.SUCCESS),
                    new MetadataBuffer(DriveStore.children(client, id))));
        } catch (IOException e) {
            return new PendingResult<>(new DriveApi.MetadataBufferResult(new Status(Status.ERROR), null));
        }
    }
}
