/*
 * Part of the stand-in for Google Play services' Drive API, which is not served and whose service
 * is gone. It keeps only the members the app calls. It connects at once (sign-in is not rebuilt)
 * and keeps the files of the Drive root folder in a local folder, set by the system property
 * "standin.drive.dir".
 * This class is a Drive folder, a local folder here.
 */
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DriveFolder {
    private final File folder;

    DriveFolder(File folder) {
        this.folder = folder;
    }

    /** A file with the change set's title and the given contents. */
    public PendingResult<DriveFileResult> createFile(GoogleApiClient client, MetadataChangeSet changeSet, DriveContents contents) {
        File file = new File(folder, changeSet.title);
        try {
            contents.writeTo(file);
            return new PendingResult<>(new DriveFileResult(new DriveFile(file)));
        } catch (IOException ex) {
            return new PendingResult<>(new DriveFileResult(null));
        }
    }

    /** The folder's files, by title. */
    public PendingResult<DriveApi.MetadataBufferResult> listChildren(GoogleApiClient client) {
        File[] files = folder.listFiles(File::isFile);
        Arrays.sort(files);
        List<Metadata> metadata = new ArrayList<>();
        for (File file : files) {
            metadata.add(new Metadata(new DriveId(file), file.getName()));
        }
        return new PendingResult<>(new DriveApi.MetadataBufferResult(metadata));
    }

    public static class DriveFileResult implements Result {
        private final DriveFile file;

        DriveFileResult(DriveFile file) {
            this.file = file;
        }

        @Override
        public Status getStatus() {
            return new Status(file != null);
        }

        public DriveFile getDriveFile() {
            return file;
        }
    }
}
