package com.belrazo.binder.ui.pageview;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.graphics.RectF;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcelable;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.color.MaterialColors;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import app.annotation.Annotation;
import app.annotation.SvgElement;
import app.assignee.PdfDropdownFragment;
import app.assignee.SigneeAdapter;
import app.binder.ResultCallback2;
import app.common.AppInfo;
import app.core.InteractorFactory;
import app.config.AppConfig;
import app.config.ElementType2;
import app.config.TextTagData;
import app.image.DownloadHelper;
import app.model.Activity2;
import app.model.BinderElement;
import app.model.BinderPage;
import app.model.BinderPositionComment;
import app.model.Board;
import app.model.BoardUserGroup;
import app.model.Bot;
import app.model.EntityBase;
import app.model.File2;
import app.model.SignatureFile;
import app.model.SigningTask;
import app.model.UserBinder;
import app.model.UserEntity;
import app.mvp.MxPresenterFragment;
import app.selectfiles.SelectFilesFragment;
import app.undo.UndoRedoManager;
import app.util2.MediaIntentLauncher;
import com.belrazo.binder.ui.clip2.RecordService;
import com.belrazo.binder.ui.page.PageFragment;
import com.belrazo.binder.ui.page.image.ImagePageContainer;
import com.belrazo.binder.ui.pageview.sign.CreateSignActivity;
import com.belrazo.meetsdk.CameraInfo;
import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.pager.BinderPager;
import com.belrazo.binder.ui.pager.CorePagerAdapter;
import com.belrazo.binder.ui.pager.PagerArguments;
import com.belrazo.binder.ui.pageview.sign.stamp.StampActivity;
import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.binder.ui.util.UIDeviceHelper;
import com.belrazo.binder.ui.vo.BinderFileVO;
import com.belrazo.binder.ui.vo.BinderFolderVO;
import com.belrazo.binder.ui.vo.BinderPageVO;
import com.belrazo.binder.ui.vo.EntityVO;
import com.belrazo.binder.ui.webnote.WebNoteEditorFragment;
import com.belrazo.mepsdk.R;
import com.belrazo.util.Log;
import fileimport.view.FileImportView;
import fileimport.view.PageDetails;
import fileimport.view.PathSelectionListener;
import fileimport.view.StringCallback;
import mivoza.MivoZaFragment;
import parcel.ParcelUtils;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * The page viewer of one binder (PagerActivity's content): a BinderPager of the binder's pages, whose
 * page fragments report to this fragment (FileImportView), driven by a PagerPresenter (PageViewScreen).
 * Viewing, annotating and signing a file run through it; the e-sign screens extend it.
 * Arguments are PagerActivity's intent extras ("binderId", "entity", "BinderFolderVO",
 * "extra_just_show_this_file", "key_view_token"...).
 */
