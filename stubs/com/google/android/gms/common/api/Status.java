/*
 * Part of the stand-in for Google Play services' Drive API, which is not served and whose service
 * is gone. It keeps only the members the app calls. It connects at once (sign-in is not rebuilt)
 * and keeps the files of the Drive root folder in a local folder, set by the system property
 * "standin.drive.dir".
 * This class is the status of a call.
 */
package com.google.android.gms.common.api;

public class Status implements Result {
    private final boolean success;

    public Status(boolean success) {
        this.success = success;
    }

    @Override
    public Status getStatus() {
        return this;
    }

    public boolean isSuccess() {
        return success;
    }
}
