/*
 * Shows the message and attachment feed of one binder and lets the user reply with typed or
 * dictated text, attach files, photos and video, edit or delete messages, and change the request's
 * status. User actions go to a presenter created in onCreate, which reports back through the view
 * contract methods such as showFiles, showStatus and showMarkedCompleted. The binderStatus field
 * (10 and 20 open, 30 reopenable, 40 final) decides the options menu label, whether the input area
 * shows, and whether the context menu offers edits. onCreate builds the presenter, attachment
 * helper and chat controller from the arguments. onViewCreated wires the list, the speech view
 * model and the widgets, then attaches the presenter, and onDestroy releases all three.
 */
package app.sr.create;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.Selection;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;
import com.belrazo.binder.ui.chat.ChatViewModel;
import com.belrazo.binder.ui.chat.SttEditingDialog;
import com.belrazo.binder.ui.chat.SttEditingViewModel;
import com.belrazo.binder.ui.chat.SttState;
import com.belrazo.binder.ui.chat.STTViewHelper;
import com.belrazo.binder.ui.common.BadgeColors;
import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.UIDeviceHelper;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.binder.ui.widget.ActionButtonView;
import com.belrazo.binder.ui.widget.EmojiconAutoMentionedTextView;
import com.belrazo.mepsdk.R;
import com.belrazo.util.Log;

import app.model.BinderPage;
import app.model.BinderPositionComment;
import app.model.EntityBase;
import app.model.Feed;
import app.model.Feed2;
import app.model.File2;
import app.model.Folder;
import app.model.UserBinder;

import app.chatdata.Resource;

import app.image.ActivityTextFormatter;
import app.image.BinderUtil;
import app.image.ContentPermissions;
import app.image.FileUtils;
import app.image.FileUtils2;
import app.image.ImePadding;
import app.image.SnackbarUtils;

import app.media3.ImageProcessor;

import app.mvp.MxPresenterFragment;

import app.chat.Chat;
import app.chat.ChatController;

import app.chat.ChatFeed;

import dialog.AlertDialogBuilder;

import parcel.ParcelHelper;

import app.core2.ApplicationDelegate;

import app.collab.MepCoreManager;

import meet.config.MeetFeatureConfig;

import permission.PermissionHelper;

import kotlin.Unit;

import java.util.List;

/**
 * Acts as the view for the presenter and as the listener for input text, button clicks, attachment
 * selection, selector visibility and feed item taps, so most public methods here are callbacks
 * from those sources.
 */
public class SrDetailFragment extends MxPresenterFragment<BraneViaView> implements BraneViaViewContract, TextWatcher, View.OnClickListener, ShareFileHelper.FileSelectionListener, ShareFileHelper.SelectorVisibilityListener, SrFeedAdapter.SrFeedListener {
    public static final String TAG = "N";
    private UserBinder binder;
    private SrFeedAdapter adapter;
    private RecyclerView recyclerView;
    private RelativeLayout inputLayout;
    private MaterialButton expandButton;
    private AppCompatTextView cancelButton;
    private AppCompatTextView saveButton;
    private EmojiconAutoMentionedTextView inputText;
    private EmojiconAutoMentionedTextView editMsgText;
    private MaterialButton sendButton;
    private MaterialButton addButton;
    private Button sttButton;
    /**
     * Obtained from the activity's ViewModelProvider, so it is shared at activity scope rather
     * than tied to this fragment's view.
     */
    private ChatViewModel sttViewModel;
    private View sendTextLayout;
    /**
     * Built in initViews from the already obtained sttViewModel; startStt shows it and
     * startEditing cancels it.
     */
    private STTViewHelper sttHelper;
    private LinearLayout inputBox;
    private LinearLayout editMessageBox;
    private LinearLayout chatButtonsLayout;
    private ShareFileHelper attachmentHelper;
    /**
     * Starts as the inflated layout, then initViews replaces it with the root_layout child;
     * snackbars are shown on whichever is current.
     */
    private View rootView;
    private ChatController sttController;
    private TextView closeText;
    private View closeLine;
    /**
     * Non-null only while a message is being edited; it hides the add button and is the target of
     * the save button.
     */
    private Feed2 editingItem;
    /**
     * Status code read from the binder in onCreate and then overwritten by showStatus and
     * showMarkedCompleted.
     */
    private long binderStatus;

