/*
 * Keeps a live chat list with one name and one status per channel, and pushes changes to the chat
 * list listener held by the client delegate. subscribe() loads the channel list, then listens to
 * the board repository, links each channel to the user board whose board id matches the channel's
 * binder, and seeds one LiveChat per channel. After that, channel callbacks keep the channel map
 * and names current, board callbacks update statuses, and a main-thread handler polls the office
 * hour status every five seconds. The channels and liveChats maps are shared by these paths and
 * keyed by the same channel id; cleanup() stops everything so subscribe() can run again.
 */
package app.livechat;

import app.meet.client.MEPClient;
import app.meet.client.MEPClientInternal;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.text.format.DateUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.belrazo.util.Log;

import app.model.BinderEntity;
import app.model.UserBinder;

import app.chatdata.LiveChat;
import app.chatdata.LiveChatStatus;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.binder.ChannelListInteractor;
import app.binder.ChannelListInteractorImpl;
import app.binder.MyProfileInteractorImpl;
import app.binder.ResultCallback2;

import app.collab.AcdManager;
import app.collab.ChangeListener;
import app.collab.MepCoreManager;

import app.events3.EventHandler;

/**
 * Registered as listener twice: with the board repository for user board changes, and with the
 * channel interactor for channel list changes; both kinds of callback reach this one instance.
 */
public class LiveChatManager implements ChangeListener<UserBinder>, ChannelListInteractor.ChannelListListener {

    /**
     * Set by subscribe() and cleared only by cleanup(), so a second subscribe() without cleanup()
     * in between only logs a warning.
     */
    private boolean subscribed;
    /**
     * Channels keyed by their own id; findChannel scans the values, so each lookup by user board
     * id costs one pass over all channels.
     */
    private Map<String, BinderEntity> channels = new HashMap<>();
    /**
     * One LiveChat per channel id, the same key as channels; these objects are what the chat list
     * listener receives, and they are changed in place.
     */
    private Map<String, LiveChat> liveChats = new HashMap<>();
    /**
     * Board repository fetched on the first successful subscribe result; kept so cleanup() can
     * remove this listener from it.
     */
    @Nullable
    private AcdManager acdBoard;

    /**
     * Returns the first channel whose binder equals the given user board id, or null;
     * TextUtils.equals treats two nulls as equal, so a null id matches a channel whose binder is
     * also null.
     */
    @Nullable
    private BinderEntity findChannel(@Nullable String userBoardId) {
        if (channels != null) {
            for (BinderEntity channel : channels.values()) {
                if (TextUtils.equals(channel.getBinder(), userBoardId)) {
                    return channel;
                }
            }
        }
        return null;
    }

    /**
     * Holder-class singleton: the instance is built when SingletonHolder is first loaded, which
     * the JVM does once, on the first call here.
     */
    public static LiveChatManager getInstance() {
        return LiveChatManager.SingletonHolder.instance;
    }

    private LiveChatManager() {
    }

    /**
     * Links each new user board to its channel as parent, so later status reads through
     * getParent() see it; boards with no matching channel are ignored.
     */
    @Override
    public void onItemsCreated(Collection<UserBinder> collection) {
        Log.d(TAG, "onCreated: ");
        if (collection != null) {
            for (UserBinder binder : collection) {
                BinderEntity channel = findChannel(binder.getBoardId());
                if (channel != null) {
                    channel.setParent(binder);
                }
            }
        }
    }

    @Override
    public void onItemsUpdated(Collection<UserBinder> collection) {
        Log.d(TAG, "onUpdated: ");
        // While no chat list listener is set nothing is tracked and liveChats stays as it is, so
        // statuses catch up only on a later update or poll; the cast requires the registered
        // client delegate to be a MEPClientDelegate.
        EventHandler<List<LiveChat>> listener = ((MEPClientDelegate) MEPClient.getClientDelegate()).getChatListListener();
        if (listener != null) {
            List<LiveChat> changedChats = new ArrayList<>(3);
            if (collection != null) {
                for (UserBinder binder : collection) {
                    BinderEntity channel = findChannel(binder.getBoardId());
                    if (channel != null) {
                        boolean changed = false;
                        LiveChat liveChat = liveChats.get(channel.getId());
                        // First sight of a channel builds its LiveChat with name and status from
                        // the board, and counts as a change.
                        if (liveChat == null) {
                            liveChat = new MEPLiveChatImpl();
                            ((MEPLiveChatImpl) liveChat).setName(channel.getItemName());
                            ((MEPLiveChatImpl) liveChat).setStatus(toLiveChatStatus((int) binder.getAcdSrStatus()));
                            liveChats.put(channel.getId(), liveChat);
                            changed = true;
                        } else if ((liveChat.getStatus() == null || liveChat.getStatus().getCode() != 60) && (liveChat.getStatus() == null || liveChat.getStatus().getCode() != (int) binder.getAcdSrStatus())) {
                            changed = true;
                            ((MEPLiveChatImpl) liveChat).setStatus(toLiveChatStatus((int) binder.getAcdSrStatus()));
                        }
                        if (changed) {
                            Log.d(TAG, "onUpdated: status changed");
                            changedChats.add(liveChat);
                        }
                    }
                }
            }
            // The listener gets one list per callback, and only when at least one chat changed.
            if (!changedChats.isEmpty()) {
                Log.d(TAG, "Notify callbacks due to routing status changed, liveChats={}", changedChats);
                listener.onEvent(changedChats);
            }
        }
    }

