/*
 * Holds one chat's UI configuration and callback listeners, and builds the BinderFragment that
 * displays that chat. The constructor registers the instance in ActionListenerManager under the
 * chat id and the ChatController simple name, and cleanup removes that entry and nulls each
 * listener, the fragment reference, the extra tabs and the quick link entries. createChatFragment
 * reads the stored tab index chosen through switchTab, so a tab change only affects fragments
 * created afterwards. The open and scroll methods forward to the most recently created fragment
 * and do nothing before one exists or after cleanup.
 */
package com.belrazo.sdk.chat.impl;

import android.os.Bundle;
import androidx.fragment.app.Fragment;
import com.belrazo.binder.model.entity.Binder;
import com.belrazo.binder.ui.conversation.BinderFragment;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.sdk.chat.controller.ChatConfig;
import com.belrazo.sdk.chat.controller.ChatController;
import com.belrazo.sdk.chat.controller.OnChatContentFilteredListener;
import com.belrazo.sdk.chat.model.ChangedChatMemberInfo;
import com.belrazo.sdk.chat.model.Chat;
import com.belrazo.sdk.chat.model.ShareData;
import com.belrazo.sdk.chat.model.Todo;
import com.belrazo.sdk.chat.model.TransactionData;
import com.belrazo.sdk.chat.model.UploadFilesData;
import com.belrazo.sdk.common.ActionListener;
import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.sdk.common.EventListener;
import com.belrazo.sdk.common.impl.ActionListenerManager;
import com.belrazo.sdk.common.model.User;
import com.belrazo.sdk.meet.model.Meet;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.parceler.Parcels;

public class ChatControllerImpl implements ChatController {

    private static final String TAG = ChatControllerImpl.class.getSimpleName();

    /**
     * Must be non-null because the constructor calls getId() on it. createChatFragment also casts
     * it to ChatImpl, so any other Chat implementation makes that call throw ClassCastException.
     */
    private final Chat chat;
    /**
     * Holds the last fragment returned by createChatFragment; each new call replaces it, so the
     * open and scroll methods always target the newest fragment.
     */
    private BinderFragment binderFragment;

    /**
     * Only switchTab writes this, and only with values 0 to 2. It is read once per
     * createChatFragment call and is not reset by cleanup.
     */
    private int jumpToTab = 0; //tab the chat fragment shows initially

    /**
     * Stored as the caller's list reference without copying, so later changes to that list are
     * visible through getExtraTabs.
     */
    private List<ChatTab> extraTabs;
    /**
     * Written only by setQuickLinkEntries, which takes an ArrayList, and exposed through
     * getQuickLinkEntries as the same reference.
     */
    private List<ChatConfig.AddFileEntry> quickLinkEntries;

    private ChatConfig chatConfig;

    /**
     * Each listener field below is written only through its setter and read only through its
     * getter in this class; null means nothing is registered, which is also the state after
     * cleanup.
     */
    private EventListener<Chat> copyFileEventListener;
    private EventListener<Chat> moveFileEventListener;
    private ActionListener<Void> addFilesActionListener;
    private ActionListener<User> memberAvatarClickedActionListener;
    private ActionListener<User> memberAvatarLongClickedActionListener;
    private ActionListener<Void> moreFilesActionListener;
    private ActionListener<ShareData> shareActionListener;
    private EventListener<Void> onChatDeleteEventListener;
    private EventListener<Long> onMessageHistoryBeyondPermissionEventListener;
    private EventListener<Void> onUserStorageExceededEventListener;
    private ActionListener<Todo> openTodoActionListener;
    private ActionListener<Meet> joinMeetActionListener;
    private ActionListener<Meet> editMeetActionListener;
    private ActionListener<Binder> resendInvitationActionListener;
    private ChatMessageTextFilter chatMessageTextFilter;
    private EventListener<UploadFilesData> uploadFilesDataEventListener;
    private OnResendRelationInviteCallback resendInviteCallback;
    private OnResendRelationInviteListener resendRelationInvitationListener;
    private ActionListener<ApiCallback<Boolean>> twoFAActionListener;
    private EventListener<List<ChangedChatMemberInfo>> onMembersChangedEventListener;
    private ActionListener<User> onMissedCallClickedActionListener;

    private ActionListener<TransactionData> onTransactionButtonClickedActionListener;

    private OnChatContentFilteredListener chatContentFilteredListener;

    /**
     * Registration uses the chat id plus the interface's simple name as the key pair, and cleanup
     * removes the entry under the same pair.
     */
    public ChatControllerImpl(Chat chat) {
        this.chat = chat;
        // Registering from the constructor publishes this instance to ActionListenerManager before
        // any listener has been set, so a lookup made right away sees all listeners as null.
        ActionListenerManager.getInstance().putObject(chat.getId(), ChatController.class.getSimpleName(),
                this);
    }

