/*
 * Sorts service-request binders from a BoardSync source into open and closed lists by status code.
 * It passes the list for the current status filter, with both counts, to the attached view.
 * setData must run first to create the source and subscribe to its changes, and attachView then
 * does a full reload. After that, create, update and delete events change the two lists in place,
 * and onTextResult switches which list is sent.
 */
package app.sr.create;

import app.update.TracerManager;

import app.model.UserBinder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import app.collab.BoardSync;
import app.collab.ChangeListener;

public class SearchPresenter implements SrDetailCallback, ChangeListener<UserBinder> {
    private BinderListCallback view;
    private BoardSync dataSource;
    private String statusFilter = STATUS_OPEN_FILTER;
    private List<UserBinder> openItems = new ArrayList<>();
    private List<UserBinder> closedItems = new ArrayList<>();

    static final String STATUS_OPEN_FILTER = "sr_status_open_tag";
    static final String STATUS_CLOSED_FILTER = "sr_status_close_tag";

    private void classifyItem(UserBinder data) {
        // Status 10 or 20 goes to the open list and 30 or 40 to the closed list. Any other status
        // is kept in neither list and counted in neither count.
        if (data.getAcdSrStatus() == 10L || data.getAcdSrStatus() == 20L) {
            openItems.add(data);
        } else if (data.getAcdSrStatus() == 30L || data.getAcdSrStatus() == 40L) {
            closedItems.add(data);
        }
    }

    private void reload() {
        // Nothing loads until setData has created the source. Both lists are rebuilt from scratch,
        // and a null item list gives two empty lists and counts of 0.
        if (dataSource == null) return;
        List<UserBinder> data = dataSource.getItems();
        openItems.clear();
        closedItems.clear();
        if (data != null) {
            for (UserBinder item : data) {
                classifyItem(item);
            }
        }
        if (view != null) {
            // The view receives the presenter's own list object, not a copy.
            view.onBindersLoaded(statusFilter.equals(STATUS_OPEN_FILTER) ? openItems : closedItems, openItems.size(), closedItems.size());
        }
    }

    @Override
    public void setData(Void data) {
        dataSource = new BoardSync(TracerManager.getTracer());
        dataSource.addListener(this);
    }

    @Override
    public void attachView(BinderListCallback view) {
        this.view = view;
        reload();
    }

    @Override
    public void detachView() {

    }

    @Override
    public void destroy() {
        // Clears only the view. Later change events still update the lists but notify no view.
        view = null;
    }

    @Override
    public void onItemsCreated(Collection<UserBinder> items) {
        for (UserBinder item : items) {
            classifyItem(item);
        }
        if (view != null) {
            view.onBindersLoaded(statusFilter.equals(STATUS_OPEN_FILTER) ? openItems : closedItems, openItems.size(), closedItems.size());
        }
    }

    @Override
    public void onItemsUpdated(Collection<UserBinder> items) {
        for (UserBinder item : items) {
            // An updated item is removed from whichever list holds it, matched by equals, and then
            // classified again, so a status change moves it. For example, an open item now at
            // status 30 leaves openItems and joins closedItems.
            if (openItems.contains(item)) {
                openItems.remove(item);
            } else if (closedItems.contains(item)) {
                closedItems.remove(item);
            }
            classifyItem(item);
        }
        if (view != null) {
            view.onBindersLoaded(statusFilter.equals(STATUS_OPEN_FILTER) ? openItems : closedItems, openItems.size(), closedItems.size());
        }
    }

    @Override
    public void onItemsDeleted(Collection<UserBinder> items) {
        for (UserBinder item : items) {
            if (openItems.contains(item)) {
                openItems.remove(item);
            } else if (closedItems.contains(item)) {
                closedItems.remove(item);
            }
        }
        if (view != null) {
            view.onBindersLoaded(statusFilter.equals(STATUS_OPEN_FILTER) ? openItems : closedItems, openItems.size(), closedItems.size());
        }
    }

    @Override
    public void onTextResult(String status) {
        // The tab's tag becomes the filter. Any value other than the open tag selects the closed
        // list.
        this.statusFilter = status;
        if (view != null) {
            view.onBindersLoaded(status.equals(STATUS_OPEN_FILTER) ? openItems : closedItems, openItems.size(), closedItems.size());
        }
    }
}
