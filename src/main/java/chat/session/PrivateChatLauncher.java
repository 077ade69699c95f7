/*
 * Opens or creates a one-to-one chat with a contact and reports a chat id through the callback
 * given at construction. run first asks the activity manager for an existing channel to the
 * contact and stores any that is found. Either way it then calls openChat. openChat returns a
 * found chat's board id at once, or else creates a chat: a local chat when the local-chat flag is
 * on, a relation plus channel for guests, or a board shared by both users otherwise. The relation
 * path can also be entered directly through launch with an existing relation.
 */
package chat.session;

import android.text.TextUtils;

import app.binder.BinderFeedsInteractor;
import app.binder.MeetInteractor2;
import app.binder.MyProfile;
import app.binder.MyProfileInteractorImpl;
import app.binder.ResultCallback2;
import app.binder.UserBindersInteractorImpl;
import app.binder.UserRelationInteractorImpl;
import app.collab.ConversationManager;
import app.collab.MepCoreManager;
import app.collab.RelationManager;
import app.config.FeatureFlags;
import app.events3.Callback;
import app.livechat.MEPClientDelegate;
import app.meet.client.MEPClientInternal;
import app.model.Board;
import app.model.User;
import app.model.UserBinder;
import app.model.UserRelation;
import app.update.TracerManager;
import app.util2.ThreadUtils;
import com.belrazo.mepsdk.R;
import com.belrazo.util.Log;
import flow.Invitees;

import java.util.ArrayList;
import java.util.List;

public class PrivateChatLauncher extends CallbackTask<User, Callback<String>> {
    private MeetInteractor2 chatService;
    private RelationManager userSession = MepCoreManager.getInstance().getSessionInfo();
    /**
     * Set by run when the channel lookup succeeds, and a non-null value makes openChat skip all
     * creation. It is never cleared, so a reused instance keeps reporting the first chat found.
     */
    private UserBinder cachedChat;

    public PrivateChatLauncher(Callback<String> cb) {
        super(cb);
        this.chatService = new UserRelationInteractorImpl();
        this.chatService.init(TracerManager.getTracer(), null);
    }

    /**
     * Looks up the channel by the contact's user id and the permission mask derived from the
     * contact. run treats both outcomes as a signal to continue.
     */
    private void fetchChatChannel(User contact, ResultCallback2<UserBinder> callback) {
        MepCoreManager.getInstance().getActivityManager().openChannel(contact.getUserId(),
                ConversationManager.getPermissionMask(contact), callback);
    }

    /**
     * Opens the chat of a contact that is already a relation.
     */
    public void launch(UserRelation relation) {
        createChannel(relation);
    }

    private void createChannel(UserRelation relation) {
        if (chatService != null) {
            // The string returned by retrieveInviteUrl is passed to the callback as the result,
            // and errors are forwarded with their code and message unchanged. Nothing is reported
            // when chatService is null.
            chatService.retrieveInviteUrl(relation, false, new ResultCallback2<String>() {
                @Override
                public void onResult(String data) {
                    Log.i("CreatePrivateChat", "createBelrazoChannel: chatID={}", data);
                    if (callback != null) {
                        callback.onSuccess(data);
                    }
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e("CreatePrivateChat", "createBelrazoChannel: errorCode={}, message={}", errorCode, message);
                    if (callback != null) {
                        callback.onError(errorCode, message);
                    }
                }
            });
        }
    }

