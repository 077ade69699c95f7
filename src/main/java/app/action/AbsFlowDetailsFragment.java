package app.action;

import app.mvp.BaseFragment;
import app.mvp.MxActivity;
import app.mvp.PresenterFragment;

import app.meet.client.MEPClientInternal;

import app.conversation.WorkflowContract;

import contract.IntentResultContract;

import app.datepicker.DatePickerDialog;

import app.chat.ChatController;
import app.chat.ChatFeed;

import app.core.KeyedCache;

import app.core2.ApplicationDelegate;

import app.events2.Payload;

import app.events3.Callback;

import app.media3.ImageProcessor;

import app.common.TimeUtils;

import theme.ThemeColors;

import app.config.FeatureFlags;

import parcel.ParcelUtils;

import app.model.Activity2;
import app.model.Board;
import app.model.Bot;
import app.model.BoardUserGroup;
import app.model.EntityBase;
import app.model.EntityNode;
import app.model.Feed;
import app.model.Feed2;
import app.model.File2;
import app.model.Folder;
import app.model.SignatureFile;
import app.model.Task2;
import app.model.TodoEntity;
import app.model.Transaction;
import app.model.TreeEntity;
import app.model.User;
import app.model.Workflow;
import app.model.WorkflowStep;

import app.feed.model.DecoratedFeed;

import app.image.ActivityTextFormatter;
import app.image.BinderUtil;
import app.common.ClipboardUtil;
import app.image.ContentPermissions;
import app.image.DateTextFormatter;
import app.image.ErrorHandler;
import app.image.FileUtils;
import app.image.ImePadding;
import app.image.MemberListHelper;
import app.image.SnackbarUtils;

import app.mention.MentionListAdapter;

import app.collab.MepCoreManager;

import app.binder.holder.AddButtonViewHolder;

import ai.assistant.AIAssistantJson;

import com.belrazo.binder.ui.chat.ChatViewModel;
import com.belrazo.binder.ui.chat.SttState;
import com.belrazo.binder.ui.common.PingUserAlertsManager;
import com.belrazo.binder.ui.common.AlertDialogFragment;
import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.emoji2.ReactionUserListActivity;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.binder.ui.util.UIDeviceHelper;
import com.belrazo.binder.ui.vo.BinderFeedVO;
import com.belrazo.binder.ui.vo.BinderFlowVO;
import com.belrazo.binder.ui.widget.ContextMenuRecyclerView;
import com.belrazo.binder.ui.widget.EmojiconAutoMentionedTextView;
import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.profile.ProfileDetailsActivity;
import com.belrazo.util.Log;

import com.talmelor.service.docusign.DocuSignUtil;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.snackbar.Snackbar;

import org.greenrobot.eventbus.EventBus;

import permission.PermissionHelper;

import todo2.DatePickerDialogFragment;

import kotlin.Unit;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import androidx.activity.result.ActivityResultLauncher;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.BaseBundle;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * T is the presenter made by createPresenter, K the object shown in the header (kept in flowItem)
 * and V the header view holder made by createHeaderView. The interfaces make this fragment the one
 * listener for the input bar, the file importer, adapter rows, audio playback, the date picker and
 * reactions.
 */
