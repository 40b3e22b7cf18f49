/*
 * Part of the stand-in for Google Play services' Drive API, which is not served and whose service
 * is gone. The app calls it under shortened class names; the stand-in keeps those names and
 * only the members the app calls. It connects at once (sign-in is not rebuilt) and keeps the
 * files of the Drive root folder in a local folder, set by the system property
 * "standin.drive.dir".
 * This class is a file's metadata (read: Metadata): its id and title.
 */
package com.google.android.gms.drive;

public class h {
    private final DriveId id;
    private final String title;

    h(DriveId id, String title) {
        this.id = id;
        this.title = title;
    }

    /** getDriveId */
    public DriveId a() {
        return id;
    }

    /** getTitle */
    public String b() {
        return title;
    }
}
