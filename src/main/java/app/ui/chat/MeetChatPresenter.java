/*
 * Presenter for the meeting chat, linking the chat fragment with the live meeting's chat provider.
 * setData must run first: it stores the binder id, registers on the event bus and builds the user
 * session, board, file interactor and binder service that the other methods use. attachView
 * fetches the binder, joins the chat and fills the view with the provider's current messages;
 * after that, event-bus events append, replace or remove messages. Text and attachments go
 * straight to the chat provider, and only the outcome is logged. detachView unregisters and
 * disconnects the services, while destroy only drops the view.
 */
package app.ui.chat;

import app.binder.BinderInteractor;
import app.binder.BinderService;
import app.binder.ChatMessageInteractor;
import app.binder.FileImportInteractorImpl;
import app.binder.ResultCallback;
import app.collab.GroupManager;
import app.collab.MepCoreManager;
import app.core2.ApplicationDelegate;
import app.files.FilesPresenter;
import app.files.PageElementsDataProvider;
import app.files.PageElementsSource;
import app.model.Board;
import app.model.BinderPage;
import app.model.File2;
import app.model.Resource;

import android.text.TextUtils;

import com.belrazo.binder.ui.meet.EventBusHelper;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.meetsdk.ChatMessage;
import com.belrazo.meetsdk.MeetCallback;
import com.belrazo.meetsdk.MeetError;
import com.belrazo.util.Log;

import flow.Attachment;

import java.util.List;

import org.greenrobot.eventbus.Subscribe;

public class MeetChatPresenter implements ChatPresenter, PageElementsSource {
    private static final String TAG = "f";

    private ChatView view;
    private GroupManager userSession;
    /**
     * A board carrying the binder id as its object id; it is handed to the chat loader in setData.
     */
    protected Board chatSource;
    private ChatMessageInteractor chatLoader;
    private BinderService urlFetcher;
    /**
     * Null until setData; it becomes part of the share URL built in shareLink.
     */
    private String binderId = null;

    @Override
    public void attachView(ChatView view) {
        this.view = view;
        // The binder is fetched with no callback; the chat is joined before the provider's items
        // are read, and the view must already be able to take setListItems.
        urlFetcher.fetchBinderById(binderId, null);
        LiveMeetManager.getInstance().joinChat2();
        if (LiveMeetManager.getInstance().getChatProvider() != null) {
            this.view.setListItems(LiveMeetManager.getInstance().getChatProvider().getItems());
        }
    }

    @Override
    public void sendImage(Attachment attachment) {
        if (LiveMeetManager.getInstance().getChatProvider() != null) {
            LiveMeetManager.getInstance().getChatProvider().sendAttachment(attachment, new MeetCallback<Void>() {
                @Override
                public void onError(MeetError error) {
                    Log.e(MeetChatPresenter.TAG, "sendChat(), code={}, message={}", error.getErrorCode(), error.getMessage());
                }

                @Override
                public void onSuccess(Void aVoid) {
                    Log.d(MeetChatPresenter.TAG, "sendChat(), success={}", aVoid);
                }
            });
        }
    }

    @Override
    public boolean canSend() {
        // Someone who is neither presenter nor host counts as an attendee and uses the attendee
        // flag. For example, a presenter who is not host is not an attendee, so the host flag
        // decides.
        boolean isAttendee = !LiveMeetManager.getInstance().isPresenter() && !LiveMeetManager.getInstance().isHost();
        return isAttendee ? userSession.getGroup().isAttendeeChatEnabled() : userSession.getGroup().isHostChatEnabled();
    }

    @Override
    public void sendText(String text) {
        if (LiveMeetManager.getInstance().getChatProvider() != null) {
            LiveMeetManager.getInstance().getChatProvider().sendMessage(text, null, new MeetCallback<Void>() {
                @Override
                public void onError(MeetError error) {
                    Log.e(MeetChatPresenter.TAG, "sendChat(), code={}, message={}", error.getErrorCode(), error.getMessage());
                }

                @Override
                public void onSuccess(Void aVoid) {
                    Log.d(MeetChatPresenter.TAG, "sendChat(), success={}", aVoid);
                }
            });
        }
    }

    @Override
    public void destroy() {
        view = null;
    }

    @Override
    public void detachView() {
        EventBusHelper.unregister(this);
        if (chatLoader != null) {
            chatLoader.reset();
            chatLoader = null;
        }

        if (urlFetcher != null) {
            urlFetcher.disconnect();
            urlFetcher = null;
        }
    }

