package app.prinorio;

import app.model.UserBinder;
import app.mvp.MxView;

import java.util.List;

/**
 * View for the binder picker list.
 */
public interface BinderPickerView extends MxView {
    /**
     * Set the list items for adapter.
     */
    void setListItems(List<UserBinder> binders);

    /**
     * Controls whether the list offers to load more items.
     */
    void setShowMore(boolean showMore);
}