public abstract class AbsFlowDetailsFragment<T extends AbsFlowDetailsPresenter, K extends EntityBase, V extends FlowItemViewHolder> extends PresenterFragment<T> implements FlowView,
        ChatInputBar.InputListener, View.OnClickListener, FileImportHelper.FileImportCallback,
        MxActivity.BackPressHandler, FlowAdapter.ItemActionListener, FlowItemViewHolder.Listener, DatePickerDialogFragment.OnDialogResultListener,
        AudioPlaybackManager.PlaybackListener, FileImportHelper.SelectorVisibilityListener, MessageViewHolder.ReactionListener {
    protected static final String TAG = "AbsFlowDetailsFragment";
    protected static final int MODE_SIMPLE = 1;

    /**
     * Registered in a field initialiser because AndroidX requires result launchers to be
     * registered before the fragment is created. onNewReaction launches it with no input, and the
     * returned string goes to onEmojiSelected as the emoji to add to selectedFeed.
     */
    private final ActivityResultLauncher<Intent> attachmentLauncher = registerForActivityResult(
            new IntentResultContract(),
            this::onEmojiSelected
    );

    /**
     * The binder the item belongs to. showFeedRow rebuilds it from the flow's type field, which
     * serves as the object id, and showQuery replaces it. Chat, office-hours, mention and reaction
     * checks read it, and extractMentions, checkTwoFactor and onReactionLongClicked need it
     * non-null.
     */
    protected Board binder2;

    protected FileImportHelper popupController;
    protected final PermissionHelper<BaseFragment> permissionHelper = basePermissionHelper;
    protected ChatController chatController2;

    protected ChatFeed chatSettings;

    /**
     * True from onVoiceStarted until onVoiceCancelled. While it is set, handleEditFeed leaves the
     * screen-on flag alone when a stopped feed is no longer in the list.
     */
    protected boolean pendingAction;

    public void showDatePicker(long initTime) {
        // Starts from the later of now and initTime, so a past or zero time opens on today. The
        // Clear button gets a label only when initTime is non-zero, and the minimum date is today.
        // Example: initTime 0 opens on today's date and passes a null neutral label. The chosen
        // date goes to onDateSelected.
        Calendar currentCalendar = Calendar.getInstance();
        if (initTime > currentCalendar.getTimeInMillis()) {
            currentCalendar.setTimeInMillis(initTime);
        }
        DatePickerDialog.Builder builder =
                new DatePickerDialog.Builder(getHostActivity())
                        .setSelectionMode(1)
                        .setTitleColor(ThemeColors.getColor(getContext(), R.attr.colorPrimary, 0))
                        .setPositiveButton(getString(R.string.OK), (View.OnClickListener) null)
                        .setNegativeButton(getString(R.string.Cancel), (View.OnClickListener) null)
                        .setNeutralButton(initTime != 0 ? getString(R.string.Clear).toUpperCase(Locale.getDefault()) : null, (View.OnClickListener) null)
                        .setMessage(getString(R.string.Select_Date))
                        .setMinDate(Calendar.getInstance())
                        .setSelectedDate(currentCalendar)
                        .setOnDateSetListener(this::onDateSelected);
        builder.show();
    }

    public int pendingMode = MODE_SIMPLE;

    /**
     * The feed that a reaction or an edit applies to. onNewReaction and the Edit menu item set it,
     * and onEmojiSelected and sendEditedMessage read it. onSaveInstanceState saves it under
     * "edit_feed" and onViewCreated restores it.
     */
    public Feed2 selectedFeed = null;

    /**
     * The flow record, taken from the "BinderFlowVO" argument or from showFeedRow. While it is
     * null, onCreateViewLazy hides the input box and onCreate skips the file importer and the chat
     * controller.
     */
    @Nullable
    protected Activity2 flowData;
    /**
     * Extra information related to Binder Action Detail; Task,Transaction,SigningTask
     **/
    @Nullable
    public K flowItem;

    public ContextMenuRecyclerView recyclerView;

    protected FlowAdapter adapter;
    /**
     * Created lazily in showReconnectingIfNeeded and passed to MXAlertDialog both as the dismiss
     * callback and as the handle that hideReconnectingView dismisses by. clearDismissCallback
     * resets it to null, so a later hide does nothing.
     */
    private MXAlertDialog.Callback dismissCallback = null;
    private MentionListAdapter<User> mentionAdapter;
    protected boolean showHalfScreen = false;
    /**
     * Set before text or a voice note is sent. The next showNewFeeds scrolls to the end once and
     * then clears it.
     */
    protected boolean pendingScrollToBottom = false;
    protected Handler handler = new Handler();
    private RecyclerView.AdapterDataObserver adapterObserver;
    /**
     * Kept as a single instance because removeOnBackStackChangedListener in onDestroyView must get
     * the same object that onCreateViewLazy added; a new method reference would not match.
     */
    private final FragmentManager.OnBackStackChangedListener backStackListener = this::onBackStackChanged;

    /**
     * Toggled by onAddButtonVisibility and read by hasAddFileControl.
     */
    private boolean showAddButton = true;
    /**
     * Set when onCreate finishes the activity because the flow has no binder id. In that case
     * onCreate returns before the presenter and adapterObserver are assigned there.
     */
    protected boolean activityFinishing = false;

    @Override
    public void showFilters(List<BoardUserGroup> members) {
        // The boolean passed to reloadBinderMembers2 is the only difference from showMembers. Both
        // then refresh the mention list from the presenter.
        MemberListHelper.reloadBinderMembers2(mentionAdapter, members, true);
        showFeedsAndRefreshMentions();
    }

    /** The binder's bots, offered for @mentions like its members. */
    @Override
    public void showNotes(List<Bot> notes) {
        MemberListHelper.reloadBots2(mentionAdapter, notes);
        showFeedsAndRefreshMentions();
    }

    @Override
    public void showMembers(List<BoardUserGroup> members) {
        MemberListHelper.reloadBinderMembers2(mentionAdapter, members, false);
        showFeedsAndRefreshMentions();
    }

    @Override
    public void showFeeds(List<Feed2> posts) {
        // Each post replaces its matching row in place. Null or empty lists do nothing, and so
        // does a call made before onCreateViewLazy has built the adapter.
        if (adapter == null) {
            return;
        }
        if (posts != null && !posts.isEmpty()) {
            for (Feed2 post : posts) {
                adapter.updateFeed(post);
            }
        }
    }

    @Override
    public void showNewFeeds(List<Feed2> posts) {
        if (adapter == null) {
            return;
        }
        if (posts != null && !posts.isEmpty()) {
            // New posts are appended at the end. The scroll is delayed so the added rows can be
            // laid out first, and the flag is cleared so only the send that set it causes a
            // scroll.
            adapter.addFeeds(posts);
        }
        if (pendingScrollToBottom) {
            recyclerView.postDelayed(this::scrollToEnd, 600L);
            pendingScrollToBottom = false;
        }
    }

    @Override
    public void appendFeeds(List<Feed2> posts) {
        if (posts == null) {
            return;
        }
        // Rebuilds the whole list from posts and replaces the adapter's data, so after each call
        // the list holds exactly the posts that pass the filters below.
        List<DecoratedFeed> dataList = new ArrayList<>();
        // Stop at the first signature-create (1200) or todo-assign (604) feed.
        Iterator<Feed2> iterator = posts.iterator();
        Feed2 signatureCreateFeed;
        Feed2 firstTodoFeed;
        // At most one of the two variables ends non-null. Example: types [102, 604, 1200] leave
        // firstTodoFeed on the 604 feed and signatureCreateFeed null, because the walk stops
        // before it reaches 1200.
        do {
            boolean hasNext = iterator.hasNext();
            signatureCreateFeed = null;
            if (!hasNext) {
                firstTodoFeed = null;
                break;
            }
            firstTodoFeed = iterator.next();
            if (firstTodoFeed.getFeedType() == 1200) {
                signatureCreateFeed = firstTodoFeed;
                firstTodoFeed = null;
                break;
            }
        } while (firstTodoFeed.getFeedType() != 604);
        for (Feed2 feed : posts) {
            if (!ActivityTextFormatter.isSupportedFeed(feed)) {
                Log.w(TAG, "setListData: not supported feed type: {}", feed.getFeedType());
                continue;
            }
            if (flowItem != null && flowItem instanceof Feed && flowItem.equals(feed.getBaseObject())) {
                Log.w(TAG, "setListData: binder comment create feed is not supported!");
                continue;
            }
            if (!feed.getBinder().isFlowBinder() && signatureCreateFeed != null && ActivityTextFormatter.isSameSignature(signatureCreateFeed, feed)) {
                Log.w(TAG, "setListData: signature created feed is not supported!");
                continue;
            }
            if (!feed.getBinder().isFlowBinder() && firstTodoFeed != null && firstTodoFeed.equals(feed)) {
                Log.w(TAG, "setListData: first todo assignee feed is not supported!");
                continue;
            }
            if (!feed.getBinder().isFlowBinder() && feed.getFeedType() == 1220) {
                Log.w(TAG, "setListData: In normal binder FEED_TRANSACTION_CREATE feed is not supported!");
                continue;
            }
            dataList.add(DecoratedFeed.create(feed));
        }
        adapter.setData(dataList);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void clearSelection() {
        // Closing here ends the presenter and the host activity, not just a selection.
        onClose();
    }

    @Override
    public void switchToFullScreen2() {
        // Refreshes the options menu, then rebinds every row through scrollToTop, which only
        // notifies the adapter.
        getHostActivity().invalidateOptionsMenu();
        scrollToTop();
    }

    @Override
    public void showFeedRow(Activity2 binderFlow) {
        // A null flow skips these assignments but still refreshes the header and the input.
        // flowItem is kept when already set, so an object from showBaseObject or setBaseObject is
        // not overwritten, while binder2 is rebuilt from the new flow.
        if (binderFlow != null) {
            flowData = binderFlow;
            if (flowItem == null) {
                flowItem = (K) binderFlow.getBaseObject();
            }
            Log.i("ActionDetail", "onFlowDataReady------" + flowItem);
            binder2 = new Board();
            binder2.setObjectId(binderFlow.getType());
        }

        if (summaryView != null) {
            summaryView.bindFlow(binderFlow);
            summaryView.bindBaseObject(flowItem);
            summaryView.setEditable(hasPermission());
            summaryView.setActivity(getHostActivity());
        }

        scrollToTop();
        showEmptyState();
        // setLoadingVisible updates input visibility and the header's chat state for the new
        // binder. The keyboard is raised one second later, and only when chat is on and the
        // "arg_flow_detail_show_keyboard" argument asks for it.
        boolean chatEnabled = BinderUtil.isChatEnabled(binder2);
        setLoadingVisible(chatEnabled);
        showDisabledChatBox();
        if (chatEnabled && shouldShowKeyboard()) {
            handler.postDelayed(this::showInputBox, 1000L);
        }
    }

    @Override
    public void showBaseObject(EntityBase baseObj) {
        // Swaps in a new presenter for the given object. The old one is detached first so it stops
        // calling back. The new one is initialised with no flow, given the object and its id, and
        // bound last. "workflow_preview_type" in the arguments makes it read-only. summaryView is
        // used without a check, so this must run after onCreateViewLazy.
        this.flowItem = (K) baseObj;
        if (presenter != null) {
            presenter.detachView();
            presenter = null;
        }
        presenter = createPresenter();
        presenter.initFromFlow(null);
        presenter.setBaseObject(this.flowItem);
        summaryView.bindBaseObject(this.flowItem);
        presenter.setFlowId(flowItem.getObjectId());
        presenter.setReadOnly(getArguments().containsKey("workflow_preview_type"));
        presenter.bindView(this);
    }

    @Override
    public void showPages(List<BoardUserGroup> members) {
        // Dismisses the ping alert once its remembered user appears among the members. Nothing
        // happens if no alert was ever created.
        if (contactPicker != null) {
            User mi = contactPicker.getBackupUser();
            if (mi != null && BinderUtil.containsMember(members, mi)) {
                contactPicker.dismiss();
            }
        }
    }

    @Override
    public void showError(int errCode, String errMessage) {
        AndroidUtils.showError(getContext(), errCode, errMessage);
    }

    @Override
    public void showContent() {
        if (getHostActivity() == null) {
            return;
        }
        // Shown only while the fragment has a host activity. Pressing OK runs onBinderDeleted2,
        // which closes the screen.
        MXAlertDialog.showAlert(this.getContext(), getString(R.string.Msg_flow_binder_deleted), R.string.OK, this::onBinderDeleted2);
    }

    private void onBinderDeleted2() {
        onClose();
    }

    private void onDateSelected(int year, int monthOfYear, int dayOfMonth, boolean isClear) {
        long date;
        if (isClear) {
            Calendar calendar = Calendar.getInstance();
            calendar.set(year, monthOfYear, dayOfMonth);
            date = TimeUtils.adjustToWorkStart(calendar.getTimeInMillis());
        } else {
            date = 0L;
        }
        presenter.setOrgBrandingCallback(date);
    }

    @Override
    public void showReconnectingIfNeeded() {
        if (dismissCallback == null) {
            dismissCallback = this::clearDismissCallback;
        }
        // The same callback object is reused across calls, so hideReconnectingView can dismiss the
        // progress dialog it was passed to.
        MXAlertDialog.showProgress(getHostActivity(), this.getString(R.string.Importing_is_in_progress_Large_files_or_slow_network_connection_may_cause_longer_time_to_complete_this_operation), dismissCallback);
    }

    private void clearDismissCallback() {
        dismissCallback = null;
    }

    @Override
    public void hideReconnectingView() {
        // Does nothing once clearDismissCallback has run, or when no progress dialog was shown.
        if (dismissCallback != null) {
            MXAlertDialog.dismiss(dismissCallback);
        }
    }

    @Override
    public void scrollToTop() {
        // Despite the name, nothing scrolls here: the call only asks the adapter to rebind all
        // rows.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    private void onBackStackChanged() {
        Log.i(TAG, "onBackStackChanged");
        // Any change to the back stack closes the input bar's open panels.
        if (bottomBar != null) {
            bottomBar.dismissPanels();
        }
    }

    @Override
    public void showTagsAndPages(List<String> filters, List<BoardUserGroup> pages) {
        // The alert manager is built once and reused, and no alert is shown without a binder. The
        // chosen user goes to handleRecipientLimit together with the full pages list.
        if (contactPicker == null) {
            contactPicker = new PingUserAlertsManager(getHostActivity(), snackbarHolder);
        }
        if (binder2 != null) {
            contactPicker.checkAndShowAlert(binder2.getUserBinder(), filters, pages, g -> this.handleRecipientLimit(pages, g), false);
        }
    }

    private void handleRecipientLimit(List<BoardUserGroup> list, User g) {
        // The list size is checked against the recipient limit first. Only when it is within the
        // limit is the user's id passed to presenter.deleteFile3.
        if (!ErrorHandler.exceedsRecipientLimit(getContext(), list.size())) {
            presenter.deleteFile3(g.getUserId());
        }
    }

    @Override
    public void showSessionState(File2 sessionState) {
        // Opens the file only when it has a parent entity of type 0. A Board is built from the
        // flow's type to carry the binder id.
        if (flowData != null && sessionState != null && sessionState.getParentEntity() != null && sessionState.getParentEntity().getType() == 0) {
            Board binder = new Board();
            binder.setObjectId(flowData.getType());
            Navigator.openFile(getHostActivity(), binder, sessionState);
        }
    }

    @Override
    public void onItemAction(EntityBase entity, boolean navigateIntoBinder, boolean switchToActionDetail) {

    }

    /** The bar's speech-to-text state changed (ChatInputBar hands on the view model's state). */
    @Override
    public void onMentionSelected(SttState mention) {
        handleAudioPlayback(mention);
    }

    @Override
    public void showQuery(Board binder) {
        this.binder2 = binder;
    }

    @Override
    public void showTitle(String title) {
        // Empty text does nothing. Text that doesn't parse as a URL is logged, and openUrl is then
        // called with a null string.
        if (!TextUtils.isEmpty(title)) {
            URL url = null;
            try {
                url = new URL(title);
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
            UIDeviceHelper.openUrl(getHostActivity(), url == null ? null : url.toString(), false);
        }
    }

    @Override
    public void showEmptyState() {
    }

    @Override
    public void hideLoading() {
        // Puts the send button back to the subclass's isSendDisabled answer after showLoading
        // forced it off.
        if (bottomBar != null) {
            bottomBar.setSendDisabled(isSendDisabled());
        }
    }

    private void showInputBox() {
        setInputBoxVisible(true);
    }

    protected void setInputBoxVisible(boolean visible) {
        if (bottomBar != null) {
            bottomBar.showInput(visible);
        }
    }

    private void showDisabledChatBox() {
        // When chat is off, the input area's children are replaced with the disabled-chat layout,
        // which is also handed to the input bar.
        if (BinderUtil.isChatDisabled(binder2)) {
            inputBoxLayout.removeAllViews();
            View chatBox = LayoutInflater.from(getContext()).inflate(R.layout.layout_flow_input_box_disable_chat, null, false);
            inputBoxLayout.addView(chatBox);
            if (bottomBar != null) {
                bottomBar.setDisabledView(chatBox);
            }
        }
    }

    private void postChatInputEvent(boolean show) {
        // Posts the voice input state on EventBus with event code 269: true when recording starts,
        // false on cancel or release.
        EventBus.getDefault().post(new Payload(show, 269));
    }

    @Override
    public void showAddedItems(String binderId, List<File2> files) {
        Log.i(TAG, "onCopyBinderFiles");
        // Forwards to the presenter, which copies the picked files from binderId into this item's
        // binder.
        if (presenter != null) {
            presenter.copyBinderFiles(binderId, files);
        }
    }

    @Override
    public void showAddedItems(List<Feed2> feeds) {
        // Removes each deleted feed from the list. When a removed feed is the one playing,
        // resetAudioInput pauses playback first.
        if (adapter == null) {
            return;
        }
        if (feeds != null && !feeds.isEmpty()) {
            for (Feed2 feed : feeds) {
                if (audioHelper != null && audioHelper.isPlayingFor(feed)) {
                    resetAudioInput();
                }
                adapter.removeFeed(feed);
            }
        }
    }

    @Override
    public void onItemAction(FlowAdapter.ActionType action, DecoratedFeed feed, View view, Object payload) {
        // Only attachment and audio taps are handled; any other action type is ignored.
        switch (action) {
            case ATTACHMENT:
                openAttachment(feed);
                break;
            case AUDIO:
                playAudioFeed(feed);
                break;
        }
    }

    private void openAttachment(DecoratedFeed decoFeed) {
        Log.i(TAG, "onAttachmentClick: feed={}", decoFeed);
        if (decoFeed == null) {
            return;
        }
        Feed2 feed = decoFeed.getFeed();
        Log.i(TAG, "onAttachmentClick: feed={}", feed);
        if (feed == null) {
            return;
        }
        if (feed.getFeedType() == 606) {
            if (feed.getTodoReference().isDeleted()) {
                return;
            }
            List<EntityBase> objects = feed.getAttachments();
            if (objects == null || objects.isEmpty()) {
                return;
            }
            EntityBase file = objects.get(0);
            if (file != null) {
                Navigator.openTodoAttachment(getContext(), binder2, (Task2) flowItem, file);
            }
        } else if (feed.getFeedType() == 1206) {
            if (feed.getSignatureReference().isDeleted()) {
                return;
            }
            List<EntityBase> objects = feed.getAttachments();
            if (objects == null || objects.isEmpty()) {
                return;
            }
            EntityBase file = objects.get(0);
            if (file != null) {
                Navigator.openSignatureAttachment(getContext(), binder2, (SignatureFile) flowItem, file);
            }
        } else if (feed.getFeedType() == 1231) {
            if (feed.getTransactionReference().isDeleted()) {
                return;
            }
            List<EntityBase> objects = feed.getAttachments();
            if (objects == null || objects.isEmpty()) {
                return;
            }
            EntityBase file = objects.get(0);
            if (file != null) {
                Navigator.openTransactionAttachment(getContext(), binder2, (Transaction) flowItem, file);
            }
        }
    }

    protected abstract V createHeaderView();

    protected abstract T createPresenter();

    private void handleEditFeed(DecoratedFeed feed) {
        // Runs when playback stops. If the adapter holds no feed with the same id, the screen-on
        // flag is cleared unless a voice recording is under way. Otherwise the adapter's own copy
        // goes back to playAudioFeed, which toggles its playback.
        DecoratedFeed tFeed = adapter.findFeed(feed);
        if (tFeed == null || feed == null || !TextUtils.equals(tFeed.getFeed().getId(), feed.getFeed().getId())) {
            if (!pendingAction) {
                AndroidUtils.setScreenOn(false, getHostActivity());
            }
            return;
        }
        playAudioFeed(tFeed);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The file importer is initialised here. It exists only when onCreate had a flow.
        if (popupController != null) {
            popupController.init();
        }
        // Restores the feed that an edit or reaction was aimed at before the fragment was
        // recreated.
        if (savedInstanceState != null) {
            BinderFeedVO vo = (BinderFeedVO) ParcelUtils.unwrap(savedInstanceState.getParcelable("edit_feed"));
            if (vo != null) {
                selectedFeed = vo.toBinderFeed();
            }
        }
    }

    @Override
    protected void onCreateViewLazy(Bundle savedInstanceState) {
        super.onCreateViewLazy(savedInstanceState);
        View view = getLayoutInflater().inflate(R.layout.fragment_abs_flow_details, null, false);
        rootView = view;
        setContentView2(view);
        ImePadding.applyTopInset(view.findViewById(R.id.app_bar_layout));
        ImePadding.applyBottomInset(rootView);
        // Subclasses hook in here after the root view is set, but before the list, adapter and
        // input bar exist.
        onViewsReady();
        showEmptyState();
        snackbarHolder = findViewById(R.id.snackbar_holder);
        // Scoped to the activity, so the speech state is shared with anything else that gets
        // ChatViewModel from the same activity.
        viewModel = new ViewModelProvider(requireActivity()).get(ChatViewModel.class);

        // Setup RecyclerView
        recyclerView = (ContextMenuRecyclerView) findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getHostActivity()));
        // The header holder must exist before setHeaderView is called. The footer is the
        // disabled-chat add button, which stays off until checkListHeight finds that the content
        // overflows.
        adapter = new FlowAdapter(this, this);
        summaryView = createHeaderView();
        adapter.setHasFooter(false);
        summaryView.setActivity(getHostActivity());
        adapter.setHeaderView(summaryView);
        adapter.setFooterView(createDisabledChatView());
        // adapterObserver is null when onCreate returned early, so registration is skipped in that
        // case.
        if (adapterObserver != null) {
            adapter.registerAdapterDataObserver(adapterObserver);
        }
        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Dragging hides the file selector. userScrolling is set on every scroll step and
                // cleared when the list comes to rest.
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    if (popupController != null) {
                        popupController.hide();
                    }
                } else if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    userScrolling = false;
                }
            }

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                userScrolling = true;
            }
        });
        // When the list's bottom edge moves up, as when the keyboard opens, the list scrolls to
        // the last row after 100 ms.
        recyclerView.addOnLayoutChangeListener(this::onLayoutChanged);
        recyclerView.setOnCreateContextMenuListener(contextMenuListener);
        // The bar starts with the subclass's send and attach settings and reports back through
        // this fragment's InputListener methods.
        bottomBar = ChatInputBar.newInstance().attach(requireActivity(), view, viewModel).setSendDisabled(isSendDisabled()).setAttachAllowed(isAttachAllowed()).setListener(this);
        inputBoxLayout = (LinearLayout) findViewById(R.id.layout_input_box);
        // Hidden until a flow is known; updateInputVisibility decides later.
        inputBoxLayout.setVisibility(flowData == null ? View.GONE : View.VISIBLE);
        footerDivider = findViewById(R.id.footer_divider);
        if (getHostActivity() != null) {
            // A date picker restored by the fragment manager after recreation has lost its
            // listener, so it is found by its tag and reattached.
            DatePickerDialogFragment remindDialog = (DatePickerDialogFragment) getParentFragmentManager().findFragmentByTag("REMIND_DATE_PICKER");
            if (remindDialog != null) {
                remindDialog.setOnDialogResultListener(this);
            }
        }
        editBoxLayout = (LinearLayout) findViewById(R.id.layout_edit_message_box);
        messageInput = (EmojiconAutoMentionedTextView) findViewById(R.id.et_msg_input);
        messageInput.setOnFocusChangeListener(this::onInputFocusChanged);
        messageInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Save is enabled only while the edit text has non-blank content.
                String text = s.toString().trim();
                boolean enabled = (!TextUtils.isEmpty(text));
                if (saveButton != null) {
                    saveButton.setEnabled(enabled);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        findViewById(R.id.tv_cancel).setOnClickListener(this);
        saveButton = (TextView) findViewById(R.id.tv_save);
        saveButton.setOnClickListener(this);

        if (popupController != null) {
            popupController.attach(getChildFragmentManager());
        }
        // Bound last so the presenter's first callbacks find all views in place.
        if (presenter != null) {
            presenter.bindView(this);
        }

        // Register the interface to listen the back stack changes.
        getHostActivity().getSupportFragmentManager().addOnBackStackChangedListener(backStackListener);
    }

    private void onInputFocusChanged(View v, boolean hasFocus) {
        if (getHostActivity() != null) {
            Window win = getHostActivity().getWindow();
            // Resize mode while the field has focus keeps the input above the keyboard; pan mode
            // otherwise.
            if (hasFocus) {
                win.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            } else {
                win.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
            }
        }
    }

    protected void startEditing() {
        // Opens the edit box for editingItem, which onContextMenuAction must have set. The normal
        // input is hidden, the text is prefilled with the item's display name, and the caret is
        // placed at its end. Focus and the keyboard follow 200 ms later.
        if (editingItem == null) {
            return;
        }
        final String displayName = FileUtils.getDisplayName(editingItem);
        if (editBoxLayout != null) {
            editBoxLayout.setVisibility(View.VISIBLE);
        }
        if (inputBoxLayout != null) {
            inputBoxLayout.setVisibility(View.GONE);
        }
        if (bottomBar != null) {
            bottomBar.hideInput();
        }
        updateAttachButtonVisibility();
        if (messageInput != null) {
            messageInput.setText(displayName);
            messageInput.setSelection(displayName.length());
            getHostActivity().getWindow().getDecorView().postDelayed((Runnable) this::focusInput, 200);
        }
    }

    private void scrollToLastPosition() {
        // Scrolls only when there are at least two items. With a single item (the header at
        // position 0), lastPosition is 0 and nothing happens.
        int count = recyclerView.getAdapter().getItemCount();
        int lastPosition = count - 1;
        if (lastPosition > 0) {
            recyclerView.scrollToPosition(lastPosition);
        }
    }

    private void onLayoutChanged(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        // bottom below oldBottom means the list got shorter, for example when the keyboard
        // appears.
        if (bottom < oldBottom) {
            recyclerView.postDelayed(this::scrollToLastPosition, 100L);
        }
    }

    private void focusInput() {
        if (messageInput != null) {
            messageInput.requestFocus();
            UIDeviceHelper.showKeyboard(messageInput.getContext(), messageInput);
        }
    }

    private void hideEditBox() {
        // editingItem is cleared before updateInputVisibility runs, because the input box is shown
        // only when no edit is active.
        if (messageInput != null) {
            messageInput.setText("");
        }
        if (editBoxLayout != null) {
            editBoxLayout.setVisibility(View.GONE);
        }
        editingItem = null;
        updateInputVisibility();
        InputMethodManager inputMgr = (InputMethodManager) getHostActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMgr.hideSoftInputFromWindow(getHostActivity().findViewById(android.R.id.content).getWindowToken(), 0);
    }

    @Override
    public boolean checkRecordPermission(Runnable runnable) {
        FragmentActivity activity = getHostActivity();
        if (activity == null) {
            return false;
        }
        // Returns true at once when recording is already allowed. Otherwise it asks with request
        // code 20190 and returns false, and the runnable runs later from the permission callback.
        if (PermissionHelper.hasPermissions(activity, Manifest.permission.RECORD_AUDIO)) {
            return true;
        }
        PermissionHelper.PermissionCallback callback = (requestCode) -> {
            runIfPresent(runnable, requestCode);
        };
        permissionHelper.requestByCode(activity, 20190, callback);
        return false;
    }

    private static void runIfPresent(Runnable runnable, int i) {
        // The request code is ignored; only a non-null runnable is run.
        if (runnable != null) {
            runnable.run();
        }
    }

    @Override
    public void onWebUrlPicked(String name, String url) {
        Log.i(TAG, "createUrlFile");
        // Like the other picker callbacks below, this only forwards to the presenter and is
        // dropped when there is none.
        if (presenter != null) {
            presenter.createUrlFile2(name, url);
        }
    }

    @Override
    public void onPathsPicked(Folder folder, List<String> filePathList, boolean sync) {
        Log.i(TAG, "uploadFile");
        if (presenter != null) {
            presenter.uploadFiles(folder, filePathList, sync);
        }
    }

    @Override
    public void onUrisPicked(Folder folder, List<Uri> mediaList, boolean sync) {
        if (presenter != null) {
            presenter.uploadUris(folder, mediaList, sync);
        }
    }

    @Override
    public void onPhotosPicked(List<ImageProcessor.ImageInfo> photoList) {
        Log.i(TAG, "createImageFiles");
        if (presenter != null) {
            presenter.createImages(photoList);
        }
    }

    @Override
    public void onVideoPicked(ImageProcessor.VideoInfo video) {
        Log.i(TAG, "createVideoFile");
        if (presenter != null) {
            presenter.createVideoFile3(video);
        }
    }

    @Override
    public void onLocationPicked(ImageProcessor.ImageInfo image, String title) {
        Log.i(TAG, "createGeoLocation");
        if (presenter != null) {
            presenter.createLocationFile(image, title);
        }
    }

    @Override
    public void onWebNoteCreated(String notename, String notes) {
        Log.i(TAG, "createWebNote");
        if (presenter != null) {
            presenter.createWebFile(notename, notes, 0, 0, null);
        }
    }

    @Override
    public void onBinderPagesReady(EntityNode folder, TreeEntity remoteDesktop) {
        Log.i(TAG, "createRemoteDesktopFile");
        if (presenter != null) {
            presenter.createRemoteDesktopFile(folder, remoteDesktop);
        }
    }

    @Override
    public void onDismissRequested() {
        Log.i(TAG, "createWhiteboardFile");
        if (presenter != null) {
            // The whiteboard's name is the localised Whiteboard label, an underscore and the
            // current formatted time. Its size is the screen's width and height from
            // getScreenSize.
            String fileName = ApplicationDelegate.getString2(R.string.Whiteboard) + "_"
                    + DateTextFormatter.formatNow(getHostActivity());
            int[] dimens = AndroidUtils.getScreenSize(getHostActivity().getApplication());
            presenter.createWhiteboard(dimens[0], dimens[1], fileName);
        }
    }

    @Override
    public void onAudioPlayChanged(boolean active) {
        // Passes the flag straight to presenter.completeTodo.
        Log.i(TAG, "onCompleteTodo");
        if (presenter != null) {
            presenter.completeTodo(active);
        }
    }

    @Override
    public void onRefreshComplete() {
        // Opens the app settings screen with no extra.
        AndroidUtils.openSettings(getHostActivity(), null);
    }

    @Override
    public void onRetry() {

    }

    @Override
    public void onDismiss() {
    }

    @Override
    public void onClearClick(String tag, View view) {
        // Clearing the reminder picker sets the remind date to 0.
        if ("REMIND_DATE_PICKER".equals(tag)) {
            if (presenter != null) {
                presenter.setRemindDate(0L);
            }
        }
    }

    private void onEmojiSelected(String result) {
        // A null result leaves reactions unchanged. selectedFeed is cleared either way, so a later
        // result cannot reuse it.
        if (result != null && presenter != null) {
            String reactionId = ActivityTextFormatter.toggleReaction(selectedFeed, result, true);
            presenter.updateReactions2(selectedFeed, reactionId, true);
        }
        selectedFeed = null;
    }

    @Override
    public void onReactionClicked(Feed2 feed, String emoji, boolean remove) {
        if (presenter != null) {
            // remove is inverted for the presenter, whose flag means "add": removing passes false,
            // adding passes true.
            String reactionId = ActivityTextFormatter.toggleReaction(feed, emoji, remove);
            presenter.updateReactions2(feed, reactionId, !remove);
        }
    }

    @Override
    public void onReactionLongClicked(Feed2 feed, String emoji, List<String> userVanityNames) {
        // Needs binder2 to be set, because its id is passed to the reaction user list.
        startActivity(ReactionUserListActivity.createIntent(getHostActivity(), binder2.getId2(), emoji, userVanityNames));
    }

    @Override
    public void onInputTapped() {
        if (popupController != null) {
            popupController.hide();
        }
    }

    @Override
    public void onTextSend(String text) {
        // Text made only of spaces and line breaks is dropped. Tabs are not stripped, so text of
        // only tabs is still sent.
        if (TextUtils.isEmpty(text) || TextUtils.isEmpty(text.replace(" ", "").replace("\n", ""))) {
            return;
        }
        // Set before sending so that showNewFeeds scrolls to the new message. Mentioned ids are
        // collected from the mention list and the binder's user binder.
        pendingScrollToBottom = true;
        if (presenter != null) {
            presenter.sendMessage(text, MemberListHelper.collectMentionedIds(text, mentionAdapter.getAllItems(), binder2.getUserBinder()));
        }
    }

    @Override
    public void onVoiceRecordSaved(String filePath) {
        Log.i(TAG, "onCreateAudioFeed: path={}", filePath);
        if (presenter != null) {
            // The recorded file's path goes to presenter.selectActivity.
            presenter.selectActivity(filePath);
        }
    }

    @Override
    public void onAddClicked(View anchorView) {
        // Preview mode ignores the add button; otherwise the file selector opens after the
        // two-factor check.
        if (presenter.isPreviewMode()) {
            return;
        }
        checkTwoFactor(anchorView);
    }

    @Override
    public void onCloseClicked() {
        if (popupController != null) {
            popupController.hide();
        }
    }

    @Override
    public void onSelectorShown() {
        Log.i(TAG, "onFileSelectorShown");
        if (bottomBar != null) {
            // The bar is told that the selector is open, and the footer and input are updated to
            // match.
            bottomBar.setSelectorShown(true);
        }
        setFileSelectorVisible(false);
    }

    @Override
    public void onSelectorHidden() {
        Log.i(TAG, "onFileSelectorHidden");
        if (bottomBar != null) {
            bottomBar.setSelectorShown(false);
        }
        setFileSelectorVisible(true);
    }

    private void setFileSelectorVisible(boolean visible) {
        // The argument is the reverse of the field: onSelectorShown passes false, which sets
        // fileSelectorVisible to true. While the selector is up, the footer is removed and input
        // visibility recomputed. Once it closes, the divider is updated and the footer is measured
        // again.
        this.fileSelectorVisible = !visible;
        if (visible) {
            updateAttachButtonVisibility();
            scheduleMeasure();
        } else {
            adapter.setHasFooter(false);
            updateInputVisibility();
        }
    }

    private void updateAttachButtonVisibility() {
        // Only acts when chat is disabled. The divider then shows while the selector is open or an
        // edit is under way.
        if (!BinderUtil.isChatDisabled(binder2)) {
            return;
        }
        boolean show = fileSelectorVisible || editingItem != null;
        if (footerDivider != null) {
            footerDivider.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onFilesReady(Folder folder, List<String> urls) {
        // Imported files take the same path as picked file paths, with sync off.
        onPathsPicked(folder, urls, false);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.tv_cancel) {
            hideEditBox();
        } else if (id == R.id.tv_save) {
            // Blank text does nothing and keeps the box open, and unchanged text just closes it.
            // Otherwise the edit is sent before hideEditBox runs, because hideEditBox clears the
            // field that sendEditedMessage reads.
            String text = messageInput != null ? messageInput.getText().toString() : "";
            if (!TextUtils.isEmpty(text.trim())) {
                String editing = FileUtils.getDisplayName(editingItem);
                if (messageInput != null && text.equals(editing)) {
                    hideEditBox();
                    return;
                }
                sendEditedMessage();
                hideEditBox();
            }
        }
    }

    public void handleAudioPlayback(SttState status) {
        // Speech state changes are ignored while no binder is known. Idle restores the input,
        // listening hides it, and recognising only logs.
        if (binder2 == null) {
            Log.d(TAG, "onSttStatusChanged: STT not available on this page!");
            return;
        }
        Log.d(TAG, "onSttStatusChanged: status={}", status);
        switch (status) {
            case STT_IDLE:
                onSttIdle();
                break;
            case STT_LISTENING:
                onSttListening();
                break;
            case STT_RECOGNIZING:
                onSttRecognizing();
                break;
            default:
                Log.d(TAG, "onSttStatusChanged: {} ignored!", status);
                break;
        }
    }

    protected void sendEditedMessage() {
        EditText input = messageInput;
        if (input == null) {
            return;
        }
        String content = input.getText().toString();
        if (TextUtils.isEmpty(content) || TextUtils.isEmpty(content.replace(" ", "").replace("\n", ""))) {
            return;
        }
        // Only a type 102 feed is sent as an edited comment, with mentions taken from the new
        // text. For any other type the keyboard is just hidden.
        if (this.selectedFeed != null && this.selectedFeed.getFeedType() == 102) {
            if (presenter != null) {
                presenter.sendComment(this.selectedFeed, content, null, extractMentions(content));
            }
        }
        UIDeviceHelper.hideKeyboardFromView(messageInput.getContext(), messageInput);
    }

    protected void updateInputVisibility() {
        if (inputBoxLayout != null) {
            // Chat counts as enabled when no org config is loaded. The input box shows only when
            // all of these hold: office open, write permission, flow not closed, no edit active,
            // chat enabled, and the adapter not asking to hide input. Example: a closed flow hides
            // the box even with write permission.
            boolean chatEnabled = true;
            if (MepCoreManager.getInstance().getOrgConfig() != null) {
                chatEnabled = MepCoreManager.getInstance().getOrgConfig().isChatEnabled();
            }
            int newVisibility = (!isOfficeClosed(binder2)
                    && hasPermission()
                    && !isFlowClosed()
                    && editingItem == null
                    && chatEnabled
                    && !adapter.shouldHideInput())
                    ? View.VISIBLE : View.GONE;
            inputBoxLayout.setVisibility(newVisibility);
        }
        if (bottomBar != null) {
            bottomBar.setSendDisabled(isSendDisabled());
        }
        updateAttachButtonVisibility();
    }

    protected boolean isOfficeClosed(Board board) {
        // The office counts as open when there is no binder, no office hours, or a routing channel
        // that skips the check. Otherwise it is closed when the counter read from
        // ApplicationDelegate holds 60.
        if (board == null || !board.hasOfficeHours() || MEPClientInternal.ignoreToCheckOfficeStatus((int) board.getRoutingChannel())) {
            return false;
        }
        Integer status = (Integer) ApplicationDelegate.getInstance().getUnreadCounter().get();
        int statusValue = status;
        Log.d(TAG, "isOfficeClosed: office status={}", status);
        return statusValue == 60;
    }

    protected boolean hasPermission() {
        // Write permission comes only from the presenter, so the answer is false before a
        // presenter exists.
        return presenter != null && presenter.hasWritePermission();
    }

    protected boolean canInteract() {
        return hasPermission();
    }

    /**
     * The item's feeds (its comments) are shown under it: the binder's chat is on, as
     * onFlowDataReady tells the summary and the input bar. Subclasses narrow it (canShowFeeds).
     */
    protected boolean isFeedVisible() {
        return BinderUtil.isChatEnabled(binder2);
    }

    protected boolean hasAddFileControl() {
        // A missing controller or missing settings count as allowing file adds. The presenter, the
        // controller setting and the add-button flag must all agree.
        ChatController controller = (ChatController) KeyedCache.getInstance().get(getBinderId(), "ChatController");
        boolean hasAddFile = (controller != null && controller.getSettings() != null) ? controller.getSettings().isAddFileEnabled() : true;
        Log.d(TAG, "hasAddFileControl: hasAddFile={}, mShowAddButton={}", hasAddFile, showAddButton);
        return presenter != null && presenter.canAddFile() && hasAddFile && showAddButton;
    }

    protected boolean isAttachAllowed() {
        // Default answers; subclasses override these to limit the input bar.
        return true;
    }

    protected boolean isSendDisabled() {
        return false;
    }

    private AddButtonViewHolder createDisabledChatView() {
        View chatBox = LayoutInflater.from(getContext()).inflate(R.layout.layout_flow_input_box_disable_chat, null, false);
        // The footer row reuses the disabled-chat layout and routes its add button to
        // onAddClicked.
        AddButtonViewHolder viewHolder = new AddButtonViewHolder(chatBox, false, this::onAddClicked);
        return viewHolder;
    }

    private void scheduleMeasure() {
        // Measures after the next layout pass, and only when chat is disabled and the selector is
        // closed.
        if (BinderUtil.isChatDisabled(binder2) && !fileSelectorVisible) {
            recyclerView.post(this::checkListHeight);
        }
    }

    private void checkListHeight() {
        // The footer is shown only when the list content is taller than the list. Example: a
        // scroll range of 1200 px in a 900 px list adds the footer, while 800 px removes it. The
        // input box height is only logged.
        long contentHeight = recyclerView.computeVerticalScrollRange();
        long viewHeight = recyclerView.getHeight();
        long outerViewHeight = inputBoxLayout.getHeight();
        if (contentHeight <= viewHeight) {
            adapter.setHasFooter(false);
        } else {
            adapter.setHasFooter(true);
        }
        updateInputVisibility();
        Log.d(TAG, "measure recyclerView, content height:" + contentHeight + "/viewHeight:" + viewHeight + "/outerViewHeight:" + outerViewHeight);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the keyboard hidden when the screen opens; onActivityCreated then switches the
        // window to pan mode.
        getHostActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        if (super.getArguments().containsKey("BinderFlowVO")) {
            BinderFlowVO vo = (BinderFlowVO) ParcelUtils.unwrap(super.getArguments().getParcelable("BinderFlowVO"));
            flowData = vo.toBinderFlow();
        }
        // A flow with an empty binder id (its type field) finishes the activity and returns before
        // the presenter and the observer are made.
        if (flowData != null && TextUtils.isEmpty(flowData.getType())) {
            Log.e(TAG, "finish by Activity Recreation but flow.getBinderId() is empty");
            requireActivity().finish();
            activityFinishing = true;
            return;
        }
        showHalfScreen = getArguments().getBoolean("arg_flow_show_is_half", false);
        mentionAdapter = new MentionListAdapter<>(getHostActivity(), new ArrayList<>());
        // The presenter is created before the views exist and is bound to the view later in
        // onCreateViewLazy.
        presenter = createPresenter();
        presenter.initFromFlow(flowData);
        presenter.setReadOnly(getArguments().containsKey("workflow_preview_type"));
        if (flowData != null) {
            // The file importer and the chat controller need the binder id, so they exist only
            // with a flow. The controller is looked up in KeyedCache under that id.
            popupController = new FileImportHelper(this, permissionHelper, this, this, flowData.getType());
            chatController2 = (ChatController) KeyedCache.getInstance().get(flowData.getType(), "ChatController");
            if (chatController2 != null) {
                chatSettings = chatController2.getSettings();
            }
        }

        // Each of these callbacks re-schedules the footer measurement, so the footer tracks the
        // content height as items change. The observer is created here but registered only once
        // the adapter exists in onCreateViewLazy, and it is unregistered in onDestroyView.
        adapterObserver = new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                super.onChanged();
                scheduleMeasure();
            }

            @Override
            public void onItemRangeChanged(int positionStart, int itemCount) {
                super.onItemRangeChanged(positionStart, itemCount);
                scheduleMeasure();
            }

            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                super.onItemRangeInserted(positionStart, itemCount);
                scheduleMeasure();
            }

            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                super.onItemRangeRemoved(positionStart, itemCount);
                scheduleMeasure();
            }
        };
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getHostActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (popupController != null) {
            // Activity results go only to the file importer.
            popupController.onActivityResult(requestCode, resultCode, intent);
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        // Only selectedFeed is saved; editingItem and the edit box text are not kept across
        // recreation.
        if (selectedFeed != null) {
            BinderFeedVO vo = new BinderFeedVO();
            vo.copyFrom(selectedFeed);
            outState.putParcelable("edit_feed", ParcelUtils.wrap(vo));
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public boolean handleBackPress() {
        // Back is always consumed: an open file selector is hidden, otherwise the screen closes.
        if (popupController != null && popupController.isShowing()) {
            popupController.hide();
        } else {
            onClose();
        }
        return true;
    }

    @Override
    public void onClose() {
        // The presenter is closed before the host activity is.
        if (presenter != null) {
            presenter.close();
        }
        UIDeviceHelper.closeActivity(getHostActivity());
    }

    @Override
    public void onPlaybackUpdated(DecoratedFeed feed) {
        AudioItemViewHolder viewHolder = null;
        if (recyclerView != null && adapter != null) {
            // Rebinds only the single audio row for this feed. It must be visible, hold a
            // MessageViewHolder, and its play button's tag must be this very feed object, compared
            // by identity rather than equals.
            int position = adapter.indexOf(feed);
            RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
            if (layoutManager instanceof LinearLayoutManager) {
                LinearLayoutManager llm = (LinearLayoutManager) layoutManager;
                int firstVisiblePosition = llm.findFirstVisibleItemPosition();
                int lastVisiblePosition = llm.findLastVisibleItemPosition();
                if (position >= firstVisiblePosition && position <= lastVisiblePosition) {
                    RecyclerView.ViewHolder vh = recyclerView.findViewHolderForAdapterPosition(position);
                    if (vh != null && vh instanceof MessageViewHolder) {
                        MessageViewHolder holder = (MessageViewHolder) vh;
                        viewHolder = holder.actionBinder;
                    }
                }
            }
        }
        if (viewHolder != null) {
            View icon = viewHolder.playButton;
            if (icon != null && icon.getTag() == feed) {
                viewHolder.bind(feed);
            }
        }
    }

    @Override
    public void onPlaybackStopped(DecoratedFeed feed) {
        handleEditFeed(feed);
    }

    private Unit onItemsRequested(WorkflowStep step) {
        K item = this.flowItem;
        // For a Transaction item, DocuSignUtil.handleTransaction runs with a null first argument
        // before the presenter removes the step. Returns null to the Kotlin caller.
        if (item instanceof Transaction) {
            DocuSignUtil.handleTransaction(null, (Transaction) item);
        }
        presenter.removeStep(step);
        return null;
    }

    protected Feed editingItem;

    protected void showReminderDialog(int type, WorkflowStep item) {
        // type is not read. performRemoveStep gets the workflow, the step and a callback that runs
        // onItemsRequested.
        WorkflowContract.performRemoveStep(requireContext(), getWorkflow(), item, () -> onItemsRequested(item));
    }

    protected boolean shouldShowKeyboard() {
        // False unless the argument is present.
        if (super.getArguments().containsKey("arg_flow_detail_show_keyboard")) {
            return super.getArguments().getBoolean("arg_flow_detail_show_keyboard");
        }
        return false;
    }

    /**
     * Flag to show the BaseInfoFragment or not. Default value is TRUE.
     */
    protected boolean shouldShowBaseInfo() {
        // With the key present, the stored value wins; the true default also covers a value that
        // isn't a boolean.
        if (super.getArguments().containsKey("arg_flow_show_base_info")) {
            return super.getArguments().getBoolean("arg_flow_show_base_info", true);
        }
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (presenter != null) {
            // The presenter is marked active only while the fragment is resumed.
            presenter.setActive(true);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (presenter != null) {
            presenter.setActive(false);
        }
        // Pausing stops and releases playback. ensureAudioHelper builds a new player on the next
        // play.
        if (audioHelper != null) {
            resetAudioInput();
            audioHelper.release();
            audioHelper = null;
        }
        if (bottomBar != null) {
            bottomBar.dismissPanels();
        }
    }

    @Override
    public void onDestroyView() {
        if (presenter != null) {
            // Undoes onCreateViewLazy: the presenter is destroyed with the view, and the observer
            // and the back-stack listener are removed.
            presenter.destroy();
        }
        if (adapter != null && adapterObserver != null) {
            adapter.unregisterAdapterDataObserver(adapterObserver);
        }
        if (getHostActivity() != null) {
            getHostActivity().getSupportFragmentManager().removeOnBackStackChangedListener(backStackListener);
        }
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Detaches the presenter, releases the helpers, drops the header's listener and clears the
        // feed references.
        if (presenter != null) {
            presenter.detachView();
        }

        if (popupController != null) {
            popupController.release();
            popupController = null;
        }

        if (audioHelper != null) {
            audioHelper.release();
            audioHelper = null;
        }

        if (summaryView != null) {
            summaryView.listener = null;
            summaryView = null;
        }

        if (bottomBar != null) {
            bottomBar.release();
            bottomBar = null;
        }

        editingItem = null;

        selectedFeed = null;
    }

    /** The shown object, the header holder and the binder, under the names the Kotlin subclasses use. */
    public K getBaseObject() {
        return flowItem;
    }

    /**
     * Only sets the field. Unlike showBaseObject, it neither rebinds the header nor makes a new
     * presenter.
     */
    public void setBaseObject(K baseObject) {
        this.flowItem = baseObject;
    }

    protected Activity2 getFlow() {
        return flowData;
    }

    protected androidx.fragment.app.FragmentActivity getActivity2() {
        return getActivity();
    }

    protected V getViewHolder() {
        return summaryView;
    }

    protected Board getBinder() {
        return binder2;
    }

    /** The object is a mocked (not started) flow step template rather than a real action. */
    protected boolean isBaseObjectMocked() {
        return flowItem instanceof Transaction && ((Transaction) flowItem).isTemplate();
    }

    protected boolean hasWritePermission() {
        return hasPermission();
    }

    /** Busy: the input bar can't send until hideLoading. */
    public void showLoading() {
        if (bottomBar != null) {
            bottomBar.setSendDisabled(true);
        }
    }

    protected Feed2 getFlowItem() {
        // The flow's own feed, or null before a flow is known.
        return flowData == null ? null : flowData.getFeed();
    }

    private void onContextMenuAction(MenuItem item) {
        // editingItem is set from the tapped feed for every menu id, and cleared again by the ids
        // that don't go on to use it. Ids: 1001 edit, 1002 delete, 1003 copy, 1039 react, 1040 AI
        // assistant. Others, including 1017 to 1022 added for types 260 and 605, go to
        // handleExtraMenu.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        DecoratedFeed decoFeed = adapter != null ? adapter.getItemAt(info.position) : null;
        if (decoFeed == null) {
            return;
        }
        editingItem = ActivityTextFormatter.getTargetFolder(decoFeed.getFeed());
        int itemId = item.getItemId();
        switch (itemId) {
            case 1001:
                if (editingItem != null) {
                    selectedFeed = decoFeed.getFeed();
                    pendingMode = MODE_SIMPLE;
                    startEditing();
                }
                break;
            case 1002:
                // With the confirm flag on, deletion waits for the dialog and runs through
                // onDialogDismissed. editingItem must still be set at that point for deleteFeed to
                // act.
                if (FeatureFlags.getInstance().isEnabled(R.bool.enable_show_delete_message)) {
                    confirmDeleteMessage(decoFeed.getFeed());
                } else {
                    deleteFeed(decoFeed.getFeed());
                }
                break;
            case 1003:
                if (editingItem != null) {
                    // Copies the item's alternate name, then clears editingItem because nothing
                    // follows up on it.
                    String text = FileUtils.getAlternateName(editingItem);
                    ClipboardUtil.copyText(getHostActivity(), text);
                    editingItem = null;
                }
                break;
            case 1039:
                editingItem = null;
                onNewReaction(decoFeed.getFeed());
                break;
            case 1040:
                copyFeedText(decoFeed);
                break;
            default:
                editingItem = null;
                handleExtraMenu(item, decoFeed);
                break;
        }
    }

    protected void confirmDeleteMessage(Feed2 feed) {
        if (feed == null) {
            return;
        }
        // The feed's object id and item id travel in the dialog's extras, and onDialogDismissed
        // rebuilds a Feed2 from them.
        AlertDialogFragment.AlertDialogBuilder builder = new AlertDialogFragment.AlertDialogBuilder(getHostActivity());
        String title = ApplicationDelegate.getString2(R.string.Delete_Message);
        String content = ApplicationDelegate.getString2(R.string.Delete_this_message);
        builder.setTitle(title);
        builder.setMessage(content);
        builder.setPositiveButton(R.string.Delete, this);
        builder.setNegativeButton(R.string.Cancel, this);
        Bundle args = new Bundle();
        args.putString("objectId", feed.getObjectId());
        args.putString("itemId", feed.getId());
        builder.setExtras(args);
        super.showDialog(builder.build(), "delete_chat_reply_dlg");
    }

    protected void deleteFeed(Feed2 feed) {
        // Deletes only while a context-menu target is set, and clears editingItem afterwards.
        if (editingItem != null && presenter != null) {
            presenter.deleteComment2(feed);
            editingItem = null;
        }
    }

    protected void handleExtraMenu(MenuItem item, DecoratedFeed decoFeed) {
    }

    protected void onDeleteBaseObjectConfirmed() {
    }

    public MentionListAdapter getMentionAdapter() {
        return mentionAdapter;
    }

    @Override
    public void onDialogDismissed(AlertDialogFragment dialog) {
        super.onDialogDismissed(dialog);
        // Acts by tag. The delete-reply dialog deletes a Feed2 rebuilt from its extras, and
        // "delete_base_obj_dlg" hands off to onDeleteBaseObjectConfirmed.
        String tag = dialog.getTag();
        if ("delete_chat_reply_dlg".equals(tag)) {
            if (presenter != null) {
                BaseBundle arguments = dialog.getArguments();
                String objectId = arguments.getString("objectId");
                String itemId = arguments.getString("itemId");
                Feed2 feed = new Feed2();
                feed.setObjectId(objectId);
                feed.setItemId(itemId);
                deleteFeed(feed);
            }
        } else if ("delete_base_obj_dlg".equals(tag)) {
            onDeleteBaseObjectConfirmed();
        }
    }

    public void openUserProfile(BoardUserGroup member) {
        // No profile opens for a null member, the current user, a deactivated member, or when the
        // profile page flag is off.
        if (member == null || member.isMyself() || member.isDeactivated()) {
            return;
        }
        if (!FeatureFlags.getInstance().isEnabled(R.bool.enable_user_profile_page)) {
            return;
        }
        FragmentActivity activity = getHostActivity();
        if (activity == null) {
            return;
        }
        startActivity(ProfileDetailsActivity.createIntent(activity, member, true, true));
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Only group 18 is this fragment's feed menu; super still runs for every item.
        if (item.getGroupId() == 18) {
            onContextMenuAction(item);
        }
        return super.onContextItemSelected(item);
    }

    protected boolean shouldShowToolbar() {
        return getArguments() == null || getArguments().getBoolean("show_toolbar", true);
    }

    protected String getBinderId() {
        EntityBase binder = binder2;
        // Returns an empty string when no binder is set.
        return binder == null ? "" : binder.getObjectId();
    }

    protected int getUnreadCount() {
        // Builds a Board from the item's object id and reads its workflow's unread count. Returns
        // 0 when there is no item or no workflow.
        if (flowItem != null) {
            Board board = new Board();
            board.setObjectId(flowItem.getObjectId());
            Workflow workflow = board.getWorkflow();
            if (workflow != null) {
                return workflow.getUnreadCount();
            }
        }
        return 0;
    }

    protected Workflow getWorkflow() {
        // Prefers binder2, then a Board built from the item's object id. Returns null when there
        // is neither.
        if (binder2 != null) {
            return binder2.getWorkflow();
        }
        if (flowItem != null) {
            return new Board(flowItem.getObjectId()).getWorkflow();
        }
        return null;
    }

    public boolean isFlowClosed() {
        return flowItem != null && flowItem.isClosed();
    }

    protected boolean isAdminOrOwner() {
        // Both branches answer from the owner flag of the current user's membership. With no
        // binder2, flowItem must be set.
        return binder2 == null ? new Board(this.flowItem.getObjectId()).getMyMember().isOwner() : binder2.getMyMember().isOwner();
    }

    protected boolean isMessageEditable() {
        BoardUserGroup ui = (binder2 == null ? new Board(this.flowItem.getObjectId()) : binder2).getMyMember();
        // The user must be both owner and editor.
        return ui.isOwner() && ui.isEditor();
    }

    protected abstract void onCreateFeedContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo);

    private void copyFeedText(DecoratedFeed decoFeed) {
        // Reads editingItem, which onContextMenuAction set, and opens the AI assistant with that
        // text and the feed's board as workspace JSON.
        String text = FileUtils.getAlternateName(editingItem);
        AndroidUtils.launchAiAssistant(getHostActivity(), AIAssistantJson.toWorkspaceJson(decoFeed.getFeed().getBoard()), text, true);
    }

    private View.OnCreateContextMenuListener contextMenuListener = new View.OnCreateContextMenuListener() {
        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            // Position 0 is the header row, and the subclass builds its menu. Any open edit box is
            // closed before a feed menu is built.
            if (menuInfo == null) {
                return;
            }
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
            int position = info.position;
            if (position == 0) {
                onCreateFeedContextMenu(menu, v, menuInfo);
                return;
            }
            DecoratedFeed decoFeed = adapter != null ? adapter.getItemAt(position) : null;
            if (decoFeed == null) {
                return;
            }

            hideEditBox();

            Feed2 feed = decoFeed.getFeed();
            // Whether Edit and Delete are offered depends on the feed's age compared with the time
            // limits in chatSettings.
            boolean editable = ActivityTextFormatter.isWithinTimeWindow(feed, BinderUtil.getEditTimeLimit(chatSettings));
            boolean deletable = ActivityTextFormatter.isWithinTimeWindow(feed, BinderUtil.getDeleteTimeLimit(chatSettings));
            ActivityTextFormatter.isWithinTimeWindow(feed, BinderUtil.getFinishTimeLimit(chatSettings));
            int type = feed.getFeedType();
            boolean canInteract = true;
            // For type 102, Copy is offered when the target isn't starred and copying is allowed.
            // Edit and Delete need write permission plus either a restricted feed or
            // owner-and-editor rights. Edit also needs an unstarred target, the edit window and a
            // restricted feed. Delete also needs the feature flag and the delete window. Add
            // Reaction appears when canInviteToChannel allows it.
            if (type == 102) {
                if (!FileUtils.isStarred(ActivityTextFormatter.getTargetFolder(feed)) && canCopy()) {
                    menu.add(18, 1003, 1, getString(R.string.Copy));
                }
                if ((decoFeed.isRestricted() || isMessageEditable()) && hasPermission()) {
                    if (!FileUtils.isStarred(ActivityTextFormatter.getTargetFolder(feed)) && editable && decoFeed.isRestricted()) {
                        menu.add(18, 1001, 2, getString(R.string.Edit));
                    }
                    if (FeatureFlags.getInstance().isEnabled(R.bool.enable_delete_binder_content) && deletable) {
                        menu.add(18, 1002, 5, getString(R.string.Delete));
                    }
                }
                if (BinderUtil.canInviteToChannel(feed.getBinder())) {
                    menu.add(18, 1039, 3, getString(R.string.Add_Reaction));
                }
            } else if (type == 606) {
                TodoEntity task = feed.getTodo();
                if (feed.getTodoReference().isDeleted() || task == null || task.isCompleted()) {
                    canInteract = false;
                }
                if (canInteract) {
                    if (presenter.showReconnectingIfNeeded()) {
                        presenter.isOwnerOrAdmin();
                    } else {
                        hasPermission();
                    }
                }
                if (BinderUtil.canInviteToChannel(feed.getBinder()) && canInteract) {
                    menu.add(18, 1039, 0, getString(R.string.Add_Reaction));
                }
            } else if (type == 1206) {
                boolean shouldShowTaskMenu = !feed.getSignatureReference().isDeleted();
                if (shouldShowTaskMenu) {
                    if (presenter.showReconnectingIfNeeded()) {
                        presenter.isOwnerOrAdmin();
                    } else {
                        hasPermission();
                    }
                }
                if (BinderUtil.canInviteToChannel(feed.getBinder()) && shouldShowTaskMenu) {
                    menu.add(18, 1039, 0, getString(R.string.Add_Reaction));
                }
            } else if (type == 1231) {
                boolean shouldShowTaskMenu = !feed.getTransactionReference().isDeleted();
                if (shouldShowTaskMenu) {
                    if (presenter.showReconnectingIfNeeded()) {
                        presenter.isOwnerOrAdmin();
                    } else {
                        hasPermission();
                    }
                }
                if (BinderUtil.canInviteToChannel(feed.getBinder()) && shouldShowTaskMenu) {
                    menu.add(18, 1039, 0, getString(R.string.Add_Reaction));
                }
            } else if (type == 260) {
                // Types 260 and 605 follow the type 102 rules with their own ids, and get a menu
                // only when the feed isn't empty or closed.
                if (!decoFeed.isEmptyOrClosed()) {
                    if (!FileUtils.isStarred(ActivityTextFormatter.getTargetFolder(feed)) && canCopy()) {
                        menu.add(18, 1017, 1, getString(R.string.Copy));
                    }
                    if ((decoFeed.isRestricted() || isMessageEditable()) && hasPermission()) {
                        if (!FileUtils.isStarred(ActivityTextFormatter.getTargetFolder(feed)) && editable && decoFeed.isRestricted()) {
                            menu.add(18, 1018, 2, getString(R.string.Edit));
                        }
                        if (FeatureFlags.getInstance().isEnabled(R.bool.enable_delete_binder_content) && deletable) {
                            menu.add(18, 1019, 5, getString(R.string.Delete));
                        }
                    }
                    if (BinderUtil.canInviteToChannel(feed.getBinder())) {
                        menu.add(18, 1039, 3, getString(R.string.Add_Reaction));
                    }
                }
            } else if (type == 605 && !decoFeed.isEmptyOrClosed()) {
                if (!FileUtils.isStarred(ActivityTextFormatter.getTargetFolder(feed)) && canCopy()) {
                    menu.add(18, 1020, 1, getString(R.string.Copy));
                }
                if ((decoFeed.isRestricted() || isMessageEditable()) && hasPermission()) {
                    if (!FileUtils.isStarred(ActivityTextFormatter.getTargetFolder(feed)) && editable && decoFeed.isRestricted()) {
                        menu.add(18, 1021, 2, getString(R.string.Edit));
                    }
                    if (FeatureFlags.getInstance().isEnabled(R.bool.enable_delete_binder_content) && deletable) {
                        menu.add(18, 1022, 5, getString(R.string.Delete));
                    }
                }
                if (BinderUtil.canInviteToChannel(feed.getBinder())) {
                    menu.add(18, 1039, 3, getString(R.string.Add_Reaction));
                }
            }
        }
    };

    protected boolean canCopy() {
        // With no chat settings, copying is allowed.
        ChatFeed settings = chatSettings;
        return settings == null || settings.isCopyEnabled();
    }

    public List<String> extractMentions(String content) {
        // Needs binder2 to be set.
        return MemberListHelper.collectMentionedIds(content, mentionAdapter.getAllItems(), binder2.getUserBinder());
    }

    private void onSttIdle() {
        Log.d(TAG, "handleSttIdle: ");
        // Idle puts the normal input back, subject to updateInputVisibility.
        updateInputVisibility();
        if (bottomBar != null) {
            bottomBar.showIdleState();
        }
    }

    private void onSttListening() {
        Log.d(TAG, "handleSttListening: ");
        if (inputBoxLayout != null) {
            inputBoxLayout.setVisibility(View.GONE);
        }
        if (bottomBar != null) {
            bottomBar.showListeningState();
        }
    }

    private void onSttRecognizing() {
        Log.d(TAG, "handleSttRecognizing: ");
    }

    protected void playAudioFeed(DecoratedFeed feed) {
        // The player is created on first use, and again after onPause has released it.
        if (audioHelper == null) {
            ensureAudioHelper();
        }
        if (audioHelper != null) {
            audioHelper.togglePlay(feed);
        }
    }

    private void ensureAudioHelper() {
        if (audioHelper == null) {
            audioHelper = new AudioPlaybackManager(this);
        }
    }

    public void resetAudioInput() {
        if (audioHelper != null) {
            audioHelper.pause();
        }
        // Pauses playback and clears the keep-screen-on flag, except on Android 8.0 (API 26),
        // where the flag is left as it is.
        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
            AndroidUtils.setScreenOn(false, getHostActivity());
        }
    }

    private void checkTwoFactor(View anchorView) {
        // With a verifier, the selector opens only on a true result, and errors are only logged.
        // Without a verifier it opens at once. binder2 must be set.
        ChatController controller = (ChatController) KeyedCache.getInstance().get(binder2.getObjectId(), "ChatController");

        if (controller != null && controller.getVerifier() != null) {
            controller.getVerifier().verify(anchorView, new Callback<Boolean>() {
                @Override
                public void onSuccess(Boolean result) {
                    Log.i(TAG, "AbsFlowDetailsFragment check2FA: onCompleted() called with: result = {}", result);
                    if (result) {
                        if (popupController != null) {
                            popupController.show(getChildFragmentManager());
                        }
                    }
                }

                @Override
                public void onError(int errorCode, String errorMsg) {
                    Log.e(TAG, "AbsFlowDetailsFragment check2FA: onError() called with: errorCode = {}, errorMsg = {}", errorCode, errorMsg);
                }
            });
        } else {
            Log.i(TAG, "AbsFlowDetailsFragment check2FA: No 2FA required");
            if (popupController != null) {
                popupController.show(getChildFragmentManager());
            }
        }
    }

    protected boolean canForwardMessage() {
        // Without a binder, forwarding is allowed.
        if (binder2 != null) {
            return (new ContentPermissions(binder2, presenter.showReconnectingIfNeeded())).canCopy();
        }
        Log.w(TAG, "canForwardMessage: invalid binder object!");
        return true;
    }

    @Override
    public void onVoiceRecordReady(String activityId, long sessionId) {
        pendingScrollToBottom = true;
        if (presenter != null) {
            // Passes the recording to presenter.updateComment2 with the localised Audio label.
            presenter.updateComment2(activityId, sessionId, getHostActivity().getString(R.string.Audio));
        }
    }

    @Override
    public void onVoiceStarted() {
        // Starting a recording marks pendingAction, broadcasts the state and stops any playback.
        pendingAction = true;
        postChatInputEvent(true);
        resetAudioInput();
    }

    @Override
    public void onVoiceCancelled() {
        pendingAction = false;
        postChatInputEvent(false);
    }

    @Override
    public void onVoiceTouchReleased() {
        postChatInputEvent(false);
    }

    @Override
    public void onVoiceStopped() {
        Log.w(TAG, "The operation not supported!");
    }

    @Override
    public void onAddButtonVisibility(String feedId, boolean visible) {
        // Showing the button recomputes input visibility; hiding it re-enables send.
        showAddButton = visible;
        if (showAddButton) {
            updateInputVisibility();
        } else {
            if (bottomBar != null) {
                bottomBar.setSendDisabled(false);
            }
        }
    }

    @Override
    public void setLoadingVisible(boolean chatEnabled) {
        // Despite the method name, this refreshes the input and the header for chat being on or
        // off, and closes any edit when chat is off.
        showEmptyState();
        updateInputVisibility();
        if (summaryView != null) {
            summaryView.setChatEnabled(chatEnabled);
        }
        if (!chatEnabled) {
            hideEditBox();
        }
    }

    /** Files picked from another binder are copied into this one. */
    @Override
    public void onPagesFromBinder(String binderId, List<File2> pages) {
        showAddedItems(binderId, pages);
    }

    /** This screen has no pull-to-refresh: the list follows the presenter's feed callbacks. */
    @Override
    public void setRefreshing(boolean show) {
    }

    /** The item's conversation as a whole: replaces the list. */
    @Override
    public void showFeedItems(List<Feed2> items) {
        appendFeeds(items);
    }

    @Override
    public void showPinMessage(boolean added) {
        // Shows a bookmark added or removed snackbar when the root view exists, then refreshes the
        // options menu.
        View root = this.rootView;
        if (root != null) {
            SnackbarUtils.show(root, added ? R.string.Bookmark_added : R.string.Bookmark_removed, 0);
        } else {
            Log.w(TAG, "showPinMessage: root view is invalid!");
        }
        if (getHostActivity() != null) {
            getHostActivity().invalidateOptionsMenu();
        }
    }

    private void showFeedsAndRefreshMentions() {
        // The mention list is refilled from the presenter. Unless mentions are disabled, it is
        // then wired to both the bar and the input: a mention query filters it, and a cancelled
        // mention refetches member details.
        if (mentionAdapter != null && presenter != null) {
            mentionAdapter.setItems(presenter.getMentionSource());
        }
        if (presenter == null || !presenter.isMentionDisabled()) {
            if (bottomBar != null) {
                bottomBar.setMentionAdapter(mentionAdapter);
            }
            AutoCompleteTextView input = messageInput;
            if (input != null) {
                input.setAdapter(mentionAdapter);
                messageInput.setOnAutoMentionedListener(new EmojiconAutoMentionedTextView.OnAutoMentionedListener() {
                    @Override
                    public void onMentionQuery(CharSequence sequence) {
                        if (mentionAdapter != null) {
                            mentionAdapter.filter(sequence.toString());
                        }
                    }

                    @Override
                    public void onMentionCancelled() {
                        if (mentionAdapter != null) {
                            MemberListHelper.fetchMemberDetails(mentionAdapter);
                        }
                    }
                });
            }
        }
    }

    protected void onViewsReady() {
    }

    private boolean userScrolling;

    /**
     * Scrolls to count − 1, the last adapter position.
     */
    private void scrollToEnd() {
        recyclerView.scrollToPosition(adapter.getItemCount() - 1);
    }

    public Snackbar showReminderSent() {
        // Falls back to the activity's content view when there is no snackbar holder. The snackbar
        // is returned so the caller can keep or dismiss it.
        final View holderView = requireActivity().findViewById(R.id.snackbar_holder);
        View hostView = (holderView == null) ? requireActivity().findViewById(android.R.id.content) : holderView;
        final Snackbar snackbar = SnackbarUtils.make(requireContext(),
                hostView,
                ApplicationDelegate.getString2(R.string.Reminder_sent_successfully),
                0,
                false
        );
        snackbar.show();
        return snackbar;
    }

    public Snackbar showSendingReminder() {
        // Same steps as showReminderSent, with the sending message and the last flag set to true.
        final View holderView = requireActivity().findViewById(R.id.snackbar_holder);
        View hostView = (holderView == null) ? requireActivity().findViewById(android.R.id.content) : holderView;
        final Snackbar snackbar = SnackbarUtils.make(requireContext(),
                hostView,
                ApplicationDelegate.getString2(R.string.Sending_Reminder),
                0,
                true
        );
        snackbar.show();
        return snackbar;
    }

    /**
     * The header holder from createHeaderView, cleared in onDestroy.
     */
    protected V summaryView;
    protected ChatInputBar bottomBar;

    protected LinearLayout editBoxLayout, inputBoxLayout;

    protected EmojiconAutoMentionedTextView messageInput;

    protected TextView saveButton;

    private ChatViewModel viewModel;

    protected MaterialToolbar toolbar;

    private View snackbarHolder;

    private PingUserAlertsManager contactPicker;

    /**
     * True while the file selector is shown; setFileSelectorVisible keeps it.
     */
    private boolean fileSelectorVisible = false;

    private View footerDivider;

    /**
     * Created lazily, and released in onPause and onDestroy.
     */
    private AudioPlaybackManager audioHelper;

    @Override
    public void onNewReaction(Feed2 feed) {
        Log.d(TAG, "openEmojiPicker: ");
        // Remembers the feed so that onEmojiSelected knows where the picked emoji goes.
        this.selectedFeed = feed;
        attachmentLauncher.launch(null);
    }
}
