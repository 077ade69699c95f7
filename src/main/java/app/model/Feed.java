/*
 * Models a comment entity that can run in two modes. Online, the time, media and duration getters
 * re-read the store on each call and overwrite their fields. Offline, those fields hold values
 * that callers set, and the setters throw unless the comment is offline. Linked actor and page
 * entities are cached by id, and ensureMediaPath sends at most one media-path request at a time.
 */
package app.model;

import android.text.TextUtils;

import api.json.JsonResponse;
import app.update.UploadCallback;

import java.util.UUID;

public class Feed extends EntityBase {

    /**
     * Chooses whether the getters below read the store (false) or keep the locally set fields
     * (true).
     */
    private boolean offline;

    private long createdTime;

    private long updatedTime;

    private boolean hasMedia;

    private BinderPage page;

    private BoardUserGroup actor;

    private String tempId;

    private String mediaPath;

    private long mediaDuration;

    public Feed() {
        this(false);
    }

    public Feed(boolean offline) {
        this.offline = offline;
    }

    /**
     * While online, each call overwrites the field, so a value set offline is lost the first time
     * this runs after setOffline(false).
     */
    public long getCreatedTime() {
        if (! offline) {
            createdTime = super.getLong2("created_time");
        }

        return createdTime;
    }

    public long getUpdatedTime() {
        if (! offline) {
            updatedTime = super.getLong2("updated_time");
        }

        return updatedTime;
    }

    public boolean hasMedia() {
        if (! offline) {
            hasMedia = super.getBoolean("has_media");
        }

        return hasMedia;
    }

    /**
     * Throws unless the comment is offline.
     */
    public void setTempId(String tempId) {
        if (! offline) {
            throw new UnsupportedOperationException("The operation is only supported in offline mode.");
        }

        this.tempId = tempId;
    }

    public void ensureMediaPath(OnDownloadListener listener) {
        // The random UUID acts as an in-flight marker: while it is set, further calls send
        // nothing. It is also passed with the request as the value for "media_path".
        if (TextUtils.isEmpty(mediaPath)) {
            mediaPath = UUID.randomUUID().toString();
            super.retrieveProperty("media_path", mediaPath, new UploadCallback("media_path", listener) {
                @Override
                public void onResponse(JsonResponse response, String itemId) {
                    // Lets UploadCallback process the response first, with the listener it was
                    // given. The path is cleared only once the response reports finished, which
                    // lets the next call request again.
                    super.onResponse(response, itemId);
                    if (response.isFinished()) {
                        mediaPath = null;
                    }
                }
            });

        }
    }

    public void setCreatedTime(long createdTime) {
        if (! offline) {
            throw new UnsupportedOperationException("The operation is only supported in offline mode.");
        }

        this.createdTime = createdTime;
    }

    public void setUpdatedTime(long updatedTime) {
        if (! offline) {
            throw new UnsupportedOperationException("The operation is only supported in offline mode.");
        }

        this.updatedTime = updatedTime;
    }

    public void setHasMedia(boolean hasMedia) {
        if (! offline) {
            throw new UnsupportedOperationException("The operation is only supported in offline mode.");
        }

        this.hasMedia = hasMedia;
    }

    /**
     * Switching to online makes the getters read the store again on their next call.
     */
    public void setOffline(boolean offline) {
        if (this.offline != offline) {
            this.offline = offline;
        }
    }

    public String getText() {
        return super.getString("text");
    }

    public String getRichText() {
        return super.getString("rich_text");
    }

    public int getRichTextFormat() {
        return super.getInt("rich_text_format");
    }

    public String getPin() {
        return getString("pin");
    }

    public String getUrlPreview() {
        return getString("url_preview");
    }

    public String getCustomInfo() {
        return super.getString("custom_info");
    }

    public String getCustomData() {
        return super.getString("custom_data");
    }

    /**
     * Keeps the same BoardUserGroup while the "actor" id is unchanged. Unlike File2.getCreator,
     * this never returns null.
     */
    public BoardUserGroup getActor() {
        String actorString = super.getString("actor");
        if (! TextUtils.isEmpty(actorString)) {
            boolean reset =  actor == null || ! actorString.equals(actor.getId());
            if (reset) {
                actor = new BoardUserGroup();
                actor.setId(actorString);
                actor.setObjectId(objectId);
            }
        } else {
            // With no actor id, a new blank member with no id or objectId is created on every
            // call.
            actor = new BoardUserGroup();
        }

        return actor;
    }

    public BinderPage getPage() {
        String pageId = super.getString("page");
        if (! TextUtils.isEmpty(pageId)) {
            boolean reset = page == null || ! pageId.equals(page.getId());
            if (reset) {
                page = new BinderPage();
                page.setId(pageId);
                page.setObjectId(objectId);
            }
        } else {
            // With no page id, a new blank page is returned on every call, never null.
            page = new BinderPage();
        }

        return page;
    }

    public boolean isModified() {
        return super.getBoolean("is_modified");
    }

    public boolean isDeleted() {
        return super.getBoolean("is_deleted");
    }

    /** The comment may not be copied or edited ("is_restricted"; key assumed). */
    public boolean isRestricted() {
        return super.getBoolean("is_restricted");
    }

    /**
     * Example: 1500 becomes 2000, 2000 stays 2000, and 0 stays 0. Offline, the already rounded
     * field is rounded again, which leaves it unchanged.
     */
    public long getMediaDuration() {
        if (! offline) {
            mediaDuration = super.getLong2("media_duration");
        }
        // Round up to whole seconds
        return mediaDuration = (long) (Math.ceil(((double) mediaDuration) / 1000) * 1000);
    }

    /*
     * Members under the names the screens use; each hands on to the member above that reads the
     * same field, or reads the comment's own field.
     */

    public Board getBoard() {
        // Returns the entity's object reference typed as a Board.
        return getObjectRef();
    }

    /**
     * The current user's entry for the board the comment is in.
     */
    public UserBinder getBinder() {
        return getObjectRef().getUserBoard();
    }

    public BoardUserGroup getCreator() {
        return getActor();
    }

    public String getPreviewJson() {
        return getUrlPreview();
    }

    public boolean isEdited() {
        return isModified();
    }

    public int getFormat() {
        return getRichTextFormat();
    }

    public long getSequence() {
        return super.getLong2("sequence");
    }

    public boolean isFavorite() {
        return super.getBoolean("is_favorite");
    }


    public String getTitle() {
        return getText();
    }


    /**
     * The comment's text, as the summary the AI assistant and the menus check.
     */
    public String getSummary() {
        return getText();
    }

    /**
     * A comment the board still holds: it has an id and is not deleted.
     */
    public boolean isValid() {
        return !TextUtils.isEmpty(getId()) && !isDeleted();
    }


    /**
     * The comment's bookmark, when the user bookmarked it.
     */
    public String getBookmarkId() {
        return super.getString("bookmark_id");
    }

    /** The item's own name, when it has one (a title otherwise stands in: FileUtils.getDisplayName). */
    public String getName() {
        return super.getString("name");
    }
}
