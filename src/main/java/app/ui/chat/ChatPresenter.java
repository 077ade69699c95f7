/*
 * Operations the chat fragment calls on its presenter: sending text and attachments, sharing
 * downloaded files or links, and checking whether sending is allowed.
 */
package app.ui.chat;

import app.model.BinderPage;
import app.model.File2;
import app.model.Resource;
import app.mvp.Presenter;

import flow.Attachment;

import java.util.List;

public interface ChatPresenter extends Presenter<ChatView, String> {
    void sendImage(Attachment attachment);

    void sendText(final String text);

    void shareLink(String binderLink, Resource file, File2 parent);

    void loadMessages(String pdfLink, List<BinderPage> fileIdList, boolean isWebNote);

    boolean canSend();
}
