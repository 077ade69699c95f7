/*
 * Keeps one meeting's chat entries in step with the server and sends chat text and attachments.
 * joinChat marks the component valid and subscribes to the binder's comments and, when the current
 * user has file sharing enabled, its files. Each subscription callback is handed to a handler that
 * updates the id map and the list together, re-sorts the list by created time and reports added
 * and removed entries to the listener. Text goes out as a CREATE_COMMENT request, while
 * attachments go through an import interactor that is created on first use. cleanup clears all
 * state and drops both subscription listeners.
 */
package chat;

import api.Remote;
import api.json.JsonRequest;
import api.json.JsonResponse;
import api.json.JsonWrapper;

import app.binder.ChatMessageInteractor;
import app.binder.FileImportInteractorImpl;
import app.binder.MeetSession;
import app.binder.ResultCallback2;

import app.collab.MepCoreManager;

import app.meetings.error.SdkError;

import app.model.Board;
import app.model.File2;
import app.model.FileEntity;

import app.update.DataListener;

import app.util.StringUtils;

import com.belrazo.meetsdk.ChatMessage;
import com.belrazo.meetsdk.MeetCallback;
import com.belrazo.meetsdk.MeetChat;
import com.belrazo.util.Log;

import chat.ChatListener;

import flow.Attachment;
import flow.TextMessagePayload;

import meet.session.SessionObserver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The onReady, onStopped, onError3 and setMessageSender overrides have empty bodies, so those
 * calls change nothing here.
 */
public class ChatProviderImpl implements MeetChat, SessionObserver {
    private static final String TAG = "ChatProviderImpl";
    /**
     * Set true only by joinChat and false only by cleanup. getItems, sendMessage, quitChat and
     * handleChatsOperated check it; the two file handlers check for a live session instead.
     */
    private boolean componentValid = false;
    private Remote.ApiClient apiClient;
    private MeetSession session;
    private MeetChat.ChatListener listener;
    private ChatMessageInteractor chatSession;
    /**
     * Mirrors the chats list by id; every handler that adds or removes an entry changes both, so a
     * lookup here also tells whether the list holds the entry.
     */
    private Map<String, ChatMessage> chatsById = new HashMap<>();
    /**
     * Kept in ascending created-time order by sorting after each batch that adds entries; removals
     * keep the existing order.
     */
    private List<ChatMessage> chats = new ArrayList<>();
    // Orders by sort order; distinct chats with equal keys are placed after each other
    private final Comparator<ChatMessage> chatComparator = new Comparator<ChatMessage>() {
        @Override
        public int compare(ChatMessage first, ChatMessage second) {
            // Equal created times compare as 0, so the stable sort keeps ties in their current
            // order.
            if (first.getCreatedTime() < second.getCreatedTime()) {
                return -1;
            } else if (first.getCreatedTime() == second.getCreatedTime()) {
                return 0;
            } else {
                return 1;
            }
        }
    };
    private DataListener<TextMessagePayload> sender;
    private chat.ChatListener observer;
    /**
     * Key of the current files subscription listener; null when none is registered, and replaced
     * with a fresh UUID on each subscribe.
     */
    private String subscriptionId;
    private ChatQuitCallback quitCallback;
    /**
     * Fixed for the life of the instance, so the comments listener is always registered and
     * removed under the same key.
     */
    private String messagesSubscriptionId;

    public ChatProviderImpl(Remote.ApiClient sdk, MeetSession session) {
        Log.w(TAG, "ChatProviderImpl ");
        apiClient = sdk;
        this.session = session;
        messagesSubscriptionId = UUID.randomUUID().toString();
    }

