/*
 * Shows a shared page or screen during a live meeting, with an annotation action panel and a
 * floating presenter video frame. Panel events arrive at actionListener, which sends tool, colour,
 * stroke, undo and redo changes to the file-presenting annotator or the screen-share annotator it
 * gets from LiveMeetManager, and tells the AnnotationHost set by the owner to enter or leave
 * annotation or laser mode. The flags annotationActive, annotationLocked and landscape are shared
 * by the listener, the layout callback and the public margin methods, and together they pick the
 * video frame's margins. onViewCreated must inflate the panel before refreshAnnotationToolbar
 * runs, because that refresh reconfigures the panel and sets its visibility. Most page checks
 * return false until setAnnotationHost supplies a host.
 */
package com.belrazo.binder.ui.meet;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;

import annotation.tools.AnnotationTool;
import annotation.tools.AnnotationToolsFragment;

import app.binder.ResultCallback2;
import app.model.BinderPage;
import app.model.BoardUserGroup;
import app.model.EntityBase;
import app.collab.MepCoreManager;
import app.annotation.Annotation;
import app.config.AppConfig;
import app.config.ElementType2;
import app.core.KeyedCache;
import app.core2.ApplicationDelegate;
import app.config.FeatureFlags;
import app.image.PageHelper;
import app.meet.MeetControls;
import app.meet.pager.AnnotationPresenter;
import app.meet2.VideoWindowMode;
import app.mvp.MxFragment;
import app.undo.UndoRedoManager;

import com.belrazo.binder.ui.common.CommonDialog;
import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.meet.video.main.MeetVideoContainer;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.binder.ui.util.UIDeviceHelper;
import com.belrazo.binder.ui.vo.BinderPageVO;
import com.belrazo.binder.ui.webnote.WebNoteEditorFragment;
import app.meet.pager.FilePresentingProviderImpl;
import com.belrazo.meetsdk.AnnotationController;
import com.belrazo.meetsdk.MeetCallback;
import com.belrazo.meetsdk.MeetError;
import com.belrazo.meetsdk.screenshare.AnnotationListener;
import com.belrazo.meetsdk.screenshare.ScreenShareProvider;
import com.belrazo.mepsdk.R;
import com.belrazo.util.Log;

import meet.config.MeetFeatureConfig;

import java.util.ArrayList;
import java.util.List;

/**
 * Abstract base: subclasses inherit the layout from fragment_liveshare_view and the panel, video
 * and tap wiring done in onViewCreated.
 */
public abstract class LiveShareViewFragment extends MxFragment {
    private final static String TAG = "d";

    /**
     * Read in onStart; when true, the shared video container is attached to this fragment's frame
     * every time the fragment starts.
     */
    private boolean showVideoOnStart = false;
    private MXVideoFrame videoFrame;
    private LiveSharingActionPanel actionPanel;
    private ProgressBar loadingBar;
    private LiveMeetFragmentContainer pagerContainer;
    /**
     * Set true by onAnnotationStarted, and false by onAnnotationStopped and
     * refreshAnnotationToolbar. While true, taps do not toggle the toolbar, and margin updates
     * follow annotationLocked instead of the orientation rules.
     */
    private boolean annotationActive;
    /**
     * Mirrors the panel's lock toggle. When true, the video frame gets the wider right margin from
     * applyAnnotationVideoMargin.
     */
    private boolean annotationLocked;
    /**
     * Pixel size read in onViewCreated. It is the unit that every video margin formula multiplies.
     */
    private int buttonMargin;
    /**
     * Static, so it is shared by all instances. It is measured once, from the annotation_rect
     * bitmap width, the first time a view is created while it is still 0.
     */
    private static int annotationRectSize;
    /**
     * Updated only by onLayoutChanged. It starts false, so portrait margins apply until the first
     * layout change reports a wider-than-tall root view.
     */
    private boolean landscape = false;
    /**
     * A listener that is notified on motion events in the pager container before the
     * toolbar visibility is updated.
     */
    private LiveMeetFragmentContainer.OnSingleTapListener containerListener;
    /**
     * Provides information about if the activity action toolbar should be shown or not
     */
    private ToolbarVisibilityProvider toolbarVisibility;
    /**
     * Host of annotation
     */
    private AnnotationHost pageHost;

