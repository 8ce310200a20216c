// Stand-in for Google Drive (play-services-drive, not served by Maven Central): a file, a real
// file under the stand-in's Drive folder.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.io.File;

public class DriveFile {
    public static final int MODE_READ_ONLY = 268435456;

    public interface DownloadProgressListener {
        void onProgress(long bytesDownloaded, long bytesExpected);
    }

    private final DriveId id;

    DriveFile(DriveId id) {
        this.id = id;
    }

    public PendingResult<DriveApi.DriveContentsResult> open(GoogleApiClient client, int mode,
                                                            DownloadProgressListener listener) {
        File file = DriveStore.fileOf(client, id);
        if (!file.isFile()) {
            return new PendingResult<>(new DriveApi.DriveContentsResult(new Status(Status.ERROR), null));
        }
        if (listener != null) {
            listener.onProgress(file.length(), file.length());
        }
        return new PendingResult<>(new DriveApi.DriveContentsResult(new Status(Status.SUCCESS), new DriveContents(file)));
    }

    public PendingResult<Status> delete(GoogleApiClient client) {
        return new PendingResult<>(new Status(DriveStore.delete(client, id) ? Status.SUCCESS : Status.ERROR));
    }
}
