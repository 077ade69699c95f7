package com.belrazo.binder.ui.pageview;

import android.os.Bundle;

import app.binder.ResultCallback2;
import app.files.ActionPolicy;
import app.model.Board;
import app.model.BinderPage;
import app.model.BinderPositionComment;
import app.model.EntityBase;
import app.model.File2;
import app.model.Folder;
import app.model.Resource;
import app.model.SignElement;
import app.model.SignatureFile;
import app.mvp.Presenter;

import flow.ActionState;

import java.util.List;

/**
 * Presenter contract for the page viewer, attached to a PageViewScreen with a Board as its
 * argument. It covers page navigation, entry edits, file operations and the signing flow.
 * The names are those of its implementation, PagerPresenter (the tree's interface carried another
 * set of names that nothing but the missing page view fragment used); the document link
 * forwarders' handlePdfLink/handleBinderLink hand on to them.
 */
public interface PageView extends Presenter<PageViewScreen, Board>, ActionPolicy {

    /**
     * Binds the presenter to the binder (before attachView).
     */
    void initialize(Board board);

    @Override
    default void setData(Board board) {
        initialize(board);
    }

    void cleanup();

    @Override
    default void destroy() {
        cleanup();
    }

    ActionState getBinderPrivileges();

    String getCachedUserId();

    String getSignerName();

    String getMySignaturePath();

    boolean hasOwnerDelegate();

    boolean hasBoardOwnerDelegate();

    boolean canEditBoard();

    boolean canCopyMoveAnotherBinder();

    void setLocalMode(boolean localMode);

    void submitSigneeViewTime();

    void selectFilesForClip();

    void loadPageVector(BinderPage page);

    void renamePage(BinderPage page, String name);

    void shareSinglePage(BinderPage page);

    void onRotatePage(BinderPage page);

    void rotatePage(BinderPage page);

    void updateWebNote(BinderPage page, String path);

    void lockWebEditor(BinderPage page, String path, boolean lock, String content);

    boolean isSignaturePageType(BinderPage page);

    boolean hasEditedPage(EntityBase entity);

    void checkBookmarkFlag(EntityBase page);

    void createTodoForPage(String subject, List<String> emails, BinderPage page);

    void addSignatureElement(BinderPage page, BinderPositionComment element, float posX, float posY);

    void addTextElement(BinderPage page, int posX, int posY, String text, String textColor, long fromId, List<String> optionList);

    void deleteFile(File2 file);

    void renameFile(File2 file, String name);

    boolean canShare();

    void onFileRemoved(File2 file);

    void validatePassword(File2 file, String password);

    void shareFileFromList(File2 file);

    void shareFileWithView(File2 file);

    void sharePublicLink(String path, Resource original, EntityBase entity);

    /**
     * Shares the pages as a link named name (the PDF link of a page view document).
     */
    void sharePagesAsLink(String name, List<BinderPage> pages, boolean keepOriginal);

    void copyFileToBinder(String binderId, Folder folder, File2 file);

    void updatePinStatus(String binderId, String title, boolean add);

    void createTodo(String text, List<String> users, File2 file);

    void openFlowView(EntityBase entity, Bundle args, boolean fromBinder);

    void loadFlow(EntityBase entity);

    /**
     * Called by the download forwarders when a PDF link is found. bDelete is passed through
     * unchanged.
     */
    default void handlePdfLink(String url, List<BinderPage> linkedPages, boolean bDelete) {
        sharePagesAsLink(url, linkedPages, bDelete);
    }

    /**
     * The url may already be rewritten to a token-authorized path before it reaches this method.
     * The item is the entity whose download produced the link.
     */
    default void handleBinderLink(String url, Resource resource, EntityBase item) {
        sharePublicLink(url, resource, item);
    }

    SignatureFile getSignatureFile();

    void initSign(SignatureFile file, ResultCallback2<Void> callback);

    void reloadPages(SignatureFile signatureFile);

    void declineSign(SignatureFile file, String reason);

    boolean canSignPage(EntityBase element);

    boolean hasRemainingSignatures();

    boolean isSignatureCompletedByUser();

    boolean isAllElementsSigned(String objectId);

    int getSignedElementCount();

    SignElement findElementToSign(String objectId);

    BinderPage getPageForElement(SignElement signElement);

    void resetSignedElements();

    void onSignConfirm(File2 file, String signature, boolean isComplete);

    void onSelfSignSubmit(File2 file, String path);

    void startSignWithAnnotation(EntityBase entity, boolean withAnnotation, boolean signNow);

    void setSignColors(String[] textColors, String[] colors);

    void applySignColors(SignatureFile signatureFile, String[] textColors, String[] bgColors);
}
