/*
 * Models a file in a binder. It combines stored fields, read by key, with local upload state
 * (status and progress) that only callers set. Linked entities (creator, first page, original
 * resource, parent folder) are cached and rebuilt when their stored id changes. The original
 * signature and attached transaction are created once and then kept. getPages and the Folder lists
 * fill their results asynchronously from RETRIEVE_LIST responses.
 */
package app.model;

import api.Remote.ApiClient;
import api.json.JsonRequest;
import api.json.JsonResponse;
import api.json.JsonWrapper;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;


public class File2 extends EntityBase {

    /**
     * Set by setBoardId or filled once from "board_id"; an empty value is read again on the next
     * call.
     */
    private String boardId;
    /**
     * Local upload state that is not stored: status 10 counts as uploading and 30 as done in
     * getProgressPercent and isUploading.
     */
    private int status = 0;
    private float progress;
    protected Resource originalResource;
    private SignatureFile originalSignature;
    private Transaction attachedTransaction;
    private BoardUserGroup creator;
    private BinderPage firstPage;
    private Folder parent;

    public String getBoardId() {
        if (TextUtils.isEmpty(this.boardId)) {
            this.boardId = super.getString("board_id");
        }
        return this.boardId;
    }

    public boolean isServerFile() {
        return super.getBoolean("is_server_file");
    }

    public String getDescription() {
        return super.getString("description");
    }

