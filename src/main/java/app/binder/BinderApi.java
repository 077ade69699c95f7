/*
 * Declares asynchronous lookups of teams, members and binders. None returns a value: each reports
 * its outcome through a ResultCallback2, as onResult or onError. Callers can also register an
 * ItemListener to hear about team collections as they change, and call dispose.
 */
package app.binder;

import app.model.BizGroupMember;
import app.model.NamedEntity;
import app.model.UserBinder;
import app.model.UserTeam;

import java.util.Collection;
import java.util.List;

public interface BinderApi {
    void fetchAllItems(final ResultCallback2<Collection<UserTeam>> callback);

    void searchItems(final NamedEntity binder, final String text,
                     final int pageNumber, final int pageSize, final ResultCallback2<List<BizGroupMember>> callback);

    void fetchItemByKeys(final String name, final String email, final ResultCallback2<BizGroupMember> callback);

    void fetchItemById(final String id, final ResultCallback2<BizGroupMember> callback);

    void fetchItemsOf(final UserTeam item, final ResultCallback2<List<BizGroupMember>> callback);

    void fetchItemByName(final String id, final ResultCallback2<BizGroupMember> callback);

    void fetchAttachmentsOf(final UserTeam item, final ResultCallback2<List<UserBinder>> callback);

    void fetchBindersByIds(List<String> binderIds, final ResultCallback2<List<BizGroupMember>> callback);

    void addItemListener(ItemListener itemListener);

    void dispose();

    /**
     * Receives whole collections of UserTeam per change, split into three callbacks for added,
     * removed and updated items.
     */
    interface ItemListener {
        void onItemsAdded(final Collection<UserTeam> items);

        void onItemsRemoved(final Collection<UserTeam> items);

        void onItemsUpdated2(final Collection<UserTeam> items);
    }
}