    /**
     * Handles the reply to the files RETRIEVE_LIST request: "data" is read as an array of file
     * ids, and each new id becomes a type-2 FileEntity. Only additions are reported.
     */
    private void handleChatsResponse(JsonResponse response) {
        String requestId = null;
        boolean changed = false;
        // Once cleanup has cleared the session, late replies land here and are only logged.
        if (response != null && session != null) {
            requestId = session.getBinderId();
            List<ChatMessage> added = new ArrayList<ChatMessage>();
            if (response.getStatus() == JsonResponse.ResponseStatus.SUCCESS) {
                String[] files = response.getStringArray("data");
                if (files != null) {
                    String fileId = null;
                    for (String id : files) {
                        fileId = id;
                        if (chatsById.containsKey(id)) {
                            continue;
                        }
                        FileEntity fe = new FileEntity(apiClient, requestId, id, 2);
                        // entries whose first page has signature type 80 are not listed
                        if (fe.getFirstPage() != null && fe.getFirstPage().getPageType() == 80) {
                            continue;
                        }
                        added.add(fe);
                        // A repeated id is skipped above, so the list and the map hold the same
                        // entries.
                        chatsById.put(fileId, fe);
                        chats.add(fe);
                        changed = true;
                    }
                }
            }
            // Sorting only when something was added avoids re-sorting the whole list on a reply
            // that brought nothing new.
            if (changed) {
                Collections.sort(chats, this.chatComparator);
            }
            // The map and list are updated even without a listener, so getItems still shows
            // entries that were never reported.
            if (listener == null) {
                Log.e(TAG, "onChatsOperated NO Event Listener!");
            } else {
                if (added.size() > 0) {
                    // The batch is sorted on its own, so the listener gets it in created-time
                    // order. For example, ids arriving as times 30, 10, 20 are reported as 10, 20,
                    // 30.
                    Collections.sort(added, this.chatComparator);
                    this.listener.onChatsAdded(this, added);
                }
            }
        } else {
            Log.w(TAG, "handleFilesResponse(), no response content!");
        }
    }

    /**
     * Applies a "comments" list from the messages subscription, where each item carries an id and
     * an operation. Both the first reply and later pushes come here.
     */
    private void handleChatsOperated(JsonWrapper respData) {
        if (!componentValid) {
            Log.e(TAG, "do not handle onChatsOperated because of invalid component");
        } else {
            this.logEvent("onChatsOperated respData=" + respData);
            List<JsonWrapper> comments = respData.getObjectList("comments");
            List<ChatMessage> added = new ArrayList<ChatMessage>();
            List<ChatMessage> modified = new ArrayList<ChatMessage>();
            List<ChatMessage> removed = new ArrayList<ChatMessage>();
            String bid = session.getBinderId();
            boolean changed = false;

            for (JsonWrapper comment : comments) {
                String id = comment.getString("id");
                String operation = comment.getString("operation");
                ChatMessage chatEvent = chatsById.get(id);
                // An unknown id is treated as an addition unless its operation is UPDATE or
                // DELETE. A known id with "ADD" is not re-added.
                if (chatEvent != null && !"ADD".equals(operation)) {
                    if ("DELETE".equals(operation)) {
                        chatEvent = chatsById.remove(id);
                        if (chatEvent != null) {
                            chats.remove(chatEvent);
                            removed.add(chatEvent);
                        }
                    } else if ("UPDATE".equals(operation)) {
                        chatEvent = chatsById.get(id);
                        if (chatEvent != null) {
                            modified.add(chatEvent);
                        }
                    } else {
                        Log.e(TAG, "onChatsOperated Invalid Chat!!!");
                    }
                } else if (chatEvent == null && !"UPDATE".equals(operation) && !"DELETE".equals(operation)) {
                    // Comments become type-1 entities and, unlike files, skip the page-type 80
                    // check.
                    FileEntity fileEntity = new FileEntity(apiClient, bid, id, 1);
                    added.add(fileEntity);
                    chatsById.put(id, fileEntity);
                    chats.add(fileEntity);
                    changed = true;
                }
            }

            if (changed) {
                Collections.sort(chats, this.chatComparator);
            }

            if (listener == null) {
                Log.e(TAG, "onChatsOperated NO Event Listener!");
            } else {
                if (added.size() > 0) {
                    Collections.sort(added, this.chatComparator);
                    this.listener.onChatsAdded(this, added);
                }

                // Removed entries are reported in the order the server listed them, without
                // sorting.
                if (removed.size() > 0) {
                    this.listener.onChatsRemoved(this, removed);
                }
            }
        }
    }

