package app.binder;

import app.model.Folder;
import app.copy.CopyItem;
import app.tasks.Task;
import chat.CheckCallback;

/**
 * Immutable bundle of the arguments for one folder update.
 */
public final class UpdateFolderTask implements Task {
        public final CheckCallback operation;
        public final CopyItem binder;
        public final Folder folder;
        public final String folderId;
        public final String parentId;
        public final long size;
        public final long createdAt;
        public final long updatedAt;
        public final String ownerId;
        public final String token;
        public final boolean forced;
        public final ResultCallback2 listener;

        /**
         * The constructor takes size after token, not in field order, so positional callers need
         * to match this order.
         */
        public UpdateFolderTask(CheckCallback operation,
                         CopyItem binder,
                         Folder folder,
                         String folderId,
                         String parentId,
                         long createdAt,
                         long updatedAt,
                         String ownerId,
                         String token,
                         long size,
                         boolean forced,
                         ResultCallback2 listener) {
            this.operation = operation;
            this.binder = binder;
            this.folder = folder;
            this.folderId = folderId;
            this.parentId = parentId;
            this.createdAt = createdAt;
            this.updatedAt = updatedAt;
            this.ownerId = ownerId;
            // All fields are final, so a changed value needs a new task.
            this.token = token;
            this.size = size;
            this.forced = forced;
            this.listener = listener;
        }
    }
