/*
 * Holds everything one chat screen needs from its host: a presenter, a navigator, a sorter, a
 * filter and a set of host-supplied callbacks. By default it registers itself in KeyedCache under
 * the chat's id, so other code can look it up, and clear() removes it again and nulls every
 * reference. It creates the BinderFragment for the chat and remembers it; the open, scroll and tab
 * methods forward to that fragment, or only log when none has been created or handed in. Many
 * getters are second names for the same field, so setting one callback also changes what every
 * alias returns.
 */
package app.chat;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.util.Log;

import app.call.CallHost;
import app.call5.BinderFragment;
import app.collab.MepCoreManager;
import app.collab.RelationManager;
import app.core.KeyedCache;
import app.endpoint.Clearable;
import app.events3.Callback;
import app.events3.EventCallback;
import app.events3.ValueCallback;
import app.model.User;
import app.model.UserBinder;
import parcel.ParcelUtils;
import share.ShareRequest;
import app.item.ChatAction;
import app.members.MemberChange;
import app.item.ChatItem;
import app.item.TodoItem;
import app.item.TodoSummary;
import app.item.UserItem;
import app.chat.ChatFeed;
import app.controller.ChatFilter;
import app.controller.ChatHandler;
import chat.ChatListener;
import app.controller.ChatSorter;
import app.peer.Peer;

import java.util.ArrayList;
import java.util.List;

public class ChatController implements Clearable
{
    private final ChatItem chat;
    private List<Object> cachedObjects;
    /**
     * Holds the list passed to setItems, as the same list object, until clear() drops it.
     */
    private List<ChatFeed.ChatEntry> controllerItems;

    private ChatFeed presenter;
    private ChatListener navigator;
    private ValueCallback<ChatItem> currentChatCallback;
    private EventCallback<Callback<Boolean>> booleanCallback;
    private EventCallback<Void> clearCallback;
    private EventCallback<CallHost> mentionCallback;
    private EventCallback<CallHost> userCallback;
    private EventCallback<Peer> feedCallback;
    private EventCallback<Peer> unreadCallback;
    private EventCallback<Void> refreshCallback;
    private @Nullable ValueCallback<TodoSummary> openTodosCallback;
    private ValueCallback<ChatItem> newChatCallback;
    private ValueCallback<Long> timestampCallback;
    private ValueCallback<Void> showCallback;
    private EventCallback<UserItem> chatMemberCallback;
    private ValueCallback<Void> hideCallback;

    private ValueCallback<List<MemberChange>> categoriesCallback;
    private EventCallback<Peer> attachmentCallback;
    private EventCallback<ChatAction> deprecatedCallback;
    private EventCallback<TodoItem> todoCallback;
    private EventCallback<UserBinder> userBinderCallback;
    private EventCallback<ShareRequest> shareAction;
    private BinderFragment chatFragment;
    private ChatSorter sorter;
    private ChatFilter chatFilter;

    public ChatController(@NonNull ChatItem chat)
    {
        this(chat, true);
    }

    /**
     * With registered true the controller is put into KeyedCache under the chat id and the key
     * "ChatController"; clear() later removes that same pair. With false nothing is stored, but
     * clear() still issues the removal.
     */
    public ChatController(ChatItem chat, boolean registered)
    {
        this.chat = chat;
        if (registered)
        {
            KeyedCache.getInstance().put(chat.getId(), "ChatController", this);
        }
    }

    public void setPresenter(ChatFeed presenter)
    {
        this.presenter = presenter;
    }

    public void setNavigator(ChatListener navigator)
    {
        this.navigator = navigator;
    }

    @Nullable
    public ChatHandler getUnusedListener()
    {
        return null;
    }

    public void setChatHandler(ChatHandler eventHandler)
    {}

    public void setCurrentChatCallback(ValueCallback<ChatItem> callback)
    {
        this.currentChatCallback = callback;
    }

    public void setUnreadCallback(EventCallback<Peer> callback)
    {
        this.unreadCallback = callback;
    }

    public void setUserCallback(EventCallback<CallHost> callback)
    {
        userCallback = callback;
    }

    public void setMentionCallback(EventCallback<CallHost> callback)
    {
        this.mentionCallback = callback;
    }

    public void setFeedCallback(EventCallback<Peer> callback)
    {
        this.feedCallback = callback;
    }

