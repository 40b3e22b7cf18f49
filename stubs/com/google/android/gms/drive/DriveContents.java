/*
 * Part of the stand-in for Google Play services' Drive API, which is not served and whose service
 * is gone. It keeps only the members the app calls. It connects at once (sign-in is not rebuilt)
 * and keeps the files of the Drive root folder in a local folder, set by the system property
 * "standin.drive.dir".
 * This class is the contents of a Drive file: read from the file, or written into a buffer that
 * commit stores in the file.
 */
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class DriveContents {
    private final File file;
    private final ByteArrayOutputStream written = new ByteArrayOutputStream();

    DriveContents(File file) {
        this.file = file;
    }

    public InputStream getInputStream() throws FileNotFoundException {
        return new FileInputStream(file);
    }

    public OutputStream getOutputStream() {
        return written;
    }

    /** The written contents go into the file. */
    public PendingResult<Status> commit(GoogleApiClient client, MetadataChangeSet changeSet) {
        try {
            writeTo(file);
            return new PendingResult<>(new Status(true));
        } catch (IOException ex) {
            return new PendingResult<>(new Status(false));
        }
    }

    public void discard(GoogleApiClient client) {
        written.reset();
    }

    void writeTo(File target) throws IOException {
        try (OutputStream out = new FileOutputStream(target)) {
            written.writeTo(out);
        }
    }
}
