package app.image;

import android.text.TextUtils;

import java.io.File;

/**
 * BitmapLoader (bitmap decoding, scaling, saving and the chat page scales; all its statics are
 * reachable through this class) with the file-name helpers the screens use alongside it.
 */
public final class BitmapUtil extends BitmapLoader {

    private BitmapUtil() {
    }

    public static String joinPath(String parent, String child) {
        return new File(parent, child).getPath();
    }

    /**
     * A JPEG file of that name in the image cache folder.
     */
    public static File buildFilePath(String name) {
        return createJpegFile(name);
    }

    /**
     * The extension without its dot ("pdf"); "" when there is none.
     */
    public static String getExtension(String fileName) {
        if (TextUtils.isEmpty(fileName)) {
            return "";
        }
        String name = getFileName(fileName);
        int dot = name.lastIndexOf('.');
        return dot > 0 && dot < name.length() - 1 ? name.substring(dot + 1) : "";
    }

    public static String getFileExtension(String fileName) {
        return getExtension(fileName);
    }

    /**
     * The name without its extension ("report.pdf" gives "report").
     */
    public static String removeExtension(String fileName) {
        if (TextUtils.isEmpty(fileName)) {
            return fileName;
        }
        int dot = fileName.lastIndexOf('.');
        int slash = Math.max(fileName.lastIndexOf('/'), fileName.lastIndexOf('\\'));
        return dot > slash + 1 ? fileName.substring(0, dot) : fileName;
    }

    /**
     * The file name of a path, without folders or extension.
     */
    public static String getBaseName(String path) {
        return removeExtension(getFileName(path));
    }

    /**
     * The last segment of a path ("/a/b/sign.png" gives "sign.png").
     */
    public static String getFileName(String path) {
        if (TextUtils.isEmpty(path)) {
            return path;
        }
        int slash = Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'));
        return slash >= 0 ? path.substring(slash + 1) : path;
    }

    public static String toDisplayName(String name) {
        return getFileName(name);
    }

    /**
     * The name an annotation's image or audio is referenced by in its SVG: the file name.
     */
    public static String convertToImage(String path) {
        return getFileName(path);
    }

    public static String pathToUrl(String path) {
        return getFileName(path);
    }

    public static String toFileUrl(String path) {
        return getFileName(path);
    }

    public static String toContentId(String path) {
        return getFileName(path);
    }

    /**
     * A name safe for a file: characters a file system refuses become '_'.
     */
    public static String toFileName(String name) {
        if (name == null) {
            return "";
        }
        return name.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_").trim();
    }

    public static String sanitizeFileName(String name) {
        return toFileName(name);
    }

    public static String normalizeFileName(String name) {
        return toFileName(name);
    }
}
