/*
 * Reads and writes the invitation message as a profile tag keyed "invitation_message" on the
 * shared MyProfile instance. attachView looks up the tag and pushes its value to the view, or an
 * empty string if there is none. saveInvitationMessage creates the tag when it is absent, and
 * updates it only when the text has changed.
 */
package app.cyneza;

import android.text.TextUtils;

import app.binder.MyProfile;
import app.binder.MyProfileInteractorImpl;
import app.binder.Tag;

import java.util.List;

final class InvitationMessagePresenterImpl implements InvitationMessagePresenter {
    private final MyProfile session;
    private InvitationMessageView view;

    InvitationMessagePresenterImpl() {
        this.session = MyProfileInteractorImpl.getInstance();
    }

    /**
     * Linear scan that returns the first tag whose key matches, or null if there is none.
     */
    private Tag findInvitationMessage() {
        final List<Tag> tags = session.getTags();
        for (final Tag tag : tags) {
            if ("invitation_message".equals(tag.getKey())) {
                return tag;
            }
        }
        return null;
    }

    @Override
    public void saveInvitationMessage(String message) {
        final Tag existingTag = findInvitationMessage();
        // With no tag yet, the message is written under the key through createTag.
        if (existingTag == null) {
            session.createTag("invitation_message", message, null);
        } else if (!message.equals(existingTag.getValue())) {
            session.updateTagValue(existingTag, message, null);
        }
    }

    @Override
    public void detachView() {
        this.view = null;
    }

    @Override
    public void destroy() {
        this.view = null;
    }

    @Override
    public void attachView(InvitationMessageView view) {
        this.view = view;
        String invitationMessage = null;
        final Tag tag = findInvitationMessage();
        if (tag != null) {
            invitationMessage = tag.getValue();
        }
        // A missing tag or empty value becomes "", so the view receives a non-null string.
        this.view.showInvitationMessage(TextUtils.isEmpty(invitationMessage) ? "" : invitationMessage);
    }

    @Override
    public void setData(Void data) {
    }
}
