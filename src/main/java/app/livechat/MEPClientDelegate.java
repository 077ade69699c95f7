/*
 * Holds the host-supplied listeners and hooks that the chat screens ask for, and reacts to user
 * state changes and event-bus events. Other classes reach it through MEPClient.getClientDelegate()
 * cast to this type, as the static getters here and LiveChatManager do. Most getters log and hand
 * back a field; the hook getters answer null. onUserStateChanged is the main path: it compares the
 * new state with the previous one, runs logout teardown or login setup, and ends by storing the
 * new state; login setup ends with LiveChatManager.subscribe() and teardown with its cleanup().
 */
package app.livechat;

import app.meet.client.ClientDelegate;
import app.meet.client.MEPClient;
import app.meet.client.MEPClientInternal;

import app.core2.ApplicationDelegate;

import api.Remote.ApiClient.UserState;
import api.Remote.ApiClient.UserStateListener;

import pin.presenter.PinController;

import app.common.AppInfo;
import app.common.TimeZoneUtils;

import android.app.Activity;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.belrazo.binder.ui.meet.EventBusHelper;
import com.belrazo.mepsdk.account.AccountManager;
import com.belrazo.util.Log;

import app.model.Board;
import app.model.User;

import app.chatdata.ChatItem;
import app.chatdata.LiveChat;
import app.chatdata.TodoKey;

import java.util.List;
import java.util.TimeZone;

import app.binder.MyProfileInteractorImpl;
import app.binder.ResultCallback2;
import app.binder.Tag;

import app.model2.NotificationSettings;

import app.util2.FlowLibraryViewModel;

import app.image.SharedPrefsUtil;

import app.collab.UnreadCountEvent;

import app.events2.Payload;

import app.events3.EventHandler;
import app.events3.EventCallback;
import app.events3.ValueListener;

import app.copy.CopyManager;
import app.tasks.Task;

import app.item.ChatMember;
import app.copy.CopyItem;

import app.call.CallHost;

import app.language.LanguageHelper;

import org.greenrobot.eventbus.Subscribe;

public class MEPClientDelegate implements ClientDelegate, api.Remote.ApiClient.Delegate {
    private final static String TAG = "MEPClientDelegate";
    /**
     * Set through setCallback; its onComplete() runs when the user goes from a signed-in state to
     * NONE.
     */
    @Nullable
    private ClientDelegate.Callback logoutListener;
    private EventHandler<Activity> meetLinkListener;
    private EventCallback<Void> newChatButtonListener;
    private EventCallback<Void> logoutButtonListener;

    private EventCallback<String> addChatMemberListener;
    private EventCallback<ChatMember> removeChatMemberListener;
    private EventHandler<String> startChatListener;
    private EventCallback<Void> closeButtonListener;
    private EventCallback<Object> callButtonListener;
    private EventCallback<CallHost> createMeetListener, joinMeetListener, viewMeetListener, editMeetListener, meetCreatedListener;
    /**
     * Read by LiveChatManager before each update; while it is null LiveChatManager records no
     * changes.
     */
    private EventHandler<List<LiveChat>> chatListListener;
    private EventCallback<Object> customChatContentListener;
    private EventCallback<ChatItem<?>> chatEventListener;

    private EventCallback<TodoKey> chatOpenListener;
    private CopyManager geotagCustomListener;

    /**
     * The geotag listener forwards each call to onCreateCustomChatContent, which only logs.
     */
    public MEPClientDelegate() {
        geotagCustomListener = (board, entity, target) -> {
            onCreateCustomChatContent(board, entity, target);
        };
    }


    private void onCreateCustomChatContent(@NonNull Board board, @NonNull CopyItem entity, @NonNull Task target) {
        Log.d("Geotagging", "onCreateCustomChatContent: no custom chat content listener");
    }

    public ValueListener<String> getSecondaryTitle() {
        return null;
    }


    public static CopyManager getGeotagCustomListener() {
        return null;
    }

    /**
     * A page view started watching a page (PagerPresenter). The embedding host registers no page
     * hook in this app, so the event is only logged.
     */
    public static void notifyPageWatched() {
        Log.d("MEPClientDelegate", "notifyPageWatched");
    }

    public Stub getStub() {
        return null;
    }

    @Override
    public void setCallback(Callback listener) {
        // Only the latest callback is kept; a second call replaces the first.
        Log.i(TAG, "setOnUserLoggedOutListener: listener={}", listener);
        this.logoutListener = listener;
    }


    public EventCallback<String> getAddChatMemberListener() {
        Log.d(TAG, "getAddChatMemberListener: listener={}", addChatMemberListener);
        return addChatMemberListener;
    }

    public EventCallback<ChatMember> getRemoveChatMemberListener() {
        Log.d(TAG, "getRemoveChatMemberListener: listener={}", removeChatMemberListener);
        return removeChatMemberListener;
    }


    public CustomListenerStub getCustomListenerStub() {
        return null;
    }