    @Override
    public void cleanup() {
        // Clearing goes through the public setters rather than the fields, so every listener slot
        // is reset the same way a caller would reset it.
        setChatConfig(null);
        setCopyFileEventListener(null);
        setMoveFileEventListener(null);
        setAddFilesActionListener(null);
        setMemberAvatarClickedActionListener(null);
        setMemberAvatarLongClickedActionListener(null);
        setMoreFilesActionListener(null);
        setShareActionListener(null);
        setOnChatDeletedEventListener(null);
        setOnMessageHistoryBeyondPermissionEventListener(null);
        setOnUserStorageExceededEventListener(null);
        setOpenTodoActionListener(null);
        setJoinMeetActionListener(null);
        setChatMessageTextFilter(null);
        setUploadFilesDataEventListener(null);
        set2FAActionListener(null);
        setOnMembersChangedEventListener(null);
        setOnTransactionButtonClickedActionListener(null);
        setOnMissedCallClickedActionListener(null);
        setChatContentFilteredListener(null);
        setOnResendRelationInviteListener(null);
        setOnResendRelationInviteCallback(null);
        setEditMeetActionListener(null);
        setResendInvitationActionListener(null);
        // The key pair must match the one used in the constructor; otherwise the registration
        // would outlive this controller.
        ActionListenerManager.getInstance().removeObject(chat.getId(),
                ChatController.class.getSimpleName());
        // After this line openFile, openPage, openSignature, openTodo, scrollToFeed and
        // closeTodoDetail become no-ops, while createChatFragment can still build a new fragment.
        this.binderFragment = null;
        this.extraTabs = null;
        this.quickLinkEntries = null;
    }

    @Override
    public boolean closeTodoDetail() {
        // Returns false when no fragment has been created yet or after cleanup; otherwise it
        // passes on hideTodoDetail's result.
        boolean ret = false;
        if (binderFragment != null) {
            ret = binderFragment.hideTodoDetail();
        }
        return ret;
    }

    @Override
    public Fragment createChatFragment() {

        Log.i(TAG, "createChatFragment() called");

        // A null chat makes the method return null instead of a fragment, so callers must handle a
        // null result.
        if (chat == null) {
            Log.i(TAG, "Chat item is null!");
            return null;
        }

        // The user binder comes from the ChatImpl implementation; when it is missing the method
        // logs an error and returns null without touching binderFragment.
        final Binder userBinder = ((ChatImpl) chat).getUserBinder();
        if (userBinder == null) {
            Log.e(TAG, "createChatFragment: can't find UserBinder.");
            return null;
        }

        Bundle args = new Bundle();
        // The binder entity is copied into a view object and wrapped with Parceler so that it can
        // be stored as a Parcelable in the argument bundle.
        UserBinderVO userBinderVO = new UserBinderVO();
        userBinderVO.copyFrom(userBinder);
        args.putParcelable("UserBinderVO", Parcels.wrap(userBinderVO));
        // The current jumpToTab value is captured at this moment; a later switchTab call does not
        // change the arguments of a fragment already built.
        args.putInt("arg_jump_to_tab", jumpToTab);
        binderFragment = new BinderFragment();
        // Passing state through setArguments keeps it in the fragment's argument bundle, which
        // Android retains when it recreates the fragment.
        binderFragment.setArguments(args);
        Log.i(TAG, "createChatFragment() returned: " + binderFragment);
        return binderFragment;
    }

    /**
     * Each getter returns the stored reference unchanged, which is null when nothing was set or
     * after cleanup.
     */
    public ActionListener<ApiCallback<Boolean>> get2FAActionListener() {
        return twoFAActionListener;
    }

    public ActionListener<Void> getAddFilesActionListener() {
        return addFilesActionListener;
    }

    public ChatConfig getChatConfig() {
        return chatConfig;
    }

    public OnChatContentFilteredListener getChatContentFilteredListener() {
        return chatContentFilteredListener;
    }

    /**
     * Pairs with setChatMessageTextFilter even though the names differ.
     */
    public ChatMessageTextFilter getChatMessageFilter() {
        return chatMessageTextFilter;
    }

    public EventListener<Chat> getCopyFileEventListener() {
        return copyFileEventListener;
    }

    public ActionListener<Meet> getEditMeetActionListener() {
        return editMeetActionListener;
    }

    public List<ChatTab> getExtraTabs() {
        return extraTabs;
    }

    public ActionListener<Meet> getJoinMeetActionListener() {
        return joinMeetActionListener;
    }

