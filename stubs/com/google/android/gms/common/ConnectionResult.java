/*
 * Part of the stand-in for Google Play services' Drive API, which is not served and whose service
 * is gone. It keeps only the members the app calls. It connects at once (sign-in is not rebuilt)
 * and keeps the files of the Drive root folder in a local folder, set by the system property
 * "standin.drive.dir".
 * This class is a failed connection's result; connecting never fails here, so it has no
 * resolution.
 */
package com.google.android.gms.common;

import android.app.Activity;

public class ConnectionResult {
    private final int errorCode;

    public ConnectionResult(int errorCode) {
        this.errorCode = errorCode;
    }

    public boolean hasResolution() {
        return false;
    }

    /** There is nothing to resolve. */
    public void startResolutionForResult(Activity activity, int requestCode) throws android.content.IntentSender.SendIntentException {
    }

    public int getErrorCode() {
        return errorCode;
    }
}
