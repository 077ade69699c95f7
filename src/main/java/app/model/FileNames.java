package app.model;

import android.text.TextUtils;

/**
 * File-name helpers for the entity titles (the same rules as app.image.BitmapUtil's, kept here so
 * the model does not pull in the bitmap code).
 */
final class FileNames {
    private FileNames() {
    }

    /**
     * The extension without its dot ("pdf"); "" when there is none.
     */
    static String getExtension(String fileName) {
        if (TextUtils.isEmpty(fileName)) {
            return "";
        }
        int slash = Math.max(fileName.lastIndexOf('/'), fileName.lastIndexOf('\\'));
        String name = slash >= 0 ? fileName.substring(slash + 1) : fileName;
        int dot = name.lastIndexOf('.');
        return dot > 0 && dot < name.length() - 1 ? name.substring(dot + 1) : "";
    }

    /**
     * The name without its extension ("report.pdf" gives "report").
     */
    static String removeExtension(String fileName) {
        if (TextUtils.isEmpty(fileName)) {
            return fileName;
        }
        int dot = fileName.lastIndexOf('.');
        int slash = Math.max(fileName.lastIndexOf('/'), fileName.lastIndexOf('\\'));
        return dot > slash + 1 ? fileName.substring(0, dot) : fileName;
    }
}
