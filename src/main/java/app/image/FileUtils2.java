/*
 * Static file and sharing helpers. Two path checks compare canonical paths, either against a given
 * parent or against the app's files and cache directories, and throw SecurityException when the
 * path falls outside. buildShareIntent packs several URIs into one intent, and getIntentUris reads
 * them back in the same order without repeating the first. Other helpers create temporary files,
 * measure and format sizes, compare size totals against 2097152, and read a whole file as UTF-8
 * text. sizeFormat is a lazily created static formatter shared by every formatSize call.
 */
package app.image;

import app.core2.ApplicationDelegate;

import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import flow.Attachment;

public class FileUtils2 {
    /**
     * Created on the first formatSize call and reused by every later call.
     */
    private static DecimalFormat sizeFormat;
    private static final String[] SIZE_UNITS = {"B", "KB", "MB"};

    public static boolean isReady(Attachment attachment) {
        return attachment != null && attachment.isReady();
    }

    public static File resolveSafeChild(File parent, String childPath) {
        File resolved = new File(parent, childPath);
        try {
            String parentPath = parent.getCanonicalPath();
            String resolvedPath = resolved.getCanonicalPath();
            // Appending the separator keeps a sibling that shares the prefix from matching. With
            // parent /data/app, the path /data/app2/x fails while /data/app/x passes.
            String parentPrefix = parentPath.endsWith(File.separator) ? parentPath : parentPath + File.separator;
            // the child must be the parent itself or lie below it
            if (!resolvedPath.equals(parentPath) && !resolvedPath.startsWith(parentPrefix)) {
                throw new SecurityException("Potential Path Traversal");
            }
        } catch (Exception e) {
            // Any failure is rethrown as a new SecurityException carrying only the message. This
            // includes the SecurityException thrown just above and an IOException from
            // getCanonicalPath.
            throw new SecurityException(e.getMessage());
        }

        // The returned File is the plain parent-plus-child path, not the canonical form that was
        // checked.
        return resolved;
    }

    public static File resolveAllowedFile(String input) {
        File file = new File(input);

        try {
            String canonicalPath = file.getCanonicalPath();

            Context context = ApplicationDelegate.getContext();
            String privatePath = context.getFilesDir().getCanonicalPath();
            String cachePath = context.getCacheDir().getCanonicalPath();

            // Passes when the canonical path starts with the canonical files directory or cache
            // directory, using a plain string prefix test. The File built from input is returned
            // as given.
            if (!(canonicalPath.startsWith(privatePath) || canonicalPath.startsWith(cachePath))) {
                throw new SecurityException("Unsupported Path");
            }
        } catch (Exception e) {
            throw new SecurityException(e.getMessage());
        }

        return file;
    }

    public static Intent buildShareIntent(List<Uri> uris) {
        Intent intent = new Intent();

        ClipData clipData = null;
        for (int i = 0; i < uris.size(); i++) {
            Uri uri = uris.get(i);
            ClipData.Item clipItem = new ClipData.Item(uri);

            if (i == 0) {
                intent.setData(uri);
                clipData = new ClipData("All Items", new String[]{"image/*", "video/*"}, clipItem);
            } else {
                clipData.addItem(clipItem);
            }
        }
        intent.setClipData(clipData);

        return intent;
    }

    public static File createTempFile(File dir, String prefix, String suffix) throws IOException {
        // From API 26 the NIO call chooses a unique name. Older versions build the name from the
        // current time in milliseconds. If that name already exists, createNewFile returns false,
        // which is thrown as IOException.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Path path = Files.createTempFile(dir.toPath(), prefix, suffix);
            return path.toFile();
        }

        File file = new File(dir, prefix + System.currentTimeMillis() + suffix);
        boolean created = file.createNewFile();
        if (!created) {
            throw new IOException("Failed to create temporary file");
        }
        return file;
    }

    public static String formatSize(long bytes) {
        // Zero and negative sizes give "0" with no unit.
        if (bytes <= 0) {
            return "0";
        }

        // The index is the floor of log base 1024. For example, 1536 gives 1.06, so index 1, and
        // 1536/1024 = 1.5 prints as "1.5KB"; 1023 stays at index 0 as "1023B". Sizes of 1024^3 or
        // more are clamped to MB, so 3 × 1024^3 prints as "3072MB".
        int unitIndex = (int) (Math.log10(bytes) / Math.log10(1024));
        if (unitIndex >= SIZE_UNITS.length) {
            unitIndex = SIZE_UNITS.length - 1;
        }

        if (sizeFormat == null) {
            // At most one decimal digit, with no grouping separators.
            sizeFormat = new DecimalFormat("###0.#");
        }
        return String.format("%s%s", sizeFormat.format(bytes / Math.pow(1024, unitIndex)), SIZE_UNITS[unitIndex]);
    }
    public static int getFileSize(String path) {
        int size = 0;
        File file = new File(path);
        // A missing file or an IOException gives 0. Otherwise the result is whatever available()
        // reports on the freshly opened stream, as an int.
        if (!file.exists()) {
            return size;
        }
        try (FileInputStream fis = new FileInputStream(file)){
            size = fis.available();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return size;
    }

    public static List<Uri> getIntentUris(Intent intent) {
        List<Uri> uris = new ArrayList<>();
        if (intent == null) {
            return uris;
        }

        // The intent data is listed first. Clip items whose URI is null or equal to the data are
        // skipped, so an intent built by buildShareIntent yields its URIs in the given order
        // without repeating the first.
        Uri data = intent.getData();
        ClipData clipData = intent.getClipData();
        if (data != null) {
            uris.add(data);
        }
        if (clipData != null) {
            for (int i = 0; i < clipData.getItemCount(); i++) {
                ClipData.Item item = clipData.getItemAt(i);
                if (item.getUri() != null && !item.getUri().equals(data)) {
                    uris.add(item.getUri());
                }
            }
        }

        return uris;
    }

    public static boolean isFilesOverLimit(List<Attachment> inputs) {
        long total = 0;
        for (Attachment input : inputs) {
            total += input.getSize();
        }
        // The comparison is strictly greater, so a total of exactly 2097152 (2 × 1024 × 1024) is
        // not over.
        return total > 2097152L;
    }

    public static boolean isTotalOverLimit(long[] sizes) {
        long total = 0;
        for (long size : sizes) {
            total += size;
        }
        return total > 2097152L;
    }

    public static boolean isPathsOverLimit(List<String> paths) {
        // The total is a long here, like the totals above, so a very large sum does not
        // overflow.
        long total = 0;
        for (String path : paths) {
            // Paths that do not exist add 0 through getFileSize.
            total += getFileSize(path);
        }
        return total > 2097152;
    }

    public static String readTextFile(String path) {
        String content = "";
        try (FileInputStream stream = new FileInputStream(path)) {
            // The buffer is sized from available() and filled by a single read call. Any
            // exception, including one from decoding, is printed and leaves the result as an empty
            // string.
            int size = stream.available();
            byte[] bytes = new byte[size];
            stream.read(bytes);

            content = InputValidator.decodeBytes(bytes, 0, size, "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }

        return content;
    }
}
