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
 */
public interface PageView extends Presenter<PageViewScreen, Board>, ActionPolicy {
    ActionState getActionState();

    void openFile(File2 file);

    boolean canEdit();

    boolean canShare();

    void onPageSelected(final BinderPage binderPage);

    void loadPage(final BinderPage binderPage);

    void openPageEntry(final BinderPage binderPage, String entryId, boolean isPageDeleted, String initiator);

    void selectItem(final EntityBase item);

    /**
     * Called by the download forwarders when a PDF link is found. bDelete is passed through
     * unchanged.
     */
    void handlePdfLink(String url, List<BinderPage> linkedPages, boolean bDelete);

    boolean verifyPassword(String password);

    /**
     * The url may already be rewritten to a token-authorized path before it reaches this method.
     * The item is the entity whose download produced the link.
     */
    void handleBinderLink(String url, Resource resource, EntityBase item);

    boolean canDownload();

    int getCurrentPageIndex();

    void deletePage(BinderPage binderPage);

    void deletePageEntry(BinderPage binderPage, String entryId);

    void editPageEntry(final BinderPage binderPage, String entryId);

    /**
     * Takes float coordinates, while addPositionComment takes int coordinates, so callers convert
     * when adding.
     */
    void movePositionComment(final BinderPage binderPage, BinderPositionComment comment, float x, float y);

    void addPositionComment(BinderPage binderPage, int x, int y, String noteText, String initiator, long initiatorId, List<String> names);

    void grantPageAccess(String entryId, List<String> grantTo, BinderPage page);

    void downloadFile(final File2 file);

    void rotatePage(final BinderPage binderPage);

    boolean canDelete();

    void moveFile(File2 file, String entryId);

    void copyFile(File2 file, String entryId);

    void shareFile(File2 file);

    void startSigning(final SignatureFile file);

    SignatureFile getSignatureFile();

    /**
     * The listener reports whether the submission finished; Void means no result value comes back.
     */
    void submitSignature(SignatureFile file, ResultCallback2<Void> listener);

    void cancelSigning();

    boolean isSigner();

    boolean isSignatureComplete();

    void declineSignature(SignatureFile file, String entryId);

    void renameFile(File2 file, String entryId);

    void assignSigners(SignatureFile file, String[] groups, String[] groupIds);

    void saveToFolder(String name, Folder folder, File2 file);

    boolean canMove(EntityBase entity);

    void openEntry(String s, String entryId, boolean bFile);

    void shareFileWith(String name, List<String> grantTo, File2 file);

    void updateFileName(File2 file, String name, boolean all);

    void assignGroups(String[] groups, String[] groupIds);

    void setOnlyMyTask(boolean onlyMyTask);

    String getBinderId();

    void handleResult(EntityBase entity, Bundle result, boolean isView);

    String getBinderName();

    String getUserId();

    boolean canCopy(EntityBase entity);

    void reload();

    SignElement findSignElement(String id);

    /**
     * The two flags choose whether to revert to a page and whether the user may then view that
     * page.
     */
    void revertPage(EntityBase pageFile, boolean isRevertToPage, boolean hasRevertToViewPageRight);

    BinderPage getPageOf(SignElement signElement);

    boolean hasPendingChanges();

    void removeItem(EntityBase entity);

    void refresh();

    boolean isPageEditable(BinderPage activity2);

}
