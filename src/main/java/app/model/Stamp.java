package app.model;

import app.update.UploadCallback;

import java.util.UUID;

/**
 * A signature stamp of the current user, kept under the user's object. Its image is a resource
 * that is downloaded on demand; getResourcePath gives the local path once it is there.
 */
public class Stamp extends EntityBase {

    public Stamp(String objectId, String id) {
        super(objectId, id);
    }

    public String getName() {
        return super.getString("name");
    }

    public long getSequence() {
        return super.getLong2("sequence");
    }

    public String getResourcePath() {
        return super.getString("resource_path");
    }

    /**
     * Fetches the stamp image; the listener hears progress and then the local path.
     */
    public void downloadResource(OnDownloadListener listener) {
        super.retrieveProperty("resource_path", UUID.randomUUID().toString(),
                new UploadCallback("resource_path", listener));
    }
}
