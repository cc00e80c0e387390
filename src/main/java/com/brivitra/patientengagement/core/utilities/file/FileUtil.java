package com.brivitra.patientengagement.core.utilities.file;

import android.content.Context;

import androidx.annotation.NonNull;

import java.io.File;

/**
 * The app's own files: permanent ones in its files directory, temporary ones in its cache directory.
 */
public final class FileUtil {
    public enum FileType {
        /** Kept across sessions, in the app's private files directory */
        MYCHART_INTERNAL_PERMANENT
    }

    private static final String TEMPORARY_DIRECTORY = "temp";

    private FileUtil() {
    }

    @NonNull
    public static File getFile(@NonNull Context context, @NonNull FileType type, @NonNull String fileName) {
        // Only the path is built, directly in the files directory; nothing is created or checked.
        return new File(context.getFilesDir(), fileName);
    }

    /** Deletes the files a session left in the temporary directory. */
    public static void clearTemporaryFiles(@NonNull Context context) {
        // The temporary directory itself is deleted with its contents, so whatever writes there
        // must create it again.
        delete(new File(context.getCacheDir(), TEMPORARY_DIRECTORY));
    }

    /** Deletes everything in the cache directory. */
    public static void clearCachedFiles(@NonNull Context context) {
        // listFiles gives null when the cache directory cannot be listed; the cache directory
        // itself is kept.
        File[] files = context.getCacheDir().listFiles();
        if (files != null) {
            for (File file : files) {
                delete(file);
            }
        }
    }

    private static void delete(File file) {
        // Children go first because File.delete does not remove a directory that still has
        // contents; a plain file lists as null.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }
}