public class PageViewFragment extends MxPresenterFragment<PageView>
        implements PageViewScreen, FileImportView, View.OnClickListener {
    private static final String TAG = "PageViewFragment";

    /** Request code of the web note editor opened for a page. */
    private static final int REQUEST_EDIT_WEB_NOTE = 302;
    /** Request code of the stamp picker (StampActivity) opened for a stamp field. */
    private static final int REQUEST_PICK_STAMP = 303;
    /** Where the picked stamp's image goes: the stamp field being signed. */
    private StringCallback stampCallback;
    /** Request code of the choice picker (PdfDropdownFragment) opened for a drop-down text field. */
    private static final int REQUEST_PICK_CHOICE = 304;
    /** Where the picked choice goes: the drop-down text field being signed. */
    private PathSelectionListener choiceListener;
    /** Request code of the system's consent to capture the screen (a clip's recording). */
    private static final int REQUEST_SCREEN_CAPTURE = 305;

    /** The bound screen recorder while a clip is recorded. */
    private RecordService clipRecorder;
    private ServiceConnection clipConnection;
    private String clipPath;
    /** When the recording started, when it was paused, and the time spent paused (elapsedRealtime). */
    private long clipStartedAt;
    private long clipPausedAt;
    private long clipPausedTime;

    protected BinderPager pager;
    protected CorePagerAdapter pagerAdapter;
    protected PagerArguments pagerArguments;
    /** The page action panel (page_detail_action_panel, included above the pager). */
    protected PageDetailActionPanel actionPanel;

    private SignatureFile signatureFile;
    private EntityBase currentItem;
    /** A page asked for before the pages were shown; focused once they are. */
    private BinderPage pendingPage;
    private boolean signPanelShowing;
    private boolean signEnabled;
    private boolean editing;

    /** The assign-fields panel under the pages (signee strip + reassign button); the prepare step's snackbars anchor to it. */
    protected View assignFieldsLayout;
    /** The signee strip of the assign-fields panel: the shown signature file's signees, one colour each. */
    protected SigneeAdapter pageAdapter;
    /** The prepare step's action item (Next / Send / Finish), set by onCreateOptionsMenu while fields are assigned. */
    protected MenuItem actionMenuItem;
    /** Sign mode's Finish: submits the fields the signer filled (PagerPresenter.onSignConfirm). */
    private View signFinishButton;
    /** Set by prepareSigning: the shown signature file's fields are being assigned. */
    private boolean assigningFields;
    private final PrepareScreen pageViewScreen = new PrepareScreen();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        String binderId = args != null ? args.getString("binderId") : null;
        Board board = new Board();
        board.setId(binderId);
        board.setObjectId(binderId);
        presenter = new PagerPresenter();
        presenter.initialize(board);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_filesharing_view, container, false);
        pager = root.findViewById(R.id.pager);
        actionPanel = root.findViewById(R.id.MX_PageDetail_ActionPanel);
        if (actionPanel != null) {
            actionPanel.setOnActionPanelEventListener(new PanelListener());
        }
        Bundle args = getArguments() != null ? getArguments() : new Bundle();

        pagerArguments = new PagerArguments();
        Board board = new Board();
        board.setId(args.getString("binderId"));
        board.setObjectId(args.getString("binderId"));
        pagerArguments.setBinder(board);
        // "Just this file": the pager shows the focused file only.
        pagerArguments.setReadOnly(args.getBoolean("extra_just_show_this_file", false));
        Object folder = ParcelUtils.unwrap((Parcelable) args.getParcelable("BinderFolderVO"));
        if (folder instanceof BinderFolderVO) {
            pagerArguments.setFolder(((BinderFolderVO) folder).toBinderFolder());
        }
        currentItem = toEntity(ParcelUtils.unwrap((Parcelable) args.getParcelable("entity")));
        // A file opened without its folder (a clip shared into a folder): the pager lists the folder it is in.
        if (pagerArguments.getFolder() == null && currentItem instanceof File2) {
            pagerArguments.setFolder(((File2) currentItem).getParent());
        }
        pagerArguments.setItem(currentItem);
        // The pager reads the binder from its tag, so the tag is set before the adapter.
        pager.setTag(pagerArguments);
        pagerAdapter = new CorePagerAdapter(getChildFragmentManager());
        pagerAdapter.setFragmentListener(this);
        pagerAdapter.setSelectionListener(this::showShownFileName);
        pager.setAdapter(pagerAdapter);
        // The pages' taps and media requests (BinderPager's notices), as the meet's shared pages take them.
        pager.setOnPageContainerListener(new BinderPager.PagerContainerListener() {
            @Override
            public void onPageTouch(MotionEvent event) {
            }

            @Override
            public void showMessage(String url) {
                MediaIntentLauncher.playVideo(requireContext(), Uri.parse(url), null, true, false);
            }

            @Override
            public void onSingleTapConfirmed(MotionEvent event) {
                if (actionPanel != null) {
                    actionPanel.hidePanels(false);
                }
            }

            @Override
            public void openFile(String url, String displayName) {
                MediaIntentLauncher.playAudio(requireContext(), Uri.parse(url), false);
            }
        });

        assignFieldsLayout = root.findViewById(R.id.assign_fields_layout);
        RecyclerView signeeStrip = root.findViewById(R.id.assign_fields_signees);
        pageAdapter = new SigneeAdapter();
        pageAdapter.setOnSigneeSelectedListener((signee, position, byClick) -> selectSigner(signee, position));
        signeeStrip.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        signeeStrip.setAdapter(pageAdapter);
        root.findViewById(R.id.btn_reassign).setOnClickListener(this);
        signFinishButton = root.findViewById(R.id.btn_sign_finish);
        signFinishButton.setOnClickListener(this);
        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (presenter != null) {
            presenter.attachView(this);
        }
        // The clip launcher (PagerActivity.getBinderClipIntent) opens the pages with "binder-clip": the clip toolbar.
        if (actionPanel != null && getArguments() != null && getArguments().getBoolean("binder-clip", false)) {
            actionPanel.showClipActionPanel(false);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_EDIT_WEB_NOTE && pager != null) {
            pager.refresh();
        }
        if (requestCode == REQUEST_PICK_STAMP && resultCode == Activity.RESULT_OK && data != null && stampCallback != null) {
            stampCallback.onResult(data.getStringExtra("extra_arg_stamp_path"));
        }
        if (requestCode == REQUEST_PICK_CHOICE && resultCode == Activity.RESULT_OK && data != null && choiceListener != null) {
            choiceListener.onSelected(data.getStringExtra("arg_key_new_select_choice"));
        }
        if (requestCode == REQUEST_SCREEN_CAPTURE && resultCode == Activity.RESULT_OK && data != null) {
            startClipRecording(resultCode, data);
        }
    }

    @Override
    public void onDestroy() {
        discardClip();
        super.onDestroy();
    }

    private boolean isBinderClip() {
        return getArguments() != null && getArguments().getBoolean("binder-clip", false);
    }

    /** The clip toolbar's start: the system asks the user to let the screen be captured. */
    private void requestClipRecording() {
        MediaProjectionManager manager =
                (MediaProjectionManager) requireContext().getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        startActivityForResult(manager.createScreenCaptureIntent(), REQUEST_SCREEN_CAPTURE);
    }

    /** Allowed: the recorder service records the screen into a new file of the app's cache. */
    private void startClipRecording(int resultCode, Intent data) {
        final Context context = requireContext().getApplicationContext();
        clipConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                clipRecorder = ((RecordService.LocalBinder) service).getService();
                clipRecorder.setMediaProjectionResult(context, resultCode, data);
                DisplayMetrics metrics = context.getResources().getDisplayMetrics();
                clipRecorder.setConfig(metrics.widthPixels, metrics.heightPixels, metrics.densityDpi, 30);
                clipPath = new File(context.getCacheDir(), "clip_" + System.currentTimeMillis() + ".mp4").getPath();
                if (clipRecorder.startRecord(clipPath) && actionPanel != null) {
                    clipStartedAt = SystemClock.elapsedRealtime();
                    clipPausedTime = 0;
                    actionPanel.enterAnnotation();
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                clipRecorder = null;
            }
        };
        context.bindService(new Intent(context, RecordService.class), clipConnection, Context.BIND_AUTO_CREATE);
    }

    private void pauseClipRecording() {
        if (clipRecorder != null && actionPanel != null) {
            clipRecorder.pauseRecording();
            clipPausedAt = SystemClock.elapsedRealtime();
            actionPanel.enableLaserPointer();
        }
    }

    private void resumeClipRecording() {
        if (clipRecorder != null && actionPanel != null) {
            clipRecorder.resumeRecording();
            clipPausedTime += SystemClock.elapsedRealtime() - clipPausedAt;
            actionPanel.disableLaserPointer();
        }
    }

    /** Close: a recording under way stops and its file goes; the pages close. */
    private void closeClip() {
        discardClip();
        closeScreen();
    }

    private void discardClip() {
        if (clipRecorder != null) {
            clipRecorder.stopRecord();
            requireContext().getApplicationContext().unbindService(clipConnection);
            clipRecorder = null;
            new File(clipPath).delete();
        }
    }

    /** Done: the recording stops and its preview opens, from where the clip is shared into the folder. */
    private void finishClipRecording() {
        if (clipRecorder == null || actionPanel == null) {
            return;
        }
        long end = actionPanel.isLaserPointerOn() ? clipPausedAt : SystemClock.elapsedRealtime();
        long duration = end - clipStartedAt - clipPausedTime;
        clipRecorder.stopRecord();
        requireContext().getApplicationContext().unbindService(clipConnection);
        clipRecorder = null;
        actionPanel.exitAnnotation();

        Bundle args = new Bundle();
        args.putString("path", clipPath);
        args.putLong("duration", duration);
        args.putString("recordName", new File(clipPath).getName());
        EntityVO binder = new EntityVO();
        binder.setObjectId(getArguments().getString("binderId"));
        args.putParcelable("entity", ParcelUtils.wrap(binder));
        args.putParcelable("folder", getArguments().getParcelable("folder"));
        UIDeviceHelper.startFragmentActivity(getActivity(), MXStackActivity.class, MivoZaFragment.class, args);
        closeScreen();
    }

    private static EntityBase toEntity(Object vo) {
        if (vo instanceof BinderPageVO) {
            return ((BinderPageVO) vo).toBinderPage();
        }
        if (vo instanceof BinderFileVO) {
            File2 file = new File2();
            file.setId(((EntityVO) vo).getItemId());
            file.setObjectId(((EntityVO) vo).getObjectId());
            return file;
        }
        return null;
    }

    private void showMessage(int resId) {
        showToast(getString(resId));
    }

    private void closeScreen() {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            activity.finish();
        }
    }

    /** Ends note or annotation editing on the shown page. */
    public void hideNoteEditor() {
        if (editing) {
            finishEditing();
        }
    }

    public boolean isPageContainerVisible() {
        return actionPanel != null && actionPanel.isMainPanelVisible();
    }

    public void hidePanel() {
        if (actionPanel != null) {
            actionPanel.hideActionPanel();
        }
    }

    /** Back press: consumed to leave annotation mode first. */
    public boolean interceptBackPressed() {
        if (actionPanel != null && actionPanel.isAnnotationMode()) {
            actionPanel.exitAnnotation();
            return true;
        }
        return false;
    }

    public boolean isSignPanelShowing() {
        return signPanelShowing;
    }

    /** The feed sequence the screen was opened for (-1 = none). */
    public void setLastEventTimestamp(long timestamp) {
        Log.d(TAG, "setLastEventTimestamp: {}", timestamp);
    }

    public void scrollToPage(BinderPage page) {
        if (pager == null || pagerAdapter == null || pagerAdapter.getCount() == 0) {
            pendingPage = page;
            return;
        }
        pager.focusItem(page);
    }

    /** A new temporary whiteboard opens straight in annotation mode. */
    public void showWhiteboardAnnotationTray() {
        AppConfig.getInstance().setMode(0);
        switchToAnnotationTray(true);
    }

    public void switchToAnnotationTray(boolean annotate) {
        if (actionPanel == null) {
            return;
        }
        if (annotate) {
            actionPanel.enterAnnotation();
        } else {
            actionPanel.exitAnnotation();
        }
    }

    /** My turn to sign a signature file: sign mode over its pages. */
    public void startSignForDocument(SignatureFile file) {
        signatureFile = file;
        AppConfig.getInstance().setMode(2);
        AppConfig.getInstance().setSignatureFile(file);
        signPanelShowing = true;
        presenter.initSign(file, new ResultCallback2<Void>() {
            @Override
            public void onResult(Void response) {
                if (pager != null) {
                    presenter.reloadPages(file);
                    signFinishButton.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "startSignForDocument: errorCode={}, message={}", errorCode, message);
                signPanelShowing = false;
                showError();
            }
        });
    }

    /** My turn to sign one page: signs it now, without annotation. */
    public void startSignForFile(BinderPage page) {
        signPanelShowing = true;
        presenter.startSignWithAnnotation(page, false, true);
    }

    /** Goes on preparing a signature file (assigning its fields). */
    public void prepareSigning(SignatureFile file) {
        assigningFields = true;
        // The prepare step's own toolbar carries its action item (the host has no action bar).
        androidx.appcompat.widget.Toolbar toolbar = getView() == null ? null : getView().findViewById(R.id.toolbar_assign_fields);
        if (toolbar != null && getActivity() instanceof androidx.appcompat.app.AppCompatActivity) {
            toolbar.setVisibility(View.VISIBLE);
            ((androidx.appcompat.app.AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        }
        setHasOptionsMenu(true);
        AppConfig.getInstance().setMode(1);
        showFile(file);
    }

    /** Shows the pages of a signature file. */
    public void showFile(SignatureFile file) {
        signatureFile = file;
        AppConfig.getInstance().setSignatureFile(file);
        presenter.reloadPages(file);
        if (assigningFields && assignFieldsLayout != null) {
            pageViewScreen.refreshSignees();
            assignFieldsLayout.setVisibility(View.VISIBLE);
        }
    }

    /** The signee picked in the strip becomes the one new fields are placed for, in its strip colour. */
    private void selectSigner(SigningTask signee, int position) {
        String[] colors = getResources().getStringArray(R.array.signer_color);
        AppConfig.getInstance().setSelectedSigner(signee);
        AppConfig.getInstance().setSignerColor(Color.parseColor(colors[Math.max(0, position) % colors.length]));
    }

    /** After a signee was added (the assignee picker): it is selected, so the fields placed next are its. */
    protected void addSignatureFields(SigningTask signee, int position) {
        if (pageAdapter != null) {
            pageAdapter.setSelectedPosition(position);
        }
        selectSigner(signee, position);
    }

    /** The binder whose members can sign: the workflow's ("workflow_binder_id") when the file is a flow step, else the shown binder. */
    protected Board getWorkflowBinder() {
        Bundle args = getArguments();
        if (args == null) {
            return null;
        }
        String binderId = args.getString("workflow_binder_id", args.getString("binderId"));
        return TextUtils.isEmpty(binderId) ? null : new Board(binderId);
    }

    protected PrepareScreen getPageViewScreen() {
        return pageViewScreen;
    }

    /** The action panel's pagination names the file of the page the pager shows now (its pages icon for several pages). */
    private void showShownFileName() {
        EntityBase shown = pagerAdapter.getPage(pager.getCurrentItem());
        File2 file = shown instanceof BinderPage ? ((BinderPage) shown).getFile() : shown instanceof File2 ? (File2) shown : null;
        if (actionPanel != null && file != null) {
            actionPanel.updatePagination(file.getName(), file.getPageCount() > 1, 0);
            actionPanel.showPaginationView(true);
        }
    }

    /** The page shown now (the pager's primary page), or null. */
    private PageFragment shownPage() {
        Fragment primary = pagerAdapter != null ? pagerAdapter.getPrimaryFragment() : null;
        return primary instanceof PageFragment ? (PageFragment) primary : null;
    }

    /**
     * The page viewer's listener of its action panel (PageAnnotationView.setOnActionPanelEventListener):
     * the annotation toolbar's tool, colour, stroke, undo/redo and done go to the shown page, as the
     * live meet's panel sends them to its annotator.
     */
    private class PanelListener implements CommentText {

        private void applyTool(int toolId) {
            PageFragment page = shownPage();
            ElementType2 type = actionPanel.toolMap.get(toolId);
            if (page != null && type != null) {
                page.setAnnotationTool(type);
            }
        }

        @Override
        public void onToolSelected(int toolId) {
            applyTool(toolId);
        }

        @Override
        public void onToolChanged(int toolId) {
            applyTool(toolId);
        }

        @Override
        public void onColorChanged(int color) {
            PageFragment page = shownPage();
            if (page != null) {
                page.setColor(color);
            }
        }

        @Override
        public void onStrokeSizeChanged(int toolId, int size) {
            PageFragment page = shownPage();
            if (page != null) {
                page.setStrokeWidth(size);
            }
        }

        @Override
        public void onUndoClicked(View view) {
            UndoRedoManager.getInstance().undo();
        }

        @Override
        public void onRedoClicked(View view) {
            UndoRedoManager.getInstance().redo();
        }

        @Override
        public void onAnnotationEnded() {
            PageFragment page = shownPage();
            if (page != null) {
                page.setAnnotationTool(ElementType2.None);
            }
        }

        @Override
        public void onDoneClicked(View view) {
        }

        @Override
        public void onCancelClicked(View view) {
        }

        @Override
        public void onMoreClicked(View view) {
        }

        @Override
        public void onToolPanelOpened(View view) {
        }

        @Override
        public void onColorPickerOpened(View view) {
        }

        @Override
        public void onRecordClicked(View view) {
        }

        @Override
        public void onToolPanelShown() {
        }

        @Override
        public void setAnnotationPanelsVisible(boolean visible) {
        }

        @Override
        public void onSecondaryPanelVisibilityChanged(boolean visible) {
        }

        @Override
        public boolean isAnnotating() { // a tool of the annotation toolbar is drawing on the shown page
            PageFragment page = shownPage();
            ElementType2 tool = page != null ? page.getAnnotationTool() : null;
            return tool != null && tool != ElementType2.None;
        }

        @Override
        public void stopAnnotating() { // the toolbar's annotation button while a tool draws: the tool is put down
            onAnnotationEnded();
        }

        @Override
        public void clearToolState() {
        }

        @Override
        public boolean isPanelLocked() { // the clip toolbar stays while a clip is made
            return isBinderClip();
        }

        @Override
        public void onLaserPointChanged(View view, boolean on) {
        }

        @Override
        public boolean isEditable() { // read only by PageDetailActionPanel.updateToolIcon, which nothing calls
            return false;
        }

        @Override
        public void showSavedHint() { // the panel's previous page arrow (iv_prev_page)
            if (pager != null) {
                pager.setCurrentItem(Math.max(0, pager.getCurrentItem() - 1), false);
            }
        }

        @Override
        public void onRefresh() { // the panel's next page arrow (iv_next_page)
            if (pager != null) {
                pager.setCurrentItem(pager.getCurrentItem() + 1, false);
            }
        }

        @Override
        public void showNoPages() {
        }

        @Override
        public void hideProgress() {
            hideFloatingView();
        }

        @Override
        public void refreshPages() {
            refreshView();
        }

        @Override
        public void onItemAdded(CameraInfo.CameraFacing facing) {
        }

        @Override
        public void onAnnotationRemoved(CameraInfo.CameraFacing facing) {
        }

        @Override
        public void onItemAction(CameraInfo.CameraFacing facing) {
        }

        @Override
        public void onClipDone(View view) { // the clip toolbar's Done (clip_done)
            finishClipRecording();
        }

        @Override
        public boolean hasPendingChanges() { // the clip toolbar's toggle records in clip mode
            return isBinderClip();
        }

        @Override
        public void hideEmptyState() { // the toggle of a paused clip: recording goes on
            resumeClipRecording();
        }

        @Override
        public void onPageMoved(View view) { // the toggle before recording: start
            requestClipRecording();
        }

        @Override
        public void onPageEdit() { // the toggle while recording: pause
            pauseClipRecording();
        }

        @Override
        public void showEmptyState() {
        }

        @Override
        public void onPageSwiped(View view) {
        }

        @Override
        public void onPageSelected() { // the clip toolbar's close (btn_close_clip): the clip is left
            closeClip();
        }

        @Override
        public void clearSelection() {
        }

        @Override
        public void onPageItemClick(View view, int facing) {
        }

        @Override
        public void onPenClick(View view) {
        }

        @Override
        public void onDetailClick(View view) {
        }

        @Override
        public void showErrorDialog() { // the panel's Record: recording is not offered in the viewer
            AppInfo.showFeatureUnavailableDialog(requireContext());
        }

        @Override
        public void onPageHeaderClicked(View view) { // the panel's comments: those of the shown page's file
            PageFragment page = shownPage();
            EntityBase entity = page == null ? null : page.getEntity();
            if (entity instanceof BinderPage && ((BinderPage) entity).getFile() != null) {
                entity = ((BinderPage) entity).getFile();
            }
            if (entity != null) {
                presenter.openFlowView(entity, new Bundle(), true);
            }
        }
    }

    /** The page side of the prepare step: the selected field, the signee strip and page reloads. */
    public class PrepareScreen {

        /** Whether the pages are to be drawn again (their fields' owners or flags changed). */
        public boolean isRefreshing() {
            return AppConfig.getInstance().isNeedRefresh();
        }

        public void setRefreshing(boolean refreshing) {
            AppConfig.getInstance().setNeedRefresh(refreshing);
            if (refreshing) {
                refreshView();
            }
        }

        /** The selected field(s) on the page, or null when none is selected. */
        public List<SvgElement> getSvgElements() {
            SvgElement selected = AppConfig.getInstance().getSelectedElement();
            return selected == null ? null : Collections.singletonList(selected);
        }

        /** The element id of the selected field (whose signee the reassign button changes), or null. */
        public String getSelectedSigneeId() {
            SvgElement selected = AppConfig.getInstance().getSelectedElement();
            return selected == null ? null : selected.getUniqueIdValue();
        }

        /** The signees changed on the server: the strip and the pages' field colours are shown again. */
        public void loadSignees() {
            refreshSignees();
            refreshView();
        }

        /** Shows the signature file's signees in the strip again. */
        public void refreshSignees() {
            if (pageAdapter != null && signatureFile != null) {
                pageAdapter.setSignees(signatureFile.getSignees());
                pageAdapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        if (assigningFields) {
            inflater.inflate(R.menu.menu_sign_prepare, menu);
            actionMenuItem = menu.findItem(R.id.menu_sign_prepare_action);
        }
    }

    /** Enables the prepare step's action item (and the button standing in its place). */
    protected void updateActionMenu(boolean enabled) {
        if (actionMenuItem != null) {
            actionMenuItem.setEnabled(enabled);
            if (actionMenuItem.getActionView() != null) {
                actionMenuItem.getActionView().setEnabled(enabled);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item != null && item == actionMenuItem) {
            // The fields are saved on the server as they are assigned. A new e-sign, or a flow step's
            // file, goes on to its details (CreateSignActivity, which reads this step's arguments:
            // edit_org_*, workflow_*, esign_action_*); an edit of a sent one is done here.
            resetEditingState();
            FragmentActivity activity = getActivity();
            Bundle args = getArguments() != null ? getArguments() : new Bundle();
            if (activity != null && signatureFile != null && (!args.getBoolean("e_sign_is_edit", false)
                    || args.getString("workflow_not_started_step_item_id") != null)) {
                startActivity(CreateSignActivity.buildSignIntent(2, activity, signatureFile.getObjectId(), signatureFile.getId(), args));
            } else if (activity != null && signatureFile != null && args.getString("edit_org_signature_id") != null) {
                // The edited copy (in its temp binder) is saved back: the sent file takes its signers, pages and fields;
                // then the temp binder goes, as leaving the edit removes it (BinderPresenter.showEmpty).
                SignatureFile original = new SignatureFile();
                original.setObjectId(args.getString("edit_org_binder_id"));
                original.setId(args.getString("edit_org_signature_id"));
                new app.binder.SignatureInteractorImpl().replacePages(signatureFile.getObjectId(), null,
                        signatureFile.getSequence(), original, new ResultCallback2<Void>() {
                            @Override
                            public void onResult(Void result) {
                                InteractorFactory.getInstance().getNotificationInteractor()
                                        .deleteUserBinder(signatureFile.getObjectId(), null);
                                activity.setResult(Activity.RESULT_OK);
                                activity.finish();
                            }

                            @Override
                            public void onError(int errorCode, String message) {
                                Log.e(TAG, "replacePages: errorCode={}, message={}", errorCode, message);
                                showError();
                            }
                        });
            } else if (activity != null) {
                activity.setResult(Activity.RESULT_OK);
                activity.finish();
            }
            return true;
        }
        if (item != null && item.getItemId() == android.R.id.home) {
            onBackClick(null);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** The screen's back (up) button. */
    public void onBackClick(View v) {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            activity.onBackPressed();
        }
    }

    /** Drops the editing and field-selection state of the shown file. */
    protected void resetEditingState() {
        editing = false;
        AppConfig.getInstance().setSelectedElement(null);
        AppConfig.getInstance().setSelectedSigner(null);
    }

    /** Opens the web doc page in its editor. */
    public void setSignFile(BinderPage page) {
        presenter.loadPageVector(page);
    }

    private void updateButtons() {
        if (actionPanel != null) {
            checkButtons(currentItem);
        }
    }

    /** Updates the action buttons for the shown item. */
    public void checkButtons(EntityBase page) {
        if (actionPanel != null) {
            // without a page only to be looked at; a clip is made over the workspace with or without one
            actionPanel.setViewOnly(page == null && !isBinderClip());
        }
    }

    /** Leaves annotation mode when the shown page changes. */
    public void resetAnnotationState() {
        switchToAnnotationTray(false);
    }

    /** Whether the shown signature file has more than one signer. */
    public boolean hasMultipleSignees() {
        return signatureFile != null && signatureFile.getSignees().size() > 1;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.button_e_sign_to_sign && signatureFile != null) {
            startSignForDocument(signatureFile);
        } else if (id == R.id.btn_sign_finish && signatureFile != null) {
            presenter.onSignConfirm(signatureFile, getSignaturePath(), false);
        } else if (id == R.id.button_e_sign_decline && signatureFile != null) {
            presenter.declineSign(signatureFile, null);
        } else if (id == R.id.iv_prev_page && pager != null) {
            pager.setCurrentItem(Math.max(0, pager.getCurrentItem() - 1));
        } else if (id == R.id.iv_next_page && pager != null) {
            pager.setCurrentItem(pager.getCurrentItem() + 1);
        }
    }

    @Override
    public void showBots(List<Bot> bots) {
    }

    @Override
    public void refreshView() {
        if (pager != null) {
            pager.refresh();
        }
    }

    @Override
    public void refreshBinder() {
        refreshView();
    }

    @Override
    public void onPrivilegesLoaded() {
        updateButtons();
    }

    @Override
    public void onSocialSuspendedChanged() {
        updateButtons();
    }

    @Override
    public void updateTags(List<?> tags) {
    }

    @Override
    public void showPages(ArrayList<BinderPage> pages) {
        if (pager == null) {
            return;
        }
        pager.setListItems(new ArrayList<>(pages));
        // Once the pages are in the pager: in sign mode they take taps on their fields.
        pager.post(this::signShownPages);
        if (pendingPage != null) {
            pager.focusItem(pendingPage);
            pendingPage = null;
        }
    }

    @Override
    public void refreshPage(BinderPage page) {
        refreshView();
    }

    @Override
    public void showPageSelected(EntityBase page) {
        if (pager != null && page != null) {
            pager.focusItem(page);
        }
    }

    @Override
    public void updateSelectedItem(EntityBase entity) {
        currentItem = entity;
        resetAnnotationState();
        signShownPages();
        updateButtons();
        presenter.checkBookmarkFlag(entity);
    }

    @Override
    public void updateItemCount(int count) {
        Log.d(TAG, "updateItemCount: {}", count);
    }

    @Override
    public void showPageVector(BinderPage page, String content, String path) {
        presenter.lockWebEditor(page, path, true, content);
    }

    @Override
    public void onVectorForbidden() {
        showMessage(R.string.Unable_To_Load);
    }

    @Override
    public void showRotateConfirmation(BinderPage page) {
        presenter.rotatePage(page);
    }

    @Override
    public void onPageEditorRequested(BinderPage page, String path, String content) {
        BinderPageVO vo = new BinderPageVO();
        vo.setItemId(page.getId());
        vo.setObjectId(page.getObjectId());
        WebNoteEditorFragment.updateNote(requireActivity(), this, REQUEST_EDIT_WEB_NOTE, page.getName(), path, vo);
    }

    @Override
    public void onPageEditorRequestFailed(int errorCode, String message) {
        showMessage(R.string.Another_user_is_editing_this_note);
    }

    @Override
    public void onElementsAdded(List<String> options, List<BoardUserGroup> tags) {
        refreshView();
    }

    @Override
    public void setBookmarked(boolean bookmarked) {
    }

    @Override
    public void onPinStatusChanged(boolean pinned) {
    }

    @Override
    public void showError() {
        showMessage(R.string.Something_went_wrong);
    }

    @Override
    public void onFileRenamed() {
        refreshView();
    }

    @Override
    public void onFileRemovedFromView(File2 file) {
        if (pagerArguments != null && pagerArguments.isReadOnly()) {
            closeScreen();
        } else {
            refreshView();
        }
    }

    @Override
    public void onFileActionFinished(File2 file) {
        refreshView();
    }

    @Override
    public void onFilesSelectedForClip(List<File2> files) {
    }

    @Override
    public void showFilePicker(Bundle args) {
        UIDeviceHelper.addFragment(getActivity(), new SelectFilesFragment(), args, true);
    }

    @Override
    public void onCopySucceeded(UserBinder binder) {
        showMessage(R.string.Copied_Successfully);
    }

    @Override
    public void onCopyFailed(int errorCode, String message) {
        showMessage(R.string.Failed_to_copy);
    }

    @Override
    public void onCopyToBinderFailed(String binderId, app.model.Folder folder, File2 file, boolean exists) {
        showMessage(R.string.Failed_to_copy);
    }

    @Override
    public void onShareLinkFailed(int errorCode, String message) {
        showError();
    }

    @Override
    public void onPasswordValidating(File2 file) {
        ensureFloatView();
    }

    @Override
    public void onPasswordValidated(File2 file, String path, String password) {
        hideFloatingView();
        refreshView();
    }

    @Override
    public void openFlow(Activity2 flow, Bundle args, boolean fromBinder) {
        // over the page view, as a half sheet (a file's or page's flow opened in full is this page view)
        Navigator.navigateToHalfFlow(requireContext(), flow, args);
    }

    @Override
    public void onTodoCreated() {
        refreshView();
    }

    @Override
    public void onTodoCreateFailed(int errorCode, String message) {
        showError();
    }

    @Override
    public void setSignEnabled(boolean enabled) {
        signEnabled = enabled;
    }

    @Override
    public void onSignatureLoaded(SignatureFile file) {
        signatureFile = file;
        AppConfig.getInstance().setSignatureFile(file);
        updateButtons();
    }

    @Override
    public void onSignatureStatusChanged(SignatureFile file, boolean changed) {
        signatureFile = file;
        refreshView();
    }

    @Override
    public void onSignatureFileCreated(SignatureFile file, String name) {
        signatureFile = file;
    }

    @Override
    public void onSignatureFileUnavailable(SignatureFile file) {
        showMessage(R.string.This_file_has_been_deleted_its_not_available_anymore);
        closeScreen();
    }

    @Override
    public void onSignatureFileRemoved() {
        onSignatureFileUnavailable(signatureFile);
    }

    @Override
    public void onPagesLoadFailed(SignatureFile file) {
        showMessage(R.string.Network_Error);
    }

    private void leaveSignMode() {
        signPanelShowing = false;
        signFinishButton.setVisibility(View.GONE);
        refreshView();
    }

    @Override
    public void onSignatureSubmitted() {
        leaveSignMode();
    }

    @Override
    public void onSelfSignSubmitted() {
        leaveSignMode();
    }

    @Override
    public void onSignatureFinished(SignatureFile file) {
        signatureFile = file;
        leaveSignMode();
    }

    @Override
    public void onSignatureDone() {
        leaveSignMode();
    }

    @Override
    public void onSignatureDeclined() {
        signPanelShowing = false;
        showMessage(R.string.Declined);
        closeScreen();
    }

    @Override
    public void onSignatureConflict() {
        showError();
    }

    @Override
    public void onSignatureBadRequest() {
        showError();
    }

    @Override
    public void onSignColorsApplied() {
        refreshView();
    }

    @Override
    public void onUserBinderUpdated(UserBinder binder) {
        refreshView();
    }

    @Override
    public void onDataRefreshed() {
        refreshView();
    }

    /** A shared page's link is ready: hands it to the system share sheet. */
    @Override
    public void onRequestSent(BinderPage page, String viewUrl, String pictureUrl, String downloadUrl) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, viewUrl);
        startActivity(Intent.createChooser(intent, null));
    }

    @Override
    public void onRequestFailed(int errorCode, String message) {
        showError();
    }

    @Override
    public <T> void onItemAction(T item, int action, String tag) {
    }

    @Override
    public <T> void onMediaAction(T item, String url, String name, String type) {
    }

    @Override
    public void onPageSelected2(int position, String id) {
    }

    /** A file link is ready: downloads it under its title. */
    @Override
    public void onFileSelected(String url, String title, File2 file) {
        DownloadHelper.downloadUri(requireContext(), Uri.parse(url), title);
    }

    @Override
    public void setSignatureBounds(RectF bounds, ElementType2 type, boolean keepRatio, int signStatus, boolean editable, boolean readOnly) {
    }

    @Override
    public boolean isSignatureRequired() {
        return signPanelShowing && !signEnabled;
    }

    @Override
    public int getBrandingColor() {
        return MaterialColors.getColor(requireContext(), android.R.attr.colorPrimary, Color.BLACK);
    }

    private static UserEntity me() {
        return AppConfig.getInstance().getCurrentUser();
    }

    @Override
    public String getUserTitle() {
        return me() != null ? me().getTitle() : "";
    }

    @Override
    public String getFullName() {
        return me() != null ? me().getFullName() : "";
    }

    @Override
    public String getInitialsPath() {
        return AppConfig.getInstance().getInitialsPath();
    }

    @Override
    public String getSignaturePath() {
        return AppConfig.getInstance().getSignaturePath();
    }

    @Override
    public String getEmail() {
        return me() != null ? me().getEmail() : "";
    }

    @Override
    public String getPhoneNumber() {
        return me() != null ? me().getPhoneNumber() : "";
    }

    @Override
    public String getUserDisplayId() {
        return me() != null ? me().getDisplayId() : "";
    }

    @Override
    public void showFileDetails(String title, String createdBy, String createdTime, long size, String author, String modifyTime) {
    }

    @Override
    public void showPageDetails(PageDetails details) {
    }

    @Override
    public void showFolder(BinderPositionComment comment) { // a tapped pin: its comment's page, as the page's comments open
        presenter.openFlowView(comment, new Bundle(), true);
    }

    @Override
    public void showEmptyState() {
    }

    @Override
    public void showEntries(List<BinderElement> entries) {
    }

    /** In sign mode the pages take taps on their fields (the Sign tool fills a field). */
    private void signShownPages() {
        if (signPanelShowing && isAdded()) {
            for (Fragment f : getChildFragmentManager().getFragments()) {
                if (f instanceof PageFragment) {
                    ((PageFragment) f).setAnnotationTool(ElementType2.Sign);
                }
            }
        }
    }

    @Override
    public void showMessage(String message) {
        if (!TextUtils.isEmpty(message)) {
            showToast(message);
        }
    }

    /** A drop-down text field is being signed: its choices (a JSON array) are offered in PdfDropdownFragment, labelled title, message chosen. */
    @Override
    public void showShareDialog(PathSelectionListener listener, String title, String message, String path) {
        choiceListener = listener;
        Bundle args = new Bundle();
        args.putString("arg_key_choices", path);
        args.putString("arg_key_label", title);
        args.putString("arg_key_current_selected_choice", message);
        UIDeviceHelper.startFragmentForResult(requireContext(), this, REQUEST_PICK_CHOICE, MXStackActivity.class,
                PdfDropdownFragment.class.getName(), args);
    }

    @Override
    public String formatDate(Date date) {
        return date != null ? DateFormat.getDateInstance(DateFormat.MEDIUM).format(date) : "";
    }

    @Override
    public void setRedoEnabled(boolean enabled) {
        if (actionPanel != null) {
            actionPanel.setRedoEnabled(enabled);
        }
    }

    @Override
    public void setUndoEnabled(boolean enabled) {
        if (actionPanel != null) {
            actionPanel.setUndoEnabled(enabled);
        }
    }

    @Override
    public void selectAnnotation(Annotation annotation) {
    }

    @Override
    public void setChangeListener(Annotation annotation) {
    }

    @Override
    public void showDocument(SvgElement element) {
    }

    @Override
    public void clearSelection() {
    }

    @Override
    public void showSaveDialog() {
    }

    @Override
    public void showSaving() {
        ensureFloatView();
    }

    @Override
    public void showSignatureDialog(File2 file) {
    }

    @Override
    public void finishEditing() {
        editing = false;
        resetAnnotationState();
    }

    @Override
    public void clearSignature() {
    }

    @Override
    public void setToolbarVisible(boolean visible, boolean animate) {
        if (actionPanel != null) {
            actionPanel.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void setPageZoom(Integer page, float zoom) {
    }

    @Override
    public boolean isEditing() {
        return editing;
    }

    @Override
    public void showLoading(boolean show) {
        if (show) {
            ensureFloatView();
        } else {
            hideFloatingView();
        }
    }

    @Override
    public void showProgress(String id, long current, long total) {
    }

    @Override
    public void hideProgress() {
        hideFloatingView();
    }

    @Override
    public boolean isPathValid(String path) {
        return !TextUtils.isEmpty(path) && new java.io.File(path).exists();
    }

    /**
     * A long press on the shown page put a new comment's pin at (x, y), in page coordinates
     * (ImagePageContainer.onLongPressed): the comment's text is asked for and sent at that point.
     */
    @Override
    public void setScrollPosition(float x, float y) {
        PageFragment shown = shownPage();
        EntityBase entity = shown != null ? shown.getEntity() : null;
        BinderPage page = entity instanceof File2 ? ((File2) entity).getFirstPage()
                : entity instanceof BinderPage ? (BinderPage) entity : null;
        if (page == null || getContext() == null) {
            return;
        }
        View input = LayoutInflater.from(requireContext()).inflate(R.layout.layout_dialog_with_branding_edit, null);
        EditText text = input.findViewById(R.id.edit_dialog);
        text.setHint(R.string.Add_a_comment);
        new MaterialAlertDialogBuilder(requireContext())
                .setTitle(R.string.new_comment)
                .setView(input)
                .setPositiveButton(R.string.Send, (dialog, which) -> {
                    String comment = text.getText().toString().trim();
                    if (!comment.isEmpty()) {
                        presenter.addTextElement(page, (int) x, (int) y, comment, null, 0, null);
                    } else {
                        dialog.cancel();
                    }
                })
                .setNegativeButton(R.string.Cancel, (dialog, which) -> dialog.cancel())
                .setOnCancelListener(dialog -> { // Cancel, Back or an empty Send: the pin put at (x, y) is taken off, the stored ones stay
                    if (shown.pageContainer instanceof ImagePageContainer) {
                        ((ImagePageContainer) shown.pageContainer).resetPointer();
                    }
                })
                .show();
    }

    @Override
    public void setShapeDrawTool(ElementType2 type) {
    }

    @Override
    public void notifyDataChanged() {
        editing = true;
    }

    @Override
    public float getToolBarHeight() {
        return actionPanel != null ? actionPanel.getHeight() : 0;
    }

    @Override
    public float getSignBarHeight() { // the sign mode's Finish bar is below the pager, not over the page
        return 0;
    }

    @Override
    public void addEntry(BinderElement element) {
    }

    @Override
    public void hideLoading() {
        hideFloatingView();
    }

    @Override
    public void refreshPages() {
        // In sign mode the pager has no loader of its own for the signature's pages (see showPages):
        // a field the signer works on redraws itself.
        if (!signPanelShowing) {
            refreshView();
        }
    }

    @Override
    public void moveAnnotation(TextTagData data, float x, float y) {
    }

    @Override
    public void refreshToolbar() {
        updateButtons();
    }

    @Override
    public void showDialog(StringCallback callback, String title, String message) {
    }

    /** A stamp field is being signed: the user picks one of her stamps, or adds one (StampActivity); its image fills the field. */
    @Override
    public void requestSignatureImage(StringCallback callback) {
        stampCallback = callback;
        startActivityForResult(new Intent(requireContext(), StampActivity.class), REQUEST_PICK_STAMP);
    }
}
