/*
 * Screen callbacks for channel lists: full set, additions, updates, and refilters with deleted
 * channels or null.
 */
package app.actionitem;

import app.model.BinderEntity;
import app.mvp.MxView;

import java.util.List;

public interface ActionItemView extends MxView {
    void showNewItems(List<BinderEntity> items);

    void showUpdatedItems(List<BinderEntity> items);

    void showItems(List<BinderEntity> items);

    void showFilteredItems(List<BinderEntity> items);
}
