/*
 * Contract for creating quick links in a binder folder, changing a folder's pin state and acting
 * on a chat id; its String data carries a binder id.
 */
package com.belrazo.mepsdk.quicklink;

import app.mvp.Presenter;

import app.model.Folder;
import app.model.UserBinder;

public interface QuickLinkPresenter extends Presenter<QuickLinkView, String> {
    void createQuickLink(UserBinder binder, Folder folder, String name, String url, long startTime, long endTime, String sessionId, String templateId);
    void updatePinStatus(String binderId, String folderId, final boolean isPinned, String collabEntityId);
    void deleteQuickLink(String chatId);
}