    public EventCallback<Object> getCallButtonListener() {
        Log.d(TAG, "getCallButtonListener: listener={}", callButtonListener);
        return callButtonListener;
    }

    public EventCallback<CallHost> getViewMeetListener() {
        Log.d(TAG, "getViewMeetListener: listener={}", viewMeetListener);
        return viewMeetListener;
    }

    public void setOnMeetLinkDetectedListener(EventHandler<Activity> listener) {
        Log.i(TAG, "setOnMeetLinkDetectedListener: listener={}", listener);
        this.meetLinkListener = listener;
    }

    public EventCallback<Void> getOnLogoutButtonListener() {
        Log.d(TAG, "getOnLogoutButtonListener: listener={}", logoutButtonListener);
        return this.logoutButtonListener;
    }

    public EventCallback<TodoKey> getChatStatusListener() {
        return chatOpenListener;
    }


    public EventHandler<List<LiveChat>> getChatListListener() {
        return this.chatListListener;
    }

    public ChatEventStub getChatEventStub() {
        return null;
    }

    public SecondaryStub getSecondaryStub() {
        return null;
    }

    public ChatTypeListener getChatTypeListener() {
        return null;
    }

    public ResendInvitationListener getResendInvitationListener() {
        // Wrapping null in an Object[] passes one null argument to the varargs logger, so the
        // placeholder prints null instead of the argument array itself being null.
        Log.i(TAG, "getResendInvitationListener: listener={}", new Object[]{null});
        return null;
    }

    public ChatOpenListener getChatOpenListener() {
        Log.d(TAG, "getChatOpenListener: listener={}", new Object[]{null});
        return null;
    }

    public EventCallback<Void> getCloseButtonListener() {
        Log.d(TAG, "getCloseButtonListener: listener={}", closeButtonListener);
        return closeButtonListener;
    }

    public EventCallback<CallHost> getEditMeetListener() {
        Log.d(TAG, "getEditMeetListener: listener={}", editMeetListener);
        return editMeetListener;
    }

    /**
     * Static getters like this one cast the registered delegate; a delegate of another type throws
     * ClassCastException.
     */
    public static EventCallback<CallHost> getCreateMeetListener() {
        return ((MEPClientDelegate) MEPClient.getClientDelegate()).createMeetListener;
    }

    public EventCallback<CallHost> getJoinMeetListener() {
        Log.d(TAG, "getJoinMeetListener: listener={}", joinMeetListener);
        return joinMeetListener;
    }

    public UpgradeRequestListener getUpgradeRequestListener() {
        Log.d(TAG, "getUpgradeRequestListener: listener={}", new Object[]{null});
        return null;
    }

    public EventHandler<Activity> getMeetLinkDetectedListener() {
        Log.d(TAG, "getMeetLinkDetectedListener: listener={}", meetLinkListener);
        return meetLinkListener;
    }

    public EventCallback<Void> getNewChatButtonListener() {
        Log.d(TAG, "getNewChatButtonListener: listener={}", newChatButtonListener);
        return newChatButtonListener;
    }

    @Subscribe
    public void onUnreadCountEvent(UnreadCountEvent event) {

    }


    /**
     * Only type-257 events start a chat; the first value must be a String or the cast throws, and
     * nothing happens while no start-chat listener is set.
     */
    @Subscribe
    public void onSubscribeEvent(EventBusHelper.DualValueEvent evt) {
        if (evt.getType() == 257) {
            if (startChatListener != null) {
                startChatListener.onEvent((String) evt.first);
            }
        }
    }

    /**
     * Only logs type 170; sign-out teardown runs from onUserStateChanged.
     */
    @Subscribe
    public void onLogoutEvent(Payload evt) {
        if (evt.getType() == 170) {
            Log.d(TAG, "onLogoutEvent: signed out");
        }
    }


    public EventCallback<Object> getChatContentListener() {
        return customChatContentListener;
    }


    public static ValueListener<Object> getCustomChatContentListener() {
        return null;
    }


    public static EventCallback<ChatItem<?>> getChatEventListener() {
        return ((MEPClientDelegate) MEPClient.getClientDelegate()).chatEventListener;
    }

    public static EventCallback<CallHost> getMeetCreatedListener() {
        return ((MEPClientDelegate) MEPClient.getClientDelegate()).meetCreatedListener;
    }


    // current User state, to check current user state change from offline --> online
    private UserState userState;