    /**
     * Registered with the panel by configureAnnotationToolbar. Each callback turns a panel event
     * into calls on the annotators, the host and the video frame margins.
     */
    private LiveSharingActionPanel.LiveSharingActionListener actionListener = new LiveSharingActionPanel.LiveSharingActionListener() {
        @Override
        public void onAnnotationLockChanged(boolean state) {
            annotationLocked = state;
            if (annotationActive) {
                if (!annotationLocked) {
                    applyDefaultVideoMarginOnAnnotate();
                } else {
                    applyAnnotationVideoMargin();
                }
            }
        }

        @Override
        public void onStrokeSizeChanged(int event, int value) {
            Log.d(TAG, "onStrokeSizeChanged");
            if (LiveMeetManager.getInstance().getFilePresentingProvider() != null) {
                LiveMeetManager.getInstance().getFilePresentingProvider().getToolProvider().setStrokeWidth(value);
            }
            AnnotationListener screenAnnotator = getScreenShareAnnotator();
            if (screenAnnotator != null) {
                screenAnnotator.setStrokeWidth(value);
            }
        }

        @Override
        public void onAnnotationToolSelected(int event) {
            Log.d(TAG, "onAnnotationToolSelected id=" + event);
            // If the event has no entry, toolId is null, no branch matches, and the tool sent
            // below stays None.
            ElementType2 toolId = actionPanel.toolMap.get(event);
            // Translates the panel's element type into the presenter's tool enum. For example,
            // Rect becomes RoundRect and Points becomes Handwriting. Any type not listed maps to
            // None.
            AnnotationPresenter.AnnotationTool tool = AnnotationPresenter.AnnotationTool.None;
            if (toolId == ElementType2.Points) {
                tool = AnnotationPresenter.AnnotationTool.Handwriting;
            } else if (toolId == ElementType2.Highlight) {
                tool = AnnotationPresenter.AnnotationTool.Highlight;
            } else if (toolId == ElementType2.Line) {
                tool = AnnotationPresenter.AnnotationTool.Line;
            } else if (toolId == ElementType2.Rect) {
                tool = AnnotationPresenter.AnnotationTool.RoundRect;
            } else if (toolId == ElementType2.ArrowLine) {
                tool = AnnotationPresenter.AnnotationTool.Arrow;
            } else if (toolId == ElementType2.Eraser) {
                tool = AnnotationPresenter.AnnotationTool.Eraser;
            } else if (toolId == ElementType2.LaserPointer) {
                tool = AnnotationPresenter.AnnotationTool.LaserPointer;
            } else if (toolId == ElementType2.Ellipse) {
                tool = AnnotationPresenter.AnnotationTool.Ellipse;
            } else if (toolId == ElementType2.Select) {
                tool = AnnotationPresenter.AnnotationTool.Select;
            } else if (toolId == ElementType2.Text) {
                tool = AnnotationPresenter.AnnotationTool.Text;
            } else if (toolId == ElementType2.Image) {
                tool = AnnotationPresenter.AnnotationTool.Image;
            } else if (toolId == ElementType2.Signature) {
                tool = AnnotationPresenter.AnnotationTool.Signature;
            } else if (toolId == ElementType2.AudioBubble) {
                tool = AnnotationPresenter.AnnotationTool.AudioBubble;
            } else if (toolId == ElementType2.VoiceTag) {
                tool = AnnotationPresenter.AnnotationTool.VoiceTag;
            } else if (toolId == ElementType2.UserPointer) {
                tool = AnnotationPresenter.AnnotationTool.UserPointer;
            }

            // The file-presenting annotator takes priority, and the screen-share annotator gets
            // the tool only when there is none. The host enters laser mode only for the laser
            // pointer, and annotation mode for every other tool.
            AnnotationPresenter annotationPresenter = (AnnotationPresenter) getMeetAnnotator();
            AnnotationListener screenAnnotator = getScreenShareAnnotator();
            if (annotationPresenter != null) {
                annotationPresenter.setTool(tool);
            } else if (screenAnnotator != null) {
                screenAnnotator.setTool(tool);
            }

            if (pageHost != null) {
                if (tool == AnnotationPresenter.AnnotationTool.LaserPointer) {
                    pageHost.enterLaserMode();
                } else {
                    pageHost.enterAnnotation();
                }
            }
            // Closes the secondary panel once a tool is chosen, so the tool picker does not stay
            // open.
            if (actionPanel != null) {
                actionPanel.hideSecondaryPanel2();
            }
        }

        @Override
        public void onToolSelectedClicked(View view) {
            Log.d(TAG, "onToolSelectedClicked");
        }

        @Override
        public void onDoneButtonClicked(View view) {
            Log.d(TAG, "onDoneButtonClicked");
        }

        @Override
        public void onSnapButtonClicked(View view) {
            Log.d(TAG, "onSnapButtonClicked");
            // Capturing the snapshot is left entirely to the host; with no host, the tap does
            // nothing.
            if (pageHost != null) {
                pageHost.takeSnapshot();
            }
        }

        @Override
        public void onStrokeSizeWindowClosed() {
            Log.d(TAG, "onStrokeSizeWindowClosed");
        }

        @Override
        public void onMoreButtonClicked(View view) {
            Log.d(TAG, "onMoreButtonClicked");
            Bundle args = new Bundle();
            // Session controls are looked up in KeyedCache under the meet id and the
            // "MeetSessionController" key. If they or their overlay are missing, the tools screen
            // opens without the annotation config extra.
            MeetControls controls = (MeetControls) KeyedCache.getInstance().get(LiveMeetManager.getInstance().getMeetId(), "MeetSessionController");
            if (controls != null) {
                if (controls.getOverlay() != null) {
                    args.putInt("extra_annotation_config", controls.getOverlay().getAnnotationConfig());
                }
            }
            // The tools screen runs as AnnotationToolsFragment in the activity class that
            // Navigator returns for 8, with the optional config passed in args.
            UIDeviceHelper.startFragmentInActivity(getHostActivity(), Navigator.getActivityClass(8), AnnotationToolsFragment.class.getName(), args);
        }

        @Override
        public void onColorSelectButtonClicked(View view) {
            Log.d(TAG, "onColorSelectButtonClicked");
        }

        @Override
        public void onWebPageEditStarted() {
            Log.d(TAG, "onWebPageEditStarted");
            // Editing always targets the host's current page. downloadAndEditPage itself ignores a
            // null page.
            if (pageHost != null) {
                BinderPage currentPage = pageHost.getCurrentPage();
                downloadAndEditPage(currentPage);
            }
        }

        @Override
        public void onAnnotationClicked() {
            Log.d(TAG, "onAnnotationClicked");
        }

        @Override
        public void onLaserPointerClicked(View view, boolean startLaser) {
            Log.d(TAG, "onLaserPointerClicked");

            // Starting the laser sets the laser tool only on the file-presenting provider and puts
            // the host in laser mode. Stopping resets that tool to None and makes the host exit
            // annotation. The screen-share annotator is not touched either way.
            if (startLaser) {
                AnnotationController.Tool laser = AnnotationController.Tool.LaserPointer;
                if (LiveMeetManager.getInstance().getFilePresentingProvider() != null) {
                    LiveMeetManager.getInstance().getFilePresentingProvider().getToolProvider().setToolFromSdk(laser);
                }
                if (pageHost != null) {
                    pageHost.enterLaserMode();
                }
            } else {
                AnnotationController.Tool laser = AnnotationController.Tool.None;
                if (LiveMeetManager.getInstance().getFilePresentingProvider() != null) {
                    LiveMeetManager.getInstance().getFilePresentingProvider().getToolProvider().setToolFromSdk(laser);
                }
                if (pageHost != null) {
                    pageHost.exitAnnotation();
                }
            }
        }

        @Override
        public void onRedoButtonClicked(View view) {
            Log.d(TAG, "onRedoButtonClicked");
            // Undo and redo go to the screen-share annotator when one exists. Otherwise they go to
            // the global UndoRedoManager.
            AnnotationListener screenAnnotator = getScreenShareAnnotator();
            if (screenAnnotator != null) {
                screenAnnotator.redo();
            } else {
                UndoRedoManager.getInstance().redo();
            }
        }

        @Override
        public void onUndoButtonClicked(View view) {
            Log.d(TAG, "onUndoButtonClicked");
            AnnotationListener screenAnnotator = getScreenShareAnnotator();
            if (screenAnnotator != null) {
                screenAnnotator.undo();
            } else {
                UndoRedoManager.getInstance().undo();
            }
        }

        @Override
        public void onColorPicked(int event) {
            Log.d(TAG, "onColorPicked");
            AnnotationController meetAnnotator = getMeetAnnotator();
            AnnotationListener screenAnnotator = getScreenShareAnnotator();
            // The file-presenting annotator takes the colour first. Only on the screen-share path
            // are the panel's pen, highlight and arrow defaults also set to the picked colour.
            if (meetAnnotator != null) {
                meetAnnotator.setColor(event);
            } else if (screenAnnotator != null) {
                screenAnnotator.setColor(event);
                actionPanel.setDefaultArrowColor(event);
                actionPanel.setDefaultHighlightColor(event);
                actionPanel.setDefaultPenColor(event);
            }
        }

        @Override
        public void onAnnotationStarted(int annotationType) {
            Log.d(TAG, "onAnnotationStarted");
            // Order matters here: the flag is set first so later margin updates see annotation as
            // active, then the host is told, then the frame margin is chosen by lock state, and
            // last the screen-share annotator is started.
            annotationActive = true;
            if (pageHost != null) {
                pageHost.enterAnnotation();
            }
            if (!annotationLocked) {
                applyDefaultVideoMarginOnAnnotate();
            } else {
                applyAnnotationVideoMargin();
            }

            AnnotationListener annotator = getScreenShareAnnotator();
            if (annotator != null) {
                annotator.start();
            }
        }

        @Override
        public void onAnnotationStopped() {
            Log.d(TAG, "onAnnotationStopped");
            // Clears the flag, makes the host leave annotation, and resets whichever annotator is
            // present. The frame then returns to the default margin, which in landscape is the
            // same as the annotation margin.
            annotationActive = false;
            if (pageHost != null) {
                pageHost.exitAnnotation();
            }
            AnnotationController meetAnnotator = getMeetAnnotator();
            AnnotationListener screenAnnotator = getScreenShareAnnotator();
            if (meetAnnotator != null) {
                meetAnnotator.setToolFromSdk(AnnotationController.Tool.None);
            } else if (screenAnnotator != null) {
                screenAnnotator.stop();
            }
            applyDefaultVideoMargin();
        }

        @Override
        public void onDeleteButtonClicked(View view) {
            Log.d(TAG, "onDeleteButtonClicked");
            // The file is deleted only after the user confirms. Both the cancel button and the
            // delete result callbacks do nothing further.
            MXAlertDialog.showConfirmDialog(getContext(), null, getString(R.string.Do_you_want_to_delete_the_file),
                    R.string.Delete, new MXAlertDialog.ButtonListener() {
                        @Override
                        public void onPositive() {
                            if (LiveMeetManager.getInstance().getFilePresentingProvider() != null)
                                LiveMeetManager.getInstance().getFilePresentingProvider().deleteFile(
                                        new MeetCallback<Boolean>() {
                                            @Override
                                            public void onError(MeetError error) {
                                            }

                                            @Override
                                            public void onSuccess(Boolean v) {

                                            }
                                        });
                        }

                        @Override
                        public void onNegative() {
                        }
                    });
        }

        @Override
        public boolean isWebNotePage() {
            Log.d(TAG, "isWebNotePage");
            boolean isWebNotePage = false;
            // Returns false when there is no host or no current page; only a page of type 20
            // counts.
            if (pageHost != null) {
                BinderPage page = pageHost.getCurrentPage();
                if (page != null && page.getPageType() == 20) {
                    isWebNotePage = true;
                }
            }
            return isWebNotePage;
        }
    };

