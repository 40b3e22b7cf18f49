/*
 * Part of the stand-in for Google Play services' Drive API, which is not served and whose service
 * is gone. It keeps only the members the app calls. It connects at once (sign-in is not rebuilt)
 * and keeps the files of the Drive root folder in a local folder, set by the system property
 * "standin.drive.dir".
 * This class is the DriveApi with its results.
 */
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.util.List;

public class DriveApi {

    public DriveFolder getRootFolder(GoogleApiClient client) {
        return new DriveFolder(Drive.folder());
    }

    /** Empty contents for a file still to be made. */
    public PendingResult<DriveContentsResult> newDriveContents(GoogleApiClient client) {
        return new PendingResult<>(new DriveContentsResult(new DriveContents(null)));
    }

    public static class DriveContentsResult implements Result {
        private final DriveContents contents;

        DriveContentsResult(DriveContents contents) {
            this.contents = contents;
        }

        @Override
        public Status getStatus() {
            return new Status(contents != null);
        }

        public DriveContents getDriveContents() {
            return contents;
        }
    }

    public static class MetadataBufferResult implements Result {
        private final List<Metadata> metadata;

        MetadataBufferResult(List<Metadata> metadata) {
            this.metadata = metadata;
        }

        @Override
        public Status getStatus() {
            return new Status(metadata != null);
        }

        public List<Metadata> getMetadataBuffer() {
            return metadata;
        }
    }
}