    public void setBoardId(String boardId) {
        this.boardId = boardId;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getStatus() {
        return this.status;
    }

    public String getDisplayName() {
        return super.getString("display_name");
    }

    public void setProgress(float progress) {
        this.progress = progress;
    }

    /**
     * A non-zero "original_created_time" takes precedence. Example: original 0 and created 1700
     * gives 1700.
     */
    public long getCreatedTime() {
        long origCreatedTime=getOriginalCreatedTime();
        if(origCreatedTime==0){
            return super.getLong2("created_time");
        }else{
            return origCreatedTime;
        }
    }

    public long getUpdatedTime() {
        return super.getLong2("updated_time");
    }

    /**
     * The stored long is narrowed to an int.
     */
    public int getPageCount() {
        return (int) super.getLong2("page_count");
    }

    public boolean isClientResource() {
        return super.getBoolean("is_client_resource");
    }

    /**
     * Falls back to the first page's name when "name" is empty, and returns whatever the store
     * held, possibly null, when there is no first page.
     */
    public String getName() {
        String name = super.getString("name");
        if (TextUtils.isEmpty(name)) {
            BinderPage firstPage = getFirstPage();
            if (firstPage != null) {
                name = firstPage.getName();
            }
        }
        return name;
    }

    /**
     * The file's type as its extension ("pdf", as a rename appends it to the new name): from the
     * original resource title, else from the name.
     */
    public String getTitle() {
        // Tries the original resource title first and then the file name, each passed through
        // FileNames.getExtension.
        String documentTitle = null;
        Resource originalResource = getOriginalResource();
        if (originalResource != null) {
            documentTitle = FileNames.getExtension(originalResource.getTitle());
        }

        if (TextUtils.isEmpty(documentTitle)) {
            documentTitle = FileNames.getExtension(getName());

        }

        return documentTitle;
    }

    public long getOriginalCreatedTime() {
        return super.getLong2("original_created_time");
    }

    public SignatureFile getOriginalSignature() {
        String sigId = super.getString("original_signature");
        // Created only once: a later change to "original_signature" does not replace this object.
        if (originalSignature == null && !TextUtils.isEmpty(sigId)) {
            originalSignature = new SignatureFile();
            originalSignature.setId(sigId);
            originalSignature.setObjectId(objectId);
        }

        return originalSignature;
    }


    public BoardUserGroup getCreator() {
        String c = super.getString("creator");
        // Rebuilt when the id changes and null when no id is stored. The two-argument constructor
        // turns a "${...}" id into the member's custom id.
        if (!TextUtils.isEmpty(c)) {
            boolean isNew = creator == null || !Objects.equals(creator.getId(), c);
            if (isNew) {
                creator = new BoardUserGroup(objectId, c);
            }
        } else {
            creator = null;
        }

        return creator;
    }

    public String getCustomInfo() {
        return super.getString("custom_info");
    }

    public Boolean hasOriginalSignature() {
        return super.getBoolean("has_original_signature");
    }

    public long getSequence() {
        return super.getLong2("sequence");
    }

    public int getFileConvertStatus() {
        return super.getInt("file_covert_status");
    }

    public BinderPage getFirstPage() {
        String firstPageId = super.getString("first_page");
        if (! TextUtils.isEmpty(firstPageId)) {
            boolean reset = firstPage == null || ! Objects.equals(firstPageId, firstPage.getId());
            if (reset) {
                firstPage = new BinderPage();
                firstPage.setId(firstPageId);
                firstPage.setObjectId(objectId);
            }
        } else {
            firstPage = null;
        }

        return firstPage;
    }

    public Resource getOriginalResource() {
        String resourceId = super.getString("original_resource");
        if (!TextUtils.isEmpty(resourceId)) {
            boolean isNew = originalResource == null || !Objects.equals(originalResource.getId(), resourceId);
            if (isNew) {
                originalResource = new Resource();
                originalResource.setId(resourceId);
                originalResource.setObjectId(objectId);
            }
        } else {
            originalResource = null;
        }

        return originalResource;
    }

    public boolean hasOriginalResource() {
        return getOriginalResource() != null;
    }

    /**
     * The list is returned at once and filled only inside the callback, so callers see pages only
     * after a successful response has added them. Null entries in "pages" are skipped. Each call
     * builds a new list.
     */
    public List<BinderPage> getPages() {
        final List<BinderPage> pages = new ArrayList<>();

        String requestId = UUID.randomUUID().toString();
        JsonRequest request = new JsonRequest("RETRIEVE_LIST");
        request.setRequestId(requestId);
        request.setItemId(id);
        request.setObjectId(objectId);
        request.putData("property", "pages");
        store.sendRequest(request, new ApiClient.ResponseCallback() {
            @Override
            public void onResponse(JsonResponse response, String itemId) {
                if (response.getStatus() == JsonResponse.ResponseStatus.SUCCESS) {
                    JsonWrapper data = response.getData();
                    List<JsonWrapper> objectsData = data.getObjectList("pages");

                    for (JsonWrapper pageIdData: objectsData) {
                        if (null == pageIdData) {
                            continue;
                        }

                        final String pageId = pageIdData.getString("id");
                        BinderPage page = new BinderPage();
                        page.setId(pageId);
                        page.setObjectId(objectId);
                        pages.add(page);
                    }
                }
            }
        });
        return pages;
    }

    public Folder getParent() {
        String parentId = super.getString("parent");
        if (!TextUtils.isEmpty(parentId)) {
            boolean isNew = parent == null || !Objects.equals(parent.getId(), parentId);
            if (isNew) {
                parent = new Folder();
                parent.setId(parentId);
                parent.setObjectId(objectId);
            }
        } else {
            parent = null;
        }

        return parent;
    }

    public boolean isDeleted() {
        return super.getBoolean("is_deleted");
    }

    public long getLastModifiedTime() {
        return super.getLong2("last_modified_time");
    }

    public Transaction getAttachedTransaction() {
        String transactionId = super.getString("attached_transaction");
        // Like the original signature, this is created on first sight of an id and never replaced
        // afterwards.
        if (attachedTransaction == null && !TextUtils.isEmpty(transactionId)) {
            attachedTransaction = new Transaction();
            attachedTransaction.setId(transactionId);
            attachedTransaction.setObjectId(objectId);
        }

        return attachedTransaction;
    }

    public boolean isAttachment(){
        return super.getBoolean("is_attachment");
    }

    /**
     * Builds a new SignatureFile on each call, sharing this file's id and objectId.
     */
    public SignatureFile createSignature() {
        SignatureFile signatureFile = new SignatureFile();
        signatureFile.setId(getId());
        signatureFile.setObjectId(getObjectId());
        return signatureFile;
    }

    /**
     * Example: status 10 with progress 0.42 gives 42, status 30 gives 100, and any other status
     * gives 0.
     */
    public float getProgressPercent() {
        float percent = 0;
        switch (status) {
            case 10:
                percent = progress * 100;
                break;

            case 30:
                percent = 100;
                break;
        }
        return percent;
    }

    public boolean isInParent(Folder p) {
        EntityBase parent = getParent();
        // Compared by identity first and then by equals. A file with no parent is in parent p only
        // when p is null.
        return parent == p || (parent != null && parent.equals(p));
    }

    public String getPin() {
        return getString("pin");
    }

    public boolean isConvertFinished(){
        boolean result = false;
        int fileConvertStatus = getFileConvertStatus();
        // Convert status 10 and 20 both count as finished; every other value does not.
        if(fileConvertStatus == 20 || fileConvertStatus == 10){
            result = true;
        }
        return result;
    }

    /*
     * Members under the names the screens use; each hands on to the member above that reads the
     * same field, or reads the file's own field.
     */

    public Resource getResource() {
        return getOriginalResource();
    }

    public boolean hasOriginal() {
        return hasOriginalResource();
    }

    public Folder getParentEntity() {
        return getParent();
    }

    public BinderPage getPage() {
        return getFirstPage();
    }

    public String getSummary() {
        return getDescription();
    }

    public String getBookmarkId() {
        return super.getString("bookmark_id");
    }


    /**
     * The name of the file as it was uploaded (its original resource), else its name.
     */
    public String getOriginalName() {
        Resource original = getOriginalResource();
        return original != null ? original.getName() : getName();
    }

    /** Where the file came from (set for files shared into a meeting); null when not known. */
    public String getOrigin() {
        return getString("origin");
    }

    /** The file is still being uploaded (status 10; 30 = done). */
    /** The file is hidden from the binder's lists ("is_hidden"). */
    public boolean isHidden() {
        return super.getBoolean("is_hidden");
    }

    /**
     * Kept only on this instance and never read from the store.
     */
    private String highlight;

    /** The search-hit snippet a search list shows for the file (kept on this instance). */
    public void setHighlight(String highlight) {
        this.highlight = highlight;
    }

    public String getHighlight() {
        return highlight;
    }

    /**
     * The user's access to the file ("permission_level"; key assumed): null when the file carries
     * none. Level 0 = view only.
     */
    public Permission getPermission() {
        // Example: "2" gives level 2. A null, empty or non-numeric value gives null instead of
        // throwing.
        String level = super.getString("permission_level");
        if (level == null || level.isEmpty()) {
            return null;
        }
        try {
            return new Permission(Integer.parseInt(level));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** A file access level (0 = view only). */
    public static final class Permission {
        private final int level;

        public Permission(int level) {
            this.level = level;
        }

        public int getLevel() {
            return level;
        }
    }

    public boolean isUploading() {
        // True only while a caller has set status 10 with setStatus.
        return status == 10;
    }
}
