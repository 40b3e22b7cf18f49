/*
 * Part of the stand-in for Google Play services' Drive API, which is not served and whose service
 * is gone. The app calls it under shortened class names; the stand-in keeps those names and
 * only the members the app calls. It connects at once (sign-in is not rebuilt) and keeps the
 * files of the Drive root folder in a local folder, set by the system property
 * "standin.drive.dir".
 * This class is the Drive entry point under its readable name, as the app's DriveTask uses it.
 */
package com.google.android.gms.drive;

public final class Drive {
    public static final Object API = b_2.f;
    public static final Object e = b_2.e;

    private Drive() {
    }
}
