/*
 * Drives a single binder's screen. It builds a tab strip of chat, files, and either meetings or
 * actions. It creates each tab's child fragment on first use and swaps them by hiding and showing
 * inside one container. It serves as the view for a BinderPresenterImpl, which onCreate creates
 * and onActivityCreated binds. Requests to open a feed, file, page, to-do or signature that arrive
 * before onBinderReady are parked in pending id fields and replayed once the binder is ready. The
 * selected tab is kept as a fixed tab id, not a position, and survives recreation through saved
 * state. An ActionRequest subscription can swap in a different binder and presenter while the
 * views stay in place.
 */
package app.call5;

import app.analytics.AnalyticsTracker;

import app.addfile.AddFileFragment;

import app.core.KeyedCache;
import app.core.ParcelableUser;

import app.core2.ApplicationDelegate;
import app.core2.IntentActions;

import app.mvp.MxActivity;
import app.mvp.MxFragment;

import app.branding.BrandingManager;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.tabs.TabLayout;
import com.belrazo.binder.ui.chat.ChatFragment;
import com.belrazo.binder.ui.common.CommonDialog;
import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.common.ProgressHudManager;
import com.belrazo.binder.ui.freemium.meets.MeetsFragment;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.UIDeviceHelper;
import com.belrazo.binder.ui.vo.BinderFeedVO;
import com.belrazo.binder.ui.vo.BinderFlowVO;
import com.belrazo.binder.ui.vo.BinderTodoVO;
import com.belrazo.binder.ui.vo.EntityVO;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.actions.ActionsFragment;
import com.belrazo.util.Log;
import com.belrazo.util.ThreadHelper;

import dialog.AlertDialogBuilder;

import app.files.FilesFragment;

import app.model.UserBinder;
import app.model.Task2;
import app.model.EntityBase;
import app.model.Folder;
import app.model.Board;
import app.model.BinderPage;
import app.model.SignatureFile;
import app.model.Feed2;
import app.model.File2;
import app.model.Activity2;
import app.model.TodoEntity;
import app.model.BoardUserGroup;

import app.binder.ResultCallback2;

import app.image.BinderUtil;
import app.image.FragmentUtil;

import app.overview.BinderLoadPresenter;

import app.events2.Payload;
import app.events2.ActionRequest;
import app.events2.PostNewContentEvent;

import app.chat.ChatController;
import app.chat.Todo;

import app.collab.MepCoreManager;

import app.notification.NotificationHelper;

import app.meet4.CallStarter;

import meet.config.MeetConfigState;
import meet.config.MeetFeatureConfig;

import flow.Invitees;

import todo2.TodoDetailsFragment;

import app.chat.ChatFeed;

import app.events2.EventBus;
import org.greenrobot.eventbus.Subscribe;

import parcel.ParcelUtils;


import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

/**
 * mUserBinder and presenter are inherited from the AddFileFragment hierarchy. Most methods here
 * read mUserBinder without a null check, so onCreate must have set it before any view or presenter
 * callback arrives.
 */
