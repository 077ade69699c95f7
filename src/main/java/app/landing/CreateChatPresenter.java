/*
 * Presenter contract: create a named group chat and invite the listed contacts.
 */
package app.landing;

import app.mvp.Presenter;

import java.util.List;

import app.feed.model.ContactInfo;

public interface CreateChatPresenter extends Presenter<CreateChatView, Void> {

    void createGroupChat(String name, List<ContactInfo> contactList);
}