    /**
     * Null check covers calls from onTextChanged that can arrive before initViews has assigned the
     * button.
     */
    private void updateAddButton() {
        if (addButton != null)
            addButton.setVisibility(canShowAddButton() ? View.VISIBLE : View.GONE);
    }

    /**
     * The add button is hidden when file adding is off, while editing, or once the input holds
     * text. It counts as showable when inputText is still null, before the views exist.
     */
    private boolean canShowAddButton() {
        if (!MeetFeatureConfig.canAddFile() || editingItem != null)
            return false;
        return inputText == null || TextUtils.isEmpty(inputText.getText());
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The arguments must hold a "UserBinderVO" parcelable; binder is only assigned when
        // unwrapping yields a value.
        UserBinderVO vo = ParcelHelper.unwrap(getArguments().getParcelable("UserBinderVO"));
        if (vo != null)
            this.binder = vo.toUserBinder();
        binderStatus = binder.getAcdSrStatus();

        // The presenter gets the binder now but is attached to this view only in onViewCreated,
        // after the widgets exist.
        BraneViaView braneViaView = new BinderFeedPresenter();
        braneViaView.setData(binder);
        this.presenter = braneViaView;

        // This fragment is passed as the host and as both listeners, so file picks and selector
        // show or hide events come back to the callbacks below.
        attachmentHelper = new ShareFileHelper(this, permissionHelper, this, this);
        attachmentHelper.setBinderId(binder.getBoardId());

        // The chat controller must exist before loadItems, which hands it a feed presenter only
        // when it is non-null.
        Chat chat = new Chat(binder);
        sttController = new ChatController(chat);

        loadItems();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Kept so onViewCreated can apply the bottom inset to the whole inflated layout before
        // initViews narrows rootView to root_layout.
        rootView = inflater.inflate(R.layout.fragment_sr_detail, container, false);

        return rootView;
    }

