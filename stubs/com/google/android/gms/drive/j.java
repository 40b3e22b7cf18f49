/*
 * Part of the stand-in for Google Play services' Drive API, which is not served and whose service
 * is gone. The app calls it under shortened class names; the stand-in keeps those names and
 * only the members the app calls. It connects at once (sign-in is not rebuilt) and keeps the
 * files of the Drive root folder in a local folder, set by the system property
 * "standin.drive.dir".
 * This class is a file's metadata to set (read: MetadataChangeSet) with its builder.
 */
package com.google.android.gms.drive;

public class j {
    final String title;
    final String mimeType;
    final boolean starred;

    j(String title, String mimeType, boolean starred) {
        this.title = title;
        this.mimeType = mimeType;
        this.starred = starred;
    }

    /** Builder */
    public static class a_2 {
        private String title;
        private String mimeType;
        private boolean starred;

        /** setTitle */
        public a_2 d(String title) {
            this.title = title;
            return this;
        }

        /** setMimeType */
        public a_2 b(String mimeType) {
            this.mimeType = mimeType;
            return this;
        }

        /** setStarred */
        public a_2 c(boolean starred) {
            this.starred = starred;
            return this;
        }

        /** build */
        public j a() {
            return new j(title, mimeType, starred);
        }
    }
}