    /**
     * Builds the invitee list for a new board. The contact's user id is preferred, and the email
     * is used only when the id is empty.
     */
    private void startPrivateChat(User user, String text) {
        Invitees invitees = new Invitees();
        String email = user.getEmail();
        String id = user.getUserId();
        if (!TextUtils.isEmpty(id)) {
            invitees.setUserIds(new ArrayList<>());
            invitees.getUserIds().add(id);
        } else if (!TextUtils.isEmpty(email)) {
            invitees.setEmails(new ArrayList<>());
            invitees.getEmails().add(email);
        }
        MyProfile myProfileInteractor = MyProfileInteractorImpl.getInstance();
        String myEmail = myProfileInteractor.getPermissions().getEmail();
        String myId = myProfileInteractor.getPermissions().getUserId();
        List<String> emails = invitees.getEmails();
        // The current user is added to whichever list holds the contact unless already present, so
        // a normal call ends with two entries. A size of one or less means the contact is the
        // current user, and the method fails with code 500 and a null message.
        if (emails != null && !emails.isEmpty()) {
            boolean found = false;
            for (String invitee : emails) {
                if (invitee.equals(myEmail)) {
                    found = true;
                    break;
                }

            }
            if (!found) {
                emails.add(myEmail);
            }
            if (emails.size() <= 1) {
                Log.e("CreatePrivateChat", "Error startPrivateChat emails is less than one");
                if (callback != null) {
                    callback.onError(500, null);
                }
                return;
            }
        } else {
            // Without an email list the id list is used. For example, contact id "a" with own id
            // "b" gives ["a","b"] and proceeds, while a contact id equal to the own id stays at
            // one entry and fails.
            List<String> ids = invitees.getUserIds();
            boolean found = false;
            for (String userId : ids) {
                if (userId.equals(myId)) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                ids.add(myId);
            }
            if (ids.size() <= 1) {
                Log.e("CreatePrivateChat", "Error startPrivateChat user ids is less than one");
                if (callback != null) {
                    callback.onError(500, null);
                }
                return;
            }
        }
        UserBindersInteractorImpl binderInteractor = new UserBindersInteractorImpl();
        binderInteractor.loadBoard(invitees, false, new ResultCallback2<UserBinder>() {
            @Override
            public void onResult(UserBinder data) {
                // Non-blank text is trimmed and posted to the board as an instant comment. Its
                // result is only logged, and success is reported without waiting for it, so a
                // failed send does not affect the callback.
                if (text != null && !TextUtils.isEmpty(text.trim())) {
                    BinderFeedsInteractor feedsInteractor = new BinderFeedsInteractor();
                    Board board = new Board();
                    board.setObjectId(data.getBoardId());
                    feedsInteractor.attach(board, null);
                    feedsInteractor.registerCallback(MEPClientDelegate.getGeotagCustomListener());
                    feedsInteractor.sendInstantComment(text.trim(), null, null, null, null, new ResultCallback2<Void>() {
                        @Override
                        public void onResult(Void v) {
                            Log.i("CreatePrivateChat", "forwardTextMessage: success");
                        }

                        @Override
                        public void onError(int errorCode, String msg) {
                            Log.e("CreatePrivateChat", "forwardTextMessage: errorCode={}, message={}", errorCode, msg);
                        }
                    });
                }
                if (callback != null) {
                    callback.onSuccess(data.getBoardId());
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                if (callback != null) {
                    callback.onError(errorCode, message);
                }
            }

        });
    }

    private void createLocalChat(User contact) {
        // The direct variant is used while a meet session is active. Both branches forward the
        // resulting id or error to the callback unchanged.
        if (MEPClientInternal.isMeetSessionActive()) {
            Log.d("CreatePrivateChat", "createLocalChat: create direct conversation");
            ThreadUtils.createDirectLocalChat(contact, false, true, new ResultCallback2<String>() {
                @Override
                public void onResult(String data) {
                    if (callback != null) {
                        callback.onSuccess(data);
                    }
                }

                @Override
                public void onError(int errorCode, String message) {
                    if (callback != null) {
                        callback.onError(errorCode, message);
                    }
                }
            });
        } else {
            ThreadUtils.createLocalChat(contact, new ResultCallback2<String>() {
                @Override
                public void onResult(String data) {
                    if (callback != null) {
                        callback.onSuccess(data);
                    }
                }

                @Override
                public void onError(int errorCode, String message) {
                    if (callback != null) {
                        callback.onError(errorCode, message);
                    }
                }
            });
        }
    }
    private void createRelation(User friend) {
        // A null friend logs a warning and returns without calling the callback, so the caller
        // gets no report.
        if(friend == null) {
            Log.w("CreatePrivateChat","createRelation: no peer user!");
            return;
        }
        if (chatService != null) {
            // Builds a relation from the friend's name and email fields. On success it continues
            // into createChannel, so the final result is the string from retrieveInviteUrl.
            chatService.createMeet(friend.getDisplayName(), friend.getFirstName(), friend.getLastName(), friend.getEmail(), null, null, null, new ResultCallback2<UserRelation>() {
                @Override
                public void onResult(UserRelation data) {
                    Log.i("CreatePrivateChat", "createRelation: success");
                    createChannel(data);
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e("CreatePrivateChat", "createRelation: errorCode={}, message={}", errorCode, message);
                    if (callback != null) {
                        callback.onError(errorCode, message);
                    }
                }
            });
        }
    }

    private void openChat(User contact) {
        // A chat found by run's lookup short-circuits creation, and its board id is reported.
        if(cachedChat != null) {
            if (callback != null) {
                callback.onSuccess(cachedChat.getBoardId());
            }
            return;
        }
        // Order matters here: the local-chat flag is checked before the guest check, so guests
        // also get a local chat when the flag is on.
        boolean localChatOnly = FeatureFlags.getInstance().isEnabled(R.bool.enable_local_chat);
        if (localChatOnly) {
            createLocalChat(contact);
        } else if (contact.isGuest()) {
            createRelation(contact);
        } else {
            startPrivateChat(contact, null);
        }
    }

    @Override
    public void run(User contact) {
        Runnable task = () -> { openChat(contact);};
        // openChat runs after the lookup completes, whether it succeeded or failed. On failure
        // cachedChat keeps its earlier value, which is null on first use.
        fetchChatChannel(contact, new ResultCallback2<UserBinder>() {
           @Override
           public void onResult(UserBinder chat) {
               cachedChat = chat;
               task.run();
           }

            @Override
            public void onError(int i, String s) {
               task.run();
            }
        });
    }
}
