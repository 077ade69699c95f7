package com.belrazo.binder.ui.chat;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import com.google.android.material.card.MaterialCardView;
import com.belrazo.binder.ui.bbcode.FlexibleRichTextView;
import com.belrazo.binder.ui.common.MxDialog;
import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.common.PingUserAlertsManager;
import com.belrazo.binder.ui.emoji2.ReactionUserListActivity;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.UIDeviceHelper;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.binder.ui.widget.EmojiconAutoMentionedTextView;
import com.belrazo.mepsdk.R$bool;
import com.belrazo.mepsdk.R$id;
import com.belrazo.mepsdk.R$layout;
import com.belrazo.mepsdk.R$plurals;
import com.belrazo.mepsdk.R$string;
import com.belrazo.mepsdk.widget.MXCommonBanner;
import com.belrazo.util.Log;

import app.action.AudioPlaybackManager;

import app.model.UserBinder;
import app.model.EntityBase;
import app.model.File2;
import app.model.Feed;
import app.model.Feed2;
import app.model.Activity2;
import app.model.BinderPage;
import app.model.BoardUserGroup;
import app.model.Board;
import app.model.Task2;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import app.binder.ResultCallback2;
import app.image.ActivityTextFormatter;
import app.image.ActivityLogUtil;
import app.image.BinderUtil;
import app.image.DownloadHelper;
import app.image.SnackbarUtils;

import permission.PermissionHelper;

import app.feed.model.DecoratedFeed;

import app.meet3.ChoiceAdapter;

import app.meet.MeetInfo;

import app.chat.ChatController;

import app.binder.BinderService;

import app.mvp.MxPresenterFragment;

import app.core2.ApplicationDelegate;

import app.branding.BrandingManager;

import app.collab.AclManager;
import app.collab.MepCoreManager;

import app.prinorio.CopyBinderFragment;

import media.ActivityResultLauncher;

import dialog.AlertDialogBuilder;

import config.FeatureFlags;

import app.style.ChatFeed;

import helper.ChatHelper;

import parcel.ParcelUtils;

/**
 * Chat screen fragment: implements the view callbacks the presenter drives and the list, input,
 * playback, resend and ACD banner listeners, so most methods here are entry points called from
 * outside rather than from this class.
 */