    /**
     * Transitions are judged against the state from the previous call. Examples: ONLINE to NONE
     * runs teardown; null (first call) to NONE runs nothing; null or NONE to ONLINE runs setup;
     * ONLINE to ONLINE runs nothing.
     */
    @Override
    public void onUserStateChanged(UserState state, int reason) {
        Log.d(TAG, "onUserStateChanged(), state={}, detailCode={}, currentState={}", state, reason, userState);
        @Nullable PinController sessionHandler = MEPClientInternal.getSessionHandler();

        // Teardown needs a previous non-NONE state, so a NONE report before any sign-in fires
        // neither the logout callback nor the error handler.
        if (state == UserState.NONE && userState != null && userState != UserState.NONE) {
            // The saved register_uri preference is removed first, so code reacting to the logout
            // callback no longer finds it.
            SharedPrefsUtil.remove(ApplicationDelegate.getContext(), "register_uri");
            if (logoutListener != null) {
                logoutListener.onComplete();
            }

            if (MEPClientInternal.getErrorHandler() != null) {
                // The state-change reason is passed on as the error code.
                MEPClientInternal.getErrorHandler().onErrorCode(reason);
            }

            // clear last active time
            MEPClientInternal.setLastActiveTime(0);

            // informs the viewmodel to clear all of its reference
            FlowLibraryViewModel.getInstance().clear();

            // clean up all live channel info
            LiveChatManager.getInstance().cleanup();
        } else if (userState != UserState.ONLINE && state == UserState.ONLINE) {

            // Clears the session handler's title only when one is registered.
            if (sessionHandler != null)
                sessionHandler.onTitleChanged(null);


            // The zone lookup is asynchronous; the profile is updated only with a non-empty zone
            // id, and a failure is only logged.
            TimeZoneUtils.resolveZoneIdAsync(TimeZone.getDefault().getID(), new ResultCallback2<String>() {
                @Override
                public void onResult(@Nullable String zoneId) {
                    if (!TextUtils.isEmpty(zoneId)) {
                        MyProfileInteractorImpl.getInstance().updateTimeZone(zoneId, null);
                    }
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e(TAG, "initAndConvertTimezoneId errorCode={},message={}", errorCode, message);
                }
            });

            User user = MyProfileInteractorImpl.getInstance().getPermissions();
            // Language is set only when the profile has none and the device language is supported,
            // so a language already on the profile is not replaced here.
            if (!user.hasLanguage()) {
                String language = LanguageHelper.getDeviceLanguage();
                if (LanguageHelper.isSupported(language)) {
                    MyProfileInteractorImpl.getInstance().updateLanguage(language, null);
                } else {
                    Log.i(TAG, "Not supported language:{}", language);
                }
            }

            // For users of unknown type, the Internal_User_Get_Started tag must hold settings with
            // loggedInMobile true: it is created when missing, and rewritten when its value
            // doesn't parse (fromJson gives null) or holds null or false; an already-true value
            // causes no write.
            if (user.isUnknownType()) {
                Tag tag = MyProfileInteractorImpl.getInstance().findTag("Internal_User_Get_Started");
                if (tag == null) {
                    NotificationSettings settings = new NotificationSettings();
                    settings.setLoggedInMobile(true);
                    Log.d(TAG, "create user tag \"Internal_User_Get_Started\"");
                    MyProfileInteractorImpl.getInstance().createTag("Internal_User_Get_Started", settings.toJson().toString(), null);
                } else {
                    NotificationSettings settings = NotificationSettings.fromJson(tag.getValue());
                    if (settings == null) {
                        settings = new NotificationSettings();
                    }
                    if (settings.getLoggedInMobile() == null || !settings.getLoggedInMobile()) {
                        settings.setLoggedInMobile(true);
                        Log.d(TAG, "update user tag \"Internal_User_Get_Started\"");
                        MyProfileInteractorImpl.getInstance().updateTagValue(tag, settings.toJson().toString(), null);
                    }
                }
            }

            // A non-empty default_notification_settings tag sets the level only when the user has
            // none, and the tag is deleted either way; its value must be an integer string,
            // otherwise Integer.parseInt throws NumberFormatException.
            Tag tag = MyProfileInteractorImpl.getInstance().findTag("default_notification_settings");
            if (tag != null && !TextUtils.isEmpty(tag.getValue())) {
                User previous = MyProfileInteractorImpl.getInstance().getPermissions();
                if (!previous.hasNotificationLevel()) {
                    MyProfileInteractorImpl.getInstance().setBinderNotificationLevel(Integer.parseInt(tag.getValue()), null);
                }
                MyProfileInteractorImpl.getInstance().deleteUserTag(tag, null);
            }

            // sync current account
            AccountManager.getInstance().updateCurrentAccount();

            // Reloads the flow library view model that teardown cleared.
            FlowLibraryViewModel.getInstance().load();

            // Subscribe LiveChat channel status
            LiveChatManager.getInstance().subscribe();
        }
        Log.d(TAG, "onUserStateChanged(), end");
        // Stored last so every comparison above sees the previous state.
        userState = state;
    }

    /*
     * Hooks a host app may hand in to change the chat screens. This app hands in none, so their
     * getters answer null and callers go on with the default behaviour.
     */
    public interface Stub {
    }

    public interface CustomListenerStub {
    }

    public interface ChatEventStub {
    }

    public interface SecondaryStub {
    }

    public interface ChatTypeListener {
    }

    public interface ResendInvitationListener {
    }

    public interface ChatOpenListener {
    }

    public interface UpgradeRequestListener {
    }
}
