package files;

import java.io.File;

/**
 * File-system chores: emptying a directory (the app's cache when no account is left).
 */
public final class FileUtils {

    private FileUtils() {
    }

    /** Deletes everything inside {@code dir} (sub-directories too); the directory itself stays. */
    public static void clearDirectory(File dir) {
        File[] children = dir == null ? null : dir.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            if (child.isDirectory()) {
                clearDirectory(child);
            }
            child.delete();
        }
    }
}
