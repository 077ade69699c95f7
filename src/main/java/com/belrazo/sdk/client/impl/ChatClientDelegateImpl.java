package com.belrazo.sdk.client.impl;

import android.content.Context;

import com.belrazo.binder.ui.app.AppResources;
import com.belrazo.binder.ui.meet.MeetManager;
import com.belrazo.binder.ui.util.ViewUtils;
import com.belrazo.sdk.LinkConfig;
import com.belrazo.sdk.appearance.AppearanceManager;
import com.belrazo.sdk.appearance.impl.AppearanceManagerImpl;
import com.belrazo.sdk.chat.controller.ChatController;
import com.belrazo.sdk.chat.controller.ChatSearchController;
import com.belrazo.sdk.chat.controller.FileController;
import com.belrazo.sdk.chat.controller.GlobalSearchController;
import com.belrazo.sdk.chat.controller.MentionsController;
import com.belrazo.sdk.chat.controller.MyFavoritesController;
import com.belrazo.sdk.chat.controller.MyTodosController;
import com.belrazo.sdk.chat.controller.TodoController;
import com.belrazo.sdk.chat.impl.CategoryRepoImpl;
import com.belrazo.sdk.chat.impl.ChatControllerImpl;
import com.belrazo.sdk.chat.impl.ChatRepoImpl;
import com.belrazo.sdk.chat.impl.ChatSearchControllerImpl;
import com.belrazo.sdk.chat.impl.FileControllerImpl;
import com.belrazo.sdk.chat.impl.FileRepoImpl;
import com.belrazo.sdk.chat.impl.FolderRepoImpl;
import com.belrazo.sdk.chat.impl.GlobalSearchControllerImpl;
import com.belrazo.sdk.chat.impl.MentionsControllerImpl;
import com.belrazo.sdk.chat.impl.MyFavoritesControllerImpl;
import com.belrazo.sdk.chat.impl.MyTodoRepoImpl;
import com.belrazo.sdk.chat.impl.MyTodosControllerImpl;
import com.belrazo.sdk.chat.impl.SignFileRepoImpl;
import com.belrazo.sdk.chat.impl.TodoControllerImpl;
import com.belrazo.sdk.chat.impl.TodoRepoImpl;
import com.belrazo.sdk.chat.model.AuditEvent;
import com.belrazo.sdk.chat.model.Chat;
import com.belrazo.sdk.chat.model.File;
import com.belrazo.sdk.chat.model.Todo;
import com.belrazo.sdk.chat.model.TransactionData;
import com.belrazo.sdk.chat.repo.CategoryRepo;
import com.belrazo.sdk.chat.repo.ChatRepo;
import com.belrazo.sdk.chat.repo.FileRepo;
import com.belrazo.sdk.chat.repo.FolderRepo;
import com.belrazo.sdk.chat.repo.MyTodoRepo;
import com.belrazo.sdk.chat.repo.SignFileRepo;
import com.belrazo.sdk.chat.repo.TodoRepo;
import com.belrazo.sdk.client.ChatClientDelegate;
import com.belrazo.sdk.common.ActionListener;
import com.belrazo.sdk.common.EventListener;
import com.belrazo.sdk.common.impl.ActionListenerManager;
import com.belrazo.sdk.common.impl.NotificationManagerImpl;
import com.belrazo.sdk.common.impl.UserRepoImpl;
import com.belrazo.sdk.common.repo.UserRepo;
import com.belrazo.sdk.meet.controller.MeetRingController;
import com.belrazo.sdk.meet.controller.MeetSessionController;
import com.belrazo.sdk.meet.impl.MeetRepoImpl;
import com.belrazo.sdk.meet.impl.MeetRingControllerImpl;
import com.belrazo.sdk.meet.impl.MeetSessionControllerImpl;
import com.belrazo.sdk.meet.model.MeetSession;
import com.belrazo.sdk.meet.repo.MeetRepo;
import com.belrazo.sdk.notification.NotificationManager;

import d.a.a.a.a.e_2;

public class ChatClientDelegateImpl implements ChatClientDelegate {
    public static final String TAG = "ChatClientDelegateImpl";

    private static final ChatClientDelegateImpl instance = new ChatClientDelegateImpl();

    private ActionListener<TransactionData> onTransactionButtonListener;
    private EventListener<AuditEvent> auditListener;
    private NotificationManagerImpl notificationManager;
    private AppearanceManagerImpl appearanceManager;
    private LinkConfig linkConfig;

    private String baseDomain;
    private String httpsDomain;
    private String wssDomain;

    private ChatClientDelegateImpl() {
        // hide it.
    }

    public static ChatClientDelegateImpl getInstance() {
        return instance;
    }

