/*
 * Part of the stand-in for Google Play services' Drive API, which is not served and whose service
 * is gone. The app calls it under shortened class names; the stand-in keeps those names and
 * only the members the app calls. It connects at once (sign-in is not rebuilt) and keeps the
 * files of the Drive root folder in a local folder, set by the system property
 * "standin.drive.dir".
 * This interface is a result callback (read: ResultCallback).
 */
package com.google.android.gms.common.api;

public interface j<R extends Result> {
    /** onResult */
    void a(R result);
}