    /**
     * Fails with code 771 before any session work when the attachment is null or reports it does
     * not exist. A URI takes precedence over a path. With neither set, no upload is started.
     */
    private void downloadFile(Attachment attachment, ResultCallback2<File2> callback) {
        if (attachment == null || !attachment.exists()) {
            callback.onError(771, "File not exist");
            return;
        }
        // Creates the interactor on first use, so a plain text chat never builds one.
        this.ensureSession();
        if (attachment.getUri() != null) {
            this.chatSession.uploadFileByUri(null, null, attachment.getUri(), attachment.getName(), false, null, callback);
        } else if (!StringUtils.isNullOrEmpty(attachment.getPath())) {
            this.chatSession.uploadFileByPath(null, null, attachment.getPath(), attachment.getName(), false, null, callback);
        }
    }

    /**
     * Binds a new FileImportInteractorImpl to a Board whose object id is the session's binder id
     * and forwards the observer as its chat listener. It reads the session, so it needs one that
     * cleanup has not yet cleared.
     */
    private void ensureSession() {
        if (this.chatSession == null) {
            this.chatSession = new FileImportInteractorImpl();
            Board board = new Board();
            board.setObjectId(this.session.getBinderId());
            this.chatSession.setBoard(board);
            this.chatSession.setChatListener(this.observer);
        }
    }

    /**
     * Applies incremental file pushes. An ADD creates an entry only for an unknown id, and a
     * DELETE removes one only if the id is known. UPDATE entries are collected in the modified
     * list.
     */
    private void handleFilesUpdate2(JsonResponse response) {
        if (response != null && session != null) {
            String requestId = null;
            if (response.getStatus() == JsonResponse.ResponseStatus.SUCCESS) {
                List<ChatMessage> added = new ArrayList<ChatMessage>();
                List<ChatMessage> modified = new ArrayList<ChatMessage>();
                List<ChatMessage> removed = new ArrayList<ChatMessage>();
                JsonWrapper data = response.getData();
                requestId = session.getBinderId();
                boolean changed = false;
                if (data != null) {
                    List<JsonWrapper> files = data.getObjectList("files");
                    if (files != null) {

                        for (JsonWrapper file : files) {
                            String id = file.getString("id");
                            String operation = file.getString("operation");
                            // An ADD for an id that is already held is dropped here, so a repeated
                            // push cannot duplicate an entry.
                            if ("ADD".equals(operation) && !chatsById.containsKey(id)) {
                                FileEntity fe = new FileEntity(apiClient, requestId, id, 2);
                                // The same page-type 80 filter as the initial list, so both paths
                                // admit the same files.
                                if (fe.getFirstPage() != null && fe.getFirstPage().getPageType() == 80) {
                                    continue;
                                }
                                added.add(fe);
                                chatsById.put(id, fe);
                                chats.add(fe);
                                changed = true;
                            } else if ("UPDATE".equals(operation)) {
                                ChatMessage chatEvent = chatsById.get(id);
                                if (chatEvent != null) {
                                    modified.add(chatEvent);
                                }
                            } else if ("DELETE".equals(operation)) {
                                // remove returns null for an id never held, so deleting an unknown
                                // file changes nothing and reports nothing.
                                ChatMessage chatEvent = chatsById.remove(id);
                                if (chatEvent != null) {
                                    chats.remove(chatEvent);
                                    removed.add(chatEvent);
                                }
                            }
                        }
                    }
                }
                if (changed) {
                    Collections.sort(chats, this.chatComparator);
                }
                if (listener == null) {
                    Log.e(TAG, "onChatsOperated NO Event Listener!");
                    // State is already updated at this point; only the notification is skipped.
                    return;
                }
                if (added.size() > 0) {
                    Collections.sort(added, this.chatComparator);
                    this.listener.onChatsAdded(this, added);
                }
                if (removed.size() > 0) {
                    listener.onChatsRemoved(this, removed);
                }
            }
        } else {
            Log.w(TAG, "handleFilesUpdate(), no response content!");
        }
    }

