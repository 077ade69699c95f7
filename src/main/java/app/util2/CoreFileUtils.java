/*
 * Maps files to icon drawables and handles file names: it copies a file into a directory, reads an
 * extension from a file's resource name or content type, and strips extensions. Each icon entry
 * point first settles an extension, from the display name for signature files and from the
 * resource otherwise. It then passes that extension and the first page to a lookup that tries
 * known extensions, falls back to the page's type and ends at a default icon. The sized lookup
 * also checks a protected-PDF status and a few extra extensions, and picks a large or small
 * variant.
 */
package app.util2;

import android.text.TextUtils;

import com.belrazo.core.R;
import com.belrazo.util.FileUtilsCompat;
import com.belrazo.util.Log;

import app.image.BitmapUtil;
import app.model.BinderPage;
import app.model.File2;
import app.model.Resource;
import app.model.SignatureFile;

import java.io.File;
import java.io.IOException;

public class CoreFileUtils {

    private static final String TAG = "CoreFileUtil";


    /**
     * @param fromFilePath  Absolute path such as "/sdcard/mox/temp/123"
     * @param toDirPath     Absolute path
     * @return the target file
     */
    public static File copyFileToDirectory(String fromFilePath, String toDirPath) {
        // The target keeps the source's name: copying "/sdcard/mox/temp/123" into "/sdcard/out"
        // gives "/sdcard/out/123".
        File fromFile = new File(fromFilePath);
        File toFile = new File(toDirPath, fromFile.getName());

        // When the directory already holds the source, the same path comes back without a copy, so
        // the file is never copied onto itself.
        if (fromFile.getAbsolutePath().equals(toFile.getAbsolutePath())) {
            return toFile;
        }

        try {
            FileUtilsCompat.copyFile(fromFile, toFile);
        } catch (IOException e) {
            // A failed copy is only logged and the target file is returned either way, so the
            // result does not tell callers whether the copy exists or is complete.
            Log.e(TAG, "copyFileToDirectory: ", e);
        }
        return toFile;
    }

    /**
     * Returns null for a null file or a file with no resource. Otherwise it returns the name's
     * extension, or, when the name has none, the part of the content type after the first slash.
     */
    public static String getFileExtension(File2 file) {
        if (null == file) {
            return null;
        }
        final Resource resource = file.getResource();
        if (resource != null) {
            // Get file extension form file name first.
            String ext = BitmapUtil.getFileExtension(resource.getName());
            // If no extension from name, try to get from content type.
            if (TextUtils.isEmpty(ext)) {
                final String contentType = resource.getContentType();
                if (!TextUtils.isEmpty(contentType) && contentType.indexOf('/') != -1) {
                    // Example: a resource named "scan" with content type "application/pdf" gives
                    // "pdf", while "image/svg+xml" gives "svg+xml", which matches no icon below.
                    ext = contentType.substring(contentType.indexOf('/') + 1);
                }
            }
            // May still be null or empty when neither the name nor a content type containing a
            // slash yields an extension.
            return ext;
        }
        return null;
    }

    /**
     * Strips the text after the last dot: "archive.tar.gz" gives "archive.tar", ".profile" gives
     * "" and "README" comes back unchanged. Null and empty input are returned as given.
     */
    public static String removeExtension(String fileName) {
        if (null != fileName && fileName.length() > 0) {
            int dot = fileName.lastIndexOf('.');
            if (dot > -1 && dot < fileName.length()) {
                return fileName.substring(0, dot);
            }
        }
        return fileName;
    }

    /**
     * Uses the icon set without size variants; a null file gets the generic icon.
     */
    public static int getFileIconResource(File2 file) {
        if (file == null) {
            return R.drawable.ic_file_type_generic;
        }
        String ext;
        // Signature files take the extension from their display name; other files take it from
        // their resource's name or content type.
        if (file instanceof SignatureFile) {
            ext = getFileSuffix((SignatureFile) file);
        } else {
            ext = getFileExtension(file);
        }
        // The first page is passed so that a file with an unrecognised extension can still get an
        // icon from its page type.
        return getFileTypeDrawable(file.getFirstPage(), ext);
    }

    /**
     * Resolves the extension the same way as getFileIconResource, but the protected-PDF check runs
     * first, so such a file gets the protected-PDF icon whatever its extension.
     */
    public static int getFileIconResourceForSize(File2 file, boolean large) {
        if (file == null) {
            return large ? R.drawable.file_type_default_large : R.drawable.file_type_default;
        }
        if (isProtectedPdf(file)) {
            return large ? R.drawable.file_type_protected_pdf_large : R.drawable.file_type_protected_pdf;
        }
        String ext;
        if (file instanceof SignatureFile) {
            ext = getFileSuffix((SignatureFile) file);
        } else {
            ext = getFileExtension(file);
        }
        return getFileTypeDrawableForSize(file.getFirstPage(), ext, large);
    }