    private void initViews(View view) {
        rootView = view.findViewById(R.id.root_layout);
        // Needs sttViewModel, which onViewCreated sets before calling initViews.
        sttHelper = new STTViewHelper(requireContext(), view, sttViewModel, getViewLifecycleOwner());

        sttButton = view.findViewById(R.id.btn_stt);
        sttButton.setOnClickListener(this::onSttIconClick);
        sttButton.setVisibility(BinderUtil.isSttEnabled() ? View.VISIBLE : View.GONE);
        View iv_voice = view.findViewById(R.id.iv_voice);
        iv_voice.setVisibility(View.GONE);

        chatButtonsLayout = view.findViewById(R.id.layout_chat_buttons);
        inputBox = view.findViewById(R.id.layout_input_box);
        inputText = view.findViewById(R.id.et_input);
        // Input is hidden for users without chat, but its text watcher is still added below.
        if (!MepCoreManager.getInstance().getUserManager().getCurrentUser().isChatEnabled())
            inputText.setVisibility(View.GONE);
        inputText.addTextChangedListener(this);

        sendButton = view.findViewById(R.id.btn_send);
        sendButton.setVisibility(View.VISIBLE);
        sendButton.setOnClickListener(this);
        sendTextLayout = view.findViewById(R.id.layout_send_text);

        addButton = view.findViewById(R.id.iv_addbutton);
        addButton.setOnClickListener(this);

        editMessageBox = view.findViewById(R.id.layout_edit_message_box);
        editMsgText = view.findViewById(R.id.et_msg_input);
        // Keeps the save button in step with the edit field. A text of only spaces trims to empty
        // and disables save.
        editMsgText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (saveButton != null) {
                    saveButton.setEnabled(!TextUtils.isEmpty(s.toString().trim()));
                }
            }
        });

        expandButton = view.findViewById(R.id.btn_expand_content);
        expandButton.setOnClickListener(this::openCommentEditor);

        cancelButton = view.findViewById(R.id.tv_cancel);
        saveButton = view.findViewById(R.id.tv_save);
        saveButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);

        closeText = view.findViewById(R.id.agent_close);
        inputLayout = view.findViewById(R.id.input_layout);
        closeLine = view.findViewById(R.id.agent_close_line);
        // Applies the status, add button and send button state now that the views exist; the
        // earlier calls skipped them through their null checks.
        updateInputState();
        updateAddButton();
        updateSendEnabled();
    }

    private static void runIfNotNull(Runnable action, int requestCode) {
        if (action != null)
            action.run();
    }

    /**
     * Asks for RECORD_AUDIO with request code 20190 and runs the action from the permission
     * callback. The returned flag only tells whether the permission was held when this method
     * returned.
     */
    private boolean requestAudioPermission(Runnable action) {
        FragmentActivity activity = getActivity();
        if (activity == null)
            return false;

        PermissionHelper.PermissionCallback callback = gr -> runIfNotNull(action, gr);

        permissionHelper.requestIfNeeded(activity, new String[]{Manifest.permission.RECORD_AUDIO}, 20190, callback);
        return PermissionHelper.hasPermissions(activity, Manifest.permission.RECORD_AUDIO);
    }

    private void onInputChangedUi() {
        updateExpandButton();
    }

    /**
     * The expand button appears once the input wraps to four or more lines and disappears below
     * that.
     */
    private void updateExpandButton() {
        if (inputText.getLineCount() >= 4) {
            expandButton.setVisibility(View.VISIBLE);
        } else {
            expandButton.setVisibility(View.GONE);
        }
    }

    /**
     * Empty text disables send. Spaces still enable it, and onClick rejects them later by
     * trimming.
     */
    private void updateSendEnabled() {
        boolean enabled = !TextUtils.isEmpty(inputText.getText());
        if (sendButton != null)
            sendButton.setEnabled(enabled);
    }

    private void onSttIconClick(View v) {
        performSttIconClick(v);
    }

    /**
     * Home finishes the activity. The submit item reopens a status 30 request straight away with
     * status 10; any other shown status asks for confirmation before completing. Both paths still
     * return the superclass result.
     */
    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            getActivity().finish();
        } else if (itemId == R.id.menu_item_sr_submit) {
            if (presenter != null) {
                // 30: closed but can be reopened
                if (binderStatus == 30L) {
                    ((BraneViaView) presenter).updateStatus(10);
                } else {
                    new AlertDialogBuilder(getContext())
                            .setTitle(ApplicationDelegate.getString2(R.string.Mark_as_complete))
                            .setMessage(ApplicationDelegate.getString2(R.string.You_are_unable_to_reopen_it_once_marked_as_complete_Are_you_sure_you_want_to_continue))
                            .setNegativeButton(ApplicationDelegate.getString2(R.string.Cancel), null)
                            .setPositiveButton(ApplicationDelegate.getString2(R.string.Complete),
                                    (DialogInterface.OnClickListener) (dialogInterface, i) -> confirmComplete(dialogInterface, i)).show();
                }
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Hides the keyboard and the file selector before asking the presenter for status 40, which
     * cannot be reopened.
     */
    private void confirmComplete(DialogInterface dialog, int which) {
        UIDeviceHelper.hideSoftKeyboard(getActivity());
        attachmentHelper.dismissSelector();
        presenter.updateStatus(40);
    }

    /**
     * Rebuilt whenever showStatus invalidates the menu. Status 10 or 20 shows Complete, any other
     * status shows Reopen, and status 40 hides the item. A custom action view does not fire item
     * selection by itself, so its click is routed into onOptionsItemSelected.
     */
    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_create_sr_submit, menu);
        MenuItem item = menu.findItem(R.id.menu_item_sr_submit);
        ActionButtonView buttonView = new ActionButtonView(requireContext());
        if (binderStatus == 20L || binderStatus == 10L) {
            buttonView.setText(getString(R.string.Complete));
        } else {
            buttonView.setText(getString(R.string.Reopen));
        }
        buttonView.setOnClickListener(v -> onSubmitMenuClick(item, v));
        item.setActionView(buttonView);
        item.setVisible(binderStatus != 40L);
    }

    private void onSubmitMenuClick(MenuItem item, View v) {
        onOptionsItemSelected(item);
    }

    private void focusEditText() {
        editMsgText.requestFocus();
        UIDeviceHelper.showSoftKeyboard(editMsgText.getContext(), editMsgText);
    }

    /**
     * Order matters here. sttViewModel must be set before initViews builds STTViewHelper, and
     * attachView runs after initViews so the presenter's first callbacks find the views in place.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ImePadding.applyTopInset(view.findViewById(R.id.app_bar_layout));
        // At this point rootView is still the inflated layout from onCreateView, so the inset goes
        // to the whole screen.
        ImePadding.applyBottomInset(rootView);
        sttViewModel = new ViewModelProvider(requireActivity()).get(ChatViewModel.class);
        sttViewModel.getResultLiveData().observe(getViewLifecycleOwner(), this::onSttResult);
        sttViewModel.getSttStateLiveData().observe(getViewLifecycleOwner(), this::handleSttStatus);
        Toolbar appBar = view.findViewById(R.id.toolbar);
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        if (activity != null) {
            activity.setSupportActionBar(appBar);
            ActionBar actionBar = activity.getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                setHasOptionsMenu(true);
            }
        }

        recyclerView = view.findViewById(R.id.sr_feed_recyclerview);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        // Stacking from the end keeps a short feed pinned to the bottom, next to the input box.
        layoutManager.setStackFromEnd(true);
        layoutManager.setSmoothScrollbarEnabled(true);
        recyclerView.setHasFixedSize(true);
        recyclerView.setNestedScrollingEnabled(false);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new SrFeedAdapter();
        adapter.setBinder(binder);
        // Falls back to the first entry of BadgeColors.COLORS when the argument "type_badge_color"
        // is missing.
        adapter.setTypeColor(getBadgeColor());
        adapter.setOwnerId(getChannelSequence());
        adapter.setListener(this);
        recyclerView.setAdapter(adapter);
        // Long presses on feed rows open the context menu built in onCreateContextMenu, which
        // reads the adapter's selected item.
        recyclerView.setOnCreateContextMenuListener(this);

        initViews(view);
        presenter.attachView(this);
        // Runs after the views exist, so the helper works with the current child fragment manager
        // after recreation.
        if (attachmentHelper != null)
            attachmentHelper.restoreSelector(getChildFragmentManager());
    }

    private long getChannelSequence() {
        return super.getArguments().getLong("type_channel_sequence", 0L);
    }

    private String getBadgeColor() {
        return super.getArguments().getString("type_badge_color", BadgeColors.COLORS[0]);
    }

    /**
     * Gives the chat controller a fresh ChatFeed presenter; onDestroy clears the controller again.
     */
    private void loadItems() {
        ChatFeed chatFeed = new ChatFeed();
        if (sttController != null) {
            sttController.setPresenter(chatFeed);
        }
    }

    /**
     * Only a COMPLETED result is used. It re-enables the input, puts the recognized text in it and
     * focuses it 100 ms later. Every other status is only logged.
     */
    private void onSttResult(Resource resource) {
        if (resource == null) return;
        switch (resource.getStatus()) {
            case COMPLETED:
                if (inputText != null) {
                    AndroidUtils.enableInput(inputText);
                    inputText.setText((CharSequence) resource.getData());
                    inputText.postDelayed(this::focusInput, 100);
                }
                break;
            default:
                Log.w(TAG, "onViewCreated: state ignored!");
                break;
        }
    }

    /**
     * Maps each speech state to its UI handler; states outside the three listed are logged and
     * ignored.
     */
    private void handleSttStatus(SttState status) {
        switch (status) {
            case STT_IDLE:
                handleSttIdle();
                break;
            case STT_RECOGNIZING:
                handleSttRecognizing();
                break;
            case STT_LISTENING:
                handleSttListening();
                break;
            default:
                Log.d(TAG, "onViewCreated: {} ignored!", status);
                break;
        }
    }

    /**
     * Places the caret after the last character before focusing and showing the keyboard.
     */
    private void focusInput() {
        inputText.setSelection(inputText.getText().length());
        inputText.requestFocus();
        UIDeviceHelper.showSoftKeyboard(requireActivity(), inputText);
    }

    /**
     * Dictation can start only from STT_IDLE. startStt runs through the permission callback, and
     * clicks in any other state are ignored.
     */
    private void performSttIconClick(View v) {
        Log.d(TAG, "performSttIconClick: ");
        switch (sttViewModel.getSttState()) {
            case STT_IDLE:
                requestAudioPermission(this::startStt);
                break;
            default:
                Log.w(TAG, "performSttIconClick: status ignored!");
        }
    }

    /**
     * While listening, the normal input box is hidden and typing is disabled until the state
     * returns to idle.
     */
    private void handleSttListening() {
        Log.d(TAG, "handleSttListening: ");
        if (inputBox != null)
            inputBox.setVisibility(View.GONE);
        AndroidUtils.disableInput(inputText);
    }

    private void handleSttRecognizing() {
        Log.d(TAG, "handleSttRecognizing: ");
    }

    /**
     * Returning to idle also leaves edit mode, so an edit in progress is dropped and the normal
     * input box comes back.
     */
    private void handleSttIdle() {
        Log.d(TAG, "handleSttIdle: ");
        exitEditMode();
        AndroidUtils.enableInput(inputText);
    }

    /**
     * Clears editingItem first, so canShowAddButton allows the add button again. It then swaps the
     * edit box for the input box and hides the keyboard using the edit field's window token.
     */
    private void exitEditMode() {
        editingItem = null;
        if (editMessageBox != null)
            editMessageBox.setVisibility(View.GONE);
        if (inputBox != null)
            inputBox.setVisibility(View.VISIBLE);
        InputMethodManager methodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        methodManager.hideSoftInputFromWindow(editMsgText.getWindowToken(), 0);
    }

    private void startStt() {
        sttHelper.show();
    }

    /**
     * Send checks for blankness on the trimmed text but passes the untrimmed text to
     * presenter.onErrorMessage. Clearing the input then fires onTextChanged, which disables send
     * and shows the add and speech buttons again.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_send) {
            String msg = inputText.getText().toString();
            if (TextUtils.isEmpty(msg.trim())) {
                return;
            }
            presenter.onErrorMessage(msg);
            if (inputText != null) {
                inputText.setText("");
            }
        } else if (v.getId() == R.id.iv_addbutton) {
            UIDeviceHelper.hideSoftKeyboard(getActivity());
            attachmentHelper.showFileSelector(getChildFragmentManager(), binder.getBoardId(), "SR");
        } else if (v.getId() == R.id.tv_cancel) {
            exitEditMode();
        } else if (v.getId() == R.id.tv_save) {
            if (editingItem != null) {
                String message = FileUtils.getDisplayName(editingItem.getBoardComment());
                if (!message.equals(editMsgText.getText().toString().trim())) {
                    presenter.onFileRenamed(editingItem, editMsgText.getText().toString());
                }
                exitEditMode();
            }
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Posted so getLineCount reads the layout after the new text has been laid out.
        inputText.post(this::onInputChangedUi);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    /**
     * Each change is copied into the speech view model as pending text. The speech button shows
     * only when the text is empty and speech-to-text is enabled.
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        if (sttViewModel != null) {
            sttViewModel.setPendingText(s.toString());
        }
        updateAddButton();
        updateSendEnabled();
        if (sttButton != null) {
            sttButton.setVisibility(TextUtils.isEmpty(s) && BinderUtil.isSttEnabled() ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Only records status 40 and shows a snackbar. The menu and the input area pick up the new
     * value the next time they are rebuilt or updated.
     */
    @Override
    public void showMarkedCompleted() {
        binderStatus = 40L;
        if (rootView != null)
            SnackbarUtils.show(rootView, R.string.Completed_marked, 0);
    }

    @Override
    public void hideLoading() {

    }

    /**
     * Replaces the adapter's items and then scrolls to the newest entry.
     */
    @Override
    public void showFiles(List<Feed2> items) {
        if (adapter != null) {
            adapter.setItems(items);
            adapter.notifyDataSetChanged();
        }
        scheduleScroll();
    }

    /**
     * The 20 ms delay lets the adapter change lay out before scrollToBottom reads the item count.
     */
    private void scheduleScroll() {
        new Handler().postDelayed(this::scrollToBottom, 20);
    }

    /**
     * Appends rather than replaces, then scrolls like showFiles.
     */
    @Override
    public void showRemovedFiles(List<Feed2> items) {
        if (adapter != null) {
            adapter.addItems(items);
            adapter.notifyDataSetChanged();
        }
        scheduleScroll();
    }

    /**
     * Appends items without scrolling.
     */
    @Override
    public void showUnsupportedFiles(List<Feed2> items) {
        if (adapter != null) {
            adapter.addItems(items);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Scrolls only when there are at least two items. With five items it scrolls to position 4.
     */
    private void scrollToBottom() {
        if (adapter != null && adapter.getItemCount() > 1 && recyclerView != null) {
            recyclerView.scrollToPosition(adapter.getItemCount() - 1);
        }
    }

    @Override
    public void showFileSizeNotAllowed() {
        // The configured maximum file size is formatted for display and inserted into the message
        // text.
        String msg = FileUtils2.formatSize(MeetFeatureConfig.getConfig().getMaxFileSize());
        new AlertDialogBuilder(requireActivity()).setMessage(getString(R.string.file_size_not_allowed, msg))
                .setPositiveButton(R.string.OK, null)
                .show();
    }

    @Override
    public void showFileTypeNotAllowed() {
        new AlertDialogBuilder(requireActivity()).setMessage(R.string.file_type_not_allowed)
                .setPositiveButton(R.string.OK, null)
                .show();
    }

    @Override
    public void showError(int errorCode, String errorMsg) {
        AndroidUtils.showErrorAlert(getContext(), errorCode, errorMsg);
    }

    /**
     * An empty feed closes the hosting activity.
     */
    @Override
    public void showEmpty() {
        getActivity().finish();
    }

    @Override
    public void showSubmitting() {

    }

    /**
     * Refreshes the rows only; the list passed in is not stored here.
     */
    @Override
    public void showAttachments(List<Feed2> attachments) {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Invalidating the menu reruns onCreateOptionsMenu, so the submit label and visibility follow
     * the new status.
     */
    @Override
    public void showStatus(int status) {
        binderStatus = status;
        getActivity().invalidateOptionsMenu();
        updateInputState();
    }

    /**
     * For example, status 30 dims the list to half alpha, hides the input layout, and shows the
     * close line and the reopen hint. Status 10 restores full alpha and the input.
     */
    private void updateInputState() {
        // 30 and 40 are the closed states; replies are disabled in both
        boolean isClosed = binderStatus == 40L || binderStatus == 30L;
        if (recyclerView != null)
            recyclerView.setAlpha(isClosed ? 0.5f : 1);
        if (inputLayout != null)
            inputLayout.setVisibility(isClosed ? View.GONE : View.VISIBLE);
        if (closeLine != null)
            closeLine.setVisibility(isClosed ? View.VISIBLE : View.GONE);
        updateClosedState(isClosed);
    }

    /**
     * The text tells the user whether the request is final (40) or can be reopened (30) to allow
     * replies.
     */
    private void updateClosedState(boolean closed) {
        if (closeText != null) {
            if (closed) {
                closeText.setVisibility(View.VISIBLE);
                int resId = binderStatus == 40L ? R.string.This_request_is_finalized_and_cant_be_reopened : R.string.Reopen_it_to_enable_replies;
                closeText.setText(resId);
            } else {
                closeText.setVisibility(View.GONE);
            }
        }

    }

    @Override
    public void showSubFiles(List<File2> files) {
        if (adapter != null) {
            // A null list counts as zero attachments.
            adapter.setAttachmentCount(files == null ? 0 : files.size());
        }
    }

    /**
     * Both path-based pick callbacks go to the presenter's onFilesSelected with the chosen folder.
     */
    @Override
    public void onFilePathsSelected(Folder folder, List<String> filePaths, boolean bIsMove) {
        if (presenter != null)
            ((BraneViaView) presenter).onFilesSelected(folder, filePaths);
    }

    @Override
    public void onSharedFilesChosen(Folder folder, List<String> filePaths) {
        if (presenter != null)
            ((BraneViaView) presenter).onFilesSelected(folder, filePaths);
    }

    @Override
    public void onFilesSelected(Folder folder, List<Uri> uris, boolean bIsMove) {
        if (presenter != null)
            ((BraneViaView) presenter).onUrisAdded(folder, uris);
    }


    /**
     * Exactly one photo goes through onRecordAdded. Any other count, including zero, goes through
     * onFilesAdded as a batch.
     */
    @Override
    public void onPhotosSelected(List<ImageProcessor.ImageInfo> photos) {
        if (photos.size() == 1) {
            ImageProcessor.ImageInfo photo = photos.get(0);
            if (presenter != null)
                ((BraneViaView) presenter).onRecordAdded(photo, null);
        } else {
            if (presenter != null)
                ((BraneViaView) presenter).onFilesAdded(photos, null);
        }
    }

    @Override
    public void onVideoSelected(ImageProcessor.VideoInfo videoInfo) {
        if (presenter != null)
            ((BraneViaView) presenter).onBinderFileAdded(videoInfo, null);
    }

    /**
     * Looks for the page in this order: the page comment's page, the position comment's page, then
     * the feed's own page. With no page at all, the feed's base object is previewed instead.
     */
    @Override
    public void onAttachmentClick(@Nullable Feed2 item) {
        if (item == null) {
            return;
        }

        BinderPage page = resolveItemFromGroup(item);
        if (page == null) {
            page = resolveItemFromMessage(item);
        }

        if (page == null) {
            page = item.getPage();
            if (page == null) {
                EntityBase data = item.getBaseObject();
                showItemPreview(item, data);
                return;
            }

            // use the first page that is not deleted
            List<BinderPage> binderPages = item.getPages();
            if (binderPages != null) {
                for (int i = 0; i < binderPages.size(); i++) {
                    page = binderPages.get(i);
                    if (page != null && !page.isDeleted()) {
                        break;
                    }
                }
            }
        }

        showItemPreview(item, page);
    }

    /**
     * Navigation happens only for a page or a file; any other entity, or a null value, does
     * nothing.
     */
    private void showItemPreview(Feed2 item, EntityBase data) {
        if (item == null || data == null) {
            return;
        }

        if (data instanceof BinderPage || data instanceof File2) {
            Navigator.navigateToPageView2(getActivity(), item.getBinderObject(), data);
        }
    }

    private BinderPage resolveItemFromGroup(Feed2 item) {
        if (item.getPageComment() != null) {
            return item.getPageComment().getPage();
        }
        return null;
    }

    /**
     * A feed without a position comment yields null, so onAttachmentClick falls back to the feed's
     * own page.
     */
    private BinderPage resolveItemFromMessage(Feed2 item) {
        if (item.getPagePositionComment() == null) {
            return null;
        }

        if (item.getPagePositionComment() instanceof BinderPositionComment) {
            BinderPositionComment positionComment = item.getPagePositionComment();
            return positionComment.getPage();
        }

        return null;
    }

    /**
     * Item ids 101 and 102 match those added in onCreateContextMenu. Edit works on the feed's
     * board comment, and delete asks for confirmation first.
     */
    @Override
    public boolean onContextItemSelected(@NonNull MenuItem item) {
        Feed2 feedItem = adapter.getSelectedItem();
        if (feedItem == null) {
            return super.onContextItemSelected(item);
        }
        switch (item.getItemId()) {
            case 101:
                startEditing(feedItem, feedItem.getBoardComment());
                return true;
            case 102:
                confirmDelete(feedItem);
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * The message is removed only when the dialog's Delete button is pressed; Cancel just closes
     * the dialog.
     */
    private void confirmDelete(Feed2 feedItem) {
        if (feedItem == null)
            return;
        AlertDialogBuilder builder = new AlertDialogBuilder(getActivity());
        builder.setTitle(R.string.Delete_Message)
                .setMessage(R.string.Delete_this_message)
                .setNegativeButton(R.string.Cancel, null)
                .setPositiveButton(R.string.Delete, (dialogInterface, i) -> deleteMessage(feedItem, dialogInterface, i));
        builder.show();
    }

    private void deleteMessage(Feed2 item, DialogInterface dialogInterface, int i) {
        if (presenter != null)
            ((BraneViaView) presenter).onFileRemoved(item);
    }

    /**
     * Nothing is added for users without chat or outside the open statuses. Edit and delete each
     * need their own time window, the formatter's rule and the content permission, so either one
     * can appear alone.
     */
    @Override
    public void onCreateContextMenu(@NonNull ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        if (!MepCoreManager.getInstance().getUserManager().getCurrentUser().isChatEnabled()) {
            return;
        }

        // messages can only be changed while the request is open (10 or 20)
        if (binderStatus != 20L && binderStatus != 10L)
            return;
        Feed2 item = adapter.getSelectedItem();
        if (item == null) {
            return;
        }
        ContentPermissions permissions = new ContentPermissions(item.getBinderObject(), false);
        // Edit uses the earliest end time as its cutoff, while delete below uses the earliest
        // finish time.
        boolean canRename = ActivityTextFormatter.isWithinTime(item, BinderUtil.getEarliestEndTime(null));
        boolean canDelete = ActivityTextFormatter.isWithinTime(item, BinderUtil.getEarliestFinishTime(null));

        if (canRename && ActivityTextFormatter.canEdit(item) && permissions.canEdit()) {
            menu.add(1, 101, 0, getString(R.string.Edit));
        }
        if (canDelete && ActivityTextFormatter.canDelete(item) && permissions.canDelete()) {
            menu.add(1, 102, 0, getString(R.string.Delete));
        }
    }


    /**
     * Any running speech input is cancelled first. The edit box is filled with the message's
     * display name, the caret goes to the end, and focus with the keyboard follows 200 ms later.
     */
    private void startEditing(Feed2 item, Feed feed) {
        if (item == null || inputText == null)
            return;
        if (sttHelper != null)
            sttHelper.performCancel();
        editingItem = item;
        if (feed == null)
            return;
        String message = FileUtils.getDisplayName(feed);
        if (inputBox != null)
            inputBox.setVisibility(View.GONE);
        editMessageBox.setVisibility(View.VISIBLE);
        editMsgText.setText(message);
        editMsgText.setSelection(message.length());
        editMsgText.postDelayed(this::focusEditText, 200);
    }

    /**
     * Opens a larger editor dialog through the activity-scoped SttEditingViewModel, passing the
     * current text and caret position. Its callbacks write the text and caret back, and its send
     * callback presses the send button, so the same blank check and clearing apply.
     */
    private void openCommentEditor(View v) {
        ViewModelProvider viewModelProvider = new ViewModelProvider(this.requireActivity());
        SttEditingViewModel viewModel = viewModelProvider.get(SttEditingViewModel.class);
        viewModel.setHint(inputText.getText().toString());
        viewModel.setOnTextChanged(this::setInputText);
        viewModel.setOnBack(this::setInputSelection);
        viewModel.setOnSend(this::clickSend);
        SttEditingDialog.Companion.show(
                getParentFragmentManager(),
                getString(R.string.Write_a_comment),
                Selection.getSelectionStart(inputText.getText())
        );
    }

    /**
     * These Kotlin callbacks are typed to return Unit, and from Java returning null satisfies
     * that.
     */
    private Unit setInputText(CharSequence sequence) {
        inputText.setText(sequence);
        return null;
    }

    /**
     * Copies only the caret start from the editor's text onto the inline input's text.
     */
    private Unit setInputSelection(CharSequence sequence) {
        int start = Selection.getSelectionStart(sequence);
        Selection.setSelection(inputText.getText(), start);
        return null;
    }

    private Unit clickSend(String str) {
        sendButton.performClick();
        return null;
    }

    /**
     * The chat buttons row is visible only while the file selector is showing.
     */
    @Override
    public void onSelectorShown() {
        if (chatButtonsLayout != null) {
            chatButtonsLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onSelectorHidden() {
        if (chatButtonsLayout != null) {
            chatButtonsLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Clears the chat controller, detaches the presenter and releases the attachment helper before
     * the superclass teardown.
     */
    @Override
    public void onDestroy() {
        if (sttController != null) {
            sttController.clear();
            sttController = null;
        }
        if (presenter != null)
            ((BraneViaView) presenter).detachView();
        if (attachmentHelper != null)
            attachmentHelper.release();
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results other than RESULT_OK are dropped before the attachment helper sees them.
        if (resultCode != Activity.RESULT_OK)
            return;
        if (attachmentHelper != null)
            attachmentHelper.onActivityResult(requestCode, resultCode, data);
    }
}