    public void setOpenTodosCallback(@Nullable ValueCallback<TodoSummary> openTodosCallback)
    {
        this.openTodosCallback = openTodosCallback;
    }

    public void setRefreshCallback(EventCallback<Void> callback)
    {
        this.refreshCallback = callback;
    }

    public void setNewChatCallback(ValueCallback<ChatItem> callback)
    {
        this.newChatCallback = callback;
    }

    public void setShowCallback(ValueCallback<Void> callback)
    {
        this.showCallback = callback;
    }

    public void setTimestampCallback(ValueCallback<Long> callback)
    {
        this.timestampCallback = callback;
    }

    public void setHideCallback(ValueCallback<Void> callback)
    {
        this.hideCallback = callback;
    }

    public void setAttachmentCallback(EventCallback<Peer> callback)
    {
        attachmentCallback = callback;
    }

    public void setBooleanCallback(EventCallback<Callback<Boolean>> booleanCallback)
    {
        this.booleanCallback = booleanCallback;
    }

    public void setClearCallback(EventCallback<Void> clearCallback)
    {
        this.clearCallback = clearCallback;
    }

    @Deprecated
    public void setDeprecatedCallback(EventCallback<ChatAction> deprecatedCallback)
    {
        this.deprecatedCallback = deprecatedCallback;
    }

    /**
     * The host's share action: when set, sharing from the Files tab is handed to it (with the list's
     * filter and order) instead of the built-in share.
     */
    public void setShareAction(EventCallback<ShareRequest> shareAction)
    {
        this.shareAction = shareAction;
    }

    public EventCallback<ShareRequest> getShareAction()
    {
        return shareAction;
    }

    public void setCategoriesCallback(ValueCallback<List<MemberChange>> categoriesCallback)
    {
        this.categoriesCallback = categoriesCallback;
    }

    public void setTodoCallback(EventCallback<TodoItem> callback)
    {
        this.todoCallback = callback;
    }

    public void setUserBinderCallback(EventCallback<UserBinder> callback)
    {
        this.userBinderCallback = callback;
    }

    public void setSorter(ChatSorter sorter)
    {
        this.sorter = sorter;
    }

    public void setChatFilter(ChatFilter filter)
    {
        this.chatFilter = filter;
    }

    /**
     * Builds the current user's member entry for the binder and asks the chat filter to accept a
     * new Chat wrapped around that binder. It gives false when the binder is null, when no self
     * member is found, when no filter is set, or when the filter rejects the pair.
     */
    public boolean filterBinder(UserBinder binder)
    {
        User user = convertBinder(binder);
        return user != null && chatFilter != null && chatFilter.accept(new Chat(binder), user);
    }

    /** converts a binder to user object */
    private static User convertBinder(UserBinder binder)
    {
        if (binder == null)
        {
            return null;
        }
        return binder.getSocialType() == 0 ?
                MepCoreManager.getInstance().getSessionInfo().findSelfMember(binder.getBoardBinder()) :
                RelationManager.findSelfMemberOfBoard(binder);
    }

    public void setItems(ArrayList<ChatFeed.ChatEntry> items)
    {
        controllerItems = items;
    }

    /**
     * Every setter is called with null, and the KeyedCache entry is removed under the chat id,
     * which stays set. The remembered fragment and the item lists are dropped as well, so later
     * open, scroll or tab calls only log.
     */
    @Override
    public void clear()
    {
        setPresenter(null);
        setCurrentChatCallback(null);
        setNewChatCallback(null);
        setClearCallback(null);
        setFeedCallback(null);
        setUnreadCallback(null);
        setRefreshCallback(null);
        setChatMemberCallback(null);
        setShowCallback(null);
        setTimestampCallback(null);
        setHideCallback(null);
        setTodoCallback(null);
        setUserCallback(null);
        setChatHandler(null);
        setOpenTodosCallback(null);
        setBooleanCallback(null);
        setCategoriesCallback(null);
        setDeprecatedCallback(null);
        setAttachmentCallback(null);
        setNavigator(null);
        setChatFilter(null);
        setSorter(null);
        setMentionCallback(null);
        setUserBinderCallback(null);
        setShareAction(null);

        KeyedCache.getInstance().remove(chat.getId(), "ChatController");
        chatFragment = null;
        cachedObjects = null;
        controllerItems = null;
    }

    public EventCallback<TodoItem> getTodoCallback()
    {
        return todoCallback;
    }

