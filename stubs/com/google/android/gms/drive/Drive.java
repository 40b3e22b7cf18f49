/*
 * Part of the stand-in for Google Play services' Drive API, which is not served and whose service
 * is gone. It keeps only the members the app calls. It connects at once (sign-in is not rebuilt)
 * and keeps the files of the Drive root folder in a local folder, set by the system property
 * "standin.drive.dir".
 * This class is the Drive entry point: its API, its file scope and the DriveApi.
 */
package com.google.android.gms.drive;

import java.io.File;

public final class Drive {
    public static final Object API = "drive";
    public static final Object SCOPE_FILE = "drive.file";
    public static final DriveApi DriveApi = new DriveApi();

    private Drive() {
    }

    /** The local folder that stands for the Drive root folder. */
    static File folder() {
        File folder = new File(System.getProperty("standin.drive.dir",
                new File(System.getProperty("java.io.tmpdir"), "invoiceenroute-drive").getPath()));
        folder.mkdirs();
        return folder;
    }
}
