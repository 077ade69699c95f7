/*
 * View contract that receives member search results or an empty-search state.
 */
package app.actionitem;

import app.mvp.MxView;

import java.util.List;

public interface MemberSearchView extends MxView, ActionItemCallbacks {
    void showSearchResults(List<BinderEntry> entries);

    void showSearchEmpty();
}
