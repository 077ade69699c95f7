package filecache;

import android.content.Context;
import android.text.TextUtils;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import app.update.TracerManager;

import com.belrazo.util.Log;

/**
 * The cache of downloaded files (help pages, attachments opened from a link): one file per URL in
 * the app's cache folder "file_cache", named after the URL's hash unless a name is given. It is
 * emptied on logout.
 */
public final class FileCacheManager {

    private static final String TAG = "FileCacheManager";
    private static final String DIR = "file_cache";

    private static final FileCacheManager INSTANCE = new FileCacheManager();

    private FileCacheManager() {
    }

    public static FileCacheManager getInstance() {
        return INSTANCE;
    }

    /** The cache entry of {@code url}; {@code fileName} null names the file after the URL. */
    public CacheRequest createRequest(String url, String fileName) {
        String name = TextUtils.isEmpty(fileName) ? hash(url) : fileName;
        return new CacheRequest(new File(getCacheDir(), name));
    }

    /** Drops the cached copy; true when there was one and it is gone. */
    public boolean delete(CacheRequest request) {
        if (request == null || request.getFile() == null) {
            return false;
        }
        File file = request.getFile();
        return file.exists() && file.delete();
    }

    /** Drops every cached file. */
    public void clearCache() {
        File dir = getCacheDir();
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File f : files) {
            if (!f.delete()) {
                Log.w(TAG, "clearCache: could not delete {}", f);
            }
        }
    }

    private static File getCacheDir() {
        Context context = TracerManager.getContext();
        return new File(context.getCacheDir(), DIR);
    }

    private static String hash(String url) {
        String value = url == null ? "" : url;
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(value.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            return Integer.toHexString(value.hashCode());
        }
    }
}
