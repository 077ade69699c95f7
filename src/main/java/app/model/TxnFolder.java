package app.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A transaction shown as a folder of the files it references. It has the transaction's ids; its
 * files live in the binder folder that holds the transaction's attachments.
 */
public class TxnFolder extends Folder {
    private final Transaction transaction;

    public TxnFolder(Transaction transaction) {
        this.transaction = transaction;
        setObjectId(transaction.getObjectId());
        setId(transaction.getId());
    }

    public Transaction getTransaction() {
        return transaction;
    }

    /**
     * The binder folder that holds the transaction's attachments, or null when it has none.
     */
    public Folder getFolder() {
        return transaction.getAttachmentFolder();
    }

    @Override
    public String getName() {
        return transaction.getTitle();
    }

    /**
     * The files of the transaction's references, in reference order.
     */
    @Override
    public List<File2> getFiles() {
        List<File2> files = new ArrayList<>();
        for (BinderReference reference : transaction.getTransactions(null)) {
            List<EntityBase> objects = reference.getReferenceFiles();
            if (objects == null) {
                continue;
            }
            for (EntityBase object : objects) {
                if (object instanceof File2) {
                    files.add((File2) object);
                }
            }
        }
        return files;
    }
}
