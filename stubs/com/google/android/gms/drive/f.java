/*
 * Part of the stand-in for Google Play services' Drive API, which is not served and whose service
 * is gone. The app calls it under shortened class names; the stand-in keeps those names and
 * only the members the app calls. It connects at once (sign-in is not rebuilt) and keeps the
 * files of the Drive root folder in a local folder, set by the system property
 * "standin.drive.dir".
 * This class is a Drive folder (read: DriveFolder), a local folder here.
 */
package com.google.android.gms.drive;

import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class f {
    private final File folder;

    f(File folder) {
        this.folder = folder;
    }

    /** createFile: a file with the change set's title and the given contents. */
    public PendingResult<a_2> a(com.google.android.gms.common.api.f client, j changeSet, d contents) {
        File file = new File(folder, changeSet.title);
        try {
            contents.writeTo(file);
            return new PendingResult<>(new a_2(new e(file)));
        } catch (IOException ex) {
            return new PendingResult<>(new a_2(null));
        }
    }

    /** listChildren: the folder's files, by title. */
    public PendingResult<c_2.b_2> c(com.google.android.gms.common.api.f client) {
        File[] files = folder.listFiles(File::isFile);
        Arrays.sort(files);
        List<h> metadata = new ArrayList<>();
        for (File file : files) {
            metadata.add(new h(new DriveId(file), file.getName()));
        }
        return new PendingResult<>(new c_2.b_2(metadata));
    }

    /** DriveFileResult */
    public static class a_2 implements Result {
        private final e file;

        a_2(e file) {
            this.file = file;
        }

        @Override
        public Status l() {
            return new Status(file != null);
        }

        /** getDriveFile */
        public e h() {
            return file;
        }
    }
}