    /**
     * Extension matching ignores case, and because the literal is the receiver a null extension
     * matches nothing and falls through to the page-type check. Example: "JPEG" gives the image
     * icon, and null with a page of type 40 gives the audio icon.
     */
    public static int getFileTypeDrawable(BinderPage pg, String extension) {
        if ("docx".equalsIgnoreCase(extension)
                || "doc".equalsIgnoreCase(extension)
                || "pages".equalsIgnoreCase(extension)
                || "txt".equalsIgnoreCase(extension)) {
            return R.drawable.ic_file_type_document;
        } else if ("jpg".equalsIgnoreCase(extension)
                || "jpeg".equalsIgnoreCase(extension)) {
            return R.drawable.ic_file_type_image;
        } else if ("wav".equalsIgnoreCase(extension)
                || "mp3".equalsIgnoreCase(extension)
                || "wma".equalsIgnoreCase(extension)
                || "ra".equalsIgnoreCase(extension)
                || "midi".equalsIgnoreCase(extension)
                || "ogg".equalsIgnoreCase(extension)
                || "ape".equalsIgnoreCase(extension)
                || "flac".equalsIgnoreCase(extension)) {
            return R.drawable.ic_file_type_audio;
        } else if ("mpg".equalsIgnoreCase(extension)
                || "mpeg".equalsIgnoreCase(extension)
                || "avi".equalsIgnoreCase(extension)
                || "mov".equalsIgnoreCase(extension)
                || "asf".equalsIgnoreCase(extension)
                || "wmv".equalsIgnoreCase(extension)
                || "navi".equalsIgnoreCase(extension)
                || "3gp".equalsIgnoreCase(extension)
                || "ram".equalsIgnoreCase(extension)
                || "mkv".equalsIgnoreCase(extension)
                || "flv".equalsIgnoreCase(extension)
                || "f4v".equalsIgnoreCase(extension)
                || "rmvb".equalsIgnoreCase(extension)
                || "mp4".equalsIgnoreCase(extension)
                || "m4v".equalsIgnoreCase(extension)) {
            return R.drawable.ic_file_type_video;
        } else if ("pdf".equalsIgnoreCase(extension)) {
            return R.drawable.ic_file_type_pdf;
        } else if ("png".equalsIgnoreCase(extension)) {
            return R.drawable.ic_file_type_image;
        } else if ("pptx".equalsIgnoreCase(extension)
                || "ppt".equalsIgnoreCase(extension)
                || "key".equalsIgnoreCase(extension)) {
            return R.drawable.ic_file_type_ppt;
        } else if ("xlsx".equalsIgnoreCase(extension)
                || "xls".equalsIgnoreCase(extension)
                || "numbers".equalsIgnoreCase(extension)) {
            return R.drawable.ic_file_type_excel;
        } else if ("rar".equalsIgnoreCase(extension)
                || "zip".equalsIgnoreCase(extension)
                || "7z".equalsIgnoreCase(extension) ||
                "gz".equalsIgnoreCase(extension)) {
            return R.drawable.ic_file_type_zip;
        }
        // Unknown extension: fall back to the page type, else show generic icon.
        if (pg != null) {
            // Only page types 10, 30, 40 and 70 have icons here, with 30 and 70 sharing the video
            // icon; any other type, or no page, gets the generic icon.
            final int type = pg.getPageType();
            switch (type) {
                case 10:
                    return R.drawable.ic_file_type_image;
                case 30:
                    return R.drawable.ic_file_type_video;
                case 40:
                    return R.drawable.ic_file_type_audio;
                case 70:
                    return R.drawable.ic_file_type_video;
            }
        }
        return R.drawable.ic_file_type_generic;
    }


