/*
 * Part of the stand-in for Google Play services' Drive API, which is not served and whose service
 * is gone. The app calls it under shortened class names; the stand-in keeps those names and
 * only the members the app calls. It connects at once (sign-in is not rebuilt) and keeps the
 * files of the Drive root folder in a local folder, set by the system property
 * "standin.drive.dir".
 * This class is the DriveApi with its results.
 */
package com.google.android.gms.drive;

import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.util.List;

public class c_2 {

    /** getRootFolder */
    public f a(com.google.android.gms.common.api.f client) {
        return new f(com.google.android.gms.drive.b_2.folder());
    }

    /** newDriveContents: empty contents for a file still to be made. */
    public PendingResult<a_2> b(com.google.android.gms.common.api.f client) {
        return new PendingResult<>(new a_2(new d(null)));
    }

    /** DriveContentsResult */
    public static class a_2 implements Result {
        private final d contents;

        a_2(d contents) {
            this.contents = contents;
        }

        @Override
        public Status l() {
            return new Status(contents != null);
        }

        /** getDriveContents */
        public d b() {
            return contents;
        }
    }

    /** MetadataBufferResult */
    public static class b_2 implements Result {
        private final List<h> metadata;

        b_2(List<h> metadata) {
            this.metadata = metadata;
        }

        @Override
        public Status l() {
            return new Status(metadata != null);
        }

        /** getMetadataBuffer */
        public List<h> f() {
            return metadata;
        }
    }
}
