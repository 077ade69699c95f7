/*
 * Wraps a file or comment stored under a parent object as a ChatMessage, reading its name, text
 * and creation time from the store by key. Its first page and roster are handles built from stored
 * or server-returned ids, and each is kept until its id changes. rosterType decides whether the
 * roster is fetched as a comment roster (value 1) or as a file roster.
 */
package app.model;

import android.text.TextUtils;

import com.belrazo.meetsdk.ChatMessage;
import com.belrazo.meetsdk.MeetParticipant;

import java.util.Objects;
import java.util.UUID;

import api.json.JsonRequest;
import api.json.JsonResponse;

import api.Remote.ApiClient;

public class FileEntity extends EntityBase implements ChatMessage {
    private BinderPage firstPage;
    private int rosterType;
    private MeetParticipant roster;

    public FileEntity(ApiClient apiClient, String mId, String mObjectId, int rosterType) {
        super(apiClient, mId, mObjectId);
        this.rosterType = rosterType;
    }

    public String getDisplayName() {
        String name = super.getString("name");
        // An empty name falls back to the first page's name; when there is no first page, the
        // empty or null name itself is returned.
        if (TextUtils.isEmpty(name)) {
            BinderPage page = getFirstPage();
            return (page != null) ? page.getName() : name;
        }
        return name;
    }

    public BinderPage getFirstPage() {
        String firstPageId = super.getString("first_page");
        if (!TextUtils.isEmpty(firstPageId)) {
            // The page handle is reused while the stored id matches, rebuilt when the id changes,
            // and cleared when the id is empty.
            if (firstPage == null || !Objects.equals(firstPageId, firstPage.getId())) {
                firstPage = new BinderPage();
                firstPage.setId(firstPageId);
                firstPage.setObjectId(objectId);
            }
        } else {
            firstPage = null;
        }
        return firstPage;
    }

    public String getText() {
        // Without a store there is nothing to read, so the text is the empty string rather than
        // null.
        if (store == null) {
            return "";
        }
        return getString("text");
    }

    public MeetParticipant getRoster() {
        // Type 1 asks for the comment's roster by comment id; any other value asks for the file's
        // roster by file id.
        if (rosterType == 1) {
            JsonRequest request = new JsonRequest("GET_COMMENT_ROSTER");
            request.setRequestId(UUID.randomUUID().toString());
            request.setObjectId(objectId);
            request.putData("comment_id", id);
            store.sendRequest(request, new ApiClient.ResponseCallback() {
                @Override
                public void onResponse(JsonResponse response, String rid) {
                    if (response.isSuccess()) {
                        String rosterId = response.getData().getString("roster_id");
                        // A new SessionRoster is built only when the returned id differs from the
                        // one held; a failed response clears the field.
                        if (roster == null || !Objects.equals(((SessionRoster) roster).getId(), rosterId)) {
                            roster = new SessionRoster(store, objectId, rosterId);
                        }
                    } else {
                        roster = null;
                    }
                }
            });
        } else {
            JsonRequest request = new JsonRequest("GET_FILE_ROSTER");
            request.setRequestId(UUID.randomUUID().toString());
            request.setObjectId(objectId);
            request.putData("file_id", id);
            store.sendRequest(request, new ApiClient.ResponseCallback() {
                @Override
                public void onResponse(JsonResponse response, String rid) {
                    if (response.isSuccess()) {
                        String rosterId = response.getData().getString("roster_id");
                        if (roster == null || !Objects.equals(((SessionRoster) roster).getId(), rosterId)) {
                            roster = new SessionRoster(store, objectId, rosterId);
                        }
                    } else {
                        roster = null;
                    }
                }
            });
        }

        // Returns the field as it stands when sendRequest returns; the reply updates it only when
        // its handler runs, so a handler that runs later leaves this call with the earlier value,
        // or with null on first use.
        return roster;
    }

    public int getRosterType() {
        return rosterType;
    }

    @Override
    public long getCreatedTime() {
        return super.getLong2("created_time");
    }
}
