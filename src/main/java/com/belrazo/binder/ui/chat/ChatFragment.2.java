package com.belrazo.binder.ui.chat;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.material.button.MaterialButton;
import com.google.gson.Gson;
import com.talmelor.service.docusign.NewEnvelopeActivity;
import com.belrazo.binder.ui.common.AlertDialogFragment;
import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.util.UIDeviceHelper;
import com.belrazo.binder.ui.vo.BinderFileVO;
import com.belrazo.binder.ui.vo.EntityVO;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.widget.MXActionBanner;
import com.belrazo.util.Log;

import app.action.AudioPlaybackManager;

import config.FeatureFlags;
import app.core2.ApplicationDelegate;
import dialog.AlertBuilder;
import feed.ChatFeed;
import meet.MeetScopeHelper;
import app.mention.MentionListAdapter;
import app.model.Activity2;
import app.model.Board;
import app.model.BinderPage;
import app.model.BinderReference;
import app.model.BoardUserGroup;
import app.model.EntityBase;
import app.model.Feed;
import app.model.Feed2;
import app.model.File2;
import app.model.SignatureFile;
import app.model.Transaction;
import app.model.UserBinder;
import app.model.Resource;

import app.image.MemberListHelper;
import app.image.SharedPrefsUtil;
import app.image.UrlPreviewUtil;
import app.image.UserNames;

import app.mvp.MxPresenterFragment;
import parcel.ParcelUtils;
import result.ResultLauncher;
import app.collab.MepCoreManager;
import app.prinorio.PrinoRioFragment;
import app.folder.select.SelectFolderFragment;

import java.util.ArrayList;
import java.util.List;

