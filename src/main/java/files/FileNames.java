package files;

import android.text.TextUtils;

/**
 * Names derived from a picked file's name or path for the copies the image processor writes.
 */
public final class FileNames {

    private FileNames() {
    }

    /**
     * The file name without directories and extension ("/sdcard/DCIM/IMG_12.heic" gives "IMG_12"),
     * used as the prefix of the processed image's file; "image" when there is no name.
     */
    public static String toFilePrefix(String path) {
        String name = baseName(path);
        // characters that cannot stand in a file name are replaced
        name = name.replaceAll("[\\\\/:*?\"<>|]", "_").trim();
        return TextUtils.isEmpty(name) ? "image" : name;
    }

    /**
     * The cache entry name of a processed file: its key (a file name) without the extension.
     */
    public static String toCacheName(String key) {
        return baseName(key);
    }

    private static String baseName(String path) {
        if (TextUtils.isEmpty(path)) {
            return "";
        }
        String name = path;
        int slash = name.lastIndexOf('/');
        if (slash >= 0) {
            name = name.substring(slash + 1);
        }
        int dot = name.lastIndexOf('.');
        if (dot > 0) {
            name = name.substring(0, dot);
        }
        return name;
    }
}