    /**
     * To check if it is a valid host context enough to work on it.
     *
     * @param object the host context.
     * @return true if it is enough to work on it.
     */
    private boolean isContextValid(Context object) {
        return ViewUtils.isContextAlive(object);
    }

    /**
     * Create category repo controller instance
     *
     * @return CategoryRepo
     */
    @Override
    public CategoryRepo createCategoryRepo() {
        return new CategoryRepoImpl();
    }

    /**
     * Create chat controller instance.
     *
     * @return ChatController
     */
    @Override
    public ChatController createChatController(Chat chat) {
        return new ChatControllerImpl(chat);
    }

    /**
     * Create chat repo controller instance.
     *
     * @return ChatRepo
     */
    @Override
    public ChatRepo createChatRepo() {
        return new ChatRepoImpl();
    }

    /**
     * Create ChatSearch controller instance.
     *
     * @return ChatSearchController
     */
    public ChatSearchController createChatSearchController(Chat chat) {
        return new ChatSearchControllerImpl(chat);
    }

    /**
     * Create file controller instance.
     *
     * @return FileController
     */
    @Override
    public FileController createFileController(File file) {
        return new FileControllerImpl(file);
    }

    /**
     * Create file repo controller instance.
     *
     * @return FileRepo
     */
    @Override
    public FileRepo createFileRepo(Chat chat) {
        return new FileRepoImpl(chat);
    }

    /**
     * Create folder repo controller instance.
     *
     * @return FolderRepo
     */
    @Override
    public FolderRepo createFolderRepo(Chat chat) {
        return new FolderRepoImpl(chat);
    }

    /**
     * Create GlobalSearch controller instance.
     *
     * @return GlobalSearchController
     */
    @Override
    public GlobalSearchController createGlobalSearchController() {
        return new GlobalSearchControllerImpl();
    }

    /**
     * Create meet repo controller instance.
     *
     * @return MeetRepo
     */
    @Override
    public MeetRepo createMeetRepo() {
        return new MeetRepoImpl();
    }

    /**
     * Create meet ring controller instance.
     *
     * @return MeetRingController
     */
    @Override
    public MeetRingController createMeetRingController() {
        return new MeetRingControllerImpl();
    }

    /**
     * Create meet session controller instance.
     *
     * @return MeetSessionController
     */
    @Override
    public MeetSessionController createMeetSessionController(MeetSession meetSession) {
        // Reuses the controller already registered under the current meet session id, so callers
        // share one instance per live session; the meetSession argument is then ignored.
        MeetSessionControllerImpl inst = (MeetSessionControllerImpl) ActionListenerManager.getInstance().getObject(MeetManager.getInstance().getSessionId(), "MeetSessionController");
        if (inst != null) {
            // A reused controller is refreshed instead of rebuilt, so listeners attached to it
            // stay in place.
            inst.checkup();
        } else {
            inst = new MeetSessionControllerImpl(meetSession);
        }
        return inst;
    }

    /**
     * Create MyTodoRepo controller instance.
     *
     * @return MyTodoRepo
     */
    @Override
    public MyTodoRepo createMyTodoRepo() {
        return new MyTodoRepoImpl();
    }

    /**
     * Create SignFileRepo controller instance.
     *
     * @return SignFileRepo
     */
    @Override
    public SignFileRepo createSignFileRepo(Chat chat) {
        return new SignFileRepoImpl(chat);
    }

    @Override
    public TodoController createTodoController(Todo todo) {
        return new TodoControllerImpl(todo);
    }

    @Override
    public TodoRepo createTodoRepo(Chat chat) {
        return new TodoRepoImpl(chat);
    }

    @Override
    public UserRepo createUserRepo() {
        return new UserRepoImpl();
    }

    @Override
    public MyFavoritesController getMyFavoritesController() {
        return new MyFavoritesControllerImpl();
    }

    /**
     * Get MentionsController instance.
     *
     * @return MentionsController
     */
    @Override
    public MentionsController getMentionsController() {
        return new MentionsControllerImpl();
    }

    /**
     * Get MyTodosController instance.
     *
     * @return MyTodosController
     */
    @Override
    public MyTodosController getMyTodosController() {
        return new MyTodosControllerImpl();
    }

