/*
 * Part of the stand-in for Google Play services' Drive API, which is not served and whose service
 * is gone. It keeps only the members the app calls. It connects at once (sign-in is not rebuilt)
 * and keeps the files of the Drive root folder in a local folder, set by the system property
 * "standin.drive.dir".
 * This class is the pending result of a call. The local folder answers at once, so the result is
 * there when the call returns.
 */
package com.google.android.gms.common.api;

public class PendingResult<R extends Result> {
    private final R result;

    public PendingResult(R result) {
        this.result = result;
    }

    public void setResultCallback(ResultCallback<? super R> callback) {
        callback.onResult(result);
    }

    public R await() {
        return result;
    }
}
