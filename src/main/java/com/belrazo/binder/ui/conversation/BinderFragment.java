package com.belrazo.binder.ui.conversation;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.provider.ContactsContract;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.belrazo.binder.bridge.CallService;
import com.belrazo.binder.core.action.ActionHandler;
import com.belrazo.binder.core.binder.select.BinderSelectFragment;
import app.config.AppConfig;
import com.belrazo.binder.core.event.BinderSwitchEvent;
import com.belrazo.binder.core.event.EntityEvent;
import com.belrazo.binder.core.invite.InviteFragment;
import com.belrazo.binder.core.invite.InviteHelper;
import com.belrazo.binder.core.location.LocationFragment;
import com.belrazo.binder.core.media.MediaResult.MediaItem;
import com.belrazo.binder.core.media.MediaResult.VideoItem;
import app.mvp.BaseActivity;
import app.mvp.BaseFragment;
import com.belrazo.binder.core.settings.Analytics;
import com.belrazo.binder.core.settings.SettingsFragment;
import com.belrazo.binder.model.entity.BaseEntity;
import com.belrazo.binder.model.entity.Binder;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderFolder;
import com.belrazo.binder.model.entity.ChatClient2;
import com.belrazo.binder.model.entity.Creator;
import com.belrazo.binder.model.entity.Entity;
import com.belrazo.binder.model.entity.FeedItem;
import com.belrazo.binder.model.entity.Flow;
import com.belrazo.binder.model.entity.Page;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.model.entity.TodoItem;
import com.belrazo.binder.model.vo.InviteesVO;
import com.belrazo.binder.ui.app.AppActions;
import com.belrazo.binder.ui.app.AppResources;
import com.belrazo.binder.ui.app.AppState;
import com.belrazo.binder.ui.chat.ChatFragment;
import dialog.AlertDialogBuilder;
import com.belrazo.binder.ui.common.BinderDialog;
import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.common.ProgressHelper;
import com.belrazo.binder.ui.files.FilesFragment;
import com.belrazo.binder.ui.flow.todo.FlowTodoDetailFragment;
import com.belrazo.binder.ui.meet.MeetManager;
import com.belrazo.binder.ui.notification.BinderNotificationManager;
import com.belrazo.binder.ui.scan.DocScanActivity;
import com.belrazo.binder.ui.todo.TodoFragment;
import com.belrazo.binder.ui.todo.content.TodoListContentFragment;
import com.belrazo.binder.ui.todo.detail.view.TodoDetailFragment;
import com.belrazo.binder.ui.todo.list.TodoListFragment;
import com.belrazo.binder.ui.util.ActivityResultHandler;
import com.belrazo.binder.ui.util.DimensionUtils;
import com.belrazo.binder.ui.util.FileUtils;
import com.belrazo.binder.ui.util.FragmentHelper;
import com.belrazo.binder.ui.util.LocalStorageUtils;
import com.belrazo.binder.ui.util.LocationUtils;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.binder.ui.util.MediaCaptureUtils;
import com.belrazo.binder.ui.util.MediaPicker;
import com.belrazo.binder.ui.util.MeetUtils;
import com.belrazo.binder.ui.util.PickerUtils;
import com.belrazo.binder.ui.util.TimeUtil;
import com.belrazo.binder.ui.util.ViewUtils;
import com.belrazo.binder.ui.util.permission.PermissionHelper;
import com.belrazo.binder.ui.vo.BinderFeedVO;
import com.belrazo.binder.ui.vo.BinderFlowVO;
import com.belrazo.binder.ui.vo.BinderFolderVO;
import com.belrazo.binder.ui.vo.BinderTodoVO;
import com.belrazo.binder.ui.vo.EntityVO;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.binder.ui.webclip.WebClipFragment;
import com.belrazo.binder.ui.webnote.WEditorFragment;
import com.belrazo.mepsdk.R;
import com.belrazo.mxvideo.util.MXCamerasUtil;
import com.belrazo.sdk.chat.controller.ChatConfig;
import com.belrazo.sdk.chat.controller.ChatController;
import com.belrazo.sdk.chat.controller.TodoController;
import com.belrazo.sdk.chat.impl.ChatControllerImpl;
import com.belrazo.sdk.chat.impl.TodoImpl;
import com.belrazo.sdk.common.impl.ActionListenerManager;
import com.belrazo.sdk.common.impl.UserImpl;
import com.belrazo.sdk.notification.NotificationHelper;
import com.belrazo.util.Log;
import com.belrazo.util.ThreadHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import icepick.Icepick;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.parceler.Parcels;