public class ChatFragment extends MxPresenterFragment<ChatView>
    implements ChatView2,
        View.OnClickListener,
        View.OnFocusChangeListener,
        ChatListViewAdapter.ChatItemListener,
        View.OnTouchListener,
        AudioPlaybackManager.PlaybackListener,
        ChatStatusBinder.ResendListener,
        AcdStatusController.AcdActions {

    private MXCommonBanner commonBanner;

    private AcdStatusController acdBanner;

    private View footerView;
    private View contentView2;

    private AlphaAnimation fadeAnimation;
    private TextView statusText;
    private Button cancelButton;
    private STTViewHelper sttHelper;

    private boolean isRecording;

    private Handler uiHandler;

    private EmojiconAutoMentionedTextView messageInput;
    private LinearLayout actionContainer;
    private Button attachButton;
    private Button actionButton;
    private Button cancelButton2;
    private Button sendButton;

    private ListView messageList;
    private SwipeRefreshLayout refreshLayout;
    private MaterialCardView cardView;
    private FlexibleRichTextView richTextView;
    private View emptyView;
    private View emptyView2;
    private View emptyHeaderView;
    private View anchorView;
    private View headerView;
    private View acdStatusLayout;
    private View contentView5;
    private Handler delayHandler;
    private ChatMessageListAdapter chatAdapter2;

    private AudioPlaybackManager attachmentHelper;
    private ChatController chatController;
    private ChoiceAdapter mediaHelper;

    private PingUserAlertsManager attachmentPopup;
    private ChatFeed chatFeedStyle;
    private ChatHelper chatHelper;

    BinderPage pendingPage = null;

    private DecoratedFeed currentMessage;

    private long lastActionTime;

    private String initMessage;
    private boolean autoScroll = false;
    private BinderViewModel chatAdapter;
    private BinderChatViewModel viewModel;
    private Feed2 editingFeed = null;
    private String currentObjectId = null;

    private Feed2 editingItem;

    private boolean actionVisible = true;

    private int listMode = 2;

    private UserBinder binder;
    private boolean forceRefresh;
    private ChatStatusBinder chatInputHelper;
    private final ActivityResultLauncher<Intent> activityLauncher;

    @Override
    public void setSearchEnabled(boolean canRead) {
        if (this.headerView != null) {
            boolean canShow = presenter.isSelectionMode();
            Log.i("ChatFragment", "onUserRelationPending: canShow={}", canShow);
            this.headerView.setVisibility(canRead && canShow ? View.VISIBLE : View.GONE);
        }

        if (canRead) {
            if (!presenter.isOnline()) {
                if (emptyHeaderView == null) {
                    emptyHeaderView =
                        LayoutInflater.from(requireContext())
                            .inflate(R$layout.layout_chat_header_empty_view, null);
                }
                // autoScroll records whether emptyHeaderView is currently attached to the list, so
                // repeated calls with canRead true add the header only once and the removal branch
                // below can clear the flag.
                if (!autoScroll) {
                    messageList.addHeaderView(emptyHeaderView);
                    autoScroll = true;
                }
            } else if (footerView != null) {
                footerView.setVisibility(View.VISIBLE);
            }
        } else {
            if (!presenter.isOnline()) {
                // Removal only runs if the header was ever inflated; autoScroll is reset so a
                // later canRead=true call attaches it again.
                if (emptyHeaderView != null) {
                    messageList.removeHeaderView(emptyHeaderView);
                    autoScroll = false;
                }
            } else if (footerView != null) {
                // ACD binders keep the pending footer visible even when reading is not allowed.
                if (!binder.isAcd()) footerView.setVisibility(View.GONE);
            }
        }

        if (canRead) {
            if (chatInputHelper != null) {
                chatInputHelper.updateStatusViews();
            }
        } else {
            // Without read access the pending count is forced to 0 so observers of the count stop
            // showing pending items.
            viewModel.getPendingCount().setValue(0);
        }
    }

    @Override
    public void showErrorMessage(int reason, String message) {
        if (presenter != null) {
            // The presenter gets the first chance to handle the error; the generic long toast is
            // shown only when it returns false.
            if (!presenter.handleAction(reason, message)) {
                UIDeviceHelper.showLongToast(
                        ApplicationDelegate.getContext(),
                        R$string.Resource_are_not_ready_for_sharing_Please_try_again);
            }
        }
    }

    @Override
    public View getDialogView(MxDialog dialog) {
        // Only the recurring-meeting edit dialog gets a custom view; every other tag returns null.
        if ("edit_recurring_meet_confirm_dlg".equals(dialog.getTag())) {
            View view =
                    LayoutInflater.from(requireContext())
                            .inflate(R$layout.dialog_with_recycler_view, null);
            List<String> options = new ArrayList<>();
            options.add(getString(R$string.This_meeting));
            options.add(getString(R$string.All_meetings));

            RecyclerView recyclerView = view.findViewById(R$id.recycler_view);
            recyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));
            mediaHelper = new ChoiceAdapter();
            mediaHelper.setItems(options);
            // The first option, "This meeting", is preselected, so a selection without user change
            // applies to the single occurrence.
            mediaHelper.setSelection(0);
            mediaHelper.setOnSelectedListener(() -> dismissRecurringDialog(dialog));
            recyclerView.setAdapter(mediaHelper);
            return view;
        }
        return null;
    }

    public void showEditChoiceDialog() {
        FragmentActivity activity = getActivity();
        if (activity == null) return;
        PermissionHelper.Callback callback = resultCode -> submitPendingItem(resultCode);
        // The result arrives later through the callback under request code 20160; this method
        // returns before any item is submitted.
        FragmentResultHelper.request(
                activity,
                20160,
                callback);
    }

    @Override
    public void showAttachments(List<String> feeds, List<BoardUserGroup> names) {
        // The alerts manager is created lazily once and reused, anchored to anchorView as it was
        // at first use.
        if (attachmentPopup == null) {

            attachmentPopup =
                    new PingUserAlertsManager(getActivity(), anchorView);
        }
        attachmentPopup.checkAndShowAlert(
                binder,
                feeds,
                names,
                assignee -> onAssigneeChosen(names, assignee),
                false);
    }

    @Override
    public void hideProgress() {
        if (emptyView2 != null) {
            emptyView2.setVisibility(View.VISIBLE);
        }
    }


    @Override
    public void showMessageAction(BinderService.ItemState feed) {
        if (chatAdapter2 != null) {

            chatAdapter2.onUserEnterBinder(feed);
        }
    }

    public void openSharedContent() {
        if (isDetached()) {
            return;
        }

        FragmentActivity activity = getActivity();
        if (activity == null) return;
        // Shared text takes priority: when present, the shared-binder argument is not looked at in
        // this call.
        String text = super.getArguments().getString("extra_open_in_share_text", "");
        if (!TextUtils.isEmpty(text)) {
            messageInput.setText(text);
            // Arguments are consumed after use so a later call, for example after recreation, does
            // not paste or open the same content again.
            super.getArguments().remove("extra_open_in_share_text");
        } else {
            UserBinderVO vo =
                ParcelUtils.unwrap(super.getArguments().getParcelable("extra_open_in_binder"));
            UserBinder target;
            if (vo != null) {
                target = vo.toUserBinder();
                super.getArguments().remove("extra_open_in_binder");
            } else {
                target = null;
            }
            if (target != null) {
                Log.d("ChatFragment", "checkOpenIn: request storage permissions");
                // The binder is opened only after the storage permission result arrives through
                // request code 20150.
                FragmentResultHelper.request(
                    activity,
                    20150,
                    resultCode -> onStoragePermissionResult(target, resultCode));
            }
        }
    }

    @Override
    public void onUserBinderUpdated(UserBinder binder) {
        UIDeviceHelper.showShortToast(ApplicationDelegate.getContext(), R$string.Move_successfully);
    }

    public void forwardFeed(Feed2 feed, int sourceType) {
        if (feed == null) {
            return;
        }
        Activity2 flow = feed.getFlow();
        if (flow == null) {
            return;
        }
        EntityBase targetBinder = flow.getBinder();
        if (targetBinder instanceof UserBinder) {
            // Nothing happens unless both the controller and its mention callback are set, and
            // only when the flow's binder is a UserBinder.
            if (chatController != null && chatController.getMentionCallback() != null) {
                MeetInfo meetInfo = new MeetInfo((UserBinder) targetBinder);
                meetInfo.setSourceType(sourceType);
                chatController.getMentionCallback().onAction(null, meetInfo);
            }
        }
    }

    @Override
    public void insertListItem(Feed2 feed) {

        Log.d("ChatFragment", "startRecording");
        if (feed == null) {
            Log.e("ChatFragment", "startRecording recordingFeed = null");
            return;
        }
        // Recording starts only when DecoratedFeed.create yields a non-null wrapper for the feed.
        currentMessage = DecoratedFeed.create(feed);
        if (currentMessage != null) {
            isRecording = true;
            if (attachmentHelper != null) {
                // Any audio playback is paused before recording so the two do not run at once.
                attachmentHelper.pause();
            }

            // Orientation is locked for the recording so a rotation does not recreate the fragment
            // mid-recording.
            AndroidUtils.lockOrientation(true, getActivity());
            VoiceRecorder.getInstance().startRecording();

            // lastActionTime restarts at 0 and the handler is kicked with message 0 to begin its
            // timed updates.
            lastActionTime = 0;
            delayHandler.sendEmptyMessage(0);

            if (isDefaultDialogStyle()) {
                startBlinking();
            }
        }
    }

    @Override
    public void showEmptyState() {
        Log.d("ChatFragment", "sendInitMessage: ");
        // The initial message is sent at most once: it is cleared after sending, but kept for a
        // later call if the board manager does not allow it yet.
        if (!TextUtils.isEmpty(initMessage)) {
            if (MepCoreManager.getInstance().getBoardManager().canDelete()) {
                Log.d("ChatFragment", "refreshSendChatUI: send init message");
                sendMessage(initMessage, false);
                initMessage = null;
            }
        }
    }

    @Override
    public void updateListItem(Feed2 feed) {
        editingItem = feed;
    }

    public void onBeginningEdit(String text) {

        FragmentTransaction uiTransaction =
            getParentFragmentManager().beginTransaction();
        Fragment prev =
            getParentFragmentManager()
                .findFragmentByTag("descriptionEditor");
        // Any existing editor with the same tag is removed in the same transaction, so only one
        // description editor is shown at a time.
        if (prev != null) {
            uiTransaction.remove(prev);
        }
        uiTransaction.addToBackStack(null);
        DescriptionEditDialog dialogFragment = DescriptionEditDialog.newInstance(text);
        dialogFragment.setListener(presenter);
        dialogFragment.show(
            uiTransaction, "descriptionEditor");
    }

    @Override
    public void onItemStateChanged(Feed2 item, String key, boolean selected) {
        if (presenter != null) {
            // The reaction list is toggled for key; the last argument is true when the reaction is
            // being removed.
            presenter.setItemState(item, ActivityTextFormatter.toggleReaction(item, key, selected), !selected);
        }
    }

    @Override
    public void showDialog5(int title, String msg, boolean cancelable, boolean reportable) {
        AndroidUtils.showNetworkErrorDialog(
                requireContext(),
                title,
                (dialog, which) -> onErrorDialogClick(cancelable, reportable, dialog, which));
    }


    @Override
    public void showChannel(Board board) {
        // The channel header is added only when online; every call inflates and adds another
        // header view.
        if (presenter.isOnline()) {
            contentView2 =
                    LayoutInflater.from(requireContext()).inflate(R$layout.mx_chat_header_view, null);
            messageList.addHeaderView(contentView2);

            footerView = contentView2.findViewById(R$id.pending_space);
            cardView = contentView2.findViewById(R$id.card_mx_chat_header);
            richTextView = contentView2.findViewById(R$id.tv_chat_header_description);

            // A style color of 0 means unset, so the branding incoming background color is used
            // instead.
            cardView.setCardBackgroundColor(
                    chatFeedStyle.getBackgroundColor() == 0
                            ? BrandingManager.getInstance().getIncomingBackgroundColor2()
                            : chatFeedStyle.getBackgroundColor());
            if (chatFeedStyle.getTextColor() != 0) {
                richTextView.setTextColor(chatFeedStyle.getTextColor());
            }
            richTextView.setText(board.getDescription());
        }
    }

    @Override
    public void clearChannel() {
        if (emptyView2 != null) {
            emptyView2.setVisibility(View.GONE);
        }
    }

    @Override
    public void onFileSelected(String binderId, String title, File2 file) {
        DownloadHelper.downloadUri(getActivity(), Uri.parse(binderId.toString()), title);
        ActivityLogUtil.logFileDownloaded(file);
    }

    @Override
    public void onItemClicked(Feed2 item) {
        Log.d("ChatFragment", "openEmojiPicker: ");
        editingFeed = item;
        // The picked emoji is later applied to editingFeed, which must be set before the launcher
        // starts.
        activityLauncher.launch(null);
    }

    @Override
    public void showTitle(String title) {
        if (!TextUtils.isEmpty(title)) {
            URL url = null;
            try {
                // On a malformed title url stays null and is still passed to openWebUrl.
                url = new URL(title);
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
            UIDeviceHelper.openWebUrl(getActivity(), url);
        }
    }

    @Override
    public void onPlaybackStopped(DecoratedFeed feed) {
        Log.i("ChatFragment", "onPlayCompleted: feed={}");
        onSenderClick(feed);
    }

    @Override
    public void onMentionsClicked(Feed2 feed, String uid, List<String> entityUIDs) {
        startActivity(
            ReactionUserListActivity.createIntent(
                getActivity(),
                binder.getBoardId(),
                uid,
                entityUIDs));
    }

    @Override
    public void addHeaderView(View view) {
        if (chatController != null && chatController.getUserBinderCallback() != null) {
            UserBinderVO vo =
                ParcelUtils.unwrap(super.getArguments().getParcelable("UserBinderVO"));
            // The fragment is stored as the view's tag so the callback receiver can reach it from
            // the view.
            view.setTag(this);
            chatController.getUserBinderCallback().onAction(view, vo.toUserBinder());
        }
    }

    @Override
    public void showMemberInfo(Feed feed) {
        AlertDialogBuilder dialog = new AlertDialogBuilder(requireContext());

        dialog.setTitle(R$string.Unable_to_remove_link_preview)
            .setMessage(R$string.We_couldnt_remove_the_link_preview_but_retrying_may_solve_the_issue);

        dialog.setNegativeButton(R$string.Dismiss, null)
            .setPositiveButton(R$string.Retry, (dialog1, which) -> retryRemoveLinkPreview(feed, dialog1, which))
            .show();
    }

    @Override
    public void setMentionState(UserBinder binder, boolean uploading) {
        if (chatInputHelper != null) {
            // Progress is set to 200 while uploading and 0 otherwise.
            chatInputHelper.setProgress(uploading ? 200 : 0);
            chatInputHelper.updateStatusViews();
        }
    }

    public void showForwardBinderPicker(Task2 feed) {
        if (feed == null) {
            return;
        }
        if (presenter == null) {
            return;
        }
        ((ChatView) presenter).showFileOptions(feed);

        Bundle args = new Bundle();
        // Picker arguments: choice mode 1, action id 115, and the current binder and flow
        // conversations hidden.
        args.putInt("page_choice_mode", 1);
        args.putBoolean("show_create_binder", FeatureFlags.getInstance().getBoolean(R$bool.enable_create_binder));
        args.putBoolean("show_flow_conversation", false);
        args.putBoolean("show_current_binder", false);
        args.putInt("action_id", 115);
        UIDeviceHelper.startStackActivityWithTag(
            getActivity(), Navigator.of(8), CopyBinderFragment.class.getName(), args, "forward_binder_fragment");

    }

    public void resetListMode() {
        // Mode 2 is the default list mode, matching the field's initial value; the input hint is
        // refreshed to match.
        this.listMode = 2;
        updateInputHint();
    }

    @Override
    public void setStatus(long sequence) {
        if (presenter != null) {
            ((ChatView) presenter).showMessageAt(sequence);
        }
    }

    @Override
    public void showNoNetwork() {
        refreshLayout.setRefreshing(false);
        // Voice input is cancelled one second after the refresh stops rather than at once.
        messageList.postDelayed(
                () -> {
                    cancelVoiceInput();
                },
                1000);
        showSession(editingItem, false);
    }

    @Override
    public void dismissDialog() {
        SnackbarUtils.showSnackBar(rootView, R$string.Link_preview_removed_successfully, 0);
    }

    @Override
    public void updateChannelState(Board channel, boolean shouldNoFollow) {
        if (channel != null) {
            if (acdStatusLayout != null) {
                acdStatusLayout.setVisibility(channel.isAcd() ? View.VISIBLE : View.GONE);
            }
            // For non-ACD channels only the status layout is hidden; the header, footer and banner
            // updates below are skipped.
            if (!channel.isAcd()) return;

            if (!presenter.isOnline()) {
                // The empty header is added only when the list has no header views yet, to avoid
                // stacking duplicates.
                if (messageList != null && messageList.getHeaderViewsCount() < 1) {
                    if (emptyHeaderView == null) {
                        emptyHeaderView =
                                LayoutInflater.from(requireContext())
                                        .inflate(
                                                R$layout.layout_chat_header_empty_view, null);
                    }
                    messageList.addHeaderView(emptyHeaderView);
                }
            } else if (footerView != null && footerView.getVisibility() != View.VISIBLE) {
                footerView.setVisibility(View.VISIBLE);
            }
        }

        // When channel is null the method falls through to here, so the banner still receives the
        // null channel.
        if (acdBanner != null) {
            acdBanner.updateStatus(channel, shouldNoFollow);
        }
        if (presenter != null) {
            ((ChatView) presenter).showNoNetwork();
        }
    }


    @Override
    public void showUnread(int code) {
        hideFloatingView();
        AlertDialogBuilder alertDialogBuilder = new AlertDialogBuilder(requireContext());

        // Code 3000 gets the no-connection dialog with a retry; every other code gets the generic
        // error.
        if (code == 3000) {
            alertDialogBuilder
                .setTitle(R$string.No_internet_connection)
                .setMessage(R$string.Please_try_again_once_you_have_a_network_connection);
            alertDialogBuilder
                .setNegativeButton(R$string.Dismiss, null)
                .setPositiveButton(R$string.Retry, (dialog, which) -> onNetworkRetry(dialog, which))
                .show();
        } else {
            AndroidUtils.showSomethingWentWrongWithOk(requireContext(), null);
        }
    }

    @Override
    public void showNotice(int errorCode, boolean showInTitle, String errorMsg) {
        Log.d("ChatFragment", "showError: errorCode={}", errorCode);
        showErrorDialog(errorCode, showInTitle, errorMsg);
    }

    @Override
    public void requestChat(ResultCallback2<Void> callback) {
        if (presenter != null) {
            ((ChatView) presenter).showCallbackResult(callback);
        }
    }

    @Override
    public void setToolbarVisibility(
            boolean canWrite, boolean isDeactivated, boolean isPending, boolean showCancel) {
        Log.d(
                "ChatFragment",
                "refreshSendChatUI: canWrite={}, inactive={}, isPending={}",
                canWrite,
                isDeactivated,
                isPending);
        // The input area is rebuilt only for non-inbox binders where member recording is off or an
        // emoji edit is pending; otherwise only the spinner is hidden.
        if (!binder.isInbox()
                && (!BinderUtil.isRecordingEnabledForMember(binder) || editingFeed != null)) {
            // ACD service requests in status 40 or 30 block replies: 40 shows the finalized text,
            // 30 shows the reopen hint.
            if (binder.isUserBoard() && binder.isSr()
                    && (binder.getAcdSrStatus()
                    == 40L || binder.getAcdSrStatus()
                    == 30L)) {
                if (contentView5 != null) {
                    contentView5.setVisibility(View.VISIBLE);
                }
                if (statusText != null) {
                    statusText.setGravity(Gravity.CENTER);
                    long status = binder.getAcdSrStatus();
                    statusText.setText(
                            status == 40L
                                    ? ApplicationDelegate.getString2(R$string.This_request_is_finalized_and_cant_be_reopened)
                                    : ApplicationDelegate.getString2(R$string.Reopen_it_to_enable_replies));
                }
                if (cancelButton != null) {
                    cancelButton.setVisibility(View.GONE);
                }
                if (emptyView != null) {
                    emptyView.setVisibility(View.GONE);
                }
            } else if (isDeactivated || isPending) {
                if (contentView5 != null) {
                    contentView5.setVisibility(View.VISIBLE);
                }
                if (isDeactivated) {
                    if (statusText != null) {
                        statusText.setGravity(Gravity.CENTER);
                        statusText.setText(
                                ApplicationDelegate.getString2(R$string.This_conversation_was_deactivated));
                    }
                    if (cancelButton != null) {
                        cancelButton.setVisibility(View.GONE);
                    }
                } else {
                    if (statusText != null) {
                        statusText.setGravity(Gravity.CENTER_VERTICAL);
                        statusText.setText(ApplicationDelegate.getString2(R$string.Messaging_temporarily_inactive));
                    }
                    if (cancelButton != null) {
                        // showCancel true hides the cancel button; the flag works inverted to its
                        // name.
                        cancelButton.setVisibility(showCancel ? View.GONE : View.VISIBLE);
                    }
                }
                if (emptyView != null) {
                    emptyView.setVisibility(View.GONE);
                }
            } else {
                if (contentView5 != null) {
                    contentView5.setVisibility(View.GONE);
                }
                if (emptyView != null) {
                    AclManager acl = MepCoreManager.getInstance().getBoardManager();
                    // The input stays hidden without write access, or when the board manager
                    // allows neither edit nor delete.
                    emptyView.setVisibility((!canWrite || !acl.canEdit() && !acl.canDelete() ? View.GONE : View.VISIBLE));
                }
            }

            boolean containerVisible = false;
            if (actionContainer != null) {
                // The action container is only ever collapsed here, never shown: it is changed
                // only if it was already visible.
                containerVisible = actionContainer.getVisibility() == View.VISIBLE;
                if (containerVisible) {
                    actionContainer.setVisibility(canWrite ? View.VISIBLE : View.GONE);
                }
            }
            if (attachButton != null) {
                attachButton.setEnabled(true);
                setEditMode(containerVisible);
            }
            // Losing write access cancels any edit in progress before editing is turned off.
            if (!canWrite) {
                cancelEdit();
            }
            setEditing(false);
        } else {
            setSpinnerVisible(false);
        }
    }

    @Override
    public void setStatusCode(int count) {
        commonBanner.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
        // Counts of zero or below only hide the banner; the plural title is set only for one or
        // more.
        if (count < 1) return;
        commonBanner.setTitle(
                getResources().getQuantityString(R$plurals.x_pending_requests, count, count));
    }

    @Override
    public void onFollowResend(View anchor, int errorCode) {
        // Error code 30 asks for a connect reason first, but only when the current user has none;
        // every other case applies the reason at once.
        if (errorCode != 30) {
            applyReason(anchor, null);
        } else {
            if (!MepCoreManager.getInstance().getUserManager().getCurrentUser().hasConnectReason()) {
                // Request code 144 carries the result of the reason screen back to this fragment.
                UIDeviceHelper.startStackActivityFromFragment(
                    requireContext(), this, 144, Navigator.of(8),
                    ReasonToConnectFragment.class.getName(), null);
            } else {
                applyReason(anchor, null);
            }
        }
    }
}