    /**
     * Sized counterpart of getFileTypeDrawable with the same extension groups plus vcf, eml and
     * html; large selects the large drawable where one exists.
     */
    public static int getFileTypeDrawableForSize(BinderPage pg, String extension, boolean large) {

        if ("docx".equalsIgnoreCase(extension)
                || "doc".equalsIgnoreCase(extension)
                || "pages".equalsIgnoreCase(extension)
                || "txt".equalsIgnoreCase(extension)) {
            return large ? R.drawable.file_type_text_large : R.drawable.file_type_text;
        } else if ("jpg".equalsIgnoreCase(extension)
                || "jpeg".equalsIgnoreCase(extension)) {
            return large ? R.drawable.file_type_image_large : R.drawable.file_type_image;
        } else if ("wav".equalsIgnoreCase(extension)
                || "mp3".equalsIgnoreCase(extension)
                || "wma".equalsIgnoreCase(extension)
                || "ra".equalsIgnoreCase(extension)
                || "midi".equalsIgnoreCase(extension)
                || "ogg".equalsIgnoreCase(extension)
                || "ape".equalsIgnoreCase(extension)
                || "flac".equalsIgnoreCase(extension)) {
            return large ? R.drawable.file_type_mp3_large : R.drawable.file_type_mp3;
        } else if ("mpg".equalsIgnoreCase(extension)
                || "mpeg".equalsIgnoreCase(extension)
                || "avi".equalsIgnoreCase(extension)
                || "mov".equalsIgnoreCase(extension)
                || "asf".equalsIgnoreCase(extension)
                || "wmv".equalsIgnoreCase(extension)
                || "navi".equalsIgnoreCase(extension)
                || "3gp".equalsIgnoreCase(extension)
                || "ram".equalsIgnoreCase(extension)
                || "mkv".equalsIgnoreCase(extension)
                || "flv".equalsIgnoreCase(extension)
                || "f4v".equalsIgnoreCase(extension)
                || "rmvb".equalsIgnoreCase(extension)
                || "mp4".equalsIgnoreCase(extension)
                || "m4v".equalsIgnoreCase(extension)) {
            return large ? R.drawable.file_type_mp4_large : R.drawable.file_type_mp4;
        } else if ("pdf".equalsIgnoreCase(extension)) {
            return large ? R.drawable.file_type_pdf_large : R.drawable.file_type_pdf;
        } else if ("png".equalsIgnoreCase(extension)) {
            return large ? R.drawable.file_type_image_large : R.drawable.file_type_image;
        } else if ("pptx".equalsIgnoreCase(extension)
                || "ppt".equalsIgnoreCase(extension)
                || "key".equalsIgnoreCase(extension)) {
            return large ? R.drawable.file_type_ppt_large : R.drawable.file_type_ppt;
        } else if ("xlsx".equalsIgnoreCase(extension)
                || "xls".equalsIgnoreCase(extension)
                || "numbers".equalsIgnoreCase(extension)) {
            return large ? R.drawable.file_type_xls_large : R.drawable.file_type_xls;
        } else if ("rar".equalsIgnoreCase(extension)
                || "zip".equalsIgnoreCase(extension)
                || "7z".equalsIgnoreCase(extension) ||
                "gz".equalsIgnoreCase(extension)) {
            return large ? R.drawable.file_type_zip_large : R.drawable.file_type_zip;
        } else if ("vcf".equalsIgnoreCase(extension)) {
            return large ? R.drawable.file_type_contact_large : R.drawable.file_type_contact;
        } else if ("eml".equalsIgnoreCase(extension)) {
            // eml and html each have a single drawable, so large is ignored for them.
            return R.drawable.file_type_eml;
        } else if ("html".equalsIgnoreCase(extension)) {
            return R.drawable.file_type_html;
        }
        // Unknown extension: fall back to the page type, else show default icon.
        if (pg != null) {
            // Adds page types 0, 20 and 60 to those mapped by getFileTypeDrawable; unlisted types
            // hit the empty default branch and fall through to the default icon.
            final int type = pg.getPageType();
            switch (type) {
                case 0:
                    return large ? R.drawable.file_type_whiteboard_large : R.drawable.file_type_whiteboard;
                case 10:
                    return large ? R.drawable.file_type_image_large : R.drawable.file_type_image;
                case 20:
                    return large ? R.drawable.file_type_note_large : R.drawable.file_type_note;
                case 30:
                    return large ? R.drawable.file_type_mp4_large : R.drawable.file_type_mp4;
                case 40:
                    return large ? R.drawable.file_type_mp3_large : R.drawable.file_type_mp3;
                case 60:
                    return large ? R.drawable.file_type_url_large : R.drawable.file_type_url;
                case 70:
                    return large ? R.drawable.file_type_mp4_large : R.drawable.file_type_mp4;
                default:
            }
        }
        return large ? R.drawable.file_type_default_large : R.drawable.file_type_default;
    }

    /**
     * Returns null for a null file; otherwise returns the extension BitmapUtil derives from the
     * display name.
     */
    public static String getFileSuffix(SignatureFile file) {
        String ext = null;
        if (file != null) {
            ext = BitmapUtil.getFileExtension(file.getDisplayName2());
        }
        return ext;
    }

    // Convert status 80 marks a protected PDF.
    public static boolean isProtectedPdf(File2 file) {
        return file != null && file.getFileConvertStatus() == 80;
    }
}
