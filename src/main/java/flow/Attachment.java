package flow;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.text.TextUtils;

import java.io.File;
import java.util.UUID;

/**
 * A file picked to be attached or uploaded: a content uri, a local path or a web url, with its
 * name and size. Each attachment has its own uuid, which also serves as its id and key (callers
 * keep upload results and errors by it).
 */
public class Attachment {
    private String uuid = UUID.randomUUID().toString();
    private Uri uri;
    private String path;
    private String url;
    private String name;
    private long size;
    private String folderId;

    private Attachment() {
    }

    /**
     * An attachment with no source yet; callers give it a name.
     */
    public static Attachment create() {
        return new Attachment();
    }

    /**
     * Name and size come from the content provider; a file uri is read from the file system.
     */
    public static Attachment fromUri(Context context, Uri uri) {
        Attachment attachment = new Attachment();
        attachment.uri = uri;
        if (uri == null) {
            return attachment;
        }
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme()) && uri.getPath() != null) {
            File file = new File(uri.getPath());
            attachment.path = file.getPath();
            attachment.name = file.getName();
            attachment.size = file.length();
            return attachment;
        }
        if (context != null) {
            try (Cursor cursor = context.getContentResolver().query(uri, null, null, null, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                    int sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE);
                    if (nameIndex >= 0) {
                        attachment.name = cursor.getString(nameIndex);
                    }
                    if (sizeIndex >= 0 && !cursor.isNull(sizeIndex)) {
                        attachment.size = cursor.getLong(sizeIndex);
                    }
                }
            } catch (RuntimeException e) {
                // The provider could not be read: the name falls back to the uri below.
            }
        }
        if (TextUtils.isEmpty(attachment.name)) {
            attachment.name = uri.getLastPathSegment();
        }
        return attachment;
    }

    public static Attachment fromPath(String path) {
        Attachment attachment = new Attachment();
        attachment.path = path;
        if (!TextUtils.isEmpty(path)) {
            File file = new File(path);
            attachment.name = file.getName();
            attachment.size = file.length();
        }
        return attachment;
    }

    /**
     * A string that is a uri (with a scheme) is taken as a uri, anything else as a path.
     */
    public static Attachment fromString(String value) {
        if (value != null && value.contains("://")) {
            Uri uri = Uri.parse(value);
            if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
                return fromPath(uri.getPath());
            }
            return fromUri(null, uri);
        }
        return fromPath(value);
    }

    public static Attachment fromUrl(String url) {
        Attachment attachment = new Attachment();
        attachment.url = url;
        if (!TextUtils.isEmpty(url)) {
            attachment.name = Uri.parse(url).getLastPathSegment();
        }
        return attachment;
    }

    public String getUuid() {
        return uuid;
    }

    /** A new id for the picked file (it serves as id and key too). */
    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getId() {
        return uuid;
    }

    public String getKey() {
        return uuid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getFileName() {
        return getName();
    }

    /**
     * The part of the name after its last dot, or "" when it has none.
     */
    public String getExtension() {
        if (name == null) {
            return "";
        }
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1);
    }

    public Uri getUri() {
        return uri;
    }

    public Uri getFileUri() {
        return getUri();
    }

    public String getPath() {
        return path;
    }

    public String getFilePath() {
        return getPath();
    }

    public String getUrl() {
        return url;
    }

    public boolean isUrl() {
        return !TextUtils.isEmpty(url);
    }

    public long getSize() {
        return size;
    }

    public String getFolderId() {
        return folderId;
    }

    /**
     * True when the attachment points at something: a uri, a url, or a path of an existing file.
     */
    public boolean exists() {
        return uri != null || isUrl() || (!TextUtils.isEmpty(path) && new File(path).exists());
    }

    /**
     * Ready to upload: it has a content uri, or a path of an existing file.
     */
    public boolean isReady() {
        return uri != null || (!TextUtils.isEmpty(path) && new File(path).exists());
    }

    @Override
    public String toString() {
        return "Attachment{uuid='" + uuid + "', name='" + name + "', uri=" + uri + ", path='" + path
                + "', url='" + url + "', size=" + size + '}';
    }
}