    /**
     * Get notification manager to handle notification message from the server.
     *
     * @return notification manager instance.
     */
    @Override
    public NotificationManager getNotificationManager() {
        // Locks on the class rather than the instance; getAppearanceManager uses the same lock, so
        // the two lazy initialisations never run at once.
        synchronized (ChatClientDelegateImpl.class) {
            if (notificationManager == null) {
                notificationManager = new NotificationManagerImpl();
            }
            // Keep the notification manager's domain in sync with the configured one.
            if (!e_2.d(getBaseDomain())) {
                // The domain is pushed only when it differs, so repeated calls leave the manager
                // untouched.
                if (!e_2.c(notificationManager.getBaseDomain(), getBaseDomain())) {
                    notificationManager.setBaseDomain(getBaseDomain());
                }
            } else {
                // Both domains are compared, and a change in either one resets the pair together.
                if (!e_2.c(notificationManager.getHttpsDomain(), httpsDomain)
                        || !e_2.c(notificationManager.getWssDomain(), wssDomain)) {
                    notificationManager.setDomain(httpsDomain, wssDomain);
                }
            }
        }

        // Returned outside the lock; once created, the field is never cleared in this class.
        return notificationManager;
    }

    /**
     * Get appearance manager to handle appearance related settings.
     *
     * @return appearance manager instance.
     */
    @Override
    public AppearanceManager getAppearanceManager() {
        // Lazily created on first call; later calls return the same instance.
        synchronized (ChatClientDelegateImpl.class) {
            if (appearanceManager == null) {
                appearanceManager = new AppearanceManagerImpl();
            }
        }

        return appearanceManager;
    }

    /**
     * Set the listener to handle transaction button click callback.
     *
     * @param listener the onTransactionButtonListener instance.
     */
    @Override
    public void setOnTransactionButtonListener(ActionListener<TransactionData> listener) {
        // Only one listener is held; a new call replaces the previous one, and null clears it.
        onTransactionButtonListener = listener;
    }

    public ActionListener<TransactionData> getOnTransactionButtonListener() {
        return onTransactionButtonListener;
    }

    @Override
    public void setAuditCallback(EventListener<AuditEvent> callback) {
        // Only one callback is held; a new call replaces the previous one.
        auditListener = callback;
    }

    public EventListener<AuditEvent> getAuditEventListener() {
        return auditListener;
    }

    public String getBaseDomain() {
        return baseDomain;
    }

    public String getHttpsDomain() {
        return httpsDomain;
    }

    public String getWssDomain() {
        return wssDomain;
    }

    /**
     * Set the base domain you got to connect your own server. This could include https:// or not.
     *
     * @param baseDomain the base domain.
     */
    public void setBaseDomain(String baseDomain) {
        // With no live application context the stored domains are not written, but the field below
        // is still updated.
        if (isContextValid(AppResources.getContext())) {
            // Update the stored domains only when they changed.
            if (!baseDomain.equals(this.baseDomain)) {
                // Only the base domain slot is passed; the null arguments stand for the other
                // domain slots.
                AppResources.setDomains(AppResources.getContext(), null, baseDomain, null, null);
            }
        }
        // Assigned last, so the comparison above sees the previous value.
        this.baseDomain = baseDomain;
    }

    /**
     * Set the https and wss domain you got to connect to your server. This will override domain set by {@link #setBaseDomain(String)}
     *
     * @param httpsDomain the https domain
     * @param wssDomain   the wss domain
     */
    public void setDomain(String httpsDomain, String wssDomain) {
        // Same rule as setBaseDomain: persistence needs a live context, while the fields are
        // always assigned.
        if (isContextValid(AppResources.getContext())) {
            // Update the stored domains only when they changed.
            if (!httpsDomain.equals(this.httpsDomain) || !wssDomain.equals(this.wssDomain)) {
                // Only the https and wss slots are passed; the base domain slot gets null.
                AppResources.setDomains(AppResources.getContext(), null, null, httpsDomain, wssDomain);
            }
        }
        this.httpsDomain = httpsDomain;
        this.wssDomain = wssDomain;
    }

    /**
     * Set the link configurations
     *
     * @param linkConfig the link configurations, null to reset.
     */
    public void setLinkConfig(LinkConfig linkConfig) {
        this.linkConfig = linkConfig;
    }

    public LinkConfig getLinkConfig() {
        return this.linkConfig;
    }

    /**
     * get URL of reset password page.
     *
     * @return base url for reset password
     */
    public String getResetPasswordUrl() {
        if (!e_2.d(baseDomain)) {
            return baseDomain.contains("://") ? String.format("%s/forgetpass", baseDomain) : String.format("https://%s/forgetpass", baseDomain);
        }

        if (!e_2.d(httpsDomain)) {
            return httpsDomain.endsWith("/") ? String.format("%sforgetpass", httpsDomain) : String.format("%s/forgetpass", httpsDomain);
        }

        // Reached when neither domain is set, so callers must configure one first.
        throw new IllegalArgumentException("You need set base domain or https domain.");
    }
}
