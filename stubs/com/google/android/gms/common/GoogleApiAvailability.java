/*
 * Part of the stand-in for Google Play services' Drive API, which is not served and whose service
 * is gone. It keeps only the members the app calls. It connects at once (sign-in is not rebuilt)
 * and keeps the files of the Drive root folder in a local folder, set by the system property
 * "standin.drive.dir".
 * This class is the availability check of the services and its error dialog.
 */
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;

public class GoogleApiAvailability {
    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    public Dialog getErrorDialog(Activity activity, int errorCode, int requestCode) {
        return new AlertDialog.Builder(activity).setMessage("Drive error " + errorCode).create();
    }
}
