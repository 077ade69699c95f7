package app.model;

import java.util.ArrayList;
import java.util.List;

/**
 * An e-sign folder: either one signature file shown as a folder (with the file's ids), or the
 * folder that gathers the files waiting for signatures, keyed by a fixed id and stamped with the
 * time a file in it was last signed.
 */
public class SignFolder extends Folder {
    private final SignatureFile file;
    private long lastSignedDate;

    public SignFolder(SignatureFile file) {
        this.file = file;
        setObjectId(file.getObjectId());
        setId(file.getId());
        this.lastSignedDate = file.getUpdatedTime();
    }

    public SignFolder(String id, long lastSignedDate) {
        this.file = null;
        setId(id);
        this.lastSignedDate = lastSignedDate;
    }

    public SignatureFile getFile() {
        return file;
    }

    public long getLastSignedDate() {
        return lastSignedDate;
    }

    public void setLastSignedDate(long lastSignedDate) {
        this.lastSignedDate = lastSignedDate;
    }

    @Override
    public int getFolderType() {
        return FOLDER_TYPE_ESIGN;
    }

    @Override
    public String getName() {
        return file != null ? file.getName() : super.getName();
    }

    @Override
    public List<File2> getSubFiles() {
        List<File2> files = new ArrayList<>();
        if (file != null) {
            files.add(file);
        }
        return files;
    }
}