public class ChatFragment extends MxPresenterFragment<ChatView>
        implements ChatView2, View.OnClickListener,
        View.OnFocusChangeListener,
        ChatListViewAdapter.ChatItemListener, View.OnTouchListener,
        AudioPlaybackManager.PlaybackListener,
        ResendHelper.ResendListener,
        AcdHelper.AcdActions
{
private enum PageType {
    NORMAL_PAGE,
    COMMENT_PAGE,
    ANNOTATE_PAGE,
    RECORDING_PAGE,
    EDIT_PAGE
}
private ImageView avatarImage;
private Button sendButton;
    private MaterialButton recordButton;
private TextView headerView2;
private View headerView;
private View bannerView;
private MXActionBanner actionBanner;
private LinearLayout inboxWarnLayout, actionLayout;
private RelativeLayout inputBar;
private Button attachButton2;
private int horizontalPadding = 0;
private AlphaAnimation fadeAnimation;
private MentionListAdapter attachmentListener;
private ChatFeedAdapter chatAdapter2;
private int feedSequence = 0;
private boolean awaitingScrollToPosition;
private boolean cancelled;
private boolean hasPendingSend = false;
private boolean pendingRefresh;
private ChatFeed audioHelper;
private MeetScopeHelper mediaHelper;
private ChatViewModel chatViewModel;
private ListView messageList;

/**
 * The pending flag is consumed here, so each flagged send triggers exactly one agent request.
 */
private void afterSendText(String text) {
        Log.d("ChatFragment", "doAfterSendText: ");
        if (chatViewModel.isPendingFlag()) {
                chatViewModel.requestToChatAgent(text);
                chatViewModel.setPendingFlag(false);
        }
}
private UrlPreviewUtil.LinkPreview lastUrlInfo;
private View acdStatusLayout;
private UserBinder binder;
private void showTerminated(View view) {
        presenter.showNote("TERMINATED");
}
/**
 * The boxed position is unboxed when passed on, so it must not be null. Only resources with a file
 * are opened.
 */
private void onEmailResource(Feed2 feed, Integer position) {
        Resource resource = getResourceAt(feed, position);
        if (resource == null) {
                Log.e("ChatFragment", "No resource");
                return;
        }
        File2 file = resource.getResourceFile();
        if (file != null) {
                Board binder = feed.getBoard();
                Navigator.navigateToPageView2(getHostContext(), binder, file);
        }
}
/**
 * The objectId and itemId extras let the dialog callback identify which feed to delete. Nothing is
 * shown for a null feed.
 */
private void showDeleteMessageDialog(Feed2 feed, String tag) {
        if (feed == null) {
                return;
        }
        AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder(requireContext());
        String title = ApplicationDelegate.getString2(R.string.Delete_Message);
        String message = ApplicationDelegate.getString2(R.string.Delete_this_message);

        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(ApplicationDelegate.getString2(R.string.Delete), this);
        builder.setNegativeButton(ApplicationDelegate.getString2(R.string.Cancel), this);
        Bundle args = new Bundle();
        args.putString("objectId", feed.getObjectId());
        args.putString("itemId", feed.getId());
        builder.setExtras(args);
        super.showDialog2(builder.create(), tag);
}
/**
 * A mention found in the outgoing text marks the send as pending an agent request. The text itself
 * is returned unchanged.
 */
private String beforeSendText(String text) {
        Log.d("ChatFragment", "doBeforeSendText: ");
        if (MemberListHelper.findMention(text, attachmentListener.getItems(), binder) != null) {
                chatViewModel.setPendingFlag(true);
        }
        return text;
}
/**
 * ListView positions count header views, so the adapter index is shifted by the header count
 * before selecting.
 */
private void scrollToPosition(int listIndex, int scrollOffset) {
        messageList.setSelectionFromTop(listIndex + messageList.getHeaderViewsCount(), scrollOffset);
}
private void emailResourceShare(Feed2 feed, int index) {
        if (feed == null) {
                Log.e("ChatFragment", "onEmailResourceShareClick(), feed is null");
                return;
        }

        // The list is checked here because getResourceAt reads its size without a null check.
        List<Resource> resources = feed.getResources();
        if (resources == null) {
                return;
        }

        Resource resource = getResourceAt(feed, index);
        forwardToPresenter(feed, resource);
}

/**
 * No dialog is shown for a null or locked item.
 */
private void showCallBackDialog(BoardUserGroup item) {
        if (item == null) return;
        if (item.isLocked()) return;

        AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder(requireContext());
        String title = ApplicationDelegate.getString2(R.string.You_are_about_to_make_a_call);
        String message = ApplicationDelegate.getFormattedString(R.string.You_are_about_to_call_back,UserNames.getDisplayName(item));

        builder.setTitle(title).setMessage(message);
        Bundle args = new Bundle();
        args.putString("objectId", item.getObjectId());
        args.putString("itemId", item.getId());
        builder.setExtras(args);
        builder.setPositiveButtonRes(R.string.Call, this);
        builder.setNegativeButtonRes(R.string.Cancel, this);
        super.showDialog2(builder.create(), "dial_missed_call_dlg");
}
private void scrollToTop() {
        int top = 50;
        messageList.setSelectionFromTop(0, top);
}
/**
 * A BinderPage contributes its underlying file, so the target picker receives files only.
 */
private void copyResources(Feed2 feed, BinderReference binderRef) {
        List<File2> allFiles = new ArrayList<>();
        ArrayList<BinderPage> pages = new ArrayList<>();
        for (EntityBase obj : binderRef.getEntities()) {
                if (obj instanceof File2) {
                        File2 f = (File2) obj;
                        allFiles.add(f);

                } else if (obj instanceof BinderPage) {
                        BinderPage p = (BinderPage) obj;
                        allFiles.add(p.getFile());
                }
        }

        // Call to open select target binder
        openSelectFolder(feed, allFiles, pages);
}
/**
 * Transactions of type 75 go straight to the envelope editor, with no confirmation, unless already
 * completed. Completed ones are silently ignored. All other feeds require confirmation first,
 * because editing discards completed progress.
 */
private void editFeedItem(int position, Feed2 feed) {
        Transaction transaction = feed.getTransaction();
        if (transaction != null && transaction.getType() == 75) {
                if (transaction.isCompleted()) {
                        return;
                }

                // Open edit signature request
                Intent intent = NewEnvelopeActivity.createActionIntent(requireContext(), transaction.getObjectId(), transaction);
                startActivity(intent);
                return;
        }

        new AlertBuilder(requireContext())
                .setTitleRes(R.string.Action_in_progress)
                .setMessageRes(R.string.This_action_has_already_started_and_the_assignee_can_review_and_act_on_it_while_you_are_editing_Any_already_completed_progress_will_be_lost)
                .setPositiveButton(R.string.Edit, (dialog, which) -> {
                        onEditConfirmed(position, feed, dialog, which);
                })
                .setNegativeButton(R.string.Cancel, null)
                .showDialog();
}
/**
 * Builds the link-preview JSON to send with a message. It returns an empty string when link
 * preview is off for the org or the text has no URL.
 */
private String buildLinkJson(String newMessage, Feed oldFeed) {
        String newUrl = "";
        if (MepCoreManager.getInstance().getSession().getOrgConfig().isLinkPreviewEnabled()) {
                newUrl = UrlPreviewUtil.extractUrl(newMessage);
                if (!TextUtils.isEmpty(newUrl)) {
                        // When editing, the old feed's preview is reused as-is if its URL matches
                        // the normalized new URL, so an unchanged link keeps its existing preview.
                        if (oldFeed != null && !TextUtils.isEmpty(oldFeed.getPreviewJson())) {
                                try {
                                        UrlPreviewUtil.LinkPreview linkPreview = new Gson().fromJson(oldFeed.getPreviewJson(), UrlPreviewUtil.LinkPreview.class);
                                        if (TextUtils.equals(linkPreview.getUrl(), UrlPreviewUtil.normalizeUrl(newUrl))) {
                                                return oldFeed.getPreviewJson();
                                        }
                                } catch (Exception e) {
                                        Log.e("ChatFragment", "to json error");
                                }
                        }

                        // The cached lastUrlInfo is compared by normalized URL. On a miss, only
                        // the raw URL and the current time in milliseconds are sent, e.g. { "url":
                        // "...", "timestamp": 1700000000000}.
                        if (lastUrlInfo == null || !TextUtils.equals(UrlPreviewUtil.normalizeUrl(newUrl), lastUrlInfo.getUrl())) {
                                long time = System.currentTimeMillis();
                                String content = "{ \"url\": \"" + newUrl + "\", \"timestamp\": " + time + "}";
                                return content;
                        }
                        else {
                                // 如果URL一样 说明已经有预览信息了 json的timestamp应该需要一样
                                return new Gson().toJson(lastUrlInfo);
                        }
                }
        }
        return "";
}
/**
 * Scrolls after layout so the first unread item sits below everything shown above the list. The
 * offset starts at 16dp and adds the height of each visible banner, header, warning and status
 * bar. For example, at density 2 with a 100px header, the offset is 32 + 100 = 132px.
 */
private void scrollAfterLayout(View v) {
        int topY = UIDeviceHelper.dipToPixels(getHostContext(),16);
        if (bannerView.isShown()) {
                topY += bannerView.getHeight();
        }
        if (headerView.isShown()) {
                topY += headerView.getHeight();
        }
        if (actionBanner.isShown()) {
                topY += actionBanner.getHeight();
        }
        if (inboxWarnLayout.isShown()) {
                topY += inboxWarnLayout.getHeight();
        }
        if (acdStatusLayout.isShown()) {
                topY += acdStatusLayout.getHeight();
        }
        if (chatAdapter2 != null) {
                int pos = chatAdapter2.getFirstUnreadPosition();
                if (pos != -1) {
                        final int yOffset = topY;
                        // Posted so the scroll runs after the list has laid out its rows.
                        messageList.post(() -> scrollToPosition(pos, yOffset));
                } else {
                        // With no unread position known, the flag records that a scroll is still
                        // owed once more feeds arrive.
                        awaitingScrollToPosition = true;
                        // If the feed sequence is below the row count, including headers, the
                        // whole history is already present and scrolling to the top is enough.
                        // Otherwise more feeds are requested.
                        if (feedSequence - getListItemCount() < 0) {
                                messageList.post(() -> scrollToTop());
                        } else {
                                if (presenter != null) {
                                        presenter.loadFeeds(true, null,false);
                                }
                        }

                }
        }
        actionLayout.setVisibility(View.GONE);
        // Set on every call, whichever scroll branch ran.
        hasPendingSend = true;
}
/**
 * The copy action type, id and presenter copy list are set only when there are files to copy. The
 * binder picker is shown when the presenter allows choosing a binder. Otherwise the fragment jumps
 * directly to the folder picker.
 */
private void openSelectFolder(Feed2 feed, List<File2> allFiles, List<BinderPage> allPages) {
        if (feed == null) return;
        Bundle args = new Bundle();
        args.putString("sourceBoardId", getControllerKey());
        args.putInt("action_module", 2);
        if (allFiles != null && !allFiles.isEmpty()) {
                args.putString("action_type", "action_copy_feed_resource");
                args.putInt("action_id", 124);
                if (presenter != null) {
                        presenter.setCopyFiles(allFiles);
                }
        }

        args.putBoolean("only_show_folders", true);
        args.putBoolean("show_create_binder", FeatureFlags.getInstance().isEnabled(R.bool.enable_create_binder));
        args.putBoolean("show_current_binder", isChatReady());
        // The fragment's own UserBinderVO is passed through, so the picker works against the same
        // binder. This requires non-null arguments.
        args.putParcelable("UserBinderVO", super.getArguments().getParcelable("UserBinderVO"));
        if (presenter != null && presenter.canPrinoRio()) {
                UIDeviceHelper.showFragment(getHostContext(), Navigator.getActivityClass(8), PrinoRioFragment.class.getName(), args, "select_binder_fragment");
        } else {
                args.putBoolean("arg_jump_to_select_folder_fragment", true);
                UIDeviceHelper.showFragment(getHostContext(), Navigator.getActivityClass(8), SelectFolderFragment.class.getName(), args, "SelectFolderFragment");
        }
}
private void showEditRecurringDialog(Feed2 feed) {
        AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder(requireContext());
        builder.setTitle(ApplicationDelegate.getString2(R.string.Edit_recurring_meeting));
        builder.setDialogCallback(this);
        builder.setPositiveButton(ApplicationDelegate.getString2(R.string.Confirm), this);
        builder.setNegativeButton(ApplicationDelegate.getString2(R.string.Cancel), this);
        Bundle args = new Bundle();
        args.putString("objectId", feed.getObjectId());
        args.putString("itemId", feed.getId());
        builder.setExtras(args);
        super.showDialog2(builder.create(), "edit_recurring_meet_confirm_dlg");
}
/**
 * Returns null when there are no arguments or no UserBinderVO.
 */
private String getControllerKey() {
        if (getArguments() == null) {
                return null;
        }
        UserBinderVO binderVO = (UserBinderVO) ParcelUtils.unwrap(super.getArguments().getParcelable("UserBinderVO"));
        String key = binderVO != null ? binderVO.toUserBinder().getBinderId() : null;
        return key;
}
private final ResultLauncher<Intent> activityLauncher;
/**
 * The edit target is cleared before the view finishes, so a cancelled edit is not applied later.
 */
private void onCancelClick(View view) {
        cancelled = true;
        if (presenter != null) {
                presenter.setEditTarget(null,null);
                presenter.finishView();
        }
        setPageIndex(false, 0);
}
private void openMoveFiles(File2 file2) {
        if (file2 == null) return;

        Bundle args = new Bundle();
        args.putString("sourceBoardId", getControllerKey());
        args.putBoolean("only_show_folders", true);
        args.putInt("action_module", 2);
        args.putString("action_type", "action_move_files");
        args.putParcelable("UserBinderVO", super.getArguments().getParcelable("UserBinderVO"));
        EntityVO resourceVO = new BinderFileVO();
        resourceVO.setItemId(file2.getId());
        resourceVO.setObjectId(file2.getObjectId());
        args.putParcelable("entity", ParcelUtils.wrap(resourceVO));
        args.putInt("action_id", 126);
        args.putBoolean("arg_jump_to_select_folder_fragment", true);
        UIDeviceHelper.showFragment(getHostContext(), Navigator.getActivityClass(8), SelectFolderFragment.class.getName(), args, "SelectFolderFragment");
}
/**
 * Code 3000 gets the no-connection text, and every other code gets the generic one. Retry hands
 * the original fetch arguments back unchanged.
 */
private void showErrorDialog(int code, boolean fetchMore, String callOnFailure) {
        AlertBuilder b = new AlertBuilder(requireContext());
        if (code == 3000) {
                b.setTitleRes(R.string.No_internet_connection);
                b.setMessageRes(R.string.Please_try_again_once_you_have_a_network_connection);
        } else {
                b.setTitleRes(R.string.Something_went_wrong);
                b.setMessageRes(R.string.We_re_not_sure_what_happened_but_retrying_may_solve_the_issue);
        }
        b.setNegativeButton(R.string.Dismiss, null)
                .setPositiveButton(R.string.Retry, (dialog, which) -> onRetryConfirmed(fetchMore, callOnFailure, dialog, which))
                .showDialog();
}
/**
 * Counts header views as well as adapter rows. Returns 0 until both the adapter and the list
 * exist.
 */
private int getListItemCount() {
        if (chatAdapter2 != null && messageList != null) {
                return chatAdapter2.getCount() + messageList.getHeaderViewsCount();
        }
        return 0;
}

private void refreshChatAdapter() {
        if (chatAdapter2 != null) {
                chatAdapter2.notifyDataSetChanged();
        }
}
private void openFileView(File2 file) {
        if (presenter != null) {
                presenter.openFile(file, null);
        }
}
private void showExternalMeetingDialog(Feed2 feedItem) {
        AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder(requireContext());
        builder.setTitle(ApplicationDelegate.getString2(R.string.External_calendar_meeting));
        builder.setMessage(ApplicationDelegate.getString2(R.string.External_calendar_meeting_alert));
        builder.setDialogCallback(this);
        builder.setPositiveButton(ApplicationDelegate.getString2(R.string.Continue), this);
        builder.setNegativeButton(ApplicationDelegate.getString2(R.string.Cancel), this);
        Bundle args = new Bundle();
        args.putString("objectId", feedItem.getObjectId());
        args.putString("itemId", feedItem.getId());
        builder.setExtras(args);
        super.showDialog2(builder.create(), "edit_external_meet_confirm_dlg");
}
/**
 * Never returns null. With no arguments or no VO it returns an empty UserBinder.
 */
private UserBinder getUserBinder() {
        if (getArguments() == null) {
                return new  UserBinder();
        }
        UserBinderVO binderVO = (UserBinderVO) ParcelUtils.unwrap(super.getArguments().getParcelable("UserBinderVO"));
        return binderVO != null ? binderVO.toUserBinder() : new UserBinder();
}
/**
 * On layouts wider than 600dp, each side gets 10% of the width as padding. For example, a 1600px
 * width gives 160px left and right.
 */
private void adjustPaddingOnLayout(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        int w = right - left;
        int padding = 0;
        if (w > UIDeviceHelper.dipToPixels(getHostContext(), 600)) {
                padding = w * 10 / 100;
        }
        // Padding is applied only when it changes, so repeated layout passes do not reset it or
        // trigger a refresh each time. The adapter refresh is posted to run after the new padding
        // takes effect.
        if (horizontalPadding != padding) {
                messageList.setPadding(padding, messageList.getPaddingTop(), padding, messageList.getPaddingBottom());
                messageList.post(() -> refreshChatAdapter());
                horizontalPadding = padding;
        }
}

/**
 * Throws if the reference holds no file or page entities, because the first collected file is
 * opened unconditionally.
 */
private void openFirstResource(BinderReference binderRef) {
        List<File2> allFiles = new ArrayList<>();
        for (EntityBase obj : binderRef.getEntities()) {
                if (obj instanceof File2) {
                        File2 f = (File2) obj;
                        allFiles.add(f);

                } else if (obj instanceof BinderPage) {
                        BinderPage p = (BinderPage) obj;
                        allFiles.add(p.getFile());
                }
        }

        openFileView(allFiles.get(0));
}
private void onPendingInvitesClick() {
        UIDeviceHelper.showFragmentClass(getContext(), Navigator.getActivityClass(8), MemberRequestsFragment.class, super.getArguments());
}
private ChatFeed.ChatStyle getToolbarStyle() {
        ChatFeed.ChatStyle toolbarStyle = ChatFeed.ChatStyle.STYLE_DEFAULT;
        if (audioHelper != null) {
                toolbarStyle = audioHelper.getStyle();
        }
        return toolbarStyle;
}
/**
 * The hidden state is stored per binder by appending the binder id to the key.
 */
private void hideActionsBar(View w) {
        SharedPrefsUtil.putValue(getContext(),"key_actions_binder_bar_is_hide" + binder.getBinderId(), Boolean.TRUE);
}
private void showChatMode() {
        if (chatAdapter2 != null) {
                chatAdapter2.setChatMode(ChatListViewAdapter.ChatMode.CHAT);
                chatAdapter2.notifyDataSetChanged();
        }
}
/**
 * The title and message depend on whether the binder has no other members.
 */
private void onPendingIconClick() {
        String title = ApplicationDelegate.getString2(binder.hasNoOtherMembers() ? R.string.Messaging_disabled : R.string.Messaging_Inactive);
        String message = ApplicationDelegate.getString2(binder.hasNoOtherMembers() ? R.string.There_are_no_other_members_in_this_conversation : R.string.You_can_only_send_messages_when_all_users_are_in_the_conversation);
        new AlertBuilder(requireContext()).setTitle(title)
                .setMessageText(message)
                .setNegativeButton(R.string.Dismiss, null).showDialog();
}
/**
 * Only feeds of type 200 are searched. Returns the first non-null active page, or null if there is
 * none.
 */
private BinderPage findActiveMessage(Feed2 item) {
        if (item == null) return null;
        if (item.getFeedType() == 200) {
                List<BinderPage> messages = item.getPages();
                if (messages != null) {
                        for (BinderPage message : messages) {
                                if (message == null) continue;
                                if (!message.isActive()) {
                                        continue;
                                }

                                return message;
                        }
                }
        }
        return null;
}
/**
 * The two flags passed to onDialogChoice distinguish the answers: yes is (true, false), no is
 * (false, false), and all is (false, true).
 */
private void onDialogNo(DialogInterface dialog, int which) {
        if (presenter != null) {
                presenter.onDialogChoice(false, false);
        }
}
private void hideChatMode() {
        if (chatAdapter2 != null) {
                chatAdapter2.setChatMode(ChatListViewAdapter.ChatMode.NONE);
                chatAdapter2.notifyDataSetChanged();
        }
}
/**
 * Statuses 101 and 102 also clear the background. Any status not listed leaves the button as it
 * is.
 */
private void updateRecordButton(int recordStatus) {
        if (recordButton == null) {
                return;
        }

        switch (recordStatus) {
                case 101:
                case 102:
                        recordButton.setBackgroundResource(0);
                        recordButton.setIconResource(R.drawable.chat_action_record);
                        break;
                case 103:
                        recordButton.setIconResource(R.drawable.chat_action_record);
                        break;
                case 104:
                        recordButton.setIconResource(R.drawable.chat_record_stop);
                        break;
        }
}
/**
 * Returns null for a null feed, a negative index or an index past the end. The feed's resource
 * list itself must not be null.
 */
private Resource getResourceAt(Feed2 feed, int index) {
        Resource resource = null;
        if (feed != null && index >= 0) {
                List<Resource> list = feed.getResources();
                if (index < list.size()) {
                        resource = list.get(index);
                }
        }
        return resource;
}
private void onDialogYes(DialogInterface dialog, int which) {
        if (presenter != null) {
                presenter.onDialogChoice(true, false);
        }
}
private void openFeedItem(Feed2 feed, PageType type) {
        if (feed == null) return;

        Activity2 activity = feed.getFeedActivity();
        if (activity == null) return;

        EntityBase object = activity.getTarget();
        if (object == null) return;

        if (object instanceof BinderPage) {
                final BinderPage page = (BinderPage)object;
                if (page.isDeleted()) {
                        return;
                }
                openPage(feed, type, page);
        }
        else if (object instanceof SignatureFile) {
                SignatureFile signatureFile = (SignatureFile)object;
                if (signatureFile.isDeleted()) {
                        return;
                }
                Board binder = feed.getBoard();
                Navigator.openSignatureFile(getContext(), binder, signatureFile, false);
        }
        else if (object instanceof File2) {
                openPage(feed, type, (File2)object);
        }
}
/**
 * REVERSE combined with INFINITE repeats fades out and back in, one second per cycle, until the
 * animation is cleared.
 */
private void startBlinking() {
        // Fade out over 500 milliseconds
        fadeAnimation = new AlphaAnimation(1.0f, 0.0f);
        fadeAnimation.setDuration(500);

        // Repeat forever, reversing each time
        fadeAnimation.setRepeatCount(Animation.INFINITE);
        fadeAnimation.setRepeatMode(Animation.REVERSE);
        avatarImage.startAnimation(fadeAnimation);
}
/**
 * Defaults to 10 when there is no helper or the selected title matches none of the options.
 * Matching uses the localized menu titles, so these strings must equal the menu item titles.
 */
private int getRecurrenceScope(){
        int scope = 10;
        if (mediaHelper != null) {
                String selectedMenuItemTitle = mediaHelper.getSelectedTitle();
                if (TextUtils.equals(selectedMenuItemTitle, getString(R.string.This_meeting))) {
                        scope = 10;
                } else if (TextUtils.equals(selectedMenuItemTitle, getString(R.string.This_and_following_meetings))) {
                        scope = 20;
                } else if (TextUtils.equals(selectedMenuItemTitle, getString(R.string.All_meetings))) {
                        scope = 30;
                }
        }
        return scope;
}private void onDialogAll(DialogInterface dialog, int which) {
        if (presenter != null) {
                presenter.onDialogChoice(false, true);
        }
}}