    private boolean canAnnotate() {
        // Any one condition is enough: the user has annotation permission, or is the meeting host,
        // or is the presenter.
        return MepCoreManager.getInstance().getUserManager().getCurrentUser().hasAnnotationPermission() || LiveMeetManager.getInstance().isHost() || LiveMeetManager.getInstance().isPresenter();
    }

    /**
     * download page original file and edit html
     */
    private void downloadAndEditPage(final BinderPage page) {
        // Returns early for a null page, a missing resource name, or a name ending in .eml or
        // .html. For example, "notes.eml" stops here, while "notes.docx" is downloaded and its
        // local path is handed to openWebNoteEditor. Download errors are only logged.
        if (page == null) {
            return;
        }
        String name = page.getOriginalResourceName();
        if (name == null || (name.endsWith(".eml"))) return;
        if (name.endsWith(".html")) return;
        page.downloadResource(new EntityBase.OnDownloadListener() {
            @Override
            public void onProgress(String entityId, long current, long total) {
            }

            @Override
            public void onComplete(String entityId, String filePath) {
                Log.i("OnDownloadListener", "downloadVectorPath(), result={}", filePath);
                openWebNoteEditor(page, filePath);
            }

            @Override
            public void onError(String entityId, int errorCode, String errorMsg) {
                Log.e("OnDownloadListener", "downloadVectorPath(), errorCode={}, errorMessage={}", errorCode, errorMsg);
            }
        });
    }

