/*
 * Part of the stand-in for Google Play services' Drive API, which is not served and whose service
 * is gone. The app calls it under shortened class names; the stand-in keeps those names and
 * only the members the app calls. It connects at once (sign-in is not rebuilt) and keeps the
 * files of the Drive root folder in a local folder, set by the system property
 * "standin.drive.dir".
 * This class is the availability check of the services (read: GoogleApiAvailability) and its
 * error dialog.
 */
package c.a.a.a.b;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;

public class d {
    private static final d INSTANCE = new d();

    /** getInstance */
    public static d p() {
        return INSTANCE;
    }

    /** getErrorDialog */
    public Dialog m(Activity activity, int errorCode, int requestCode) {
        return new AlertDialog.Builder(activity).setMessage("Drive error " + errorCode).create();
    }
}