public class BinderFragment extends BaseFragment<BinderPresenter> implements BinderView, View.OnClickListener, RadioGroup.OnCheckedChangeListener, ActivityResultHandler.Callback,
    InviteHelper.Listener, BaseActivity.Listener, BinderEventListener, TodoController.TodoDetailActionListener {
    private static final String TAG = "BinderFragment";

    /**
     * Binder currently shown. switchToNewBinder replaces it, and its id is used for the
     * ChatController lookup, the notification manager and every detail opener.
     */
    protected Binder binder;

    private RadioGroup tabGroup;
    private RadioButton chatButton;
    private RadioButton filesButton;
    private RadioButton todoButton;

    // three tabs
    private ChatFragment chatFragment;
    private TodoFragment todoFragment;
    private FilesFragment filesFragment;
    private View contentView;
    /**
     * Tab fragment last placed in the content container. onCreate seeds it from the container
     * after recreation, and each switchTab replaces it.
     */
    private Fragment currentFragment;

    /**
     * Stays null when no ChatController is registered for this binder; then the tab bar stays
     * visible and isAddFileEnabled falls back to true.
     */
    private ChatConfig chatConfig;
    private ChatControllerImpl chatController;

    private boolean todoEnabled;

    /**
     * Non-null while the importing alert may be showing. Its onDismissed resets it to null, so
     * showImportingDialog reuses one callback and dismissImportDialog does nothing when none
     * exists.
     */
    private MXAlertDialog.Callback importDialogCallback = null;

    int mSelectedTab = 0;

    String mCurrentFragmentTag;

    private TodoItem pendingTodo = null;
    private Boolean openTodoDetail = Boolean.TRUE;
    /**
     * The four pending ids hold scroll targets that arrived before binderReady, and
     * onBinderReadyForPendingScroll replays them. pendingFeedId also holds the sequence parked by
     * notifyFeedNotFound for the delayed retry.
     */
    private String pendingFeedId = null;
    private String pendingPageId = null;
    private String pendingTodoId = null;
    private String pendingSignatureId = null;

    /**
     * Gates every scrollTo* method: while false they only store the id; once true they act on it
     * and clear the pending field.
     */
    private boolean binderReady = false;

    /*
     *   Indicate the binder has been downloaded and up to date.
     */
    private boolean binderUpToDate = false;

    private Fragment createFragmentForTab(int tab) {
        Fragment fragment = null;
        switch (tab) {
            case 0: //chat
                if (chatFragment == null) {
                    chatFragment = new ChatFragment();

                    // The same Bundle object this fragment holds, so the BinderFeedVO put into it
                    // below also stays in this fragment's arguments.
                    Bundle arguments = getArguments();
                    // A non-numeric pending feed id is handed to the chat fragment as arguments
                    // and then cleared, so it is consumed once. Numeric ids stay pending for
                    // scrollToFeed.
                    if (null != pendingFeedId && !isNumeric(pendingFeedId)) {
                        BinderFeedVO feedVO = new BinderFeedVO();
                        feedVO.setItemId(pendingFeedId);
                        feedVO.setObjectId(binder.getBinderId());
                        arguments.putParcelable("BinderFeedVO", Parcels.wrap(feedVO));
                        pendingFeedId = null;
                    }
                    chatFragment.setArguments(arguments);

                    Log.i(TAG, "First time to init chat fragment");
                }

                // Runs for cached instances too, so the visibility hint and event listener are
                // applied again on every selection.
                chatFragment.setUserVisibleHint(true);
                chatFragment.setEventListener(this);
                fragment = chatFragment;
                break;
            case 1: //files tab.
                if (filesFragment == null) {
                    filesFragment = FilesFragment.newInstance();
                    filesFragment.setArguments(getArguments());
                }
                filesFragment.setUserVisibleHint(true);
                fragment = filesFragment;
                break;
            case 2: //todo tab
                if (todoFragment == null) {
                    todoFragment = new TodoFragment();
                    todoFragment.setArguments(getArguments());
                }
                if (todoFragment.getListFragment() == null) {
                    uiHandler.sendEmptyMessageDelayed(0, 500);
                } else
                    todoFragment.getListFragment().setActionListener(this);

                todoFragment.setUserVisibleHint(true);
                fragment = todoFragment;
                break;
            default:
                // Extra buttons are appended after the three built-in ones, so an extra tab's
                // index equals its RadioGroup child position.
                RadioButton rb = (RadioButton) tabGroup.getChildAt(tab);
                if (null != rb && null != rb.getTag(R.id.tag_key_1) && rb.getTag(R.id.tag_key_1) instanceof ChatController.ChatTab) {
                    ChatController.ChatTab chatTab = (ChatController.ChatTab) rb.getTag(R.id.tag_key_1);
                    fragment = chatTab.getFragment();
                }
                break;
        }
        return fragment;
    }

    /**
     * Gives the tag that switchTab uses when it adds a tab fragment (the class simple name), so
     * findFragmentByTag can find a tab added earlier. For an extra tab the name comes from its
     * ChatTab fragment, and null is returned when the button has no ChatTab.
     */
    private String getFragmentTagForTab(int tab) {
        String tag = null;
        switch (tab) {
            case 0:
                tag = ChatFragment.class.getSimpleName();
                break;
            case 1:
                tag = FilesFragment.class.getSimpleName();
                break;
            case 2:
                tag = TodoFragment.class.getSimpleName();
                break;
            default:
                RadioButton rb = (RadioButton) tabGroup.getChildAt(tab);
                if (null != rb && null != rb.getTag(R.id.tag_key_1) && rb.getTag(R.id.tag_key_1) instanceof ChatController.ChatTab) {
                    ChatController.ChatTab chatTab = (ChatController.ChatTab) rb.getTag(R.id.tag_key_1);
                    tag = chatTab.getFragment().getClass().getSimpleName();
                }
                break;
        }
        return tag;
    }

    /**
     * Fallback tab for a fresh start when arg_jump_to_tab is absent; 0 (chat) when there are no
     * arguments or no target-view key.
     */
    private int getTargetTab() {
        if (getArguments() == null) {
            return 0;
        }
        return getArguments().getInt("@BELRAZO_BINDER_TARGET_VIEW@", 0);
    }

    /**
     * Parent fragment when this one is nested, otherwise this fragment. Pickers, capture, editors
     * and the location screen are started with it.
     */
    private Fragment getHostFragment() {
        Fragment fragment = this.getParentFragment();
        if (fragment != null) {
            return fragment;
        }
        return this;
    }

    /**
     * Source of the current menu request, such as CHAT or FILES, as merged into the arguments by
     * onMenuAction; null without arguments.
     */
    private String getRequestFrom() {
        if (super.getArguments() == null) {
            return null;
        }

        return super.getArguments().getString("REQUEST_FROM");
    }

    /**
     * Expects arguments to exist. Returns null when no BinderFolderVO key is present, which
     * onMenuAction guarantees for a request that carried no folder, because it removes the old key
     * first.
     */
    private BinderFolder getBinderFolder() {
        if (super.getArguments().containsKey("BinderFolderVO")) {
            BinderFolderVO folder = (BinderFolderVO) Parcels.unwrap(super.getArguments().getParcelable("BinderFolderVO"));
            return folder.toBinderFolder();
        } else {
            return null;
        }
    }

    /**
     * A binder-level upload restriction wins over the ChatConfig setting, which in turn wins over
     * the default of true.
     */
    private boolean isAddFileEnabled() {
        if (null != binder && binder.isFileUploadRestricted()) {
            return false;
        }
        if (chatConfig != null) {
            return chatConfig.isAddFileEnabled();
        }
        return true;
    }

    private void updateTabVisibility() {
        todoButton.setVisibility(todoEnabled ? View.VISIBLE : View.GONE);
        filesButton.setVisibility(isAddFileEnabled() ? View.VISIBLE : View.GONE);
    }

    /**
     * Appends one radio button per extra ChatTab and then gives every child, built-in buttons
     * included, weight 1 so the visible buttons share the row equally. Each new button keeps its
     * ChatTab under tag_key_1 and the Integer 0 as its plain tag, which onCheckedChanged adds to
     * the child position.
     */
    private void addExtraTabs() {
        if (null == chatController || null == chatController.getExtraTabs() || chatController.getExtraTabs().isEmpty()) {
            return;
        }
        List<ChatController.ChatTab> tabs = chatController.getExtraTabs();
        for (ChatController.ChatTab tab : tabs) {
            // A title resource id of 0 means the tab gave none, so the generic Other string is
            // used.
            int titleId = R.string.Other;
            if (tab.getTitleResId() != 0) {
                titleId = tab.getTitleResId();
            }
            // Inflated without a parent, so layout params are built by hand below.
            RadioButton button = (RadioButton) LayoutInflater.from(getContext()).inflate(R.layout.layout_binder_tabbutton, null);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
            lp.weight = 1;
            lp.gravity = Gravity.CENTER;
            button.setText(titleId);
            button.setLayoutParams(lp);
            // onCheckedChanged casts this plain tag to Integer and adds it to the child position;
            // 0 leaves the position unchanged.
            button.setTag(0);
            button.setTag(R.id.tag_key_1, tab);

            if (null != tabGroup) {
                tabGroup.addView(button);
            }
        }
        // Resets every child to the same weight; with 3 built-in and 2 extra buttons all shown,
        // each takes a fifth of the width.
        if (null != tabs && !tabs.isEmpty()) {
            for (int i = 0; i < tabGroup.getChildCount(); i++) {
                View view = tabGroup.getChildAt(i);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
                lp.weight = 1;
                lp.gravity = Gravity.CENTER;
                view.setLayoutParams(lp);
            }
            tabGroup.invalidate();
        }
    }

    private Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 0) {
                if (null == todoFragment || null == todoFragment.getListFragment())
                    uiHandler.sendEmptyMessageDelayed(0, 500);
                else
                    todoFragment.getListFragment().setActionListener(BinderFragment.this);
            }
        }
    };

    /**
     * Acts only as a delayed callback. The background step does nothing, and onSuccess retries the
     * pending feed scroll after the 20 s wait set in notifyFeedNotFound.
     */
    private final ThreadHelper.Task<Object> scrollToFeedTask = new ThreadHelper.Task<Object>() {
        @Override
        public void onSuccess(Object result) {
            // check if there is any pending feed IDs to be scroll
            if (pendingFeedId != null) {
                // With binderReady set, scrollToFeed clears pendingFeedId. The numeric sequence
                // stored by notifyFeedNotFound is then located through scrollToEntity.
                scrollToFeed(pendingFeedId);
            }
        }

        @Override
        public Object doInBackground() throws Throwable {
            return null;
        }

        @Override
        public void onFail(Throwable e) {
        }

        @Override
        public void onCancel() {
        }
    };

    /**
     * Checking a button fires onCheckedChanged, which does the real switchTab. An extra-tab index
     * at or past the RadioGroup's child count checks nothing; for example index 4 with 4 children
     * is ignored.
     */
    private void selectInitialTab() {
        Log.i(TAG, "The initial selected tab is: {}", mSelectedTab);

        if (mSelectedTab == 1) {
            filesButton.setChecked(true);
        } else if (mSelectedTab == 0) {
            chatButton.setChecked(true);
        } else if (mSelectedTab == 2) {
            todoButton.setChecked(true);
        } else if (mSelectedTab >= 3) {
            int count = tabGroup.getChildCount();
            if (mSelectedTab < count) {
                ((RadioButton) tabGroup.getChildAt(mSelectedTab)).setChecked(true);
            }
        }
    }

    /**
     * Only ids made entirely of ASCII digits pass the regex: 4021 is numeric, 4021a is not.
     * Numeric ids are treated as sequence numbers and parsed with Long.parseLong by the scrollTo*
     * methods, so a digit string longer than the long range would make that parse throw.
     */
    private boolean isNumeric(String entityId) {
        if (d.a.a.a.a.e_2.d(entityId))
            return false;

        return entityId.matches("[0-9]+");
    }

    /**
     * Media results delivered as Messages enter here.
     */
    @Override
    public void onMessageReceived(Message msg) {
        handleMessageEvent(msg);
    }

    @SuppressWarnings("unchecked")
    private void handleMessageEvent(Message msg) {
        // Only what 1012 with a data Bundle is handled. arg1 picks the handler and fixes the type
        // of obj: 4 and 5 carry a VideoItem, 1, 6 and 8 a MediaItem, and 2 a List of MediaItem.
        // Any other arg1 is ignored.
        if (msg.what == 1012 && msg.getData() != null) {
            switch (msg.arg1) {
                case 4:
                    VideoItem videoItem = (VideoItem) msg.obj;
                    onVideosPicked(videoItem);
                    break;
                case 5:
                    VideoItem video = (VideoItem) msg.obj;
                    onVideoTaken(video);
                    break;
                case 1:
                case 6:
                    MediaItem photoItem = (MediaItem) msg.obj;
                    onPhotoTaken(photoItem);
                    break;
                case 2:
                    List<MediaItem> pictures = (List<MediaItem>) msg.obj;
                    onPhotosPicked(pictures);
                    break;
                case 8:
                    MediaItem locationItem = (MediaItem) msg.obj;
                    onLocationPicked(locationItem);
                    break;
                default:
                    break;
            }
        }
    }

    private void onLocationPicked(MediaItem location) {
        Log.d(TAG, "onGeoLocation()");
        if (location == null) {
            Log.e(TAG, "Invalid parameters location=" + location);
            return;
        }
        // Requests from the files tab target the folder in the arguments; any other source passes
        // a null folder to the presenter.
        String from_name = getRequestFrom();
        BinderFolder folder = null;
        if ("FILES".equals(from_name)) {
            folder = getBinderFolder();
        }
        // The address text is resolved here and sent along with the location item.
        String address = LocationUtils.getAddress(location, getHostActivity());
        if (null != presenter) {
            presenter.sendLocation(location, folder, address);
        }
    }

    private void onPhotosPicked(List<MediaItem> pics) {
        Log.d(TAG, "onPickPhotos()");
        if (pics == null) {
            Log.e(TAG, "Invalid parameters pics=" + pics);
            return;
        }
        String from_name = getRequestFrom();
        BinderFolder folder = null;
        if ("FILES".equals(from_name)) {
            folder = getBinderFolder();
        }
        // One picture goes through the single upload: picking 1 photo calls uploadPhoto, and
        // picking 3 calls uploadPhotos.
        if (pics.size() == 1) {
            MediaItem mediaItem = pics.get(0);
            if (null != presenter) {
                presenter.uploadPhoto(mediaItem, folder);
            }
        } else {
            if (null != presenter) {
                presenter.uploadPhotos(pics, folder);
            }
        }
    }

    private void onVideosPicked(VideoItem videoItem) {
        if (videoItem == null) {
            return;
        }
        Log.d(TAG, "onPickVideos() - succeed");
        String from_name = getRequestFrom();
        BinderFolder folder = null;
        if ("FILES".equals(from_name)) {
            folder = getBinderFolder();
        }
        if (null != presenter) {
            presenter.uploadVideo(videoItem, folder);
        }
    }

    private void onPhotoTaken(MediaItem photoItem) {
        // Releases the orientation lock set in takePhoto before the null check, so it is freed
        // even when the capture returned nothing.
        ViewUtils.setScreenOrientationLocked(false, getHostActivity());
        if (photoItem == null) {
            return;
        }
        Log.d(TAG, "onTakePhoto() succeed");
        String from_name = getRequestFrom();
        BinderFolder folder = null;
        if ("FILES".equals(from_name)) {
            folder = getBinderFolder();
        }

        if (null != presenter) {
            presenter.uploadPhoto(photoItem, folder);
        }
    }

    private void onVideoTaken(VideoItem videoItem) {
        // Releases the lock set in takeVideo, even when no video came back.
        ViewUtils.setScreenOrientationLocked(false, getHostActivity());
        if (videoItem == null) {
            return;
        }
        Log.d(TAG, "onTakeVideo() succeed");

        String from_name = getRequestFrom();
        BinderFolder folder = null;
        if ("FILES".equals(from_name)) {
            folder = getBinderFolder();
        }
        if (null != presenter) {
            presenter.uploadVideo(videoItem, folder);
        }
    }

    /**
     * Detaches and cleans up the old presenter before dropping it. It then rewrites the
     * UserBinderVO argument, so getUserBinderVO and a later onCreate rebuild the new binder. The
     * replacement presenter is attached right away rather than waiting for onActivityCreated.
     */
    private void switchToNewBinder(Binder newBinder) {
        Log.d(TAG, "switchToNewBinder()");
        if (null != presenter) {
            presenter.detachView();
            presenter.cleanup();
            presenter = null;
        }
        binder = newBinder;
        if (getArguments() != null) {
            getArguments().putParcelable("UserBinderVO", Parcels.wrap(UserBinderVO.fromUserBinder(newBinder)));
        }
        AppResources.getInstance().setCurrentBinder(newBinder);
        // Reads the field assigned just above, so the notification manager now tracks the new
        // binder's id.
        BinderNotificationManager.getInstance().setActiveBinderId(binder.getBinderId());
        this.presenter = new BinderPresenterImpl();
        this.presenter.init(binder);
        this.presenter.attachView(this);
    }

    /**
     * Records the index in mSelectedTab and then builds one child-manager transaction. Any current
     * fragment is passed to one call. The target is added to content_container under its class
     * simple name when it is not already added; otherwise the added one goes to a separate call.
     * The index -1 means no tab and is ignored.
     */
    private void switchTab(int fragmentIndex) {
        if (fragmentIndex == -1) {
            return;
        }
        // Hides the keyboard so it does not stay open over the next tab.
        DimensionUtils.hideKeyboard(getHostActivity());

        this.mSelectedTab = fragmentIndex;
        Log.i(TAG, "Switch to tab: {}", fragmentIndex);

        FragmentManager fm = getChildFragmentManager();
        FragmentTransaction ft = fm.b();

        String tagName = getFragmentTagForTab(fragmentIndex);
        if (null != currentFragment) {
            ft.n(currentFragment);
        }
        // Looks up by tag instead of trusting the cached fields, so fragments re-added by the
        // FragmentManager after recreation are reused rather than added twice.
        Fragment fragment = fm.findFragmentByTag(tagName);
        if (null == fragment || !fragment.isAdded()) {
            fragment = createFragmentForTab(fragmentIndex);
            // The tag is the class simple name, the same value getFragmentTagForTab returns for
            // the built-in tabs.
            ft.c(R.id.content_container, fragment, fragment.getClass().getSimpleName());
        } else {
            if (fragment.isAdded()) { // resume
                ft.x(fragment);
            }
        }
        // Becomes the outgoing fragment for the next switch.
        currentFragment = fragment;
        ft.i();
    }

    /**
     * Built-in button ids map straight to tabs 0, 1 and 2. Any other id scans for the checked
     * child and adds its Integer tag to its position; for example the fourth child with tag 0
     * gives tab 3.
     */
    @Override
    public void onCheckedChanged(RadioGroup radioGroup, int i) {
        if (i == R.id.btn_chat) {
            switchTab(0);
        } else if (i == R.id.btn_files) {
            switchTab(1);
        } else if (i == R.id.btn_todo) {
            switchTab(2);
        } else {
            int number = radioGroup.getChildCount();
            int fragmentIndex = 0;
            for (int index = 0; index < number; index++) {
                RadioButton radioButton = (RadioButton) radioGroup.getChildAt(index);
                if (radioButton.isChecked()) {
                    // The checked button must carry an Integer tag; extra buttons get 0 from
                    // addExtraTabs.
                    switchTab(fragmentIndex + ((Integer) radioButton.getTag()).intValue());
                    break;
                }
                fragmentIndex++;
            }
        }
    }

    @Override
    public void onClick(View view) {
    }

    /**
     * Marks the binder ready and replays each stored scroll request. Each scrollTo* call clears
     * its own pending field, because binderReady is now true.
     */
    @Override
    public void onBinderReadyForPendingScroll() {
        binderReady = true;
        if (pendingFeedId != null) {
            scrollToFeed(pendingFeedId);
        }
        if (pendingPageId != null) {
            scrollToPage(pendingPageId);
        }
        if (pendingTodoId != null) {
            scrollToTodo(pendingTodoId);
        }
        if (pendingSignatureId != null) {
            scrollToSignature(pendingSignatureId);
        }
    }

    /**
     * Before the binder is ready the id is only stored. Afterwards a numeric id is located as a
     * feed sequence by the presenter, and any other id is posted as an EntityEvent with code 128
     * for a FeedItem in this binder.
     */
    public void scrollToFeed(String feedId) {
        Log.d(TAG, "scrollToFeed(), feedId={}", feedId);
        if (binderReady) {
            pendingFeedId = null;
            if (isNumeric(feedId)) {
                scrollToEntity("feed", Long.parseLong(feedId));
            } else {
                BaseEntity feed = new FeedItem();
                feed.setId(feedId);
                feed.setObjectId(binder.getBinderId());
                EntityEvent e = new EntityEvent(feed, 128);
                EventBus.getDefault().post(e);
            }
        } else
            pendingFeedId = feedId;
    }

    /**
     * Follows the same pattern as scrollToPage, but a numeric id is located as type file. Both
     * share pendingPageId, so an id stored here before the binder is ready is replayed through
     * scrollToPage and located as a page.
     */
    public void scrollToFileById(final String entityId) {
        if (binderReady) {
            pendingPageId = null;
            if (isNumeric(entityId)) {
                scrollToEntity("file", Long.parseLong(entityId));
            } else {
                Page page = new Page();
                page.setId(entityId);
                page.setObjectId(binder.getBinderId());
                openPageDetail(page);
            }
        } else
            pendingPageId = entityId;
    }

    public void scrollToPage(String entityId) {
        if (binderReady) {
            pendingPageId = null;
            if (isNumeric(entityId)) {
                scrollToEntity("page", Long.parseLong(entityId));
            } else {
                Page page = new Page();
                page.setId(entityId);
                page.setObjectId(binder.getBinderId());
                openPageDetail(page);
            }
        } else
            pendingPageId = entityId;
    }

    public void scrollToTodo(String entityId) {
        if (binderReady) {
            pendingTodoId = null;
            if (isNumeric(entityId)) {
                scrollToEntity("todo", Long.parseLong(entityId));
            } else {
                TodoItem todo = new TodoItem();
                todo.setId(entityId);
                todo.setObjectId(binder.getBinderId());
                onTodoSelected(todo);
            }
        } else
            pendingTodoId = entityId;
    }

    /**
     * A non-numeric id opens the signature detail directly for a SignatureFile in this binder.
     */
    public void scrollToSignature(String entityId) {
        if (binderReady) {
            pendingSignatureId = null;
            if (isNumeric(entityId)) {
                scrollToEntity("signature", Long.parseLong(entityId));
            } else {
                SignatureFile signatureFile = new SignatureFile();
                signatureFile.setId(entityId);
                signatureFile.setObjectId(binder.getBinderId());
                openSignatureDetail(signatureFile);
            }
        } else
            pendingSignatureId = entityId;
    }

    /**
     * A sequence of -1 means both the sequence and the type come from the feed_sequence and type
     * arguments. Nothing happens if the sequence is still -1, the type is empty, or the type is
     * not one of the six names handled below.
     */
    @Override
    public void scrollToEntity(String type, long sequence) {
        if (sequence == -1) {
            sequence = getArguments().getLong("feed_sequence", -1);
            type = getArguments().getString("type", "");
        }

        if (sequence != -1 && !TextUtils.isEmpty(type)) {
            if (type.equals("flow")) {
                presenter.locateEntity("flow", sequence);
            } else if (type.equals("todo")) {
                presenter.locateEntity("todo", sequence);
            } else if (type.equals("feed")) {
                presenter.locateEntity("feed", sequence);
            } else if (type.equals("page")) {
                presenter.locateEntity("page", sequence);
            } else if (type.equals("file")) {
                presenter.locateEntity("file", sequence);
            } else if (type.equals("signature")) {
                presenter.locateEntity("signature", sequence);
            }
        }
    }

    /**
     * EventBus handler registered in onCreate. It rebinds the screen to the event's binder first,
     * so a CREATE_WHITEBOARD request is sent to the new presenter with the screen width and
     * height.
     */
    @Subscribe
    public void processEvents(BinderSwitchEvent event) {
        switchToNewBinder(event.getBinder());
        if (event.getType() == BinderSwitchEvent.Type.CREATE_WHITEBOARD && null != presenter) {
            int[] sizes = ViewUtils.getScreenSize(AppResources.getAppContext());
            presenter.createWhiteboard(event.getFolder(), sizes[0], sizes[1], event.getTitle());
        }
    }

    @Override
    public void finishIfAttached() {
        if (ViewUtils.isActivityValid(getHostActivity())) {
            getHostActivity().finish();
        }
    }

    /**
     * Opens the binder selector for action 121 with the current binder as source, forwarding the
     * UserBinderVO and BinderFolderVO arguments. It does nothing without a binder.
     */
    private void openBinderSelector() {
        if (null == binder) {
            return;
        }
        Bundle args = new Bundle();
        args.putString("sourceBoardId", binder.getBinderId());
        args.putBoolean("show_files", true);
        args.putBoolean("show_create_binder", false);
        args.putBoolean("show_current_binder", true);
        args.putBoolean("show_binder_directly", true);
        args.putInt("action_id", 121);
        args.putParcelable("UserBinderVO", super.getArguments().getParcelable("UserBinderVO"));
        args.putParcelable("BinderFolderVO", getArguments().getParcelable("BinderFolderVO"));
        DimensionUtils.showFragmentWithTag(getHostActivity(), Navigator.getActivityClass(8), BinderSelectFragment.class.getName(), args, "select_binder_fragment");
    }

    /**
     * Tab selection happens here, so no tab fragment is built before the presenter reports the
     * binder ready.
     */
    @Override
    public void onBinderReady() {
        selectInitialTab();

        // openTodoDetail is false only when the arguments set arg_open_todo_detail to false.
        if (pendingTodo != null && openTodoDetail)
            openTodoItem(pendingTodo);

        if (binder != null) {
            AppResources.getInstance().setCurrentBinder(binder);
        }
    }

    /**
     * Only when the arguments ask for the not-found warning: the scheduled 20 s retry is cancelled
     * and a parked feed is retried at once, now that the binder is current.
     */
    @Override
    public void onBinderUpToDate() {
        binderUpToDate = true;
        Log.d(TAG, "onBinderUpToDate()");

        boolean showFeedNotFoundWarning = getArguments() != null && getArguments().getBoolean("show_no_feed_found_warning", false);
        if (showFeedNotFoundWarning) {
            ThreadHelper.cancel(scrollToFeedTask);
            if (pendingFeedId != null) {
                scrollToFeed(pendingFeedId);
            }
        }
    }

    /**
     * Checking the button runs onCheckedChanged, which switches to tab 0.
     */
    @Override
    public void checkChatTab() {
        tabGroup.check(R.id.btn_chat);
    }

    @Override
    public void dismissImportDialog() {
        if (null != importDialogCallback) {
            MXAlertDialog.dismissAlert(importDialogCallback);
        }
    }

    /**
     * Builds the dismissal callback only when none exists, so repeated calls share one callback
     * and dismissImportDialog can close the alert.
     */
    @Override
    public void showImportingDialog() {
        if (null == importDialogCallback) {
            importDialogCallback = new MXAlertDialog.Callback() {
                @Override
                public void onDismissed() {
                    importDialogCallback = null;
                }
            };
        }
        MXAlertDialog.showAlert(getHostActivity(), getString(R.string.Importing_is_in_progress_Large_files_or_slow_network_connection_may_cause_longer_time_to_complete_this_operation), importDialogCallback);
    }

    @Override
    public void showConnectingDialog() {
        ProgressHelper.show(getHostActivity(), AppResources.getString(R.string.Connecting));
    }

    @Override
    public void showStartingDialog() {
        ProgressHelper.show(getHostActivity(), AppResources.getString(R.string.Starting));
    }

    @Override
    public void onErrorMessage(int errorCode, String s) {
        ViewUtils.showErrorMessage(getContext(), errorCode, s);
    }

    /**
     * A delete listener registered on the ChatController takes precedence. Otherwise the host
     * activity is finished if it is valid and not already finishing.
     */
    @Override
    public void onChatDeleted() {
        if (null != chatController && null != chatController.getOnChatDeleteEventListener()) {
            chatController.getOnChatDeleteEventListener().onEvent(null);
        } else if (ViewUtils.isActivityValid(getHostActivity())) {
            if (!getHostActivity().isFinishing()) {
                getHostActivity().finish();
            }
        }
    }

    /**
     * Forwards the mode change to whichever of the chat and files tabs have been created.
     */
    @Override
    public void onBinderModeChanged(boolean enabled) {
        if (filesFragment != null) {
            filesFragment.onBinderModeChanged(enabled);
        }
        if (chatFragment != null) {
            chatFragment.onBinderModeChanged(enabled);
        }
    }

    @Override
    public void onAttachmentSent(ChatClient2 chatter) {

    }

    @Override
    public void onTextResult(String msg) {

    }

    @Override
    public void onTitleUpdated(String title) {

    }

    @Override
    public void onEntitiesLoaded(ArrayList<EntityVO> list) {

    }

    @Override
    public void onRefreshChanged(boolean isRefreshing) {

    }

    @Override
    public void onSyncStateChanged(boolean isSyncing) {

    }

    @Override
    public void onMembersUpdated() {

    }

    @Override
    public void onUnreadCountUpdated(int count) {

    }

    /**
     * Always passes isFromCreate as true to openTodo.
     */
    @Override
    public void onTodoSelected(Entity todo) {
        openTodo(todo, true);
    }

    public boolean openEntity(Entity entity, boolean isFromCreate) {
        EntityEvent e = new EntityEvent(108);
        e.setEntity(entity);
        Bundle args = new Bundle();
        args.putInt("arg_start_from_tag", 2);
        e.setExtras(args);
        EventBus.getDefault().post(e);

        Bundle bundle = new Bundle();
        if (entity instanceof TodoItem) {
            BinderTodoVO todoVO = new BinderTodoVO();
            todoVO.copyFrom((TodoItem) entity);
            bundle.putParcelable("BinderTodoVO", Parcels.wrap(todoVO));
            bundle.putBoolean("extra_need_clear_focus_for_edittext", true);

            DimensionUtils.showFragmentWithTag(getHostActivity(), Navigator.getActivityClass(8), FlowTodoDetailFragment.class.getName(), bundle, FlowTodoDetailFragment.FRAGMENT_TAG);
        } else if (entity instanceof Flow) {
            BinderFlowVO flowVO = new BinderFlowVO();
            flowVO.copyFrom((Flow) entity);
            bundle.putParcelable("BinderFlowVO", Parcels.wrap(flowVO));
            Navigator.openFlow(getHostActivity(), (Flow) entity, false, isFromCreate);
        }
        return false;
    }

    public boolean openTodoItem(Entity item) {
        return openEntity(item, false);
    }

    /**
     * Always broadcasts action_feed_not_found with the sequence. With the warning argument set, an
     * up-to-date binder means the feed is gone, so the dialog appears. Otherwise, unless the retry
     * task has already finished, the sequence is parked in pendingFeedId and scrollToFeedTask is
     * scheduled for 20 s later. After that task is done, later misses on a stale binder neither
     * park nor warn.
     */
    @Override
    public void notifyFeedNotFound(long feedSequence) {
        // Broadcast feed not found status to observer
        Intent intent = new Intent("action_feed_not_found");
        intent.putExtra("entity_sequence", feedSequence);
        LocalBroadcastManager.getInstance(getContext()).d(intent);


        boolean showFeedNotFoundWarning = getArguments() != null && getArguments().getBoolean("show_no_feed_found_warning", false);
        Log.d(TAG, "notifyFeedNotFound(), showFeedNotFoundWarning={}, mBinderUpToDate={}, scrollToFeedTask is done={}", showFeedNotFoundWarning, binderUpToDate, scrollToFeedTask.isDone());
        if (showFeedNotFoundWarning) {
            if (binderUpToDate) {
                showNoLongerExistsDialog(getContext());
            } else if (!scrollToFeedTask.isDone()) {
                // binder not up to date and scroll-to-feed task not yet complete
                pendingFeedId = String.valueOf(feedSequence);

                // setup scroll-to-feed task waiting timeout
                ThreadHelper.executeByCpuWithDelay(scrollToFeedTask, 20, TimeUnit.SECONDS);
            }
        }
    }

    @Override
    public void onScrollToTodo(TodoItem todo) {
        if (todo != null && binder != null && todo.getBinderId().equals(binder.getBinderId())) {
            openTodoItem(todo);
        } else {
            Log.w(TAG, "scrollToFeed: not this binder, skip!");
        }
    }

    @Override
    public void openTodo(Entity todo, boolean isFromCreate) {
        if (null != chatController && null != chatController.getOpenTodoActionListener()) {
            chatController.getOpenTodoActionListener().onAction(null, new TodoImpl(todo));
        } else {
            openEntity(todo, isFromCreate);
        }
    }

    @Override
    public void openTodoDetailPage(TodoItem todo) {
        Bundle args = new Bundle();
        args.putString("todo_id", todo.getId());
        args.putString("todo_object_id", todo.getObjectId());
        args.putString("binder_id", todo.getBinderId());
        args.putBoolean("openKeyboard", false);

        DimensionUtils.showFragment(getHostActivity(), Navigator.getActivityClass(8), TodoDetailFragment.class.getName(), args);
    }

    @Override
    public void postFeedEvent(FeedItem feedVO) {
        if (feedVO != null) {
            EntityEvent e = new EntityEvent(feedVO, 128);
            EventBus.getDefault().post(e);
        }
    }

    public boolean hideTodoDetail() {
        Fragment fragment = FragmentHelper.findFragment(getChildFragmentManager(), "todo_detail_fragment_tag");
        if (fragment == null || fragment.isHidden()) {
            return false;
        }

        FragmentHelper.hideFragment(getChildFragmentManager(), fragment, R.anim.push_bottom_out);

        return true;
    }

    @Override
    public void openFileDetailIfRoot(BinderFile file) {
        // Opens the file only when its parent folder has type 0; a file with no parent folder is
        // ignored.
        if (file != null && file.getParentFolder() != null && file.getParentFolder().getFolderType() == 0) {
            ChatClient2 chatter = new ChatClient2();
            chatter.setObjectId(binder.getBinderId());
            Navigator.openFile(getHostActivity(), chatter, file);
        }
    }

    @Override
    public void openFileDetail(BinderFile file) {
        // Each detail opener wraps the current binder id in a ChatClient2 as the context passed to
        // Navigator.
        ChatClient2 chatter = new ChatClient2();
        chatter.setObjectId(binder.getBinderId());
        Navigator.openFile(getHostActivity(), chatter, file);
    }

    @Override
    public void openPageDetail(Page page) {
        ChatClient2 chatter = new ChatClient2();
        chatter.setObjectId(binder.getBinderId());
        Navigator.openPage(getHostActivity(), chatter, page);

    }

    @Override
    public void openSignatureDetail(SignatureFile file) {
        ChatClient2 chatter = new ChatClient2();
        chatter.setObjectId(binder.getBinderId());
        Navigator.openSignature(getHostActivity(), chatter, file, false);
    }

    @Override
    public void sendBinderUpdatedBroadcast() {
        Intent intent = new Intent("com.belrazo.action.ACTION_BINDER_UPDATED");
        LocalBroadcastManager.getInstance(getContext()).d(intent);
    }

    /**
     * Asks whether to jump to the copy's destination binder. This fragment is the button listener,
     * and the dialog carries the target as a UserBinderVO argument that onClickPositive reads
     * back.
     */
    @Override
    public void openTargetBinderAfterCopied(Binder binder) {
        if (binder == null) {
            Log.e(TAG, "openTargetBinderAfterCopied(), target binder is null");
            return;
        }

        final BinderDialog.Builder builder = new BinderDialog.Builder(getHostActivity());
        builder.setMessage(AppResources.getString(R.string.do_you_want_to_jump_to_the_destination_binder));
        builder.setPositiveButton(R.string.Jump, this);
        builder.setNegativeButton(d.a.a.a.a.e_2.a(d.a.a.a.a.e_2.j(getString(R.string.NO))), this);
        Bundle bundle = new Bundle();
        UserBinderVO userBinder = new UserBinderVO();
        userBinder.copyFrom(binder);
        bundle.putParcelable("UserBinderVO", Parcels.wrap(userBinder));
        builder.setArguments(bundle);
        // onClickPositive matches this tag.
        super.showDialog(builder.create(), "jump_to_target_binder");
    }

    /**
     * Merges the action's args into this fragment's arguments and then dispatches on the action
     * code; any code not listed goes to the app-wide ActionHandler. The merged REQUEST_FROM and
     * BinderFolderVO keys are what the upload paths read later.
     */
    @Override
    public void onMenuAction(View.OnClickListener client, int action, View view, Bundle args) {
        // Created if missing, because the merged values are read back later through getArguments
        // by the media and result handlers.
        if (super.getArguments() == null) {
            super.setArguments(new Bundle());
        }

        // The old folder is removed first, so a request that carries no folder does not reuse the
        // previous one.
        if (super.getArguments().containsKey("BinderFolderVO")) {
            super.getArguments().remove("BinderFolderVO");
        }
        super.getArguments().putAll(args);

        // Read after the merge, so it is this request's folder or null.
        BinderFolder folder = getBinderFolder();
        if (120 == action) {
            openBinderSelector();
        } else if (320 == action) {
            this.takePhoto();
        } else if (330 == action) {
            this.takeVideo();
        } else if (300 == action) {
            // Cropping is offered only when enable_app_in_container is off.
            this.pickPhotos(!AppConfig.getInstance().getBoolean(R.bool.enable_app_in_container));
        } else if (310 == action) {
            this.pickVideos();
        } else if (70 == action) {
            String requestFrom = args.getString("REQUEST_FROM");
            // The title is the Whiteboard string, an underscore and the formatted current time;
            // width and height come from the screen size.
            final String WB_Title = AppResources.getString(R.string.Whiteboard) + "_" + TimeUtil.getFormattedNow(getHostActivity());
            int[] sizes = ViewUtils.getScreenSize(getHostActivity().getApplication());
            if (null != presenter) {
                // Chat requests create without a folder and files requests inside the request's
                // folder; any other source creates nothing.
                if ("CHAT".equals(requestFrom)) {
                    presenter.createWhiteboard(null, sizes[0], sizes[1], WB_Title);
                } else if ("FILES".equals(requestFrom)) {
                    presenter.createWhiteboard(folder, sizes[0], sizes[1], WB_Title);
                }
            }
        } else if (60 == action) {
            String requestFrom = args.getString("REQUEST_FROM");
            if ("CHAT".equals(requestFrom)) {
                // Chat requests start the editor without a folder and files requests inside the
                // request's folder, both with request code 300.
                WEditorFragment.startCreate(getHostActivity(), getHostFragment(), 300, null, binder);
            } else if ("FILES".equals(requestFrom)) {
                WEditorFragment.startCreate(getHostActivity(), getHostFragment(), 300, folder, binder);
            }
        } else if (130 == action) {
            Analytics.trackAction(145);
            DimensionUtils.showFragment(getHostActivity(), Navigator.getActivityClass(2), SettingsFragment.class.getName(), null);

        } else if (40 == action) {
            openLocalStorage();
        } else if (80 == action) {
            String requestFrom = args.getString("REQUEST_FROM");
            if ("CHAT".equals(requestFrom)) {
                WebClipFragment.show(binder, null);
            } else if ("FILES".equals(requestFrom)) {
                WebClipFragment.show(binder, folder);
            }
        } else if (500 == action) {
            // The presenter may handle the invite itself; only when it returns false is the invite
            // screen opened with the request args.
            if (!presenter.handleInvite(getHostActivity(), folder)) {
                DimensionUtils.showFragment(getHostActivity(), Navigator.getActivityClass(8), InviteFragment.class.getName(), args);
            }
        } else if (110 == action) {
            // An externally registered location-share handler takes precedence over the in-app
            // location picker, provided a binder is loaded.
            if (CallService.getLocationShareHandler() != null && binder != null) {
                CallService.getLocationShareHandler().shareLocation(binder.getBinderId(), null);
            } else {
                openLocation();
            }
        } else if (90 == action) {
            Bundle bundle = new Bundle();
            bundle.putAll(getArguments());
            DimensionUtils.showFragmentWithTag(getHostActivity(), MXStackActivity.class, TodoListFragment.class.getName(), bundle, TodoListFragment.FRAGMENT_TAG);

        } else if (50 == action) {
            prepareBinderClip();
        } else if (0 == action) {
            // refresh binder
            if (filesFragment != null) {
                filesFragment.refresh();
            }
        } else if (100 == action) {
            openLocalContact();
        } else if (10 == action) {
            scanDoc();
        } else if (24 == action) {
            // Clears tag_key_2 on the view before passing the click to the client listener.
            view.setTag(R.id.tag_key_2, null);
            if (null != client) {
                client.onClick(view);
            }
        } else {
            // Fallback for any other action code: the app's ActionHandler gets the downloads path,
            // the request source, flattened false, and the folder when the request came from the
            // files tab. If there is no app state or no handler, the action is dropped.
            AppState state = AppResources.getInstance().getAppState();
            if (null != state) {
                ActionHandler handler = state.getActionHandler();
                if (null != handler) {
                    Bundle bundle = new Bundle();
                    bundle.putString("downloads", AppResources.getInstance().getDownloadsPath());
                    String from_name = args.getString("REQUEST_FROM");
                    bundle.putString("REQUEST_FROM", from_name);
                    bundle.putBoolean("flattened", false);

                    if ("CHAT".equals(from_name)) {
                    } else if ("FILES".equals(from_name)) {
                        bundle.putParcelable("BinderFolderVO", getArguments().getParcelable("BinderFolderVO"));
                    }
                    handler.handleAction(getHostActivity(), action, bundle);
                }
            }
        }
    }

    protected boolean shouldUseThemeWrapper() {
        return true;
    }

    @Override
    public boolean handleBackPressed() {
        boolean handled = false;
        if (mSelectedTab == 0) {
            if (null != chatFragment && chatFragment.onBackPressed()) {
                handled = true;
            }
        } else if (mSelectedTab == 1) {
            if (filesFragment != null && filesFragment.onBackPressed()) {
                handled = true;
            }
        }

        Fragment fragment = FragmentHelper.findFragment(getChildFragmentManager(), "todo_detail_fragment_tag");
        if (fragment == null || fragment.isHidden()) {
            return handled;
        }

        FragmentHelper.hideFragment(getChildFragmentManager(), fragment, R.anim.push_bottom_out);

        return true;
    }

    /**
     * Each launcher below follows the same pattern: return without a host activity, request the
     * permissions tied to its request code, and start the screen only in the granted callback.
     */
    private void openLocation() {
        Log.d(TAG, "openLocation()");
        final FragmentActivity activity = getHostActivity();
        if (activity == null) {
            return;
        }
        mPermissionHelper.requestPermissions(activity, 20180, new PermissionHelper.Callback() {
            @Override
            public void onPermissionGranted(int requestCode) {
                DimensionUtils.showFragmentForResult(getHostActivity(), getHostFragment(), 10, Navigator.getActivityClass(8), LocationFragment.class.getName(), null, null);
            }
        });
    }

    /**
     * crop is effectively final, so the permission callback can capture it.
     */
    private void pickPhotos(boolean crop) {
        Log.d(TAG, "pickPhotos()");
        final FragmentActivity activity = getHostActivity();
        if (activity == null) {
            return;
        }
        mPermissionHelper.requestPermissions(activity, 20151, new PermissionHelper.Callback() {
            @Override
            public void onPermissionGranted(int requestCode) {
                MediaPicker.pickPhotos(getHostFragment(), 12, crop);
            }
        });
    }

    private void pickVideos() {
        Log.d(TAG, "pickVideos()");
        final FragmentActivity activity = getHostActivity();
        if (activity == null) {
            return;
        }
        mPermissionHelper.requestPermissions(activity, 20152, new PermissionHelper.Callback() {
            @Override
            public void onPermissionGranted(int requestCode) {
                MediaPicker.pickVideos(getHostFragment(), 5, false);
            }
        });
    }

    private void takePhoto() {
        Log.d(TAG, "takePhoto()");
        final FragmentActivity activity = getHostActivity();
        if (activity == null) {
            return;
        }
        mPermissionHelper.requestPermissions(activity, 20170, new PermissionHelper.Callback() {
            @Override
            public void onPermissionGranted(int requestCode) {
                // Locks the orientation for the capture; onPhotoTaken releases the lock when the
                // Message result arrives.
                ViewUtils.setScreenOrientationLocked(true, getHostActivity());
                MediaCaptureUtils.capturePhoto(getHostFragment(), 3);
            }
        });
    }

    private void takeVideo() {
        Log.d(TAG, "takeVideo()");
        final FragmentActivity activity = getHostActivity();
        if (activity == null) {
            return;
        }
        mPermissionHelper.requestPermissions(activity, 20171, new PermissionHelper.Callback() {
            @Override
            public void onPermissionGranted(int requestCode) {
                // Locks the orientation for the capture; onVideoTaken releases the lock.
                ViewUtils.setScreenOrientationLocked(true, getHostActivity());

                MediaCaptureUtils.captureVideo(getHostFragment(), 6);
            }
        });
    }

    /**
     * Starts the system contact picker only if some activity can handle ACTION_PICK on the
     * contacts URI. It is started from this fragment with request 135, which onActivityResult
     * uploads.
     */
    protected void openLocalContact() {
        Log.d(TAG, "openLocalContact()");
        final FragmentActivity activity = getHostActivity();
        if (activity == null) {
            return;
        }
        mPermissionHelper.requestPermissions(activity, 20130, new PermissionHelper.Callback() {
            @Override
            public void onPermissionGranted(int requestCode) {
                Intent intent = new Intent(Intent.ACTION_PICK);
                intent.setData(ContactsContract.Contacts.CONTENT_URI);
                boolean result = ViewUtils.hasActivityForIntent(getHostActivity(), intent);
                if (result) {
                    startActivityForResult(intent, 135);
                }
            }
        });
    }

    protected void openLocalStorage() {
        Log.d(TAG, "openLocalStorage()");
        final FragmentActivity activity = getHostActivity();
        if (activity == null) {
            return;
        }
        mPermissionHelper.requestPermissions(activity, 20150, new PermissionHelper.Callback() {
            @Override
            public void onPermissionGranted(int requestCode) {
                // Request code 132 matches the picked-files case in onActivityResult.
                LocalStorageUtils.pickFiles(getHostFragment(), 132, true);
            }
        });
    }

    private void scanDoc() {
        Log.d(TAG, "scanDoc()");
        final Context context = getHostActivity();
        if (context == null) {
            return;
        }
        mPermissionHelper.requestPermissions(context, 20290, new PermissionHelper.Callback() {
            @Override
            public void onPermissionGranted(int requestCode) {
                // Started from this fragment with request 2012; onActivityResult uploads the file
                // named in the file_name extra.
                Intent intent = new Intent(context, DocScanActivity.class);
                startActivityForResult(intent, 2012);
            }
        });
    }


    private void showNoLongerExistsDialog(Context context) {
        new AlertDialogBuilder(context)
            .setTitle(AppResources.getString(R.string.No_longer_exists))
            .setMessage(AppResources.getString(R.string.This_content_may_have_been_deleted_or_otherwise_removed))
            .setNegativeButton(R.string.Dismiss, null)
            .show();
    }

    /**
     * After the permissions are granted, it refuses while a meeting is running (showing the
     * concurrent-audio alert) and when no front camera is found (id -1). Otherwise it starts the
     * clip for the current binder and argument folder.
     */
    private void prepareBinderClip() {
        final Context context = getHostActivity();
        if (context == null) {
            return;
        }
        mPermissionHelper.requestPermissions(context, 20140, new PermissionHelper.Callback() {
            @Override
            public void onPermissionGranted(int requestCode) {
                if (MeetManager.isInMeet()) {
                    MXAlertDialog.showAlert(AppResources.getAppContext(), AppResources.getString(R.string.Concurrent_Audio_Device), null);
                    return;
                }
                Log.d(TAG, "all permission already granted, prepare binder clip...");
                if (MXCamerasUtil.getFrontCameraId() == -1) {
                    Log.i(TAG, "no camera can do binder clip...");
                    return;
                }
                Navigator.startBinderClip(context, binder, getBinderFolder());
            }
        });
    }

    public void openFlowDetail(final Flow flow) {
        Log.i(TAG, "openFlowDetail: flow={}", flow);
        Navigator.showFlowDetail(getContext(), flow, false);
    }

    @Override
    public void onDialogDismissed() {
        DimensionUtils.showNetworkUnavailable(getContext());
    }

    /**
     * Only the jump dialog is handled here: the UserBinderVO stored in its arguments is put into
     * an ACTION_OPEN_BINDER intent for the local broadcast manager.
     */
    @Override
    public void onClickPositive(BinderDialog dialog) {
        super.onClickPositive(dialog);
        if ("jump_to_target_binder".equals(dialog.getTag())) {
            Parcelable parcelable = dialog.getArguments().getParcelable("UserBinderVO");
            Intent intent = new Intent(AppActions.ACTION_OPEN_BINDER);
            intent.putExtra("UserBinderVO", parcelable);
            LocalBroadcastManager.getInstance(getContext()).d(intent);
        }
    }

    @Override
    public void onTodoPermissionChanged(boolean isEnabled) {
        todoEnabled = !binder.isTodoRestricted() && isEnabled && AppConfig.getInstance().getBoolean(R.bool.enable_todo);
        updateTabVisibility();
    }

    @Override
    public void onShowAlert(String text) {
        Bundle bundle = new Bundle();
        Navigator.openWithArgs(getContext(), bundle);
    }

    @Override
    public void onTabsToggled(boolean isOpen) {
        if (!isOpen) {
            if (null != chatConfig && chatConfig.isTabsEnabled()) {
            }
        }
    }

    @Override
    public void onFlowSelected(Flow flow) {
        openFlowDetail(flow);
    }

    @Override
    public void onInviteSentFailed(int errorCode, String errorMessage) {
        Log.e(TAG, "onInviteSentFailed: errorCode={}, message={}", errorCode, errorMessage);
    }

    @Override
    public void showInviteSentToast() {
        DimensionUtils.showToast(getContext(), R.string.FR_Tip_invite_sent);
    }

    /**
     * The creator becomes the call peer, wrapped as a UserImpl under call_peer_user; a null
     * creator is logged and nothing starts.
     */
    @Override
    public void navigateToAudioCall(Creator creator) {
        if (creator == null) {
            Log.w(TAG, "navigateToAudioCall: no peer info!");
            return;
        }

        Bundle bundle = new Bundle();
        bundle.putParcelable("call_peer_user", new UserImpl(creator));
        Navigator.startAudioCall(getHostActivity(), null, bundle);
    }

    /**
     * Returns null when there are no arguments. switchToNewBinder rewrites the UserBinderVO key,
     * so this always reflects the latest binder.
     */
    public UserBinderVO getUserBinderVO() {
        if (getArguments() == null)
            return null;

        UserBinderVO binderVO = (UserBinderVO) Parcels.unwrap(getArguments().getParcelable("UserBinderVO"));
        return binderVO;
    }

    /**
     * Order matters here. The binder is rebuilt from the arguments first, restored child fragments
     * are re-linked by tag, and Icepick restores mSelectedTab before the fresh-start branch may
     * pick a tab. The presenter is created but only attached in onActivityCreated.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.d(TAG, "onCreate()");
        Bundle args = getArguments();

        UserBinderVO userBinderVO = getUserBinderVO();
        // Requires a UserBinderVO argument; every step below uses the binder.
        binder = userBinderVO.toUserBinder();
        if (binder != null) {
            AppResources.getInstance().setCurrentBinder(binder);
        }

        FragmentManager fm = super.getChildFragmentManager();
        // After recreation the FragmentManager has already re-added the tab fragments, so the
        // cached fields point at those instances and switchTab will not build duplicates.
        if (null != savedInstanceState) {
            Fragment fragment = fm.findFragmentByTag(getFragmentTagForTab(0));
            if (fragment instanceof ChatFragment) {
                chatFragment = (ChatFragment) fragment;
            }
            fragment = fm.findFragmentByTag(getFragmentTagForTab(2));
            if (fragment instanceof TodoFragment) {
                todoFragment = (TodoFragment) fragment;
            }
            fragment = fm.findFragmentByTag(getFragmentTagForTab(1));
            if (fragment instanceof FilesFragment) {
                filesFragment = (FilesFragment) fragment;
            }
        }
        currentFragment = fm.e(R.id.content_container);

        Icepick.restoreInstanceState(this, savedInstanceState);
        Log.i(TAG, "Open binder: {}", binder.getBinderId());
        this.presenter = new BinderPresenterImpl();
        this.presenter.init(binder);

        // Only a fresh start chooses the tab from the arguments, and arg_jump_to_tab wins over the
        // target-view key. After recreation the restored mSelectedTab stands.
        if (savedInstanceState == null) {
            if (args.containsKey("arg_jump_to_tab")) {
                mSelectedTab = args.getInt("arg_jump_to_tab");
            } else
                mSelectedTab = getTargetTab();
        }

        Log.i(TAG, "onCreate: mSelectedTab={}", mSelectedTab);

        if (args.containsKey("BinderTodoVO")) {
            BinderTodoVO todoVO = (BinderTodoVO) Parcels.unwrap(args.getParcelable("BinderTodoVO"));
            if (todoVO != null)
                pendingTodo = todoVO.toBinderTodo();
            openTodoDetail = args.getBoolean("arg_open_todo_detail", true);
        }

        NotificationHelper.clearNotificationByBinderId(binder.getBinderId());
        // Needed for processEvents; onDestroy unregisters.
        EventBus.getDefault().register(this);

        // onResume sets the holder again each time this screen returns.
        BinderPresenterHolder.set(presenter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The MXTheme wrapper is used when the host requires it or shouldUseThemeWrapper returns
        // true, which it does by default; subclasses may override that method.
        if (ViewUtils.isThemeWrapperRequired(getHostActivity()) || shouldUseThemeWrapper()) {
            ContextThemeWrapper contextThemeWrapper = new ContextThemeWrapper(getHostActivity(), R.style.MXTheme);
            LayoutInflater localInflater = inflater.cloneInContext(contextThemeWrapper);
            mRootView = localInflater.inflate(R.layout.fragment_binder, container, false);
        } else {
            mRootView = inflater.inflate(R.layout.fragment_binder, container, false);
        }

        return mRootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.d(TAG, "onStart()");

        // Sets the binder again on every start, because onStop clears the app's current binder.
        if (binder != null) {
            AppResources.getInstance().setCurrentBinder(binder);
            BinderNotificationManager.getInstance().setActiveBinderId(binder.getBinderId());
        }
    }

    @Override
    public void onResume() {
        // Sets the holder before super.onResume runs.
        BinderPresenterHolder.set(presenter);
        super.onResume();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        tabGroup = (RadioGroup) view.findViewById(R.id.radio_group);
        chatButton = (RadioButton) view.findViewById(R.id.btn_chat);
        filesButton = (RadioButton) view.findViewById(R.id.btn_files);
        todoButton = (RadioButton) view.findViewById(R.id.btn_todo);
        tabGroup.setOnCheckedChangeListener(this);

        contentView = view.findViewById(R.id.content);
        // Reports the content's new top and its on-screen y to the external layout listener, only
        // when the top edge moved.
        contentView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                if (top != oldTop) {
                    if (CallService.getLayoutListener() != null) {
                        int[] contentPos = new int[2];
                        contentView.getLocationOnScreen(contentPos);
                        CallService.getLayoutListener().onLayoutChanged(top, contentPos[1]);
                    }
                }
            }
        });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        chatController = (ChatControllerImpl) ActionListenerManager.getInstance().getObject(binder.getBinderId(), "ChatController");
        if (null != chatController) {
            chatConfig = chatController.getChatConfig();
        }
        // A config with tabs disabled hides the whole tab bar.
        if (null != chatConfig && !chatConfig.isTabsEnabled()) {
            tabGroup.setVisibility(View.GONE);
        }
        updateTabVisibility();
        addExtraTabs();

        if (null != chatFragment) chatFragment.setEventListener(this);
        if (null != todoFragment) {
            Fragment fragment = todoFragment.getChildFragmentManager().e(R.id.todo_list_container);
            if (fragment instanceof TodoListContentFragment) {
                ((TodoListContentFragment) fragment).setActionListener(this);
            }
        }
        // Attached after the tab views and extra tabs exist, so presenter callbacks such as
        // onBinderReady can check buttons.
        if (null != presenter) {
            presenter.attachView(this);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Icepick.saveInstanceState(this, outState);
    }

    @Override
    public void onClose() {
        hideTodoDetail();
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.d(TAG, "onStop()");
        AppResources.getInstance().setCurrentBinder(null);
        // Cancels a scheduled feed retry so it cannot run while the screen is stopped.
        ThreadHelper.cancel(scrollToFeedTask);
    }

    @Override
    public void onDestroy() {
        BinderNotificationManager.getInstance().setActiveBinderId(null);
        EventBus.getDefault().unregister(this);
        pendingTodo = null;
        uiHandler.removeCallbacksAndMessages(null);
        ProgressHelper.dismiss(getHostActivity());
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The shared handler sees every result first, including cancelled ones; below, only
        // RESULT_OK is handled. The upload cases wait for checkBeforeUpload's confirmation
        // callback.
        ActivityResultHandler.handleActivityResult(getHostActivity(), this, requestCode, resultCode, data, true, binder, getBinderFolder());
        if (resultCode != Activity.RESULT_OK)
            return;

        switch (requestCode) {
            case 2012: {
                final Intent finalData = data;
                ViewUtils.checkBeforeUpload(getContext(), true, binder, getBinderFolder(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // A scan with no data or an empty file_name extra uploads nothing.
                        String scanedFile = finalData != null ? finalData.getStringExtra("file_name") : null;
                        Log.d(TAG, "Doc Scan file created: " + scanedFile);
                        if (!TextUtils.isEmpty(scanedFile) && null != presenter) {
                            File file = new File(scanedFile);
                            presenter.uploadScannedDoc(getBinderFolder(), file.getPath(), file.getName());
                        }
                    }
                });
                break;
            }
            case 135: {
                final Uri uri = data.getData();
                ViewUtils.checkBeforeUpload(getContext(), true, binder, getBinderFolder(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The picked contact URI is resolved to a file path; a URI that yields no
                        // path is skipped.
                        String path = FileUtils.getPathFromUri(getHostActivity(), uri);
                        if (null != path) {
                            File file = new File(path);
                            if (null != presenter) {
                                presenter.uploadContact(getBinderFolder(), path, file.getName());
                            }
                        }
                    }
                });
                break;
            }

            case 132: {
                final List<File> files = PickerUtils.getPickedFiles(data);
                Log.d(TAG, "Pick files, {}", files);
                ViewUtils.checkBeforeUpload(getContext(), true, binder, getBinderFolder(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        presenter.uploadFiles(files, getBinderFolder());
                    }
                });
                break;
            }
            case 124:
                if (data != null) {
                    InviteesVO invitees = data.getParcelableExtra(InviteesVO.TAG);
                    if (null != presenter) {
                        presenter.inviteMembers(invitees);
                    }
                }
                break;
            case 133:
                Bundle args = data.getExtras();
                // join_meer_flag chooses between joining the meet, after a conflict check, and
                // just opening it; the meet binder comes from the arg_meet_from_calendar extra.
                boolean joinMeet = data.getBooleanExtra("join_meer_flag", false);
                if (null != presenter) {
                    UserBinderVO userBinderVO = (UserBinderVO) Parcels.unwrap(args.getParcelable("arg_meet_from_calendar"));
                    if (null != userBinderVO) {
                        if (joinMeet) {
                            // A conflict check returning true stops here without joining.
                            if (MeetUtils.checkMeetConflict(userBinderVO.toUserBinder(), getHostActivity())) {
                                return;
                            }
                            presenter.joinMeet(userBinderVO.toUserBinder());
                        } else {
                            presenter.openMeet(userBinderVO.toUserBinder());
                        }
                    }
                }
                break;
            default:
                break;
        }
    }
}
