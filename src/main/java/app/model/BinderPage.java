/*
 * Reads the properties of one binder page through the EntityBase accessors and derives page checks
 * from them: media and signature page types, GIF or TIFF content, oriented size, and tags and ddrs
 * entries parsed from JSON strings. The ensure methods start a property retrieval for a
 * background, original image, thumbnail or vector path. Each keeps a random UUID in the matching
 * private field until the reply reports it is finished, so a second call in between sends nothing.
 * Those fields only mark a retrieval in flight; the path getters read the stored properties, not
 * the fields.
 */
package app.model;

import android.text.TextUtils;
import android.util.Size;

import com.belrazo.util.Log;

import app.update.UploadCallback;

import api.json.JsonResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wraps one page of a binder; most getters read a named property through the EntityBase accessors,
 * and only page type, card and creator are held locally.
 */
public class BinderPage extends EntityBase {
    /**
     * Filled on the first getPageType call and never refreshed, so a later change to page_type is
     * not seen by this instance.
     */
    private Integer pageTypeCache = null;
    /**
     * Non-null only while a thumbnail retrieval started by ensureThumbnailPath is running;
     * getDownloadStatus reads it.
     */
    private String thumbnailPath;
    private String backgroundPath;
    private String vectorPath;
    private String originalImagePath;
    private String cardCache;
    /**
     * Reused by getCreator while its id matches the creator property.
     */
    private BoardUserGroup creatorCache;


    public String getThumbnailPath() {
        return super.getString("thumbnail_path");
    }

    public long getThumbnail() {
        return super.getLong2("thumbnail");
    }

    public int getPageType() {
        if (null == pageTypeCache) {
            pageTypeCache = super.getInt("page_type");
        }
        return pageTypeCache;
    }

    public long getUpdatedTime() {
        return super.getLong2("updated_time");
    }

    public String getUrl() {
        return super.getString("url");
    }

    public String getVectorResourceName() {
        return super.getString("vector_resource_name");
    }

    /**
     * The field is set before retrieveProperty is called, so any reply finds it set before
     * clearing it. It goes back to null only when the reply reports finished, and until then
     * repeated calls do nothing. UploadCallback's own handling runs first through
     * super.onResponse.
     */
    public void ensureBackgroundPath(OnDownloadListener listener) {
        if (TextUtils.isEmpty(backgroundPath)) {
            backgroundPath = UUID.randomUUID().toString();
            super.retrieveProperty("background_path", backgroundPath,
                    new UploadCallback("background_path", listener) {
                        @Override
                        public void onResponse(JsonResponse res, String reqId) {
                            super.onResponse(res, reqId);
                            if (res.isFinished()) {
                                backgroundPath = null;
                            }
                        }
                    });
        }
    }

    /**
     * Same guard as ensureBackgroundPath, on originalImagePath and the original_image_path
     * property.
     */
    public void ensureOriginalImagePath(OnDownloadListener listener) {
        if (TextUtils.isEmpty(originalImagePath)) {
            originalImagePath = UUID.randomUUID().toString();
            super.retrieveProperty("original_image_path", originalImagePath,
                    new UploadCallback("original_image_path", listener) {
                        @Override
                        public void onResponse(JsonResponse res, String reqId) {
                            super.onResponse(res, reqId);
                            if (res.isFinished()) {
                                originalImagePath = null;
                            }
                        }
                    });
        }
    }

    /**
     * Same guard, on thumbnailPath; while it holds its UUID getDownloadStatus returns 1.
     */
    public void ensureThumbnailPath(OnDownloadListener listener) {
        if (TextUtils.isEmpty(thumbnailPath)) {
            thumbnailPath = UUID.randomUUID().toString();
            super.retrieveProperty("thumbnail_path", thumbnailPath,
                    new UploadCallback("thumbnail_path", listener) {
                        @Override
                        public void onResponse(JsonResponse res, String reqId) {
                            super.onResponse(res, reqId);
                            if (res.isFinished()) {
                                thumbnailPath = null;
                            }
                        }
                    });
        }
    }

    /**
     * Same guard, on vectorPath and the vector_path property.
     */
    public void ensureVectorPath(OnDownloadListener listener) {
        if (TextUtils.isEmpty(vectorPath)) {
            vectorPath = UUID.randomUUID().toString();
            super.retrieveProperty("vector_path", vectorPath,
                    new UploadCallback("vector_path", listener) {
                        @Override
                        public void onResponse(JsonResponse res, String reqId) {
                            super.onResponse(res, reqId);
                            if (res.isFinished()) {
                                vectorPath = null;
                            }
                        }
                    });
        }
    }