    @Override
    public void loadMessages(String sharedWithBinderId, List<BinderPage> fileIdList, boolean isWebNote) {
        // Reads binder settings from the binder service, so this must run between setData and
        // detachView.
        Board binder = urlFetcher.getBinderSettings();
        FilesPresenter.shareFilesAsLink(sharedWithBinderId, fileIdList, isWebNote, binder, view, this.view);
    }

    @Override
    public void shareLink(String parentPath, Resource resourceNode, File2 parentNode) {
        // A null resource is ignored. The floating view is shown while the view URL loads and
        // hidden again on both success and failure.
        if (resourceNode == null) return;
        final String displayName = resourceNode.getName();

        if (urlFetcher != null) {
            if (view != null) {
                view.ensureFloatView();
            }
            urlFetcher.loadBinderView(resourceNode, new ResultCallback() {
                @Override
                public void onSuccess(String viewUrl, String pictureUrl, String downloadUrl) {
                    Log.d(TAG, "fetchPublicViewUrlForShare viewUrl {} pictureUrl {} downloadUrl {}", viewUrl, pictureUrl, downloadUrl);
                    // For example, binderId "B1" and parentPath "/p" give the domain followed by
                    // "/board/B1/p", with the download URL's token tail appended after it.
                    String url = ApplicationDelegate.getInstance().getDomain() + "/board/" + binderId + parentPath;
                    // The substring keeps everything from the last "&t=" to the end. If
                    // downloadUrl lacks "&t=", nothing is added.
                    int index = downloadUrl.lastIndexOf("&t=");
                    String append = index < 0 ? "" : downloadUrl.substring(index, downloadUrl.length());
                    url = url + append;
                    if (view != null) {
                        view.onFileSelected(url, displayName, parentNode);
                        view.hideFloatingView();
                    }

                }

                @Override
                public void onFailure(int errorCode, String errorMsg) {
                    Log.e(TAG, "fetchPublicViewUrlForShare errorCode = {}, message = {}", errorCode, errorMsg);
                    if (view != null) {
                        // On failure the resource's own URL is used when it has one; otherwise the
                        // error code and message go to the view.
                        String downloadUrl = resourceNode.getUrl();
                        if (TextUtils.isEmpty(downloadUrl)) {
                            view.onPageSelected2(errorCode, errorMsg);
                        } else {
                            view.onFileSelected(downloadUrl, displayName, resourceNode.getFile());
                        }
                        view.hideFloatingView();
                    }
                }
            });
        }
    }

    @Override
    public void setData(String data) {
        // The order matters: every field assigned here is needed by attachView, canSend,
        // loadMessages and shareLink.
        binderId = data;
        EventBusHelper.register(this);
        userSession = MepCoreManager.getInstance().getUserManager();
        chatSource = new Board();
        chatSource.setObjectId(data);
        chatLoader = new FileImportInteractorImpl();
        chatLoader.setBoard(chatSource);
        urlFetcher = new BinderInteractor();
    }

    @Override
    public List getPageElements(BinderPage page) {
        // Delegates to the data provider, passing this presenter as the page source.
        return PageElementsDataProvider.loadPageElements(this, page);
    }

    @Subscribe
    public void onSubscribeEvent(EventBusHelper.SingleValueEvent event) {
        // Events arrive from setData's register until detachView unregisters; while the view is
        // null after destroy, they are dropped.
        switch (event.getType()) {
            // Event types 2058, 2059 and 2060 map to append, replace and remove, and value3 must
            // hold a List of ChatMessage.
            case 2058:
                if (view != null) {
                    view.appendItems((List<ChatMessage>) event.value3);
                }
                break;
            case 2059:
                if (view != null) {
                    view.replaceItems((List<ChatMessage>) event.value3);
                }
                break;
            case 2060:
                if (view != null) {
                    view.removeItems((List<ChatMessage>) event.value3);
                }
                break;
            default:
                break;
        }
    }

    @Subscribe
    public void onSubscribeEvent(EventBusHelper.UserValueEvent event) {
        switch (event.getType()) {
            case 1034:
                // Redraws only while a meeting is in progress and a view is attached, passing
                // whether this user is host.
                if (view != null && LiveMeetManager.getInstance().isMeetInProgress()) {
                    view.refreshAdapter(LiveMeetManager.getInstance().isHost());
                }
                break;
        }
    }
}