    /**
     * Removing the previous listener first means repeated calls leave only one files listener
     * registered.
     */
    private void subscribeChatFile2() {
        logEvent("subscribeChatFile");
        this.unsubscribeChatFile();
        JsonRequest request = new JsonRequest("RETRIEVE_LIST");
        subscriptionId = UUID.randomUUID().toString();
        // The listener is registered under the id before the request is sent, so the reply routed
        // to that id already has a handler.
        this.apiClient.addSubscriptionListener(subscriptionId, new Remote.ApiClient.SubscriptionListener() {
            @Override
            public void onRequestSent(JsonResponse response, String s) {
                // The first reply carries the full id list, and later pushes carry per-file
                // operations, so the two callbacks use different handlers.
                handleChatsResponse(response);
            }

            @Override
            public void onResponse(JsonResponse response, String s) {
                handleFilesUpdate2(response);
            }
        });
        request.setRequestId(subscriptionId);
        request.setObjectId(this.session.getBinderId());
        request.setSubscribe(true);
        request.putData("property", "files");
        Log.i(TAG, "subscribeChatFile(), req={}", request);
        this.apiClient.sendSubscribeRequest(request);
    }

    /**
     * Unlike the files subscription, this reuses the same id and does not remove an earlier
     * listener first.
     */
    private void subscribeChatMessages() {
        logEvent("subscribeChatMessages");
        JsonRequest request = new JsonRequest("RETRIEVE_LIST");
        request.setRequestId(messagesSubscriptionId);
        request.setObjectId(this.session.getBinderId());
        request.setSubscribe(true);
        request.putData("property", "comments");
        this.apiClient.addSubscriptionListener(messagesSubscriptionId, new Remote.ApiClient.SubscriptionListener() {
            @Override
            public void onRequestSent(JsonResponse response, String s) {
                // Non-success replies are only logged, so the chat list stays as it was.
                if (response.isSuccess()) {
                    handleChatsOperated(response.getData());
                } else {
                    Log.w(ChatProviderImpl.TAG, "onExecute error!");
                }

            }

            @Override
            public void onResponse(JsonResponse response, String s) {
                if (response.isSuccess()) {
                    handleChatsOperated(response.getData());
                } else {
                    Log.w(ChatProviderImpl.TAG, "onResponse invalid response!");
                }

            }
        });
        this.apiClient.sendSubscribeRequest(request);
    }

    /**
     * After a removal the id is set to null, so a second call, for example from cleanup after a
     * resubscribe, does nothing.
     */
    private void unsubscribeChatFile() {
        if (!StringUtils.isEmpty(this.subscriptionId)) {
            this.apiClient.removeSubscriptionListener(this.subscriptionId);
            this.subscriptionId = null;
        }

    }

    /**
     * Returns a fresh sorted copy, so callers cannot change the internal list. An invalid
     * component gets a new empty list rather than null.
     */
    @Override
    public List<ChatMessage> getItems() {
        if (!componentValid) {
            Log.e(TAG, "Component invalid and return empty message list!");
            return new ArrayList<>();
        } else {
            ArrayList copy = new ArrayList(this.chats);
            Collections.sort(copy, this.chatComparator);
            return copy;
        }
    }


    @Override
    public void setMessageSender(DataListener<TextMessagePayload> dataListener) {

    }

    @Override
    public void onReady() {

    }

    /**
     * Takes one of three paths: an invalid component fails with code 260, a set sender with no
     * payload routes the text through the sender, and anything else posts the text directly.
     */
    @Override
    public void sendMessage(String text, TextMessagePayload payload, MeetCallback<Void> callback) {
        this.logEvent("sendMessage msg=" + text + " mComponentValid=" + this.componentValid);
        if (!this.componentValid) {
            if (callback != null) {
                callback.onError(SdkError.fromCode(260));
            }

            Log.e(TAG, "sendMessage failed because of invalid component");
        } else if (this.sender != null && payload == null) {
            payload = new TextMessagePayload(text);
            this.sender.onDataReceived(payload, new ChatSendCallback(this, text, payload, callback));
        } else {
            // Only the text is put into the request; the payload is not sent.
            JsonRequest request = new JsonRequest("CREATE_COMMENT");
            request.setRequestId(UUID.randomUUID().toString());
            request.setObjectId(this.session.getBinderId());
            request.putData("text", text);
            this.apiClient.send(request, new Remote.ApiClient.ResponseCallback() {
                @Override
                public void onResponse(JsonResponse response, String s) {
                    if (response.isSuccess()) {
                        if (callback != null) {
                            callback.onSuccess(null);
                        }
                    } else if (callback != null) {
                        // The server's detail code and description are passed into the SdkError;
                        // when there is no callback, the failure is only logged.
                        callback.onError(SdkError.create(response.getErrorDetailCode(), response.getErrorDescription()));
                    } else {
                        Log.e(ChatProviderImpl.TAG, "sendChat failed to send response=" + response);
                    }

                }
            });
        }
    }