    public List<ChatFeed.ChatEntry> getItems()
    {
        return controllerItems;
    }

    public EventCallback<UserBinder> getUserBinderCallback()
    {
        return userBinderCallback;
    }

    public ChatSorter getSorter()
    {
        return sorter;
    }

    public @Nullable ValueCallback<TodoSummary> getOpenTodosCallback()
    {
        return openTodosCallback;
    }

    public ValueCallback<ChatItem> getNewChatCallback()
    {
        return newChatCallback;
    }

    /**
     * Needs a fragment from createChatFragment2 or replaceChatFragment first; without one the
     * request is only logged and dropped.
     */
    public void openFile2(String binderObjId)
    {
        Log.i("ChatController", "openFile() called with: fileId = {}", binderObjId);
        if (chatFragment != null)
        {
            chatFragment.openFile(binderObjId);
        }
        else
        {
            Log.i("ChatController", "openFile(), BinderFragment is null");
        }
    }

    public void openSignature2(String fileId)
    {
        Log.i("ChatController", "openSignature() called with: fileId = {}", fileId);
        if (chatFragment != null)
        {
            chatFragment.openSignature(fileId);
        }
        else
        {
            Log.i("ChatController", "openSignature(), BinderFragment is null");
        }
    }

    public void openTodo3(final String todoId)
    {
        Log.i("ChatController", "openTodo() called with: todoId = {}", todoId);
        if (chatFragment != null)
        {
            chatFragment.openTodoById(todoId);
        }
        else
        {
            Log.i("ChatController", "openTodo(), BinderFragment is null");
        }
    }

    /**
     * Creates the chat fragment opened at tab index 0.
     */
    public Fragment createFragment()
    {
        return createChatFragment2(0);
    }

    public void setChatMemberCallback(EventCallback<UserItem> callback)
    {
        this.chatMemberCallback = callback;
    }

    public ChatFeed getPresenter()
    {
        return presenter;
    }

    public ChatListener getNavigator()
    {
        return navigator;
    }

    /**
     * Requires the chat to be a Chat instance, since the cast below throws ClassCastException for
     * any other ChatItem. The binder is copied into a UserBinderVO and wrapped for the Bundle
     * under "UserBinderVO", and the jump tab goes under "arg_jump_to_tab". The new fragment is
     * remembered, replacing any earlier one, so the open, scroll and tab calls target it; a null
     * chat or binder returns null and keeps the old fragment.
     */
    public Fragment createChatFragment2(int jumpToTab)
    {
        Log.i("ChatController", "createChatFragment() called");
        // Checks UserBinder instance
        if (chat == null)
        {
            Log.i("ChatController", "Chat item is null!");
            return null;
        }
        UserBinder userBinder = ((Chat)chat).getUserBinder();
        if (userBinder == null)
        {
            Log.e("ChatController", "createChatFragment: can't find UserBinder.");
            return null;
        }

        // Creates BinderFragment
        Bundle arguments = new Bundle();
        UserBinderVO uVO = new UserBinderVO();
        uVO.copyFrom(userBinder);
        arguments.putParcelable("UserBinderVO", ParcelUtils.wrap(uVO));
        arguments.putInt("arg_jump_to_tab", jumpToTab);
        chatFragment = new BinderFragment();
        chatFragment.setArguments(arguments);
        Log.i("ChatController", "createChatFragment() returned: " + chatFragment);

        return chatFragment;
    }

    /**
     * Like the open methods, this only forwards when a fragment is remembered and otherwise logs.
     */
    public void scrollToFeed2(String feedId)
    {
        Log.i("ChatController", "scrollToFeed() called with: feedId = {}", feedId);
        if (chatFragment != null)
        {
            chatFragment.scrollToFeedById(feedId);
        } else
        {
            Log.i("ChatController", "scrollToFeed(), BinderFragment is null");
        }
    }

    /**
     * Makes the given BinderFragment the target of later open, scroll and tab calls. Any other
     * fragment type, including null, throws IllegalArgumentException and keeps the current one.
     */
    public void replaceChatFragment(Fragment fragment)
    {
        if (fragment instanceof BinderFragment)
        {
            Log.d("ChatController", "replaceChatFragment: old={}, new={}", chatFragment, fragment);
            chatFragment = (BinderFragment) fragment;
        } else
        {
            throw new IllegalArgumentException("it must be chat fragment");
        }
    }