    /**
     * Provides current annotator instance
     */
    private AnnotationController getMeetAnnotator() {
        // Returns null when no file presentation is running, which makes the callers fall back to
        // the screen-share annotator.
        FilePresentingProviderImpl filePresentingProvider = LiveMeetManager.getInstance().getFilePresentingProvider();
        return filePresentingProvider == null ? null : filePresentingProvider.getToolProvider();
    }

    private AnnotationListener getScreenShareAnnotator() {
        // Returns null both when no screen share is running and when the provider returns null
        // from getAnnotator.
        ScreenShareProvider provider = LiveMeetManager.getInstance().getScreenShareProvider();
        return provider == null ? null : provider.getAnnotator();
    }

    /**
     * True only when someone else's screen is being shared and a roster exists. It also needs
     * either no screen-share provider or one that supports annotation.
     */
    private static boolean canUseDsAnnotation() {
        if (!LiveMeetManager.getInstance().isScreenSharing()) {
            return false;
        }
        if (LiveMeetManager.getInstance().isPresenter()) {
            return false;
        }
        if (LiveMeetManager.getInstance().getCurrentRoster() == null) {
            return false;
        }
        return LiveMeetManager.getInstance().getScreenShareProvider() == null
                || LiveMeetManager.getInstance().getScreenShareProvider().isAnnotationSupported();
    }

    /**
     * Indicates if current page supports annotation
     */
    private boolean isPageAnnotatable() {
        if (pageHost != null) {
            // False without a host or a current page; otherwise PageHelper decides from the page.
            BinderPage currPage = pageHost.getCurrentPage();
            if (currPage == null) return false;
            return PageHelper.isAnnotatable(currPage);
        }
        return false;
    }

    /**
     * Indicates if current page supports laser pointer
     */
    private boolean isLaserSupported() {
        if (pageHost != null) {
            // The laser is offered only for pages that PageHelper reports as non-media, and never
            // without a host or page.
            BinderPage currPage = pageHost.getCurrentPage();
            if (currPage == null) return false;
            return PageHelper.isNonMedia(currPage);
        }
        return false;
    }

    /**
     * Indicates if the shared page was created by the current user
     */
    private static boolean isCurrentPageLocked() {
        // Uses the manager's sharing page rather than the host's current page. The result drives
        // the delete option in refreshAnnotationToolbar.
        BinderPage page = LiveMeetManager.getInstance().getSharingPage();
        if (page == null) return false;
        BoardUserGroup boardUserGroup = page.getCreator();
        return boardUserGroup != null && boardUserGroup.isMyself();
    }

    /**
     * Indicates if toolbar creation should be delayed
     */
    private boolean shouldDelayToolbarRefresh() {
        if (pageHost != null) {
            BinderPage currPage = pageHost.getCurrentPage();
            if (currPage == null) return false;
            // All conditions must hold: page type 0, created by the current user, and an active
            // roster. When they do, refreshAnnotationToolbar resets the panel again after 100 ms.
            return currPage.getPageType() == 0 && currPage.getCreator() != null &&
                    currPage.getCreator().isMyself() && LiveMeetManager.getInstance().getCurrentRoster() != null &&
                    LiveMeetManager.getInstance().getCurrentRoster().isActive();
        }
        return false;
    }

