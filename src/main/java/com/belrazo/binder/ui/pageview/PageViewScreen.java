package com.belrazo.binder.ui.pageview;

import android.os.Bundle;

import app.files.ActionListener;
import app.files.PageListener;
import app.model.Activity2;
import app.model.Bot;
import app.model.BoardUserGroup;
import app.model.BinderPage;
import app.model.EntityBase;
import app.model.File2;
import app.model.Folder;
import app.model.SignatureFile;
import app.model.UserBinder;
import app.mvp.MxView;

import com.belrazo.binder.ui.chat.ChatBinderListener;
import com.belrazo.binder.ui.chat.ChatRequestCallback;

import java.util.List;

/**
 * View side of the page viewer. It also receives chat, action and page events through the
 * interfaces it extends.
 */
public interface PageViewScreen extends MxView, ChatBinderListener, ChatRequestCallback, ActionListener, PageListener {

    void showUserGroups(List<BoardUserGroup> userBoardGroups);

    void openPageDetails(Bundle data);

    void showSignatureFile(SignatureFile file);

    void showSignaturePreview(SignatureFile file, String imagePath);

    void closePage();

    void showItem(EntityBase obj);

    void showProgress();

    void hideProgress();

    void showPasswordPrompt();

    void showPasswordError();

    void showAccessDenied();

    void showPageDeleted();

    void showFileInfo(File2 file2);

    void showFileDeleted();

    /**
     * Receives the failure code and reason from a download. showShareError and showSignError
     * follow the same pattern.
     */
    void showDownloadError(int code, String reason);

    void setFullScreen(boolean isFullScreen);

    void showPage(BinderPage binderPage);

    void showEmptyPage();

    void showNote(BinderPage binderPage, String noteText, String initiator);

    void showShareError(int code, String reason);

    void showFiles(List<File2> file2List);

    void showSignComplete();

    void showSignDeclined();

    void openFile(File2 file2);

    void openBinder(UserBinder userBinder);

    void setCompleted(boolean done);

    void setEditingEnabled(boolean enabled);

    void onSignatureUpdated(SignatureFile file);

    void onSignatureFailed(SignatureFile file, boolean showErrorDlg);

    void showPositionComment(BinderPage page, String noteText, String initiator);

    void showSignError(int code, String reason);

    void showNoPermission();

    void openActivity(Activity2 activity2, Bundle data, boolean isMultiple);

    void showBoardUserGroups(List<String> boardName, List<BoardUserGroup> userBoardGroups);

    void showItems(List<EntityBase> list);

    void showBots(List<Bot> botList);

    void showSignerList(SignatureFile file);

    void onPageDeleted(final BinderPage binderPage);

    void showMoveSuccess();

    void showCopySuccess();

    void showAccessRequest(File2 folder, String message, String requester);

    void showSignatureReady(SignatureFile file);

    /**
     * Reports a save to a folder. doShare tells the view whether a share step follows.
     */
    void showSaveResult(String message, Folder subfolder, File2 item, boolean doShare);

    void dismiss();

    /**
     * Takes a page index, matching getCurrentPageIndex on the presenter.
     */
    void scrollToPage(int page);

    void showFileUpdated(File2 file);

    void showItemDeleted(EntityBase item);

    void showRevertSuccess();

}
