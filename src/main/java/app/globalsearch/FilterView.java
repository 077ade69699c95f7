/*
 * View callback receiving the contacts chosen for the shared-by filter.
 */
package app.globalsearch;

import app.feed.model.ContactInfo;

import app.mvp.MxView;

import java.util.List;

public interface FilterView extends MxView {
    void onSharedByUsersChanged(List<ContactInfo> users);
}
