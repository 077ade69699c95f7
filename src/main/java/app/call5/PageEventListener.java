/*
 * Callback contract for page events: each method receives the raw Payload of one kind of page
 * change, such as add, copy, move, rotate or export.
 */
package app.call5;

import app.events2.Payload;

public interface PageEventListener {
    void onPageAdded(Payload payload);

    void onPageCopied(Payload payload);

    void onPageDeleted(Payload payload);

    void onPageExported(Payload payload);

    void onPageLocked(Payload payload);

    void onPageMoved(Payload payload);

    void onPageRenamed(Payload payload);

    void onPageReordered(Payload payload);

    void onPageRotated(Payload payload);

    void onPageSaved(Payload payload);
}