    public String getVectorPath() {
        return super.getString("vector_path");
    }

    public boolean isOriginalImageExist() {
        return super.getBoolean("original_image_exist");
    }

    public long getVector() {
        return super.getLong2("vector");
    }

    public String getBackgroundPath() {
        return super.getString("background_path");
    }

    public String getVectorUrl() {
        return super.getString("vector_url");
    }

    public long getBackground() {
        return super.getLong2("background");
    }

    public long getWidth() {
        return super.getLong2("width");
    }

    /**
     * True only when elements_count is above zero.
     */
    public boolean hasElements() {
        return getElementsCount() > 0;
    }

    public String getBinderId() {
        return super.getString("binder_id");
    }

    /**
     * Goes through getCard, so a non-empty cardCache takes precedence over the card property.
     */
    public boolean hasCard() {
        return !TextUtils.isEmpty(getCard());
    }

    public int getCommentsCount() {
        return (int) super.getLong2("comments_count");
    }

    public boolean hasOriginalImage() {
        return super.getBoolean("has_original_image");
    }

    /**
     * Reuses the cached group while its id equals the creator property, builds a new one when they
     * differ, and clears it when the property is empty.
     */
    public BoardUserGroup getCreator() {
        String userId = super.getString("creator");
        if (!TextUtils.isEmpty(userId)) {
            if (creatorCache == null ||
                !Objects.equals(creatorCache.getId(), userId)) {
                creatorCache = new BoardUserGroup(objectId, userId);
            }
        } else {
            creatorCache = null;
        }

        return creatorCache;
    }

    public boolean hasThumbnail() {
        return super.getBoolean("has_thumbnail");
    }

    /**
     * Returns null when ddrs is empty or not a JSON array. Otherwise it returns one PageDdr per
     * element, with optString giving "" and optLong giving 0 for missing keys. For
     * [{"id":"a","value":"x","sequence":3}] the list holds PageDdr("a", "x", 3).
     */
    public List<PageDdr> getDdrs() {
        String jsonString = super.getString("ddrs");
        if (TextUtils.isEmpty(jsonString)) {
            return null;
        }
        try {
            // Entries are added in array order, so the list keeps the order the property stores.
            List<PageDdr> result = new ArrayList<>();
            JSONArray array = new JSONArray(jsonString);
            JSONObject jsonDdr;
            for (int k = 0; k < array.length(); k++) {
                jsonDdr = array.optJSONObject(k);
                result.add(new PageDdr(jsonDdr.optString("id"),
                        jsonDdr.optString("value"),
                        jsonDdr.optLong("sequence")));
            }
            return result;
        } catch (JSONException e) {
            // Logged and swallowed, so callers see null just as for an empty property.
            Log.w(TAG, "", e);
        }
        return null;
    }

    /**
     * Check this page has been deleted
     * @return true or false
     */
    public boolean isDeleted() {
        return super.getBoolean("is_deleted");
    }

    /**
     * Checking this page is a GIF image
     * @return true or false
     */
    public boolean isGifImage() {
        // Builds a fresh Resource from the original_resource id and compares its content type with
        // image/gif exactly; no original resource gives false.
        Resource resource = getOriginalResource();
        return (resource != null && "image/gif".equals(resource.getContentType()));
    }

    /**
     * Get the description text
     * @return text
     */
    public String getDescription() {
        return super.getString("description");
    }

    /**
     * Checks the auto_save_note page tag; true unless it is set to "0"
     * @return true or false
     */
    public boolean isAutoSaveNote() {
        // getPageTags never returns null, so a page without tags, or with unparseable tags, counts
        // as auto-save on.
        final Map<String, String> tags = getPageTags();
        // A present tag turns auto-save off only when its value is exactly "0"; "false" or an
        // empty value still give true.
        if (tags.containsKey("auto_save_note")) {
            return !"0".equals(tags.get("auto_save_note"));
        }
        return true;
    }

    /**
     * Is one of the signature page types
     * @return true or false
     */
    public boolean isSignatureType() {
        // Checks the same three page types as hasMedia.
        final int pageType = getPageType();
        return (pageType == 30 || pageType == 40 || pageType == 70);
    }

