/*
 * Models a folder that reads its own fields by key from the store. It lists its files and
 * subfolders through RETRIEVE_LIST requests whose callbacks refill one list per kind, cached on
 * the instance. Each list call returns that list immediately and sends a new request every time.
 * Parent folders are built anew on every call.
 */
package app.model;

import android.text.TextUtils;

import api.Remote.ApiClient;
import api.json.JsonRequest;
import api.json.JsonResponse;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class Folder extends EntityBase {

    private List<File2> files;

    private List<Folder> subfolders;

    public String getName() {
        return super.getString("name");
    }

    /**
     * Not cached: each call with a stored id returns a new Folder.
     */
    public Folder getParent() {
        Folder parent = null;

        String id = super.getString("parent");
        if (! TextUtils.isEmpty(id)) {
            parent = new Folder();
            parent.setId(id);
            parent.setObjectId(objectId);
        }

        return parent;
    }

    public long getCreatedTime() {
        return super.getLong2("created_time");
    }

    public long getUpdatedTime() {
        return super.getLong2("updated_time");
    }

    public long getSequence() {
        return super.getLong2("sequence");
    }

    /**
     * Reads "folder_type"; getFolderType and getType hand on to this.
     */
    public int getFileType(){
        return super.getInt("folder_type");
    }

    /**
     * Refills the same cached list on each successful response, replacing earlier entries. Items
     * are added only when the async response succeeds, so the returned list may be empty at first.
     */
    public List<File2> getFiles() {
        if (files == null) {
            files = new ArrayList<>();
        }

        String requestId = UUID.randomUUID().toString();
        JsonRequest request = new JsonRequest("RETRIEVE_LIST");
        request.setRequestId(requestId);
        request.setObjectId(objectId);
        request.setItemId(getId());
        request.putData("property", "files");
        store.sendRequest(request, new ApiClient.ResponseCallback() {
            @Override
            public void onResponse(JsonResponse response, String itemId) {
                if (response.getStatus() == JsonResponse.ResponseStatus.SUCCESS) {

                    // A missing "data" array leaves the entries already in the list untouched.
                    String[] fileIds = response.getStringArray("data");
                    if (fileIds != null) {
                        // Clearing first stops repeated calls from appending duplicate entries.
                        files.clear();
                        for (String fileId: fileIds) {
                            File2 file = new File2();
                            file.setId(fileId);
                            file.setObjectId(objectId);
                            files.add(file);
                        }
                    }
                }
            }
        });

        return files;
    }



    /**
     * Uses the stored "files_count" rather than the files list. A count of 0 or less means the
     * folder is empty.
     */
    public boolean isEmpty() {
        return getFilesCount() <= 0;
    }

    public int getFilesCount() {
        return getInt("files_count");
    }

    /**
     * The same cached-list refill and async fill behaviour as the file list.
     */
    public List<Folder> getSubfolders() {
        if (subfolders == null) {
            subfolders = new ArrayList<>();
        }

        String requestId = UUID.randomUUID().toString();
        JsonRequest request = new JsonRequest("RETRIEVE_LIST");
        request.setRequestId(requestId);
        request.setObjectId(objectId);
        request.setItemId(getId());
        request.putData("property", "folders");
        store.sendRequest(request, new ApiClient.ResponseCallback() {
            @Override
            public void onResponse(JsonResponse response, String itemId) {
                if (response.getStatus() == JsonResponse.ResponseStatus.SUCCESS) {

                    String[] folderIds = response.getStringArray("data");
                    if (folderIds != null) {
                        // Cleared before refilling, for the same reason as the file list.
                        subfolders.clear();
                        for (String folderId: folderIds) {
                            Folder folder = new Folder();
                            folder.setId(folderId);
                            folder.setObjectId(objectId);
                            subfolders.add(folder);
                        }
                    }
                }
            }
        });

        return subfolders;
    }

    /**
     * Folder type of an e-sign folder: a folder that shows signature files.
     */
    public static final int FOLDER_TYPE_ESIGN = 30;

    public int getFolderType() {
        return getFileType();
    }

    /**
     * The files this folder holds directly.
     */
    public List<File2> getSubFiles() {
        return getFiles();
    }


    public int getType() {
        return getFolderType();
    }
}