    @Override
    public void onStopped() {
    }

    /**
     * Adapts the upload result to the MeetCallback: the File2 is discarded and success is reported
     * with null.
     */
    @Override
    public void sendAttachment(Attachment attachment, MeetCallback<Void> callback) {
        this.downloadFile(attachment, new ResultCallback2<File2>() {
            @Override
            public void onResult(File2 file) {
                if (callback != null) {
                    callback.onSuccess(null);
                }

            }

            @Override
            public void onError(int code, String message) {
                if (callback != null) {
                    callback.onError(SdkError.create(code, message));
                }

            }
        });
    }

    /**
     * Clearing the valid flag and the session makes every handler drop subscription data that
     * arrives after this call.
     */
    public void cleanup() {
        Log.w(TAG, "cleanup, mEventLisener=" + listener +
                " mLiveSessionInteractor=" + this.session + " mBinderSdk=" + this.apiClient);
        this.logEvent("cleanup");
        componentValid = false;
        listener = null;
        chatsById.clear();
        chats.clear();
        // Guarding on apiClient and then setting it to null means a second cleanup skips the
        // unsubscribe calls.
        if (this.apiClient != null) {
            unsubscribeChatFile();
            this.apiClient.removeSubscriptionListener(messagesSubscriptionId);
            apiClient = null;
        }
        session = null;
        // The interactor is reset before being dropped, so the next ensureSession builds a new one
        // for whichever session is then live.
        if (this.chatSession != null) {
            this.chatSession.reset();
            this.chatSession = null;
        }
        this.observer = null;
    }

    /**
     * The listener and valid flag are set before subscribing, so the first replies are processed
     * and reported. The callback succeeds right away, without waiting for any reply.
     */
    public void joinChat(MeetChat.ChatListener eventListener, MeetCallback<Void> callback) {
        Log.w(TAG, "setOnChatEventListener listener=" + eventListener);
        this.logEvent("joinChat");
        this.listener = eventListener;
        this.componentValid = true;
        this.subscribeChatMessages();
        if (MepCoreManager.getInstance().getUserManager().getCurrentUser().isFileSharingEnabled()) {
            this.subscribeChatFile2();
        }
        if (callback != null) {
            callback.onSuccess(null);

        }

    }

    /**
     * Goes to the server log while a session exists and to the local log after cleanup.
     */
    public void logEvent(String msg) {
        if (session != null) {
            session.postServerLog("ChatProviderImpl", msg);
        } else {
            Log.w("ChatProviderImpl", msg);
        }
    }

    /**
     * Fires the registered quit callback at most once, since it is cleared after use.
     * Subscriptions and stored entries are left as they are.
     */
    public void quitChat(MeetCallback<Void> callback) {
        this.logEvent("quitChat");
        if (!this.componentValid) {
            if (callback != null) {
                callback.onError(SdkError.fromCode(260));

            }

            Log.e(TAG, "quitChat failed because of invalid component");
        } else {
            if (this.quitCallback != null) {
                this.quitCallback.onQuit();
                this.quitCallback = null;
            }

            if (callback != null) {
                callback.onSuccess(null);
            }

        }
    }

    /**
     * Replaces any earlier callback; passing null clears it.
     */
    public void setQuitCallback(ChatQuitCallback callback) {
        this.quitCallback = callback;
    }

    @Override
    public void onError3() {
    }

    /**
     * Used by quitChat.
     */
    public static interface ChatQuitCallback {
        void onQuit();
    }
}
