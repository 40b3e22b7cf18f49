/*
 * Part of the stand-in for Google Play services' Drive API, which is not served and whose service
 * is gone. The app calls it under shortened class names; the stand-in keeps those names and
 * only the members the app calls. It connects at once (sign-in is not rebuilt) and keeps the
 * files of the Drive root folder in a local folder, set by the system property
 * "standin.drive.dir".
 * This class is a Drive file (read: DriveFile), a local file here.
 */
package com.google.android.gms.drive;

import com.google.android.gms.common.api.PendingResult;

import java.io.File;

public class e {
    /** MODE_READ_ONLY and MODE_WRITE_ONLY */
    static final int READ = 268435456, WRITE = 536870912;

    final File file;

    e(File file) {
        this.file = file;
    }

    /** open: the file's contents, to read or to write. */
    public PendingResult<c_2.a_2> b(com.google.android.gms.common.api.f client, int mode, Object listener) {
        return new PendingResult<>(new c_2.a_2(mode == READ || mode == WRITE ? new d(file) : null));
    }
}