    // Switches the chat fragment to the tab with the given index (0..3)
    public void switchTab2(int index)
    {
        Log.i("ChatController", "switchTab() called with: tabIndex = {}", index);
        // An index of 4 or -1 logs a warning and returns before the fragment is touched.
        if (index > 3 || index < 0)
        {
            Log.w("ChatController", "switchTab: invalid tab index!!");
            return;
        }
        // As in the open* methods, without a fragment the request is only logged.
        if (chatFragment != null)
        {
            chatFragment.switchToTab(index);
        } else
        {
            Log.i("ChatController", "switchTab(), BinderFragment is null");
        }
    }

    public EventCallback<Void> getClearCallback()
    {
        return clearCallback;
    }

    public EventCallback<CallHost> getMentionCallback()
    {
        return mentionCallback;
    }

    public EventCallback<CallHost> getUserCallback()
    {
        return userCallback;
    }

    public EventCallback<Peer> getFeedCallback()
    {
        return feedCallback;
    }

    public EventCallback<Peer> getUnreadCallback()
    {
        return unreadCallback;
    }

    public EventCallback<Void> getRefreshCallback()
    {
        return refreshCallback;
    }

    public EventCallback<UserItem> getChatMemberCallback()
    {
        return chatMemberCallback;
    }

    public ValueCallback<Long> getTimestampCallback()
    {
        return timestampCallback;
    }

    public ValueCallback<Void> getShowCallback()
    {
        return showCallback;
    }

    public ValueCallback<List<MemberChange>> getCategoriesCallback()
    {
        return categoriesCallback;
    }

    public ValueCallback<ChatItem> getCurrentChatCallback()
    {
        return currentChatCallback;
    }

    public EventCallback<Callback<Boolean>> getBooleanCallback()
    {
        return booleanCallback;
    }

    public EventCallback<Peer> getAttachmentCallback()
    {
        return attachmentCallback;
    }
    /**
     * The chat settings (the presenter the controller carries), also read as its config.
     */
    public ChatFeed getChatFeed()
    {
        return presenter;
    }

    /**
     * Another name for the presenter; setPresenter changes what it returns.
     */
    public ChatFeed getSettings()
    {
        return presenter;
    }

    /**
     * Same presenter again; after clear() all four presenter getters return null.
     */
    public ChatFeed getChatConfig()
    {
        return presenter;
    }

    /**
     * The two-factor check run before adding files: the host answers the Callback with true to go on.
     */
    public EventCallback<Callback<Boolean>> getTwoFactorAuth()
    {
        return booleanCallback;
    }

    /**
     * Returns booleanCallback, the same value as getTwoFactorAuth and getBooleanCallback.
     */
    public EventCallback<Callback<Boolean>> getVerifier()
    {
        return booleanCallback;
    }

    /**
     * The host's own add-file action; when set it replaces the built-in add-file panel.
     */
    public EventCallback<Void> getAddFileAction()
    {
        return refreshCallback;
    }

    /**
     * The host's back (toolbar navigation) handler; when set it replaces finishing the screen.
     */
    public EventCallback<Void> getBackHandler()
    {
        return clearCallback;
    }

    /**
     * Told which chat content was copied to (the copy listener) or moved to (the move listener).
     */
    public ValueCallback<ChatItem> getCopyListener()
    {
        return currentChatCallback;
    }

    /**
     * Returns newChatCallback, the same value as getNewChatCallback; only setNewChatCallback
     * changes it.
     */
    public ValueCallback<ChatItem> getMoveListener()
    {
        return newChatCallback;
    }

    /**
     * Opens a to-do in place of the built-in details screen.
     */
    public EventCallback<TodoItem> getItemOpener()
    {
        return todoCallback;
    }

    /**
     * Told when the user long-presses a member's avatar in the chat.
     */
    public EventCallback<Peer> getUserActionListener()
    {
        return feedCallback;
    }

    /**
     * True while the controller's host is still holding the binder back (its chat filter has not
     * accepted it yet).
     */
    public boolean isLoading(UserBinder binder)
    {
        return chatFilter != null && !filterBinder(binder);
    }

    /**
     * Forwards to openTodo3, so it also needs a remembered fragment.
     */
    public void openTodo(String todoId)
    {
        openTodo3(todoId);
    }

    /**
     * Forwards to openSignature2 with the same fragment requirement.
     */
    public void openSignature(String fileId)
    {
        openSignature2(fileId);
    }
}