    /**
     * Get the editor type
     * @return editor type
     */
    public int getEditorType() {
        return super.getInt("editor_type");
    }

    /**
     * Checking this page is a Freeform's page
     * @return true or false.
     */
    public boolean isFreeformType() {
        return (80 == getPageType());
    }

    /**
     * Checking this page is a server page
     * @return true or false
     */
    public boolean isServerPage() {
        return super.getBoolean("is_server_page");
    }

    /**
     * Get the elements count on page
     * @return element count
     */
    public int getElementsCount() {
        return (int) super.getLong2("elements_count");
    }

    /**
     * Is the page a tiff image?
     * @return true or false
     */
    public boolean isTiffImage() {
        // Accepts both the image/tif and image/tiff spellings; the comparison is exact and
        // case-sensitive.
        Resource orig = getOriginalResource();
        return (orig != null &&
                ("image/tif".equals(orig.getContentType()) ||
                "image/tiff".equals(orig.getContentType())));
    }

    /**
     * Returns a new File2 per call, built from the file property id, or null when that id is
     * empty; getSignatureFile reads the same property into a SignatureFile.
     */
    public File2 getFile() {
        String fileId = super.getString("file");
        if (!TextUtils.isEmpty(fileId)) {
            File2 file = new File2();
            file.setId(fileId);
            file.setObjectId(objectId);
            return file;
        }

        return null;
    }

    public String getContentType() {
        Resource orig = getOriginalResource();
        // Returns an empty string, not null, when the page has no original resource.
        return (orig != null ? orig.getContentType() : "");
    }

    public long getCreatedTime() {
        return super.getLong2("created_time");
    }

    private static final String TAG = "BinderPage";
    /**
     * A non-empty cardCache wins; otherwise the card property is read on every call.
     */
    public String getCard() {
        if (! TextUtils.isEmpty(cardCache)) {
            return cardCache;
        } else {
            return super.getString("card");
        }
    }

    public long getHeight() {
        return super.getLong2("height");
    }

    public String getName() {
        return super.getString("name");
    }

    public String getOriginalResourceName() {
        return  super.getString("original_resource_name");
    }

    /**
     * Get the original resource of page
     * @return resource
     */
    public Resource getOriginalResource() {
        // Each call builds a new Resource holding only the id and this page's objectId, so callers
        // that need the content type ask that Resource for it.
        String resId = super.getString("original_resource");
        if (!TextUtils.isEmpty(resId)) {
            Resource res = new Resource();
            res.setId(resId);
            res.setObjectId(objectId);
            return res;
        }

        return null;
    }

    /**
     * Always returns a HashMap, which is empty when page_tags is empty. On a JSONException, the
     * entries copied before the failing key stay in the map. For {"auto_save_note":"0"} the map
     * holds auto_save_note mapped to "0".
     */
    public Map<String, String> getPageTags() {
        final Map<String, String> result = new HashMap<>();

        final String strJson = super.getString("page_tags");
        if (! TextUtils.isEmpty(strJson)) {
            try {
                final JSONObject json = new JSONObject(strJson);
                final Iterator<String> keys = json.keys();
                if (keys != null) {
                    while (keys.hasNext()) {
                        String key = keys.next();
                        result.put(key, json.getString(key));
                    }
                }
            } catch (JSONException e) {
                Log.w(TAG, "", e);
            }
        }

        return result;
    }

    public String getPageTypeString() {
        return super.getString("page_type_string");
    }

    /**
     * Calls getPageType, which fills the page type cache as a side effect.
     */
    public String toString() {
        return super.toString() + " pageType=" + getPageType() + " size=(" +
                getWidth() + ":" + getHeight() +")";
    }

    public int getPositionCommentsCount() {
        return (int) super.getLong2("position_comments_count");
    }

    public long getRotate() {
        return super.getLong2("rotate");
    }

    public long getSequence() {
        return super.getLong2("sequence");
    }

    public SignatureFile getSignatureFile() {
        String fileId = super.getString("file");
        if (!TextUtils.isEmpty(fileId)) {
            SignatureFile file = new SignatureFile();
            file.setId(fileId);
            file.setObjectId(objectId);
            return file;
        }

        return null;
    }

