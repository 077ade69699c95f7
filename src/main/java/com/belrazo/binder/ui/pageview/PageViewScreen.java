package com.belrazo.binder.ui.pageview;

import android.os.Bundle;

import app.files.ActionListener;
import app.files.PageListener;
import app.model.Activity2;
import app.model.BinderPage;
import app.model.BoardUserGroup;
import app.model.EntityBase;
import app.model.File2;
import app.model.Folder;
import app.model.SignatureFile;
import app.model.UserBinder;
import app.mvp.MxView;

import com.belrazo.binder.ui.chat.ChatBinderListener;
import com.belrazo.binder.ui.chat.ChatRequestCallback;

import java.util.ArrayList;
import java.util.List;

/**
 * View side of the page viewer. It also receives chat, action and page events through the
 * interfaces it extends. The methods are what its presenter (PagerPresenter) reports; the tree's
 * interface carried another set of names that no code called (its implementation, the page view
 * fragment, is missing).
 */
public interface PageViewScreen extends MxView, ChatBinderListener, ChatRequestCallback, ActionListener, PageListener {

    void showBots(List<app.model.Bot> botList);

    void refreshView();

    void refreshBinder();

    void onPrivilegesLoaded();

    void onSocialSuspendedChanged();

    /**
     * The wildcard accepts a list of any element type, so this contract fixes no tag type.
     */
    void updateTags(List<?> tags);

    /**
     * Takes a concrete ArrayList, not a List, so callers must pass that type.
     */
    void showPages(ArrayList<BinderPage> pages);

    void refreshPage(BinderPage page);

    void showPageSelected(EntityBase item);

    void updateSelectedItem(EntityBase item);

    void updateItemCount(int count);

    /**
     * Gets the content and path besides the page, while PageView.loadPageVector takes only the
     * page.
     */
    void showPageVector(BinderPage page, String content, String path);

    void onVectorForbidden();

    void showRotateConfirmation(BinderPage page);

    /**
     * Carries page, path and content, the values PageView.lockWebEditor also takes; failures go to
     * onPageEditorRequestFailed with a code and message.
     */
    void onPageEditorRequested(BinderPage page, String path, String content);

    void onPageEditorRequestFailed(int errorCode, String message);

    void onElementsAdded(List<String> options, List<BoardUserGroup> members);

    void setBookmarked(boolean bookmarked);

    void onPinStatusChanged(boolean pinned);

    void showError();

    void onFileRenamed();

    void onFileRemovedFromView(File2 file);

    void onFileActionFinished(File2 file);

    void onFilesSelectedForClip(List<File2> files);

    void showFilePicker(Bundle args);

    void onCopySucceeded(UserBinder binder);

    /**
     * Reports with a code and message only; onCopyToBinderFailed instead returns the binder,
     * folder and file that PageView.copyFileToBinder took.
     */
    void onCopyFailed(int errorCode, String message);

    /**
     * alreadyExists: the target binder already has a file of that name (error 3000).
     */
    void onCopyToBinderFailed(String binderId, Folder folder, File2 file, boolean alreadyExists);

    void onShareLinkFailed(int errorCode, String message);

    void onPasswordValidating(File2 file);

    /**
     * Returns the path along with the file and password that PageView.validatePassword was given;
     * onPasswordValidating comes for the same file.
     */
    void onPasswordValidated(File2 file, String path, String password);

    /**
     * Gets the resolved Activity2 plus the same args and fromBinder flag that
     * PageView.openFlowView takes.
     */
    void openFlow(Activity2 flow, Bundle args, boolean fromBinder);

    void onTodoCreated();

    void onTodoCreateFailed(int errorCode, String message);

    void setSignEnabled(boolean enabled);

    void onSignatureLoaded(SignatureFile file);

    /**
     * The completed flag tells a finished signature from one that is still in progress for the
     * same file.
     */
    void onSignatureStatusChanged(SignatureFile file, boolean completed);

    void onSignatureFileCreated(SignatureFile file, String name);

    void onSignatureFileUnavailable(SignatureFile file);

    void onSignatureFileRemoved();

    void onPagesLoadFailed(SignatureFile file);

    void onSignatureSubmitted();

    void onSelfSignSubmitted();

    void onSignatureFinished(SignatureFile file);

    void onSignatureDone();

    void onSignatureDeclined();

    void onSignatureConflict();

    void onSignatureBadRequest();

    void onSignColorsApplied();
}
