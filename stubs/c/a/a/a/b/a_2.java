/*
 * Part of the stand-in for Google Play services' Drive API, which is not served and whose service
 * is gone. The app calls it under shortened class names; the stand-in keeps those names and
 * only the members the app calls. It connects at once (sign-in is not rebuilt) and keeps the
 * files of the Drive root folder in a local folder, set by the system property
 * "standin.drive.dir".
 * This class is a failed connection's result (read: ConnectionResult); connecting never fails
 * here, so it has no resolution.
 */
package c.a.a.a.b;

import android.app.Activity;

public class a_2 {
    private final int errorCode;

    public a_2(int errorCode) {
        this.errorCode = errorCode;
    }

    /** hasResolution */
    public boolean p() {
        return false;
    }

    /** startResolutionForResult: there is nothing to resolve. */
    public void r(Activity activity, int requestCode) throws android.content.IntentSender.SendIntentException {
    }

    /** getErrorCode */
    public int m() {
        return errorCode;
    }
}