    public ActionListener<User> getMemberAvatarClickedActionListener() {
        return memberAvatarClickedActionListener;
    }

    public ActionListener<User> getMemberAvatarLongClickedActionListener() {
        return memberAvatarLongClickedActionListener;
    }

    public ActionListener<Void> getMoreFilesActionListener() {
        return moreFilesActionListener;
    }

    public EventListener<Chat> getMoveFileEventListener() {
        return moveFileEventListener;
    }

    public EventListener<Void> getOnChatDeleteEventListener() {
        return onChatDeleteEventListener;
    }

    public EventListener<List<ChangedChatMemberInfo>> getOnMembersChangedEventListener() {
        return onMembersChangedEventListener;
    }

    public EventListener<Long> getOnMessageHistoryBeyondPermissionEventListener() {
        return onMessageHistoryBeyondPermissionEventListener;
    }

    /**
     * Pairs with setOnMissedCallClickedActionListener even though the names differ.
     */
    public ActionListener<User> getOnMissedCallClickedListener() {
        return onMissedCallClickedActionListener;
    }

    /**
     * Marked deprecated, but it still returns whatever setOnTransactionButtonClickedActionListener
     * last stored.
     */
    @Deprecated
    public ActionListener<TransactionData> getOnTransactionButtonClickedListener() {
        return onTransactionButtonClickedActionListener;
    }

    public EventListener<Void> getOnUserStorageExceededEventListener() {
        return onUserStorageExceededEventListener;
    }

    public ActionListener<Todo> getOpenTodoActionListener() {
        return openTodoActionListener;
    }

    public List<ChatConfig.AddFileEntry> getQuickLinkEntries() {
        return quickLinkEntries;
    }

    public ActionListener<Binder> getResendInvitationActionListener() {
        return resendInvitationActionListener;
    }

    public OnResendRelationInviteCallback getResendInviteCallback() {
        return resendInviteCallback;
    }

    public OnResendRelationInviteListener getResendRelationInvitationListener() {
        return resendRelationInvitationListener;
    }

    public ActionListener<ShareData> getShareActionListener() {
        return shareActionListener;
    }

    public EventListener<UploadFilesData> getUploadFilesDataEventListener() {
        return uploadFilesDataEventListener;
    }

    @Override
    public void openFile(String fileId) {
        Log.i(TAG, "openFile() called with: fileId = {}", fileId);
        // The field is read once into a local so that the null check and the call use the same
        // fragment reference.
        BinderFragment binderFragment = this.binderFragment;
        if (binderFragment == null) {
            // With no fragment the request is only logged and then dropped; it is not queued for a
            // fragment created later.
            Log.i(TAG, "openFile(), BinderFragment is null");
            return;
        }

        // The file id is passed through without any check, so the fragment decides what happens
        // for an unknown or null id.
        binderFragment.scrollToFileById(fileId);
    }

    @Override
    public void openPage(String pageId) {
        Log.i(TAG, "openPage() called with: pageId = {}", pageId);
        // Uses the same single read of the field as openFile, for the same reason.
        BinderFragment binderFragment = this.binderFragment;
        if (binderFragment == null) {
            Log.i(TAG, "openPage(), BinderFragment is null");
            return;
        }

        // Like openFile, a call made before createChatFragment or after cleanup is dropped rather
        // than remembered.
        binderFragment.scrollToPage(pageId);
    }

    @Override
    public void openSignature(String fileId) {
        Log.i(TAG, "openSignature() called with: fileId = {}", fileId);
        // The same single read of the field is used here.
        BinderFragment binderFragment = this.binderFragment;
        if (binderFragment == null) {
            Log.i(TAG, "openSignature(), BinderFragment is null");
            return;
        }

        // Receives a file id, like openFile, but forwards it to the fragment's signature scrolling
        // instead.
        binderFragment.scrollToSignature(fileId);
    }

    @Override
    public void openTodo(String todoId) {
        Log.i(TAG, "openTodo() called with: todoId = {}", todoId);
        // Reads the fragment reference once, as the other open methods do.
        BinderFragment binderFragment = this.binderFragment;
        if (binderFragment == null) {
            Log.i(TAG, "openTodo(), BinderFragment is null");
            return;
        }

        binderFragment.scrollToTodo(todoId);
    }

    @Override
    public void scrollToFeed(String feedId) {
        Log.i(TAG, "scrollToFeed() called with: feedId = {}", feedId);
        // Follows the same pattern as the open methods: one read of the field, then a guarded
        // call.
        BinderFragment binderFragment = this.binderFragment;
        if (binderFragment == null) {
            Log.i(TAG, "scrollToFeed(), BinderFragment is null");
            return;
        }

        binderFragment.scrollToFeed(feedId);
    }

