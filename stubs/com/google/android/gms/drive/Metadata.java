/*
 * Part of the stand-in for Google Play services' Drive API, which is not served and whose service
 * is gone. It keeps only the members the app calls. It connects at once (sign-in is not rebuilt)
 * and keeps the files of the Drive root folder in a local folder, set by the system property
 * "standin.drive.dir".
 * This class is a file's metadata: its id and title.
 */
package com.google.android.gms.drive;

public class Metadata {
    private final DriveId id;
    private final String title;

    Metadata(DriveId id, String title) {
        this.id = id;
        this.title = title;
    }

    public DriveId getDriveId() {
        return id;
    }

    public String getTitle() {
        return title;
    }
}