    /**
     * Updates the toolbar visibility on a motion event in the pager container. The single-tap
     * listener is notified first; while no annotation is active the toolbar is toggled, taking
     * the visibility provider into account when one is set.
     */
    private void updateToolbarVisibility() {
        // While QuaraRa is active, taps are ignored completely: neither the tap listener nor the
        // toolbar is updated.
        if (LiveMeetManager.getInstance().isQuaraRaActive()) {
            return;
        }
        if (containerListener != null) {
            containerListener.onSingleTap();
        }
        if (!annotationActive) {
            // Example: if the panel is visible and sharing is unchecked, a tap hides it. If it is
            // hidden, a tap shows it when the provider agrees or sharing is checked, and always
            // shows it when there is no provider. A checked sharing state keeps the panel visible
            // on every tap.
            if (actionPanel.getVisibility() == View.VISIBLE && !actionPanel.isSharingChecked()) {
                actionPanel.setVisibility(View.GONE);
            } else {
                if (toolbarVisibility != null) {
                    int visibility = View.GONE;
                    if (toolbarVisibility.shouldShowToolbar() || actionPanel.isSharingChecked()) {
                        visibility = View.VISIBLE;
                    }
                    actionPanel.setVisibility(visibility);
                } else {
                    actionPanel.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Only a change of orientation (width greater than height) triggers a margin update, so
     * resizes within the same orientation are ignored. A square view counts as portrait.
     */
    private void onLayoutChanged(View view, int left, int top, int right, int bottom,
                                 int oldLeft, int oldTop, int oldRight, int oldBottom) {
        boolean land = view.getWidth() > view.getHeight();
        if (land != landscape) {
            landscape = land;
            updateVideoMargins();
        }
    }

    /**
     * Runs on the delayed handler from refreshAnnotationToolbar. It reselects the first active
     * tool and rebuilds the tool list after the panel has been updated.
     */
    private void resetActionPanel() {
        actionPanel.selectFirstActiveTool();
        actionPanel.hideSecondaryPanel2();
        actionPanel.refreshActiveTools();
    }

    /**
     * In portrait the frame sits bottom-right. For example, with buttonMargin 10 and
     * annotationRectSize 48, the right margin is 20 and the bottom margin is 78. In landscape it
     * uses the annotation margin: right 88, bottom 78.
     */
    private void applyDefaultVideoMargin() {
        if (landscape) {
            applyAnnotationVideoMargin();
        } else {
            FrameLayout.LayoutParams layoutParams =
                    (FrameLayout.LayoutParams) videoFrame.getLayoutParams();
            layoutParams.gravity = Gravity.BOTTOM | Gravity.RIGHT;
            layoutParams.setMargins(0, 0, buttonMargin * 2, buttonMargin * 3 + annotationRectSize);
            videoFrame.setLayoutParams(layoutParams);
        }
    }

    /**
     * Gives the same placement as applyDefaultVideoMargin. It is the variant the annotation paths
     * call when the lock is off.
     */
    private void applyDefaultVideoMarginOnAnnotate() {
        if (landscape) {
            applyAnnotationVideoMargin();
        } else {
            FrameLayout.LayoutParams layoutParams =
                    (FrameLayout.LayoutParams) videoFrame.getLayoutParams();
            layoutParams.gravity = Gravity.BOTTOM | Gravity.RIGHT;
            layoutParams.setMargins(0, 0, buttonMargin * 2, buttonMargin * 3 + annotationRectSize);
            videoFrame.setLayoutParams(layoutParams);
        }
    }

    /**
     * Right margin is four button margins plus the rectangle size, and the bottom margin matches
     * the default. It requires videoFrame, which is assigned in onViewCreated.
     */
    private void applyAnnotationVideoMargin() {
        FrameLayout.LayoutParams layoutParams =
                (FrameLayout.LayoutParams) videoFrame.getLayoutParams();
        layoutParams.gravity = Gravity.BOTTOM | Gravity.RIGHT;
        layoutParams.setMargins(0, 0, buttonMargin * 4 + annotationRectSize, buttonMargin * 3 + annotationRectSize);
        videoFrame.setLayoutParams(layoutParams);
    }

    /**
     * Sets up the annotation action panel
     */
    private void setupActionPanel(View rootView) {
        inflateActionPanel(rootView);
    }

    /**
     * The web editor is locked before editing. On success, the editor opens with the page ids and
     * title and request code 302, registered against the parent fragment when this one is nested,
     * otherwise against this fragment. A failed lock shows the editing-conflict dialog, with this
     * fragment handling its OK button.
     */
    private void openWebNoteEditor(BinderPage page, String path) {
        final BinderPage sel_page = page;
        LiveMeetManager.getInstance().lockWebEditor(page, true, new ResultCallback2<Void>() {
            @Override
            public void onResult(Void result) {
                BinderPageVO pageVO = new BinderPageVO();
                pageVO.setItemId(sel_page.getId());
                pageVO.setObjectId(sel_page.getObjectId());

                Fragment fragment = (LiveShareViewFragment.this.getParentFragment() == null) ? LiveShareViewFragment.this : LiveShareViewFragment.this.getParentFragment();
                WebNoteEditorFragment.updateNote(LiveShareViewFragment.this.getHostActivity(), fragment, 302, PageHelper.getPageTitle(page), path, pageVO);
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                CommonDialog.AlertDialogBuilder builder = new CommonDialog.AlertDialogBuilder(getHostActivity());
                builder.setMessage(ApplicationDelegate.getString2(R.string.Another_user_is_editing_this_note))
                        .setPositiveButton(R.string.OK, LiveShareViewFragment.this);
                showDialog2(builder.create(), "dlg_tag_note_editing_conflict");
            }
        });
    }

    /**
     * Used for annotating someone else's screen share: yellow pen, highlight and arrow, undo and
     * redo enabled, the more button hidden, and a fixed list of six tool ids. It neither registers
     * actionListener nor changes panel visibility.
     */
    private void configureDsAnnotationToolbar() {
        actionPanel.setDefaultPenSize(4);
        actionPanel.setDefaultPenColor(Color.YELLOW);
        actionPanel.setDefaultHighlightSize(9);
        actionPanel.setDefaultHighlightColor(Color.YELLOW);
        actionPanel.setDefaultArrowSize(1);
        actionPanel.setDefaultArrowColor(Color.YELLOW);

        setUndoEnabled(true);
        setRedoEnabled(true);

        actionPanel.setAnnotationMoreButtonVisibility(false);

        List<AnnotationTool> activeTools = new ArrayList<>(8);
        activeTools.add(new AnnotationTool(11, true));
        activeTools.add(new AnnotationTool(4, true));
        activeTools.add(new AnnotationTool(5, true));
        activeTools.add(new AnnotationTool(3, true));
        activeTools.add(new AnnotationTool(2, true));
        activeTools.add(new AnnotationTool(0, true));
        actionPanel.setActiveTools(activeTools);
    }

    /**
     * Defaults come from fixed indexes of AppConfig.ANNOTATION_COLORS, and actionListener is
     * registered here. It runs on first inflation and again from every non-screen-share refresh.
     */
    private void configureAnnotationToolbar() {
        actionPanel.setDefaultPenSize(4);
        actionPanel.setDefaultPenColor(AppConfig.ANNOTATION_COLORS[3]);
        actionPanel.setDefaultHighlightSize(9);
        actionPanel.setDefaultHighlightColor(AppConfig.ANNOTATION_COLORS[6]);
        actionPanel.setDefaultArrowSize(9);
        actionPanel.setDefaultArrowColor(AppConfig.ANNOTATION_COLORS[6]);
        actionPanel.setOnActionEventListener(actionListener);

        actionPanel.setAnnotationMoreButtonVisibility(true);

        // Attendees see the panel only when the feature config lets them annotate. Everyone else
        // gets the same provider and sharing rule as updateToolbarVisibility.
        if (MeetFeatureConfig.canAttendeeAnnotate() || !LiveMeetManager.getInstance().isAttendee()) {
            if (toolbarVisibility != null) {
                int visibility = View.GONE;
                if (toolbarVisibility.shouldShowToolbar() || actionPanel.isSharingChecked()) {
                    visibility = View.VISIBLE;
                }
                actionPanel.setVisibility(visibility);
            } else {
                actionPanel.setVisibility(View.VISIBLE);
            }
        } else {
            actionPanel.setVisibility(View.GONE);
        }

        actionPanel.refreshActiveTools();
    }

    /**
     * Inflates the annotation action panel layout for a shared page
     */
    private void inflateActionPanel(View rootView) {
        // A ViewStub can be inflated only once, since inflate replaces the stub in its parent.
        // This must therefore run a single time per created view.
        ViewStub actionPanelStub = rootView.findViewById(R.id.MX_ActionPanel_Stub);
        actionPanelStub.setLayoutResource(R.layout.live_sharing_action_panel);
        View inflatedView = actionPanelStub.inflate();
        actionPanel = (LiveSharingActionPanel) inflatedView.
                findViewById(R.id.MX_PageDetail_ActionPanel);
        configureAnnotationToolbar();
    }

    /**
     * This and the similar helpers below cast the file-presenting tool provider to
     * AnnotationPresenter directly, so callers need a file presentation in progress.
     */
    public void setTextAnnotation(String text) {
        ((AnnotationPresenter) LiveMeetManager.getInstance().getFilePresentingProvider().getToolProvider()).addText(text);
    }

    public void clearAnnotation() {
        ((AnnotationPresenter) LiveMeetManager.getInstance().getFilePresentingProvider().getToolProvider()).clearSelection();
    }

    /**
     * Hands the shared video container to this frame in presenting mode, but only when a video
     * provider exists; otherwise the frame is hidden. The margin depends only on the lock state,
     * not on whether annotation is active.
     */
    public void attachVideoView() {
        if (videoFrame == null) {
            return;
        }

        MeetVideoContainer videoContainer = LiveMeetManager.getInstance().getVideoView();
        if (videoContainer == null) {
            return;
        }

        if (LiveMeetManager.getInstance().hasVideoProvider()) {
            videoFrame.setVisibility(View.VISIBLE);
            videoContainer.setOwnerView(videoFrame);
            videoContainer.setVideoWindowMode(VideoWindowMode.kAVVideoWindowModePresenting);
            if (annotationLocked) {
                applyAnnotationVideoMargin();
            } else {
                applyDefaultVideoMarginOnAnnotate();
            }
        } else {
            videoFrame.setVisibility(View.GONE);
        }
    }

    public void pauseAnnotation() {
        ((AnnotationPresenter) LiveMeetManager.getInstance().getFilePresentingProvider().getToolProvider()).finish();
    }

    public void clearAnnotations() {
        ((AnnotationPresenter) LiveMeetManager.getInstance().getFilePresentingProvider().getToolProvider()).refresh();
    }

    public void commitAnnotations() {
        ((AnnotationPresenter) LiveMeetManager.getInstance().getFilePresentingProvider().getToolProvider()).commit();
    }

    public LiveSharingActionPanel getActionPanel() {
        return actionPanel;
    }

    public void setAnnotationColors(int[] colorValues) {
        ((AnnotationPresenter) LiveMeetManager.getInstance().getFilePresentingProvider().getToolProvider()).sendPoints(colorValues);
    }

    public void refreshAnnotationToolbar() {
        // An active annotation is ended before the toolbar is rebuilt, so the host leaves
        // annotation mode and the flag matches the fresh panel.
        if (annotationActive) {
            annotationActive = false;
            if (pageHost != null) {
                pageHost.exitAnnotation();
            }
        }
        if (actionPanel != null) {
            boolean showAnnotationMenus = false;
            boolean showLaserPointer = false;
            // While QuaraRa is active the panel is hidden and nothing else is recomputed,
            // including the delayed reset.
            if (LiveMeetManager.getInstance().isQuaraRaActive()) {
                actionPanel.setVisibility(View.GONE);
            } else {
                actionPanel.setVisibility(View.VISIBLE);
                // The laser pointer is disabled during screen sharing, whichever toolbar
                // configuration is chosen below.
                if (LiveMeetManager.getInstance().isScreenSharing()) {
                    actionPanel.disableLaserPointer();
                }
                actionPanel.setDetailDeleteVisible(LiveMeetManager.getInstance().isPresenter(), isCurrentPageLocked());
                actionPanel.onAnnotationModeChanged(false);

                // Overlay settings from the session controls are used twice: to filter the tools
                // here, and further down to override whether the page can be annotated.
                MeetControls controls = (MeetControls) KeyedCache.getInstance().get(LiveMeetManager.getInstance().getMeetId(), "MeetSessionController");
                if (controls != null) {
                    if (controls.getOverlay() != null) {
                        actionPanel.setToolFilter(controls.getOverlay().getAnnotationConfig());
                    }
                }

                boolean isPageAnnotatable = false;
                boolean isLaserSupported = false;

                // The screen-share toolbar is used only when the feature flag is on and
                // canUseDsAnnotation holds. On that path the page counts as annotatable and the
                // laser stays off.
                if (FeatureFlags.getInstance().getBoolean(R.bool.enable_ds_annotation) && canUseDsAnnotation()) {
                    configureDsAnnotationToolbar();
                    isPageAnnotatable = true;
                } else {
                    configureAnnotationToolbar();
                    isPageAnnotatable = isPageAnnotatable();
                    isLaserSupported = isLaserSupported();
                }

                // The overlay has the final say. For example, on the screen-share path
                // isPageAnnotatable starts true, but an overlay with annotation disabled makes it
                // false and hides the annotation menus.
                if (controls != null) {
                    if (controls.getOverlay() != null) {
                        isPageAnnotatable = controls.getOverlay().isAnnotationEnabled();
                    }
                }

                // Menus need three things together: an annotatable page, a user who canAnnotate,
                // and annotation enabled by the board manager. The laser check does not consult
                // the board manager.
                if (isPageAnnotatable && (canAnnotate() && MepCoreManager.getInstance().getBoardManager().isAnnotationEnabled())) {
                    showAnnotationMenus = true;
                }
                if (isLaserSupported && canAnnotate()) {
                    showLaserPointer = true;
                }

                Log.d(TAG, "refreshAnnotationToolbar: showAnnotation={}, showLaser={}",
                        showAnnotationMenus, showLaserPointer);

                actionPanel.updateToolIcon(showAnnotationMenus, showLaserPointer);
                if (shouldDelayToolbarRefresh()) {
                    // The no-argument Handler binds to the calling thread's looper, so this
                    // refresh has to run on a looper thread such as the main thread.
                    Handler handler = new Handler();
                    handler.postDelayed(this::resetActionPanel, 100);
                }
            }
        }
    }

    /**
     * While annotating, the requested bottom margin is ignored and the annotation rules apply.
     * Otherwise left and top are kept, right depends on orientation, and bottom is set to the
     * argument. For example, in landscape with buttonMargin 10, rect 48 and margin 120, the result
     * is right 88 and bottom 120.
     */
    public void updateVideoBottomMargin(int margin) {
        if (videoFrame != null) {
            if (annotationActive) {
                if (!annotationLocked) {
                    applyDefaultVideoMarginOnAnnotate();
                } else {
                    applyAnnotationVideoMargin();
                }
            } else {
                FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) videoFrame.getLayoutParams();
                int right = landscape ? buttonMargin * 4 + annotationRectSize : buttonMargin * 2;
                layoutParams.setMargins(layoutParams.leftMargin, layoutParams.topMargin, right, margin);
                videoFrame.setLayoutParams(layoutParams);
            }
        }
    }

    /**
     * Same right-margin rule as updateVideoBottomMargin, but the frame's current bottom margin is
     * kept. Called when the orientation flips.
     */
    public void updateVideoMargins() {
        if (videoFrame != null) {
            if (annotationActive) {
                if (!annotationLocked) {
                    applyDefaultVideoMarginOnAnnotate();
                } else {
                    applyAnnotationVideoMargin();
                }
            } else {
                FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) videoFrame.getLayoutParams();
                int right = landscape ? buttonMargin * 4 + annotationRectSize : buttonMargin * 2;
                layoutParams.setMargins(layoutParams.leftMargin, layoutParams.topMargin, right, layoutParams.bottomMargin);
                videoFrame.setLayoutParams(layoutParams);
            }
        }
    }

    public void setAnnotationStyle(Annotation style) {
        ((AnnotationPresenter) LiveMeetManager.getInstance().getFilePresentingProvider().getToolProvider()).addShape(style);
    }

    /**
     * Sets a toolbar visibility provider. If a non-null provider is set then the toolbar gets
     * shown or hidden depending on the provider's interface method implementation.
     */
    public void setToolbarVisibilityProvider(ToolbarVisibilityProvider provider) {
        this.toolbarVisibility = provider;
    }

    /**
     * Listener that is notified on motion events in the pager container.
     */
    public void setContainerListener(LiveMeetFragmentContainer.OnSingleTapListener containerListener) {
        this.containerListener = containerListener;
    }

    /**
     * Sets if video fragment should be shown on Fragment.start() method
     */
    public void setShowVideoOnStart(boolean showVideoOnStart) {
        this.showVideoOnStart = showVideoOnStart;
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "PageViewFragment onCreateView");
        rootView = layoutInflater.inflate(R.layout.fragment_liveshare_view, container, false);
        return rootView;
    }

    @Override
    public void onDestroyView() {
        // Clears the video container's owner only when this frame holds children and a container
        // exists, so the container is not left pointing at a frame that is being destroyed.
        if (videoFrame != null && videoFrame.getChildCount() != 0 && LiveMeetManager.getInstance().getVideoView() != null) {
            LiveMeetManager.getInstance().getVideoView().setOwnerView(null);
        }
        super.onDestroyView();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Attaching here means the video comes back every time the fragment is restarted, as long
        // as the flag is set.
        if (showVideoOnStart) {
            attachVideoView();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The panel must exist before refreshAnnotationToolbar at the end of this method, which
        // reconfigures it and sets its visibility.
        setupActionPanel(view);

        loadingBar = (ProgressBar) view.findViewById(R.id.pb_binder_loading);
        loadingBar.setVisibility(View.GONE);

        pagerContainer = (LiveMeetFragmentContainer) view.findViewById(R.id.fl_pager_holder);
        videoFrame = (MXVideoFrame) view.findViewById(R.id.video_container_presenting);
        // Every motion event reported by the pager container goes through updateToolbarVisibility.
        pagerContainer.setMotionEventListener(this::updateToolbarVisibility);
        videoFrame.clearClickListener();

        buttonMargin = ApplicationDelegate.getDimensionPixelSize2(R.dimen.page_detail_button_margin);

        // The width is measured only while the static value is still 0. Every later instance
        // reuses it.
        if (annotationRectSize == 0) {
            BitmapDrawable drawable = (BitmapDrawable) ApplicationDelegate.getDrawable2(R.drawable.annotation_rect);
            Bitmap icon = drawable.getBitmap();
            annotationRectSize = icon.getWidth();
        }

        refreshAnnotationToolbar();
        // Registered last, so the first orientation check runs with videoFrame and buttonMargin
        // already set.
        rootView.addOnLayoutChangeListener(this::onLayoutChanged);
    }

    /**
     * Until a host is set, host calls are skipped and the page checks return false, which hides
     * the annotation and laser options.
     */
    public void setAnnotationHost(AnnotationHost host) {
        this.pageHost = host;
    }

    /**
     * Implemented by the owner of this fragment. actionListener calls it to snapshot the page,
     * read the current page, and switch between annotation, laser and normal mode.
     */
    public interface AnnotationHost {
        void takeSnapshot();

        BinderPage getCurrentPage();

        void enterAnnotation();

        void exitAnnotation();

        void enterLaserMode();
    }

    /**
     * Toolbar visibility provider decides if the toolbar should be visible or not
     */
    public interface ToolbarVisibilityProvider {
        /**
         * Indicates if the consumer should show the toolbar
         */
        boolean shouldShowToolbar();
    }

    /**
     * Does nothing before the panel has been inflated in onViewCreated.
     */
    public void setRedoEnabled(boolean enabled) {
        if (actionPanel != null) {
            actionPanel.setRedoEnabled(enabled);
        }
    }

    /**
     * Like setRedoEnabled, this is ignored until the panel exists.
     */
    public void setUndoEnabled(boolean enabled) {
        if (actionPanel != null) {
            actionPanel.setUndoEnabled(enabled);
        }
    }
}