    @Override
    public void onItemsDeleted(Collection<UserBinder> collection) {
    }

    @Override
    public void onChannelsDeleted(List<BinderEntity> binderEntities) {
        Log.d(TAG, "onACDChannelDeleted: ");
        if (binderEntities != null) {
            for (BinderEntity binderEntity : binderEntities) {
                channels.remove(binderEntity.getId());
            }
        }
    }

    @Override
    public void onChannelsAdded(List<BinderEntity> binderEntities) {
        Log.d(TAG, "onACDChannelCreated: ");
        if (binderEntities != null) {
            for (BinderEntity binderEntity : binderEntities) {
                // Putting by id replaces an earlier channel with the same id, so a repeated add
                // leaves one entry.
                channels.put(binderEntity.getId(), binderEntity);
            }
        }
    }

    @Override
    public void onChannelsUpdated(List<BinderEntity> binderEntities) {
        Log.d(TAG, "onACDChannelUpdated: ");
        // Same listener gate as onItemsUpdated: without a listener, name changes are not recorded.
        EventHandler<List<LiveChat>> listener = ((MEPClientDelegate) MEPClient.getClientDelegate()).getChatListListener();
        if (listener != null) {
            List<LiveChat> changedChats = new ArrayList<>(3);
            if (binderEntities != null) {
                for (BinderEntity binder : binderEntities) {
                    boolean changed = false;
                    LiveChat liveChat = liveChats.get(binder.getId());
                    // A channel unknown to liveChats gets a new LiveChat with the default closed
                    // status, since no board status is read on this path.
                    if (liveChat == null) {
                        liveChat = new MEPLiveChatImpl();
                        ((MEPLiveChatImpl) liveChat).setName(binder.getItemName());
                        liveChats.put(binder.getId(), liveChat);
                        changed = true;
                    } else if (!TextUtils.equals(liveChat.getName(), binder.getItemName())) {
                        ((MEPLiveChatImpl) liveChat).setName(binder.getItemName());
                        changed = true;
                    }
                    if (changed) {
                        Log.d(TAG, "onACDChannelUpdated: name changed");
                        changedChats.add(liveChat);
                    }
                }
            }
            if (!changedChats.isEmpty()) {
                Log.d(TAG, "Notify callbacks due to name changed, liveChats={}", changedChats);
                listener.onEvent(changedChats);
            }
        }
    }

    /**
     * Starts tracking; both maps are emptied first so nothing from an earlier session survives,
     * and cleanup() must run before this can start again.
     */
    public void subscribe() {
        if (subscribed) {
            Log.w(TAG, "subscribe: already subscribed!");
            return;
        }
        Log.d(TAG, "subscribe: ");
        subscribed = true;
        channels.clear();
        liveChats.clear();

        // The interactor is created and bound once, then reused until cleanup() drops it.
        if (acdSubscription == null) {
            acdSubscription = new ChannelListInteractorImpl();
            acdSubscription.bind(MyProfileInteractorImpl.getInstance().getAvatarUrl(), this);
        }
        // Whether the result arrives during this call or later, the poll below is scheduled as
        // soon as this call returns.
        acdSubscription.subscribe4(new ResultCallback2<List<BinderEntity>>() {
            @Override
            public void onResult(@Nullable List<BinderEntity> binders) {
                // On a null result nothing is stored and no board listener is added.
                if (binders != null) {
                    for (BinderEntity binder : binders) {
                        // Channels go into the map before the board listener is added, so board
                        // callbacks that follow can find them.
                        channels.put(binder.getId(), binder);
                    }
                    // associate ACD board with channels.
                    if (acdBoard == null) {
                        acdBoard = MepCoreManager.getInstance().getFileRepository();
                    }
                    acdBoard.addListener(LiveChatManager.this);
                    Log.d(TAG, "subscribe: associated ACD board with channel");

                    // Boards already in the repository are linked here directly, the same way
                    // onItemsCreated links new ones.
                    List<UserBinder> userboards = acdBoard.getItems();
                    if (userboards != null) {
                        for (UserBinder binder : userboards) {
                            BinderEntity channel = findChannel(binder.getBoardId());
                            if (channel != null) {
                                channel.setParent(binder);
                            }
                        }
                    }
                    // Every channel gets a fresh LiveChat: status from its linked board, or closed
                    // when none is linked; a board code with no matching LiveChatStatus also ends
                    // up closed through toLiveChatStatus.
                    for (BinderEntity channel : channels.values()) {
                        MEPLiveChatImpl liveChat = new MEPLiveChatImpl();
                        liveChat.setName(channel.getItemName());
                        UserBinder parent = channel.getParent();
                        if (parent != null) {
                            liveChat.setStatus(toLiveChatStatus((int) parent.getAcdSrStatus()));
                        } else {
                            liveChat.setStatus(LiveChatStatus.MEPLiveChatClosed);
                        }

                        liveChats.put(channel.getId(), liveChat);
                    }
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "subscribe errorCode={},message={}", errorCode, message);
            }
        });
        // Starts the five-second poll; handleMessage reschedules itself, so this one message keeps
        // it running until cleanup().
        handler.sendEmptyMessageDelayed(MSG_READ_OFFICE_HOURS_STATUS, OFFICE_HOURS_STATUS_DELAY);
    }