    /**
     * Get size should be oriented with rotate property
     * @return size has been rotated
     */
    public Size getOrientedSize() {
        // Any multiple of 180 degrees keeps width and height, and any other rotation swaps them.
        // With width 800 and height 600, rotate 0 or 180 gives 800x600 and rotate 90 gives
        // 600x800. Rotate -90 also swaps, since -90 % 180 is -90. Both values are narrowed from
        // long to int.
        int width, height;
        if (getRotate()%180 == 0) {
            width = (int)getWidth();
            height = (int)getHeight();
        } else {
            width = (int)getHeight();
            height = (int)getWidth();
        }
        return new Size(width, height);
    }

    /*
     * Members under the names the screens use; each hands on to the member above that reads the
     * same field or fetches the same resource.
     */

    public long getRotation() {
        return getRotate();
    }

    public Size getSize() {
        return getOrientedSize();
    }

    public int getCommentCount() {
        return getCommentsCount();
    }

    public BoardUserGroup getOwner() {
        return getCreator();
    }

    public String getOriginalFileName() {
        return getOriginalResourceName();
    }

    public boolean isAutoSaveEnabled() {
        return isAutoSaveNote();
    }

    public long getRevision() {
        return getSequence();
    }

    /**
     * The local file of the page's content (its background), once downloaded.
     */
    public String getFilePath() {
        return getBackgroundPath();
    }

    public String getLocalPath() {
        return getBackgroundPath();
    }

    /**
     * Tests the background_path property, not the backgroundPath field set by
     * ensureBackgroundPath, so a retrieval in flight does not count as loaded.
     */
    public boolean isLoaded() {
        return !TextUtils.isEmpty(getBackgroundPath());
    }

    public boolean needsDownload() {
        return !isLoaded();
    }

    /**
     * 1 while a thumbnail download started here is under way, 0 otherwise.
     */
    public int getDownloadStatus() {
        // Returns to 0 only when the thumbnail reply reports finished; other pending retrievals do
        // not affect it.
        return TextUtils.isEmpty(thumbnailPath) ? 0 : 1;
    }

    /**
     * Thumbnail only; the page content goes through downloadResource.
     */
    public void download(OnDownloadListener listener) {
        ensureThumbnailPath(listener);
    }

    /**
     * Background retrieval; downloadOriginalImage and downloadVectorPath forward the same way to
     * their ensure methods.
     */
    public void downloadResource(OnDownloadListener listener) {
        ensureBackgroundPath(listener);
    }

    public void downloadOriginalImage(OnDownloadListener listener) {
        ensureOriginalImagePath(listener);
    }

    public void downloadVectorPath(OnDownloadListener listener) {
        ensureVectorPath(listener);
    }

    /**
     * Null when the page has no file property; otherwise delegates to File2.createSignature.
     */
    public SignatureFile createSignature() {
        File2 file = getFile();
        return file == null ? null : file.createSignature();
    }

    public boolean isInvalid() {
        return isDeleted();
    }

    /**
     * isEdited and getEditCount both rest on elements_count, so a page with no elements counts as
     * unedited.
     */
    public boolean isEdited() {
        return hasElements();
    }

    public int getEditCount() {
        return getElementsCount();
    }

    public boolean canAddPositionComment() {
        return !isDeleted();
    }

    public int getSourceType() {
        return super.getInt("source_type");
    }

    public String getHtml() {
        return super.getString("html");
    }


    /**
     * A page still shown in its message: not deleted.
     */
    public boolean isActive() {
        return !isDeleted();
    }

    /**
     * A page made on this device that the server does not hold yet (its upload is pending).
     */
    public boolean isPending() {
        return !isServerPage();
    }


    /**
     * A plain field defaulting to false; it is not written to any property and lives only as long
     * as this instance.
     */
    private boolean mediaStarted;

    /**
     * A video (30), audio (40) or clip (70) page.
     */
    public boolean hasMedia() {
        int pageType = getPageType();
        return pageType == 30 || pageType == 40 || pageType == 70;
    }

    /**
     * Whether playback of this page's media was started here (kept on this instance only).
     */
    /** A media page (audio, video) that plays in the chat row itself. */
    public boolean canPlayInline() {
        return hasMedia();
    }

    public boolean isMediaStarted() {
        return mediaStarted;
    }

    public void setMediaStarted(boolean started) {
        this.mediaStarted = started;
    }

    /** The page's file has been converted (a page without a file has nothing to convert). */
    public boolean isConvertFinished() {
        File2 file = getFile();
        return file == null || file.isConvertFinished();
    }
}
