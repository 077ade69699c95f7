/*
 * Declares what the presenter calls back on the screen: the signee users to list and whether they
 * can be edited, the owner id with its signature file, leaving, retry errors, access denial and
 * subscription refreshes.
 */
package app.assignee;

import app.mvp.MxView;

import app.model.SignatureFile;
import app.model.User;

import java.util.List;

public interface BinderView extends MxView {

    void displayItems(List<User> users);

    void setEditable(boolean editable);

    void onBinderLeft();

    void onNotificationSet(boolean setup);

    void showRetryError();

    void showBinderInfo(String binderId, SignatureFile binder);

    void refreshSubscription();

    void showAccessDenied(boolean denied);
}