    /**
     * Undoes subscribe() in full: removing all handler messages with a null token ends the poll,
     * acdBoard is fetched again on the next subscribe, and resetting subscribed lets subscribe()
     * run again.
     */
    public void cleanup() {
        Log.d(TAG, "cleanup: ");
        if (acdSubscription != null) {
            acdSubscription.reset();
            acdSubscription = null;
        }
        if (acdBoard != null) {
            acdBoard.removeListener(this);
            acdBoard = null;
        }
        handler.removeCallbacksAndMessages(null);
        channels.clear();
        liveChats.clear();
        subscribed = false;
    }

    private ChannelListInteractor acdSubscription;
    // Re-reads the office hour status periodically and notifies about changed live chats.
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(@NonNull Message msg) {
            switch (msg.what) {
                case MSG_READ_OFFICE_HOURS_STATUS:
                    // The listener is read on each tick; with none set, the status read is skipped
                    // but the next tick is still scheduled.
                    EventHandler<List<LiveChat>> listener = ((MEPClientDelegate) MEPClient.getClientDelegate()).getChatListListener();
                    if (listener != null) {
                        Log.v(TAG, "handleMessage: read office hour status");
                        MepCoreManager.getInstance().getUserManager().readOfficeHourStatus(new ResultCallback2<Integer>() {
                            @Override
                            public void onResult(@Nullable Integer routingStatus) {
                                if (liveChats != null) {
                                    List<LiveChat> liveChats2 = new ArrayList<>();
                                    for (BinderEntity channel : channels.values()) {
                                        UserBinder parent = channel.getParent();
                                        // Channels whose board status passes
                                        // ignoreToCheckOfficeStatus are left as they are.
                                        if (parent != null && MEPClientInternal.ignoreToCheckOfficeStatus((int) parent.getAcdSrStatus())) {
                                            continue;
                                        }
                                        LiveChat liveChat = liveChats.get(channel.getId());
                                        // A routing status of 60 overrides every checked channel;
                                        // otherwise the linked board's status is used, or 0
                                        // without a board. Example: routingStatus 60 gives
                                        // toLiveChatStatus(60) for all; routingStatus 5 with board
                                        // status 30 gives toLiveChatStatus(30).
                                        LiveChatStatus liveChatStatus = toLiveChatStatus(routingStatus == 60 ? 60
                                                : (parent != null ? (int) parent.getAcdSrStatus() : 0));
                                        // Enum constants are single instances, so != compares
                                        // values; only chats whose status really moves are
                                        // collected and reported.
                                        if (liveChat != null && liveChat.getStatus() != liveChatStatus) {
                                            ((MEPLiveChatImpl) liveChat).setStatus(liveChatStatus);
                                            liveChats2.add(liveChat);
                                        }
                                    }
                                    if (!liveChats2.isEmpty()) {
                                        Log.d(TAG, "Notify callbacks due to office hours changed: liveChats={}", liveChats2);
                                        listener.onEvent(liveChats2);
                                    }
                                }
                            }

                            @Override
                            public void onError(int errorCode, String message) {
                                Log.e(TAG, "readOfficeHourStatus errorCode={},message={}", errorCode, message);
                            }
                        });
                    }
                    // Rescheduled on every tick, also when the listener is missing, and before the
                    // asynchronous read has answered.
                    super.sendEmptyMessageDelayed(MSG_READ_OFFICE_HOURS_STATUS, OFFICE_HOURS_STATUS_DELAY);
                    break;
            }
        }
    };

    private static class SingletonHolder {
        public static final LiveChatManager instance = new LiveChatManager();
    }

    /**
     * 5 × 1000 ms = 5000 ms between polls.
     */
    private static final long OFFICE_HOURS_STATUS_DELAY = 5 * DateUtils.SECOND_IN_MILLIS;
    /**
     * Message code used both to schedule the poll and to recognise it in handleMessage.
     */
    private static final int MSG_READ_OFFICE_HOURS_STATUS = 100;
    private static final String TAG = "LiveChatManager";

    /**
     * Maps a numeric code to the first LiveChatStatus with that code by a linear scan of values();
     * a code no constant carries falls back to MEPLiveChatClosed, so the result is never null.
     */
    @NonNull
    private static LiveChatStatus toLiveChatStatus(int routingStatus) {
        Log.v(TAG, "toLiveChatStatus: routingStatus={}", routingStatus);
        LiveChatStatus[] values = LiveChatStatus.values();
        for (LiveChatStatus status : values) {
            if (status.getCode() == routingStatus) {
                return status;
            }
        }
        return LiveChatStatus.MEPLiveChatClosed;
    }


}
