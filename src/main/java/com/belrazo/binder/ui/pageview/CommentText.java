package com.belrazo.binder.ui.pageview;

import android.view.View;

import com.belrazo.meetsdk.CameraInfo;

/**
 * The listener of the page annotation panel (PageAnnotationView.setOnActionPanelEventListener) and
 * of the page detail panel built on it: the annotation toolbar's buttons and tools, the page
 * strip, and the camera clip. The live meet's share panel (LiveSharingActionPanel) implements it.
 */
public interface CommentText extends PageViewListener {

    // annotation toolbar (PageAnnotationView)
    void onUndoClicked(View view);

    void onRedoClicked(View view);

    void onMoreClicked(View view);

    void onToolPanelOpened(View view);

    void onColorPickerOpened(View view);

    /** The stroke size of the tool with that id changed. */
    void onStrokeSizeChanged(int toolId, int size);

    void onRecordClicked(View view);

    /** A tool button (its view id) was picked. */
    void onToolSelected(int toolId);

    void onToolPanelShown();

    void setAnnotationPanelsVisible(boolean visible);

    void onSecondaryPanelVisibilityChanged(boolean visible);

    boolean isAnnotating();

    void onAnnotationEnded();

    void onColorChanged(int color);

    void stopAnnotating();

    void clearToolState();

    void onToolChanged(int toolId);

    /** A locked panel always stays expanded. */
    boolean isPanelLocked();

    void onDoneClicked(View view);

    void onCancelClicked(View view);

    void onLaserPointChanged(View view, boolean on);

    // page detail panel (PageDetailActionPanel)
    default boolean isMultiSelectMode() {
        return false;
    }

    boolean isEditable();

    void showSavedHint();

    void onRefresh();

    void showNoPages();

    void hideProgress();

    void refreshPages();

    void onItemAdded(CameraInfo.CameraFacing facing);

    void onAnnotationRemoved(CameraInfo.CameraFacing facing);

    void onItemAction(CameraInfo.CameraFacing facing);

    void onClipDone(View view);

    boolean hasPendingChanges();

    void hideEmptyState();

    void onPageMoved(View view);

    void onPageEdit();

    void showEmptyState();

    void onPageSwiped(View view);

    void onPageSelected();

    void clearSelection();

    /** A tap in the camera clip; facing is the camera view's facing. */
    void onPageItemClick(View view, int facing);

    // the live meet share panel's extra buttons (LiveSharingActionPanel)
    void onPenClick(View view);

    void onDetailClick(View view);
}
