/*
 * Carries one creation request with a duration, thumbnail and poster as public final fields. It
 * has no request id or pending request slot, and the constructor copies each argument unchecked,
 * so nulls are stored as given.
 */
package app.binder;

import app.model.Folder;
import app.copy.CopyItem;
import app.tasks.Task;
import chat.CheckCallback;

/**
 * Immutable bundle of the arguments for one clip file creation.
 */
public final class UpdateFolderTask implements Task {
        public final CheckCallback operation;
        public final CopyItem copyItem;
        public final Folder folder;
        public final String path;
        public final String name;
        /**
         * Width, height and duration are all long in the constructor, so passing them in the wrong
         * positions still compiles and goes unnoticed.
         */
        public final long duration;
        public final long width;
        public final long height;
        /**
         * thumbnail and poster are both String and adjacent in the constructor, so a swapped call
         * also compiles silently.
         */
        public final String thumbnail;
        public final String poster;
        public final boolean supressFeed;
        public final ResultCallback2 callback;

        /**
         * The constructor takes duration after poster, not in field order; positional callers need
         * to match this order.
         */
        public UpdateFolderTask(CheckCallback operation,
                         CopyItem copyItem,
                         Folder folder,
                         String path,
                         String name,
                         long width,
                         long height,
                         String thumbnail,
                         String poster,
                         long duration,
                         boolean supressFeed,
                         ResultCallback2 callback) {
            this.operation = operation;
            this.copyItem = copyItem;
            this.folder = folder;
            this.path = path;
            this.name = name;
            this.width = width;
            this.height = height;
            this.thumbnail = thumbnail;
            this.poster = poster;
            this.duration = duration;
            this.supressFeed = supressFeed;
            this.callback = callback;
        }
    }
