/*
 * Relays the results of a file download started by ChatFragment back to the fragment's chat
 * presenter. A PDF link goes to loadMessages, and a binder link goes to shareLink. Each call is
 * dropped when the fragment's presenter is null.
 */
package app.ui.chat;

import app.image.DownloadHelper;
import app.model.BinderPage;
import app.model.File2;
import app.model.Resource;

import java.util.List;

class ChatCallback implements DownloadHelper.DownloadCallback {
    final ChatFragment chatFragment;
    /**
     * The file the download was started for, passed as the parent argument to shareLink.
     */
    final File2 file;

    ChatCallback(ChatFragment chatFragment, File2 file) {
        this.chatFragment = chatFragment;
        this.file = file;
    }

    @Override
    public void onPdfLink(String pdfLink, List<BinderPage> fileIdList, boolean isWebNote) {
        if (chatFragment.presenter != null) {
            chatFragment.presenter.loadMessages(pdfLink, fileIdList, isWebNote);
        }
    }

    @Override
    public void onBinderLink(String binderLink, Resource resource) {
        if (chatFragment.presenter != null) {
            chatFragment.presenter.shareLink(binderLink, resource, file);
        }
    }
}