    /**
     * Each setter overwrites the previous value, so only one listener per slot is kept; passing
     * null clears the slot, which is how cleanup uses them.
     */
    @Override
    public void set2FAActionListener(ActionListener<ApiCallback<Boolean>> listener) {
        twoFAActionListener = listener;
    }

    @Override
    public void setAddFilesActionListener(ActionListener<Void> listener) {
        addFilesActionListener = listener;
    }

    @Override
    public void setChatConfig(ChatConfig config) {
        chatConfig = config;
    }

    @Override
    public void setChatContentFilteredListener(OnChatContentFilteredListener listener) {
        this.chatContentFilteredListener = listener;
    }

    @Override
    public void setChatMessageTextFilter(ChatMessageTextFilter chatMessageFilter) {
        this.chatMessageTextFilter = chatMessageFilter;
    }

    @Override
    public void setCopyFileEventListener(EventListener<Chat> listener) {
        copyFileEventListener = listener;
    }

    public void setEditMeetActionListener(ActionListener<Meet> editMeetActionListener) {
        this.editMeetActionListener = editMeetActionListener;
    }

    @Override
    public void setExtraTabs(List<ChatTab> tabs) {
        extraTabs = tabs;
    }

    @Override
    public void setJoinMeetActionListener(ActionListener<Meet> listener) {
        joinMeetActionListener = listener;
    }

    @Override
    public void setMemberAvatarClickedActionListener(ActionListener<User> listener) {
        memberAvatarClickedActionListener = listener;
    }

    @Override
    public void setMemberAvatarLongClickedActionListener(ActionListener<User> listener) {
        memberAvatarLongClickedActionListener = listener;
    }

    @Override
    public void setMoreFilesActionListener(ActionListener<Void> listener) {
        moreFilesActionListener = listener;
    }

    @Override
    public void setMoveFileEventListener(EventListener<Chat> listener) {
        moveFileEventListener = listener;
    }

    @Override
    public void setOnChatDeletedEventListener(EventListener<Void> listener) {
        onChatDeleteEventListener = listener;
    }

    @Override
    public void setOnMembersChangedEventListener(
            EventListener<List<ChangedChatMemberInfo>> listener) {
        onMembersChangedEventListener = listener;
    }

    @Override
    public void setOnMessageHistoryBeyondPermissionEventListener(EventListener<Long> listener) {
        onMessageHistoryBeyondPermissionEventListener = listener;
    }

    @Override
    public void setOnMissedCallClickedActionListener(ActionListener<User> listener) {
        onMissedCallClickedActionListener = listener;
    }

    @Override
    public void setOnResendRelationInviteCallback(OnResendRelationInviteCallback callback) {
        resendInviteCallback = callback;
    }

    @Override
    public void setOnResendRelationInviteListener(OnResendRelationInviteListener listener) {
        resendRelationInvitationListener = listener;
    }

    /**
     * Kept for the deprecated transaction-button callback and still cleared by cleanup.
     */
    @Deprecated
    @Override
    public void setOnTransactionButtonClickedActionListener(ActionListener<TransactionData> listener) {
        onTransactionButtonClickedActionListener = listener;
    }

    @Override
    public void setOnUserStorageExceededEventListener(EventListener<Void> listener) {
        onUserStorageExceededEventListener = listener;
    }

    @Override
    public void setOpenTodoActionListener(ActionListener<Todo> listener) {
        openTodoActionListener = listener;
    }

    public void setQuickLinkEntries(ArrayList<ChatConfig.AddFileEntry> entries) {
        this.quickLinkEntries = entries;
    }

    /**
     * It is not part of the overridden setters and has to be called on ChatControllerImpl
     * directly.
     */
    public void setResendInvitationActionListener(ActionListener<Binder> listener) {
        resendInvitationActionListener = listener;
    }

    @Override
    public void setShareActionListener(ActionListener<ShareData> listener) {
        shareActionListener = listener;
    }

    @Override
    public void setUploadFilesDataEventListener(EventListener<UploadFilesData> listener) {
        uploadFilesDataEventListener = listener;
    }

    /**
     * It only records the tab for the next fragment created; an existing fragment is not switched.
     */
    @Override
    public void switchTab(int tabIndex) {
        Log.i(TAG, "switchTab() called with: tabIndex = {}", tabIndex);
        // only tab indexes 0..2 are accepted
        if (tabIndex <= 2 && tabIndex >= 0) {
            // For example, switchTab(2) stores 2, while switchTab(3) or switchTab(-1) is ignored
            // without logging and keeps the previous value, such as the initial 0.
            jumpToTab = tabIndex;
        }
    }
}