public class BinderFragment extends
        AddFileFragment<BinderPresenterImpl> implements CallNowView, View.OnClickListener,
        TabLayout.OnTabSelectedListener, MxActivity.BackPressHandler, CallPresenter {
    private static final String TAG = "BinderFragment";

    /**
     * Holds a tab id (0 chat, 1 files, 2 actions, 3 meetings), not a position. showTab writes it,
     * onSaveInstanceState saves it under "mSelectedTab", and handleBackPress uses it to pick which
     * child gets the back press.
     */
    int selectedTab = 0;

    /**
     * The child fragment now shown in content_container. showTab hides it before showing the next
     * one, and onCreate recovers it from the child fragment manager after recreation.
     */
    private Fragment currentTab;

    protected TabLayout tabLayout;

    private View contentView;

    /**
     * Each tab fragment is created at most once by createTabFragment and then reused. After
     * recreation, onCreate re-links these fields to the restored instances by tag.
     */
    private ChatFragment chatFragment;

    private FilesFragment filesFragment;

    private ActionsFragment actionsFragment;
    private MeetsFragment meetsFragment;

    private View layoutBinderFragment;
    private View inboxEmptyLayout;

    /**
     * Set in onCreateView. Once non-null, getContext returns it, so dialogs, toasts and inflation
     * that go through getContext use the branding theme.
     */
    private ContextThemeWrapper mWrapper;

    /**
     * The binder is opened with FEED
     */
    private String pendingFeedId = null;

    /**
     * The binder is opened with File
     */
    private String pendingFileId = null;

    /**
     * The binder is opened with Page
     */
    private String pendingPageId = null;

    /**
     * The binder is opened with To-do
     */
    private String pendingTodoId = null;
    /**
     * Like the other pending ids, openSignature stores this while the binder is not ready, and
     * onBinderReady replays it. Only the latest id is kept.
     */
    private String pendingSignatureId = null;

    /**
     * binderReady gates every open-by-id method until onBinderReady. binderUpToDate lets
     * onFeedNotFound choose between showing the warning now and retrying later.
     */
    private boolean binderReady = false;
    private boolean binderUpToDate = false;

    /**
     * At most one BinderLoadPresenter is referenced here. It is released on its result, on its
     * error and in onDestroy.
     */
    private BinderLoadPresenter stepLoader = null;

    /**
     * Both are looked up from KeyedCache by board id in onActivityCreated and may stay null. Every
     * use below checks for null first.
     */
    private ChatFeed chatHelper;
    private ChatController chatController;
    /**
     * Filled from the "BinderTodoVO" argument in onCreate. onResumeBinder opens its detail while
     * openTodoDetail is true, and onDestroy drops it.
     */
    private Task2 pendingTodo = null;

    /**
     * Read from "arg_open_todo_detail" in onCreate, defaulting to true. It stays true when no
     * to-do argument is given.
     */
    private Boolean openTodoDetail = true;

    /**
     * Calls cleanup before dropping the reference. A second call does nothing because the field is
     * already null.
     */
    private void clearStepLoader() {
        if (stepLoader != null) {
            stepLoader.cleanup();
            stepLoader = null;
        }
    }

    /**
     * Does nothing for an empty or null type. Otherwise it loads the object with this type and
     * sequence in the current board. A null result means the step is gone and shows a
     * non-cancelable dialog. An error only releases the loader.
     */
    private void loadStep(String objectType, long sequence) {
        if (!TextUtils.isEmpty(objectType)) {
            stepLoader = new BinderLoadPresenter(mUserBinder.getBoardId(), objectType, sequence, new ResultCallback2<EntityBase>() {
                @Override
                public void onResult(EntityBase result) {
                    // The loader is released before the dialog is built, so onDestroy has nothing
                    // left to clean up for this load.
                    clearStepLoader();
                    if (result == null) {
                        new AlertDialogBuilder(requireContext())
                                .setTitle(getString(R.string.Step_was_removed))
                                .setMessage(R.string.Step_was_removed_msg)
                                .setCancelable(false)
                                .setPositiveButton(R.string.Dismiss, null)
                                .show();
                    }
                }

                @Override
                public void onError(int errorCode, String msg) {
                    clearStepLoader();
                }
            });
            stepLoader.loadBinder();
        }
    }

    /**
     * Without arguments this defaults to true. Otherwise the "decorFitsSystemWindows" flag
     * decides, also defaulting to true.
     */
    private boolean shouldFitSystemWindows() {
        if (getArguments() == null) {
            return true;
        } else {
            return getArguments().getBoolean("decorFitsSystemWindows", true);
        }
    }

    /**
     * Matches tabs by id because optional tabs shift positions. For example, with Files absent,
     * Actions (id 2) sits at position 1. Returns null before the view exists or when no tab
     * carries the id.
     */
    private TabLayout.Tab findTab(int tabId) {
        if (tabLayout != null) {
            for (int i = 0; i < tabLayout.getTabCount(); i++) {
                TabLayout.Tab tab = tabLayout.getTabAt(i);
                if (tab != null && tab.getId() == tabId) {
                    return tab;
                }
            }
        }
        return null;
    }

    /**
     * Social meet, inbox and team-board binders never show Actions. Otherwise the current group
     * must not hide action entries and capability bit 2 must be set. onViewCreated only asks for
     * non-meet binders.
     */
    private boolean shouldShowActions() {
        if (mUserBinder != null && (BinderUtil.isSocialMeet(mUserBinder) || mUserBinder.isInbox() || mUserBinder.isTeamBoard())) {
            return false;
        }
        return !MepCoreManager.getInstance().getUserManager().getCurrentGroup().isHideActionEntries() && MeetFeatureConfig.hasCapabilityBit2();
    }

    /**
     * ACD and team-board binders never show Files. Otherwise a chat helper must be absent or
     * ready, and capability bit 1 must be set. On the first view creation, chatHelper is still
     * null because onActivityCreated runs after onViewCreated.
     */
    private boolean shouldShowFiles() {
        if (mUserBinder != null && (mUserBinder.isAcd() || mUserBinder.isTeamBoard())) {
            return false;
        }
        return (chatHelper == null || chatHelper.isReady()) && MeetFeatureConfig.hasCapabilityBit1();
    }

    /**
     * Update the display of the tabs.
     */
    private void updateTabs() {
        Log.d(TAG, "updateTabs: ");
    }

    /**
     * An empty or null module applies the flag to both files and chat. "FILES" and "CHAT" each
     * target one fragment, and any other value changes nothing. A tab that was never created is
     * skipped.
     */
    @Override
    public void setAddFileButtonVisible(String module, boolean show) {
        Log.d(TAG, "showAddButton: module={}, show={}", module, show);
        if (filesFragment != null) {
            if (TextUtils.isEmpty(module) || TextUtils.equals(module, "FILES")) {
                filesFragment.setShowActions(show);
            }
        }
        if (chatFragment != null) {
            if (TextUtils.isEmpty(module) || TextUtils.equals(module, "CHAT")) {
                chatFragment.setActionButtonVisible(show);
            }
        }
    }

    /**
     * Needs the view built, since restoreSelectedTab reads tabLayout directly. The pending to-do
     * is opened read-only through showItemDetail, and the user profile is set again for this
     * binder.
     */
    @Override
    public void onResumeBinder() {
        restoreSelectedTab();

        if (pendingTodo != null && this.openTodoDetail) {
            showItemDetail(pendingTodo);
        }
        if (mUserBinder != null) {
            ApplicationDelegate.getInstance().setUserProfile(mUserBinder);
        }
    }

    @Override
    public void navigateToAudioCall(BoardUserGroup peer) {
        // A null peer only logs a warning and starts no call.
        if (peer == null) {
            Log.w(TAG, "navigateToAudioCall: no peer info!");
            return;
        }
        Bundle data = new Bundle();
        // The peer is wrapped so it can travel in the Bundle under "call_peer_user".
        ParcelableUser pUser = new ParcelableUser(peer);
        data.putParcelable("call_peer_user", pUser);
        Navigator.startAudioCall(getHostActivity(), null, data);
    }

    @Override
    public void onSharedLink(String link) {
        Bundle data = new Bundle();
        Navigator.openShare(getContext(), data);
    }

    /**
     * @return the id of the tab to show first, taken from the arguments
     */
    protected int getTargetViewFromArgs() {
        if (getArguments() == null) {
            return 0;
        } else {
            // A missing key falls back to 0, the chat tab.
            return getArguments().getInt("@BELRAZO_BINDER_TARGET_VIEW@", 0);
        }
    }

    @Override
    public void onPostNewContent() {
        // Broadcasts a PostNewContentEvent to whatever is subscribed on the event bus. It carries
        // no data of its own.
        EventBus.getDefault().post(new PostNewContentEvent());
    }

    @Override
    public void onWhiteboardToggle(boolean enable) {
        updateTabs();
    }

    @Override
    public void onInviteSent() {
        UIDeviceHelper.showLongToast(getContext(), R.string.FR_Tip_invite_sent);
    }

    @Override
    public void onInviteSendFailed(int errorCode, String msg) {
        Log.e(TAG, "onInviteSentFailed: errorCode={}, message={}", errorCode, msg);
    }

    @Override
    public void openPageRequest(BinderPage page) {
        // The Board carries only the current board id as its object id, which is what
        // Navigator.openPage is given to locate the page.
        Board Binder = new Board();
        Binder.setObjectId(mUserBinder.getBoardId());
        Navigator.openPage(getHostActivity(), Binder, page);
    }

    /**
     * Before onBinderReady, the id is parked, and a later call replaces it. Afterward, a
     * digit-only id such as "42" opens file sequence 42 via openItemById. Any other id is treated
     * as a page id and opened through openPageRequest. A digit string beyond the long range makes
     * Long.parseLong throw.
     */
    public void openFile(String objectId) {
        // save objectId to openFile here.
        if (!binderReady) {
            this.pendingFileId = objectId;
            return;
        }
        // Cleared before opening, so when onBinderReady replays this method it does not re-park
        // the id.
        this.pendingFileId = null;

        if (isNumeric(objectId)) {
            openItemById("file", Long.parseLong(objectId));
        } else {
            BinderPage page = new BinderPage();
            page.setId(objectId);
            page.setObjectId(mUserBinder.getBoardId());

            openPageRequest(page);
        }
    }

    /**
     * Same flow as openFile. Digit-only ids open page sequences through the presenter, and other
     * ids open a BinderPage bound to the current board.
     */
    public void openPage(String objectId) {
        // Save objectId to openPage here.
        if (!binderReady) {
            this.pendingPageId = objectId;
            return;
        }
        this.pendingPageId = null;

        if (isNumeric(objectId)) {
            openItemById("page", Long.parseLong(objectId));
        } else {
            BinderPage page = new BinderPage();
            page.setId(objectId);
            page.setObjectId(mUserBinder.getBoardId());

            openPageRequest(page);
        }
    }

    /**
     * Digit-only ids open signature sequences through the presenter. Any other id becomes a
     * SignatureFile for the current board and goes straight to launchSignatureEditor.
     */
    public void openSignature(String objectId) {
        if (!binderReady) {
            this.pendingSignatureId = objectId;
            return;
        }
        pendingSignatureId = null;
        if (isNumeric(objectId)) {
            openItemById("signature", Long.parseLong(objectId));
        } else {
            SignatureFile signatureFile = new SignatureFile();
            signatureFile.setId(objectId);
            signatureFile.setObjectId(mUserBinder.getBoardId());

            launchSignatureEditor(signatureFile);
        }
    }

    /**
     * Digit-only ids open to-do sequences through the presenter. Any other id becomes a Task2 for
     * the current board and goes through openTodo, which allows editing.
     */
    public void openTodoById(String objectId) {
        if (!binderReady) {
            this.pendingTodoId = objectId;
            return;
        }
        this.pendingTodoId = null;

        if (isNumeric(objectId)) {
            openItemById("todo", Long.parseLong(objectId));
        } else {
            Task2 todo = new Task2();
            todo.setId(objectId);
            todo.setObjectId(mUserBinder.getBoardId());

            openTodo(todo);
        }
    }

    @Override
    public void openItemById(String type, long sequence) {
        if (sequence == -1L) {
            sequence = getArguments().getLong("feed_sequence", -1L);
            type = getArguments().getString("type", "");
        }
        if (this.presenter == null) {
            return;
        }
        // Nothing happens when the sequence is still -1 or the type is empty. Types other than the
        // six listed are ignored too.
        if (sequence != -1L && !TextUtils.isEmpty(type)) {
            if (type.equals("flow")) {
                this.presenter.openItemBySequence("flow", sequence);
            } else if (type.equals("todo")) {
                this.presenter.openItemBySequence("todo", sequence);
            } else if (type.equals("feed")) {
                this.presenter.openItemBySequence("feed", sequence);
            } else if (type.equals("page")) {
                this.presenter.openItemBySequence("page", sequence);
            } else if (type.equals("file")) {
                this.presenter.openItemBySequence("file", sequence);
            } else if (type.equals("signature")) {
                this.presenter.openItemBySequence("signature", sequence);
            }
        }
    }

    @Override
    public void openItem(File2 file) {
        Board board = new Board();
        board.setObjectId(mUserBinder.getBoardId());
        Folder parent = file.getParent();
        // Files whose parent folder has type 20 open with all three extra options on. Every other
        // file, including one without a parent, uses the plain openFile.
        if (parent != null && parent.getFolderType() == 20) {
            Navigator.openFileWithOptions(getHostActivity(), board, file, true, true, true);
        } else {
            Navigator.openFile(getHostActivity(), board, file);
        }
    }

    @Override
    public void openFlowDetail(Activity2 flow) {
        openFlowDetailView(flow);
    }

    @Override
    public void openTodo(TodoEntity item) {
        // Always opens with editing allowed. canEdit only takes effect when no chat item opener is
        // present.
        openItemWithPermission(item, true);
    }

    public void openFlowDetailView(Activity2 flow) {
        Log.i(TAG, "openFlowDetail: flow={}", flow);
        Navigator.showFlow(getContext(), flow, false);
    }

    @Override
    public void onFeedNotFound(long sequence) {
        // For a meet binder whose arguments carry an objectType and a non-zero objectSequence, the
        // step is loaded instead. No not-found payload is posted in that case.
        String objectType = getArguments().getString("objectType", "");
        long objectSequence = getArguments().getLong("objectSequence", 0L);
        if (mUserBinder != null && mUserBinder.isMeet() && !TextUtils.isEmpty(objectType) && objectSequence != 0) {
            loadStep(objectType, objectSequence);
            return;
        }
        // Posted before the warning check, so subscribers hear about the missing sequence whether
        // or not a warning is shown.
        EventBus.getDefault().post(new Payload(sequence, 261));
        boolean showFeedNotFoundWarning = getArguments() != null && getArguments().getBoolean("show_no_feed_found_warning", false);
        Log.d(TAG, "notifyFeedNotFound(), showFeedNotFoundWarning={}, mBinderUpToDate={}, scrollToFeedTask is done={}",
                showFeedNotFoundWarning, binderUpToDate, scrollToFeedTask.isDone());
        if (!showFeedNotFoundWarning) {
            return;
        }

        // For example, sequence 300 on a binder not yet up to date parks "300" and retries after
        // 20 s, when scrollToFeedById("300") opens feed sequence 300. If onBinderUpToDate arrives
        // first, it cancels the delay and replays at once.
        if (binderUpToDate) {
            showBinderNotFound(getContext());
        } else if (!scrollToFeedTask.isDone()) {
            // retry the scroll after a delay; onBinderUpToDate cancels this task.
            pendingFeedId = String.valueOf(sequence);
            ThreadHelper.executeByCpuWithDelay(scrollToFeedTask, 20L, TimeUnit.SECONDS);
        }
    }

    /**
     * A single Dismiss button closes the dialog without further action.
     */
    private void showBinderNotFound(Context context) {
        new AlertDialogBuilder(context).setTitleRes(R.string.No_longer_exists).setMessage(R.string.This_content_may_have_been_deleted_or_otherwise_removed).setPositiveButton(R.string.Dismiss, null).show();
    }

    @Override
    public void onLoadingChanged(boolean isLoading) {

    }

    @Override
    public void onCallStatusChanged(boolean active) {

    }

    /**
     * Returns the cached child fragment for tab ids 0 to 3, creating it on first use, and null for
     * any other id. Each child receives this fragment's arguments. The chat fragment gets the very
     * same Bundle, so adding BinderFeedVO to it also changes this fragment's arguments.
     */
    protected Fragment createTabFragment(int tabId) {
        MxFragment fragment = null;
        switch (tabId) {
            case 0:
                if (chatFragment == null) {
                    chatFragment = new ChatFragment();
                    Bundle bundle = getArguments();
                    // Numeric pending feed ids are left in place for onBinderReady to open by
                    // sequence.
                    if (pendingFeedId != null && !isNumeric(pendingFeedId)) {
                        // A non-numeric pending feed id is handed to the chat fragment.
                        EntityVO feedVO = new BinderFeedVO();

                        feedVO.setItemId(pendingFeedId);
                        feedVO.setObjectId(mUserBinder.getBoardId());
                        bundle.putParcelable("BinderFeedVO", ParcelUtils.wrap(feedVO));

                        // pendingFeedId is transfer to bundle, clear it.
                        pendingFeedId = null;
                    }
                    chatFragment.setArguments(bundle);
                    Log.i(TAG, "First time to init chat fragment");
                }

                // The visible hint and delegate are set again on every call. This keeps a reused
                // or restored chat fragment reporting back to this instance.
                chatFragment.setUserVisibleHint(true);
                chatFragment.setDelegate(this);
                fragment = chatFragment;
                break;
            case 1:
                if (filesFragment == null) {
                    filesFragment = FilesFragment.newInstance();
                    filesFragment.setArguments(getArguments());
                }
                filesFragment.setUserVisibleHint(true);
                fragment = filesFragment;
                break;
            case 2:
                if (actionsFragment == null) {
                    actionsFragment = new ActionsFragment();
                    actionsFragment.setArguments(getArguments());
                }
                actionsFragment.setUserVisibleHint(true);
                fragment = actionsFragment;
                break;
            case 3:
                Log.i("###", "getFragment: mMeetsFragment={}", meetsFragment);
                if (meetsFragment == null) {
                    meetsFragment = new MeetsFragment();
                    meetsFragment.setArguments(getArguments());
                }

                meetsFragment.setUserVisibleHint(true);
                fragment = meetsFragment;
                break;
            default:
                break;
        }
        return fragment;
    }

    /**
     * Tags are the child class names. onCreate uses them to find restored children, and showTab
     * uses them to decide between showing and adding. Unknown ids give null.
     */
    protected String getTabFragmentTag(int tabId) {
        switch (tabId) {
            case 0:
                return ChatFragment.class.getName();
            case 1:
                return FilesFragment.class.getName();
            case 2:
                return ActionsFragment.class.getName();
            case 3:
                return MeetsFragment.class.getName();
            default:
                return null;
        }
    }

    /**
     * Subclasses may return false. Phone layouts then inflate without the branded theme, while
     * tablets always use the wrapper.
     */
    protected boolean shouldUseThemeWrapper() {
        return true;
    }

    @Override
    public Context getContext() {
        // Before onCreateView runs, mWrapper is null and the plain fragment context is returned.
        if (mWrapper != null) {
            return mWrapper;
        } else {
            return super.getContext();
        }
    }

    /**
     * Selects the tab with the given id.
     *
     * @param tabId id of the tab to open
     */
    @Override
    public void switchToTab(int tabId) {
        Log.d(TAG, "switchToTab: tabIndex={}", tabId);
        selectTab(tabId);
    }

    @Override
    public void openFeed(Feed2 feed) {
        // A null feed posts nothing. The payload is posted sticky, unlike the plain post in
        // scrollToFeedById, and uses the same kind 128.
        if (feed != null) {
            Payload payload = new Payload(feed, 128);
            EventBus.getDefault().postSticky(payload);
        }
    }

    /**
     * Numeric ids are opened by sequence, other ids are posted as a feed to focus.
     *
     * @param target id of the feed
     */
    public void scrollToFeedById(final String target) {
        Log.d(TAG, "scrollToFeed(), feedId={}", target);
        // Parked ids are replayed by onBinderReady, onBinderUpToDate and scrollToFeedTask, all of
        // which call back into this method.
        if (!binderReady) {
            this.pendingFeedId = target;
            return;
        }
        this.pendingFeedId = null;

        if (isNumeric(target)) {
            openItemById("feed", Long.parseLong(target));
        } else {
            // A non-numeric id becomes a Feed2 with only its id and the board id set, for
            // subscribers to locate by id.
            EntityBase feed = new Feed2();
            feed.setId(target);

            feed.setObjectId(mUserBinder.getBoardId());
            Payload payload = new Payload(feed, 128);
            EventBus.getDefault().post(payload);
        }
    }

    @Override
    public void showTodoIfSameBinder(Task2 todo) {
        // The to-do's object id must equal this binder's board id. With a null to-do, no binder or
        // another board, it only logs and skips.
        if (todo != null && mUserBinder != null && todo.getObjectId().equals(mUserBinder.getBoardId())) {
            showItemDetail(todo);
        } else {
            Log.w(TAG, "scrollToFeed: not this binder, skip!");
        }
    }

    /**
     * Holds the result of the last CREATE_WHITEBOARD request handled by processEvents.
     */
    private Folder whiteboardPage;

    @Override
    public void addMembers(Board Binder) {
    }

    @Override
    public void onEntitiesLoaded(ArrayList<EntityVO> entities) {

    }

    @Override
    public void showStartingProgress() {
        // Both progress messages go through ProgressHudManager on the host activity. onDestroy
        // dismisses them only when this activity owns the HUD.
        ProgressHudManager.showMessage(getHostActivity(), ApplicationDelegate.getString2(R.string.Starting));
    }

    @Override
    public void showConnectingProgress() {
        ProgressHudManager.showMessage(getHostActivity(), ApplicationDelegate.getString2(R.string.Connecting));
    }

    @Override
    public void showBusyProgress() {
    }

    @Override
    public void showCallFailedDialog() {
        // Uses getContext, so the dialog gets the branded theme once the view exists.
        UIDeviceHelper.showCallFailedDialog(getContext());
    }

    @Override
    public void onTitleUpdated(String title) {
        ((TextView) rootView.findViewById(R.id.toolbar_title)).setText(title);
        // The count is passed once to choose the plural form and once as the format argument. For
        // example, 3 selects the "other" form and fills in 3. rootView must already be inflated.
        int members = mUserBinder.getMemberCount();
        TextView memberCount = rootView.findViewById(R.id.chatMemberCount);
        memberCount.setText(getResources().getQuantityString(R.plurals.x_Members, members, members));
        // A social channel tells no member count, as the chat's own header (ChatListViewAdapter) hides it.
        memberCount.setVisibility(BinderUtil.isSocialMeet(mUserBinder) ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onDescriptionUpdated(String description) {

    }

    @Override
    public void onFinishRequested() {
        // On tablet layouts the request is ignored, so the host activity stays open.
        if (AndroidUtils.isPhoneLayout(getHostActivity())) {
            getHostActivity().finish();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Since shouldUseThemeWrapper returns true here, this class always takes the wrapper path.
        // The plain inflation only applies to a subclass returning false on a phone.
        if (!AndroidUtils.isTablet(getHostActivity()) && !shouldUseThemeWrapper()) {
            rootView = inflater.inflate(R.layout.fragment_binder, container, false);
        } else {
            mWrapper = new ContextThemeWrapper(super.getContext(), BrandingManager.getInstance().getThemeRes(super.getContext()));
            rootView = inflater.cloneInContext(mWrapper).inflate(R.layout.fragment_binder, container, false);
        }

        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate()");

        Bundle data = getArguments();

        // The binder comes from the "UserBinderVO" argument. Arguments and that entry must be
        // present, since getBoardId is called below without a check.
        mUserBinder = getBinderVO().toUserBinder();

        if (mUserBinder != null) {
            ApplicationDelegate.getInstance().setUserProfile(mUserBinder);
        }

        // After recreation the child fragment manager restores the tab fragments itself.
        // Re-linking the fields by tag keeps createTabFragment from building a second instance of
        // a tab.
        FragmentManager fm = super.getChildFragmentManager();
        if (savedInstanceState != null) {
            Fragment fragment = fm.findFragmentByTag(getTabFragmentTag(0));
            if (fragment instanceof ChatFragment) {
                this.chatFragment = (ChatFragment) fragment;
            }

            fragment = fm.findFragmentByTag(getTabFragmentTag(1));
            if (fragment instanceof FilesFragment) {
                this.filesFragment = (FilesFragment) fragment;
            }

            fragment = fm.findFragmentByTag(getTabFragmentTag(3));
            if (fragment instanceof MeetsFragment) {
                this.meetsFragment = (MeetsFragment) fragment;
            }

            fragment = fm.findFragmentByTag(getTabFragmentTag(2));
            if (fragment instanceof ActionsFragment) {
                this.actionsFragment = (ActionsFragment) fragment;
            }
        }

        // Restored from the container so the first showTab after recreation hides the fragment
        // that was visible.
        currentTab = fm.findFragmentById(R.id.content_container);

        Log.i(TAG, "Open binder: {}", mUserBinder.getBoardId());

        // The presenter is created here but only bound to this view in onActivityCreated.
        presenter = new BinderPresenterImpl();
        presenter.initialize(mUserBinder);

        // On a fresh start, "arg_jump_to_tab" takes priority over the target view argument. After
        // recreation, the saved tab id wins over both.
        if (savedInstanceState == null) {
            if (data.containsKey("arg_jump_to_tab")) {
                selectedTab = data.getInt("arg_jump_to_tab");
            } else {
                selectedTab = getTargetViewFromArgs();
            }
        } else {
            selectedTab = savedInstanceState.getInt("mSelectedTab");
        }
        Log.i(TAG, "onCreate: mSelectedTab={}", selectedTab);

        // The to-do is unwrapped now but opened later by onResumeBinder. "arg_open_todo_detail" is
        // only read when a to-do argument exists.
        if (data.containsKey("BinderTodoVO")) {
            BinderTodoVO todoVO = (BinderTodoVO) ParcelUtils.unwrap(data.getParcelable("BinderTodoVO"));
            if (todoVO != null) {
                pendingTodo = todoVO.toBinderTodo();
            }
            openTodoDetail = data.getBoolean("arg_open_todo_detail", true);
        }

        AnalyticsTracker.getInstance().logEvent("binder_view", "open");

        // Published here and again in onResume, so the holder points at this fragment's presenter
        // whenever it returns to the foreground.
        BinderPresenterHolder.set(presenter);

        // Register for events
        EventBus.register(this);
    }

    @Override
    public void openBinderSource() {
        // Does nothing when the files tab has never been created.
        if (filesFragment != null) {
            filesFragment.showCreateFolderDialog();
        }
    }

    @Override
    public void jumpToBinder(UserBinder target) {
        // A null target only logs an error and shows no dialog.
        if (target == null) {
            Log.e(TAG, "openTargetBinderAfterCopied(), target binder is null");
            return;
        }
        CommonDialog.AlertDialogBuilder builder =
                new CommonDialog.AlertDialogBuilder(requireContext());
        builder.setMessage(ApplicationDelegate.getString2(R.string.do_you_want_to_jump_to_the_destination_binder));
        // This fragment listens to both buttons. The target binder travels in the dialog's
        // arguments and is read back in onDialogResult by the tag "jump_to_target_binder".
        builder.setPositiveButton(R.string.Jump, this);
        builder.setNegativeButton(R.string.NO, this);

        Bundle data = new Bundle();
        UserBinderVO binderVO = new UserBinderVO();
        binderVO.copyFrom(target);
        data.putParcelable("UserBinderVO", ParcelUtils.wrap(binderVO));
        builder.setArguments(data);
        super.showDialog2(builder.build(), "jump_to_target_binder");
    }

    @Override
    public void onAddItemClick(View.OnClickListener listener, int actionId, View v, Bundle args) {
        // Action id 180 goes to the chat fragment's chatWithAIAgent, and only if the chat tab
        // exists. Every other id falls through to the superclass.
        if (actionId == 180) {
            if(chatFragment != null){
                chatFragment.chatWithAIAgent();
            }
        } else {
            super.onAddItemClick(listener, actionId, v, args);
        }
    }

    @Override
    public void openItemWithPermission(TodoEntity item, boolean canEdit) {
        if (chatController != null && chatController.getItemOpener() != null) {
            chatController.getItemOpener().accept(null, new Todo(item));
        } else {
            openItemDetail(item, canEdit);
        }
    }

    public boolean openItemDetail(TodoEntity item, boolean canEdit) {
        // Send event
        Payload request = new Payload(108);
        request.setTarget(item);
        Bundle extras = new Bundle();
        extras.putInt("arg_start_from_tag", 2);
        request.setExtras(extras);
        EventBus.getDefault().post(request);

        Bundle args = new Bundle();
        if (item instanceof Task2) {
            BinderTodoVO todoVO = new BinderTodoVO();
            todoVO.copyFrom((Task2) item);
            args.putParcelable("BinderTodoVO", ParcelUtils.wrap(todoVO));
            args.putBoolean("extra_need_clear_focus_for_edittext", true);
            UIDeviceHelper.startStackActivityWithTag(getHostActivity(),
                    Navigator.getActivityClass(8),
                    TodoDetailsFragment.class.getName(), args,
                    "TodoDetailsFragment");
        } else if (item instanceof Activity2) {
            BinderFlowVO flowVO = new BinderFlowVO();
            Activity2 flow = (Activity2) item;
            flowVO.copyFrom(flow);
            args.putParcelable("BinderFlowVO", ParcelUtils.wrap(flowVO));
            Navigator.navigateToFlowWithKeyboardOption(getHostActivity(), flow, false, canEdit);
        }
        return false;
    }

    public boolean showItemDetail(TodoEntity item) {
        // Opens read-only. canEdit only matters on the Activity2 path of openItemDetail.
        return openItemDetail(item, false);
    }

    @Override
    public void selectActionsTab() {
        // Nothing happens on meet binders, which get a Meetings tab instead of Actions. The same
        // applies when shouldShowActions was false.
        selectTab(2);
    }

    @Override
    public void onResume() {
        // Set before super.onResume so it is already current when the superclass resume logic
        // runs.
        BinderPresenterHolder.set(presenter);

        super.onResume();

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in onCreate to reselect the same tab id after recreation.
        outState.putInt("mSelectedTab", selectedTab);
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.d(TAG, "onStart()");
        // The profile and the notification helper's open board are set per start. onStop clears
        // the profile, and onDestroy clears the notification board.
        if (mUserBinder != null) {
            ApplicationDelegate.getInstance().setUserProfile(mUserBinder);
            NotificationHelper.getInstance().onBinderOpened(mUserBinder.getBoardId());
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.d(TAG, "onStop()");
        ApplicationDelegate.getInstance().setUserProfile(null);
        // Stops a pending feed-not-found retry so it cannot fire while the fragment is stopped.
        ThreadHelper.cancel(scrollToFeedTask);
    }

    @Override
    public void onDestroy() {
        // Clears the open board, drops the pending to-do, releases the step loader and dismisses
        // the progress HUD before the superclass teardown.
        NotificationHelper.getInstance().onBinderOpened(null);
        pendingTodo = null;
        clearStepLoader();
        ProgressHudManager.dismissIfOwner(getHostActivity());
        super.onDestroy();

        // Unregister for the particular events we are interested in
        EventBus.unregister(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        layoutBinderFragment = view.findViewById(R.id.layout_binder_fragment);
        inboxEmptyLayout = view.findViewById(R.id.inbox_empty_layout);
        // A local inbox shows the empty layout in place of the binder content. The tabs below are
        // still built.
        if (mUserBinder.isInbox() && mUserBinder.isLocal()) {
            layoutBinderFragment.setVisibility(View.GONE);
            inboxEmptyLayout.setVisibility(View.VISIBLE);
        }

        tabLayout = view.findViewById(R.id.tabs);
        // The listener is attached before tabs are added, so adding a tab with the selected flag
        // can already dispatch onTabSelected and show its content.
        tabLayout.addOnTabSelectedListener(this);

        Log.d(TAG, "onViewCreated: mSelectedTab={}", selectedTab);
        TabLayout.Tab tab = tabLayout.newTab();
        tab.setText(R.string.Chat);
        tab.setId(0);
        tab.setContentDescription(R.string.Chat);
        // Tab ids are stored with setId() and read back with getId(). Ids are fixed: 0 chat, 1 files, 2
        // actions, 3 meetings. Tab positions differ because tabs are optional.
        tabLayout.addTab(tab, selectedTab == 0);

        // Chat is always present. Files is optional. Meet binders get Meetings (3) and never
        // Actions (2), while other binders may get Actions.
        if (shouldShowFiles()) {
            tab = tabLayout.newTab();
            tab.setText(R.string.Files);
            tab.setId(1);
            tab.setContentDescription(R.string.Files);
            tabLayout.addTab(tab, selectedTab == 1);
        }

        if (mUserBinder != null && mUserBinder.isMeet()) {
            tab = tabLayout.newTab();
            tab.setText(R.string.Meetings);
            tab.setId(3);
            tab.setContentDescription(R.string.Meetings);
            tabLayout.addTab(tab, selectedTab == 3);
        } else {
            if (shouldShowActions()) {
                tab = tabLayout.newTab();
                tab.setText(R.string.Actions);
                tab.setId(2);
                tab.setContentDescription(R.string.Actions);
                tabLayout.addTab(tab, selectedTab == 2);
            }
        }
        // With only the chat tab, the strip is hidden.
        tabLayout.setVisibility(tabLayout.getTabCount() > 1 ? View.VISIBLE : View.GONE);

        View parent = view.findViewById(R.id.content);
        this.contentView = parent;
        // Each layout change of the content view is forwarded to onContentLayoutChanged.
        parent.addOnLayoutChangeListener((view1, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> this.onContentLayoutChanged(view1, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom));
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The controller is shared through KeyedCache under this board id. When found, its chat
        // feed becomes chatHelper, and a feed that is not visible hides the whole tab strip.
        chatController = (ChatController) KeyedCache.getInstance().get(mUserBinder.getBoardId(), "ChatController");
        if (chatController != null) {
            this.chatHelper = chatController.getChatFeed();
        }
        if (chatHelper != null && !chatHelper.isVisible()) {
            tabLayout.setVisibility(View.GONE);
        }
        updateTabs();

        // A chat fragment restored in onCreate still needs this fragment set as its delegate.
        if (chatFragment != null) {
            // update delegate to new presenter
            chatFragment.setDelegate(this);
        }
        // Binding happens after the views and the chat controller exist, so presenter callbacks
        // can reach them.
        if (presenter != null) {
            presenter.bindView(this);
        }
    }

    public UserBinderVO getBinderVO() {
        // Returns null without arguments. switchToBinder rewrites this argument so later calls
        // match the new binder.
        return getArguments() == null ? null : (UserBinderVO) ParcelUtils.unwrap(getArguments().getParcelable("UserBinderVO"));
    }

    private void onContentLayoutChanged(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        // Only a move of the top edge matters. For example, top 120 to 0 refreshes
        // MeetConfigState, while a pure height change does not.
        if (top != oldTop) {
            MeetConfigState.refresh();
        }
    }

    private void restoreSelectedTab() {
        Log.i(TAG, "The initial selected tab is: {}", selectedTab);

        // When the tab already selected has the wanted id, no selection event would fire, so its
        // content is shown directly. Otherwise, selecting the tab lets onTabSelected call showTab.
        TabLayout.Tab currentTab = tabLayout.getTabAt(tabLayout.getSelectedTabPosition());
        if (currentTab != null && currentTab.getId() == selectedTab) {
            showTab(selectedTab);
        } else {
            // If no tab carries the saved id, nothing is selected or shown.
            TabLayout.Tab tab = findTab(selectedTab);
            if (tab != null) {
                tabLayout.selectTab(tab);
            }
        }
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {

    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {

    }

    private boolean shouldFinishOnDeleted() {
        // Defaults to true without arguments or without the "finish_on_deleted" key.
        if (getArguments() == null) {
            return true;
        } else {
            return getArguments().getBoolean("finish_on_deleted", true);
        }
    }

    public void onBackPressed() {
        // A chat controller's back handler takes priority. Otherwise, on phone layouts, the
        // activity finishes unless it is already finishing or "finish_on_deleted" is false.
        if (chatController != null && chatController.getBackHandler() != null) {
            chatController.getBackHandler().call(null);
        } else if (AndroidUtils.isPhoneLayout(getHostActivity()) && !getHostActivity().isFinishing()) {
            if (shouldFinishOnDeleted()) getHostActivity().finish();
        }
    }

    @Override
    public boolean handleBackPress() {
        boolean backPressHandled;
        // The visible tab's child gets the press first. The meetings tab and unknown ids never
        // handle it here.
        if (selectedTab == 0) {
            backPressHandled = chatFragment != null && chatFragment.handleBackPressed();
        } else if (selectedTab == 1) {
            backPressHandled = filesFragment != null && filesFragment.handleBackPressed();
        } else if (selectedTab == 2) {
            backPressHandled = actionsFragment != null && actionsFragment.handleBackPressed();
        } else {
            backPressHandled = false;
        }

        // An open to-do detail overlay is removed with a slide-out animation and consumes the
        // press. The child's handler above has already run by then.
        Fragment detailFragment = FragmentUtil.findFragmentByTag(getChildFragmentManager(), "todo_detail_fragment_tag");
        if (detailFragment != null && !detailFragment.isHidden()) {
            FragmentUtil.removeFragment(getChildFragmentManager(), detailFragment, R.anim.push_bottom_out);
            return true;
        }

        return backPressHandled;
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        int tabId = tab.getId();
        // Content is shown first. Then the app bar's lift-on-scroll target follows the tab's list,
        // or is cleared for chat and meetings.
        showTab(tabId);

        if (getHostActivity() != null) {
            AppBarLayout appBarLayout = getHostActivity().findViewById(R.id.app_bar_layout);
            if (appBarLayout != null) {
                if (tabId == 1) {
                    appBarLayout.setLiftOnScrollTargetViewId(R.id.recyclerview_files);
                } else if (tabId == 2) {
                    appBarLayout.setLiftOnScrollTargetViewId(R.id.recyclerview_actions);
                } else {
                    appBarLayout.setLiftOnScrollTargetViewId(View.NO_ID);
                }
            }
        }

        // Only the files and actions tabs are logged to analytics.
        if (tabId == 1) {
            AnalyticsTracker.getInstance().logEvent("binder_view", "files_tab");
        } else if (tabId == 2) {
            AnalyticsTracker.getInstance().logEvent("binder_view", "actions_tab");
        }
    }

    @Override
    public void onTabPositionChanged(int newPos) {

    }

    private void selectTab(int tabId) {
        // Goes through TabLayout so onTabSelected runs. Selecting the already selected tab fires
        // onTabReselected, which does nothing. Missing views or unknown ids are ignored.
        if (tabLayout != null) {
            TabLayout.Tab tab = findTab(tabId);
            if (tab != null) {
                tabLayout.selectTab(tab);
            }
        }
    }


    private boolean isNumeric(String str) {
        if (TextUtils.isEmpty(str)) {
            return false;
        }

        // Accepts ASCII digits only, of any length. For example, "0012" is true, while "-5",
        // "4.2", empty and null are false.
        return str.matches("[0-9]+");
    }

    private void showTab(int tabId) {
        // -1 marks no tab and is ignored.
        if (tabId == -1)
            return;

        UIDeviceHelper.hideKeyboard(getHostActivity());
        this.selectedTab = tabId;
        Log.i(TAG, "Switch to tab: {}", tabId);

        FragmentManager fm = getChildFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        // For example, the first switch from 0 to 1 hides the chat fragment, creates a
        // FilesFragment and adds it under its class name. Switching back finds the chat fragment
        // by tag and just shows it.
        String tabTag = getTabFragmentTag(tabId);
        if (currentTab != null) {
            ft.hide(currentTab);
        }

        Fragment fragment = fm.findFragmentByTag(tabTag);
        if (fragment != null && fragment.isAdded()) {
            ft.show(fragment);
        } else {
            fragment = createTabFragment(tabId);
            ft.add(R.id.content_container, fragment, tabTag);
        }
        currentTab = fragment;

        // Allowing state loss lets a tab switch after onSaveInstanceState go through without
        // throwing, but that change may not survive recreation.
        ft.commitAllowingStateLoss();
    }

    @Override
    public void onDialogResult(CommonDialog dialog) {
        super.onDialogResult(dialog);
        String tag = dialog.getTag();
        // Only the dialog from jumpToBinder is handled. Its arguments carry the target binder
        // parcel, which is placed in an OPEN_BINDER_ACTION intent.
        if ("jump_to_target_binder".equals(tag)) {
            Parcelable p = dialog.getArguments().getParcelable("UserBinderVO");
            Intent intent = new Intent(IntentActions.OPEN_BINDER_ACTION);
            intent.putExtra("UserBinderVO", p);
        }
    }

    /**
     * Used only as a delayed trigger, since its background step returns null at once.
     * onFeedNotFound schedules it, and onStop and onBinderUpToDate cancel it.
     */
    private final ThreadHelper.Task<Object> scrollToFeedTask = new ThreadHelper.Task<Object>() {
        @Override
        public Object doInBackground() throws Throwable {
            return null;
        }

        @Override
        public void onSuccess(Object result) {
            // Replays whichever feed id is still pending when the delay ends. A null id means it
            // was already handled.
            if (pendingFeedId != null) {
                scrollToFeedById(pendingFeedId);
            }
        }

        @Override
        public void onFail(Throwable ex) {
            Log.e(TAG, "scrollToFeedTask fail");
        }

        @Override
        public void onCancel() {

        }
    };

    @Override
    public boolean fitsSystemWindows() {
        return shouldFitSystemWindows();
    }

    @Override
    public void onBinderReady() {
        // Set first so each replayed call passes its readiness check and clears its own pending id
        // instead of parking it again.
        binderReady = true;

        if (pendingFeedId != null) {
            scrollToFeedById(pendingFeedId);
        }
        // pendingFileId holds ids from openFile and pendingPageId holds ids from openPage, each
        // replayed through its own method.
        if (pendingFileId != null) {
            openFile(pendingFileId);
        }
        if (pendingPageId != null) {
            openPage(pendingPageId);
        }
        if (pendingTodoId != null) {
            openTodoById(pendingTodoId);
        }
        if (pendingSignatureId != null) {
            openSignature(pendingSignatureId);
        }
    }

    @Override
    public void onBinderUpToDate() {
        // Recorded even when the warning is off, so a later onFeedNotFound can show the not-found
        // dialog at once.
        binderUpToDate = true;
        Log.d(TAG, "onBinderUpToDate()");

        boolean showFeedNotFoundWarning = getArguments() != null && getArguments().getBoolean("show_no_feed_found_warning", false);
        if (!showFeedNotFoundWarning) {
            return;
        }

        // Cancels the delayed retry and replays the pending feed now, since the binder data is now
        // current.
        ThreadHelper.cancel(scrollToFeedTask);
        if (pendingFeedId != null) {
            scrollToFeedById(pendingFeedId);
        }
    }

    @Override
    public void launchSignatureEditor(SignatureFile signatureFile) {
        // requireActivity throws when the fragment is not attached.
        Navigator.openSignature(requireActivity(), mUserBinder.getBoardId(), signatureFile);
    }

    @Override
    public void onChatVisibilityChanged(boolean visible) {
        if (!visible) {
            if (chatHelper != null) {
                chatHelper.isVisible();
            }
        }
    }

    @Subscribe
    public void processEvents(ActionRequest event) {
        // Every ActionRequest first switches to its binder. Only CREATE_WHITEBOARD then syncs the
        // result as a local board with the screen's two dimensions and the request's subtitle.
        switchToBinder(event.getItem());
        if (event.getKind() == ActionRequest.ActionType.CREATE_WHITEBOARD) {
            if (this.presenter != null) {
                this.whiteboardPage = event.getResult();
                int[] screenSize = AndroidUtils.getScreenSize(ApplicationDelegate.getContext());
                this.presenter.syncLocalBoard(event.getResult(), screenSize[0], screenSize[1], event.getSubtitle());
            }
        }
    }

    /**
     * Switch to the binder specified by the binder item, the binder item is transferred by action request.
     */
    private void switchToBinder(UserBinder binderItem) {
        // Tears down the old presenter before replacing mUserBinder, so the new presenter is
        // initialized and attached for the new binder only. The arguments are updated so
        // getBinderVO matches.
        Log.d(TAG, "switchToNewBinder()");

        // The tab layout and child fragments are kept. Only the presenter, binder, arguments, user
        // profile and notification board change.
        if (presenter != null) {
            presenter.destroy();
            presenter.detachView();
            presenter = null;
        }

        mUserBinder = binderItem;
        if (getArguments() != null) {
            getArguments().putParcelable("UserBinderVO", ParcelUtils.wrap(UserBinderVO.fromUserBinder(binderItem)));
        }

        ApplicationDelegate.getInstance().setUserProfile(binderItem);
        NotificationHelper.getInstance().onBinderOpened(mUserBinder.getBoardId());

        presenter = new BinderPresenterImpl();
        presenter.initialize(mUserBinder);
        presenter.bindView(this);
    }

    @Override
    public void onClick(View view) {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results other than RESULT_OK are ignored for every request code.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        switch (requestCode) {
            // Request 124 passes the returned invitees to the presenter, which sends the invites.
            // No data means no invites.
            case 124: {
                if (data != null) {
                    Invitees invitees = (Invitees) data.getParcelableExtra(Invitees.EXTRA_INVITEES);
                    if (presenter != null) {
                        presenter.inviteMembers(invitees);
                    }
                }
                break;
            }
            // Request 133 reads the calendar meet from the extras. A true "join_meer_flag" starts
            // or joins the call directly, and false lets the presenter start the scheduled meet.
            case 133: {
                Bundle meet_info = data.getExtras();
                boolean isStart = data.getBooleanExtra("join_meer_flag", false);
                if (presenter != null) {
                    UserBinderVO userBinderVO = (UserBinderVO) ParcelUtils.unwrap(meet_info.getParcelable("arg_meet_from_calendar"));
                    if (userBinderVO != null) {
                        UserBinder binder = userBinderVO.toUserBinder();
                        // start join
                        if (isStart) {
                            new CallStarter(requireContext(), binder).startOrJoinCall();
                        } else {
                            presenter.startScheduledMeet2(binder);
                        }
                    }
                }
                break;
            }
        }
    }
}
