/*
 * Defines the view and presenter pair for a list of BinderEntity items, plus one shared comparator
 * for them. The view receives loaded items, loading toggles and rejection or error signals, and
 * the presenter receives per-item changes with their attachments.
 */
package app.sr.create;

import app.model.BinderEntity;
import app.mvp.MxView;
import app.mvp.Presenter;

import flow.Attachment;

import java.util.Comparator;
import java.util.List;

public interface MemberListContract {

    interface ItemActionCallback extends Presenter<MemberListContract.ItemListView, Void>
    {
        void onItemChanged(final BinderEntity item, final String binderId, final String operationName, final List<Attachment> gtAttachmentTaskList);
    }


    interface ItemListView extends MxView
    {
        void onItemsLoaded(final List<BinderEntity> items);
        void showLoading();
        void hideLoading();
        void showFileTypeNotAllowed();
        void showError(int title, String description);
        void showFileSizeNotAllowed();
    }

    /**
     * Interface fields are implicitly static and final, so every implementer shares this one
     * comparator. It delegates wholly to ChannelComparators.compareByChannelId, including its
     * handling of equal or null items.
     */
    Comparator<BinderEntity> comparator = (leftItem, rightItem) -> {
        return ChannelComparators.compareByChannelId(leftItem, rightItem);
    };
}
