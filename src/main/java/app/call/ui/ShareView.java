/*
 * Callbacks the presenter uses to fill the contact list, show progress or the limit error, report
 * results, and close.
 */
package app.call.ui;

import app.feed.model.ContactInfo;
import app.mvp.MxView;
import app.model.User;

import java.util.List;

public interface ShareView extends MxView {
    void setShareItems(List<ContactInfo<?>> items);

    void onInviteSent();

    void showLimitError();

    void showLoading();

    void onSharedTo(User user);

    void showProgress();

    void onClose();
}
