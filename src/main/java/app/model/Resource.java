/*
 * Reads a shared resource's server properties and turns the ids it stores into lightweight models:
 * a User, a File2 or a nested Resource, each given this entity's object id. The ensure methods
 * start a property fetch whose progress reaches the given listener through an UploadCallback. The
 * getters at the end are aliases for the ones above them.
 */
package app.model;

import android.text.TextUtils;

import api.json.JsonResponse;

import app.update.UploadCallback;

import java.util.Objects;
import java.util.UUID;


public class Resource extends EntityBase {
    /**
     * Cached model objects, rebuilt only when the stored id changes.
     */
    private User resource;
    private File2 resourceFile;
    /**
     * Not the server's content_path, which getContentPath reads. It holds a random marker while a
     * fetch started by an ensure method is outstanding, which blocks a second fetch, and it is
     * cleared once a response reports finished.
     */
    private String contentPath;

    /**
     * Starts a content_path fetch only if none is outstanding. The guard is reset when the
     * response is finished, after the base callback has handled the response.
     */
    public void ensureContentPath(EntityBase.OnDownloadListener onDownloadListener) {
        if (TextUtils.isEmpty(contentPath)) {
            contentPath = UUID.randomUUID().toString();
            super.retrieveProperty("content_path", contentPath, new UploadCallback("content_path", onDownloadListener) {
                @Override
                public void onResponse(JsonResponse jsonResponse, String requestId) {
                    super.onResponse(jsonResponse, requestId);
                    if (jsonResponse.isFinished()) {
                        contentPath = null;
                    }
                }
            });
        }
    }

    /**
     * Uses the same guard field as ensureContentPath, so an outstanding fetch of either kind stops
     * both methods from starting another.
     */
    public void ensureAnnotationPath(EntityBase.OnDownloadListener onDownloadListener) {
        if (TextUtils.isEmpty(contentPath)) {
            contentPath = UUID.randomUUID().toString();
            super.retrieveProperty("resource_with_annotation_path", contentPath, new UploadCallback("resource_with_annotation_path", onDownloadListener) {
                @Override
                public void onResponse(JsonResponse jsonResponse, String requestId) {
                    super.onResponse(jsonResponse, requestId);
                    if (jsonResponse.isFinished()) {
                        contentPath = null;
                    }
                }
            });
        }
    }

    public long getContentLength() {
        return super.getLong2("content_length");
    }

    /**
     * Returns null and drops the cache when the stored id is empty. Otherwise it reuses the cached
     * User while that User's id still matches.
     */
    public User getResource() {
        String value = super.getString("resource");
        if (!TextUtils.isEmpty(value)) {
            if (resource == null || !java.util.Objects.equals(resource.getId(), value)) {
                resource = new User(objectId, value);
            }
        } else {
            resource = null;
        }
        return resource;
    }

    /**
     * Same caching rule as getResource, applied to the linked file.
     */
    public File2 getResourceFile() {
        String fileId = super.getString("resource_file");
        if (!TextUtils.isEmpty(fileId)) {
            if (resourceFile == null || !java.util.Objects.equals(resourceFile.getId(), fileId)) {
                resourceFile = new File2();
                resourceFile.setId(fileId);
                resourceFile.setObjectId(objectId);
            }
        } else {
            resourceFile = null;
        }
        return resourceFile;
    }

    /**
     * Builds a new Resource on each call, or returns null when no attached id is stored.
     */
    public Resource getAttachedChatResource() {
        Resource resource = null;
        String id = getString("attached_meet_chat_resource");
        if (!TextUtils.isEmpty(id)) {
            resource = new Resource();
            resource.setId(id);
            resource.setObjectId(getObjectId());
        }

        return resource;
    }

    /**
     * Prefers the linked file's name over this entity's own name.
     */
    public String getTitle() {
        if (getResourceFile() != null) {
            return getResourceFile().getName();
        }
        return super.getString("name");
    }

    /**
     * Appends the extension of name when the title has none. For example, the title Report with
     * the name Report.pdf gives Report.pdf, while the title Report.docx is returned unchanged.
     */
    public String getFullName() {
        String title = getTitle();
        String ext = FileNames.getExtension(title);
        if (TextUtils.isEmpty(ext)) {
            String name = getName();
            ext = FileNames.getExtension(name);
            if (!TextUtils.isEmpty(ext)) {
                title = String.format("%s.%s", title, ext);
            }
        }
        return title;
    }

    public String getName() {
        return super.getString("name");
    }

    public String getContentPath() {
        return super.getString("content_path");
    }

    public long getSequence() {
        return super.getLong2("sequence");
    }

    public int getStatus() {
        return super.getInt("status");
    }

    public String getUrl() {
        return super.getString("url");
    }

    public String getContentType() {
        return super.getString("content_type");
    }

    /** When the shared resource stops being available ("expiration", ms as text; "" = never). */
    public String getExpiration() {
        return super.getString("expiration");
    }

    /** The access bits granted on the shared resource (0 = none). */
    public long getPermissions() {
        return super.getLong2("permissions");
    }

    /*
     * Members under the names the screens use; each hands on to the member above that reads the
     * same field.
     */

    public File2 getFile() {
        return getResourceFile();
    }

    public User getCreator() {
        return getResource();
    }

    public User getOwner() {
        return getResource();
    }

    public long getSize() {
        return getContentLength();
    }

    public String getOriginalResourceName() {
        return getName();
    }

    public String getPublicUrl() {
        return getUrl();
    }

    public String getFilePath() {
        return getContentPath();
    }
}
