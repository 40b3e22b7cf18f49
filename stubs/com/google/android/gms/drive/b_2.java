/*
 * Part of the stand-in for Google Play services' Drive API, which is not served and whose service
 * is gone. The app calls it under shortened class names; the stand-in keeps those names and
 * only the members the app calls. It connects at once (sign-in is not rebuilt) and keeps the
 * files of the Drive root folder in a local folder, set by the system property
 * "standin.drive.dir".
 * This class is the Drive entry point (read: Drive): its API, its file scope and the DriveApi.
 */
package com.google.android.gms.drive;

import java.io.File;

public final class b_2 {
    /** API */
    public static final Object f = "drive";
    /** SCOPE_FILE */
    public static final Object e = "drive.file";
    /** DriveApi */
    public static final c_2 g = new c_2();

    private b_2() {
    }

    /** The local folder that stands for the Drive root folder. */
    static File folder() {
        File folder = new File(System.getProperty("standin.drive.dir",
                new File(System.getProperty("java.io.tmpdir"), "invoiceenroute-drive").getPath()));
        folder.mkdirs();
        return folder;
    }
}
