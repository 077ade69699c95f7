/*
 * Presenter for a screen that creates a channel with a contact, checks whether an email or phone
 * number belongs to a registered member, and shows the welcome text. setData runs init, which
 * builds the two interactors and registers an ACL listener; attach stores the view and loads the
 * welcome text; detachView drops the channel interactor and the listener; destroy clears the view.
 * Creation goes one of two ways: socialType 0 uses an existing binder or a new meet plus invite
 * URL, and any other type asks for a social channel connection. Success mostly ends in
 * notifyChannelCreated, which fetches the binder and hands it to the view. Every callback checks
 * the view first, because it may have been cleared.
 */
package app.meetings.channel;

import android.text.TextUtils;

import app.binder.BinderApi;
import app.binder.BinderFeedInteractor;
import app.binder.BinderFeedsInteractor;
import app.binder.BizGroupInteractorImpl;
import app.binder.MyProfileInteractorImpl;
import app.binder.ResultCallback2;
import app.binder.Tag;
import app.binder.UserRelationInteractorImpl;
import app.collab.AclManager;
import app.collab.MepCoreManager;
import app.core.InteractorFactory;
import app.core2.ApplicationDelegate;
import app.image.BinderUtil;
import app.livechat.MEPClientDelegate;
import app.model.BizGroupMember;
import app.model.Board;
import app.model.BoardUserGroup;
import app.model.User;
import app.model.UserBinder;
import app.model.UserRelation;
import app.mvp.Presenter;
import app.update.TracerManager;

import com.belrazo.mepsdk.R;
import com.belrazo.util.Log;

import java.util.List;

public class ChannelPresenter implements Presenter<ChannelView, Void> {
    private static final String TAG = "ChannelContract";

    /**
     * Package-visible so ForwardingCallback can report errors through it; null before attach and
     * after destroy.
     */
    ChannelView view;

    /**
     * Created in init and reset and set to null in detachView; the flows that need it stop quietly
     * when it is null.
     */
    private UserRelationInteractorImpl channelManager;
    /**
     * Created only in init, so setData must run before either registration check or the call fails
     * on a null field.
     */
    private BinderApi contactManager;

    /**
     * Registered with the board manager in init and removed in detachView; it only forwards the
     * change to the current view.
     */
    AclManager.AclListener dataListener = new AclManager.AclListener() {
        @Override
        public void onChanged() {
            if (view != null) {
                view.onDataChanged();
            }
        }
    };

    public void init(final Void content) {
        channelManager = new UserRelationInteractorImpl();
        contactManager = new BizGroupInteractorImpl();
        channelManager.init(TracerManager.getTracer(), null);

        MepCoreManager.getInstance().getBoardManager().addAclListener(dataListener);
    }

    @Override
    public void setData(Void data) {
        // The presenter has no separate data, so setting data is how its interactors get built.
        init(data);
    }

    @Override
    public void attachView(ChannelView view) {
        attach(view);
    }

    /**
     * The welcome text is loaded right away, so the view must be ready to show it as soon as it is
     * attached.
     */
    public void attach(final ChannelView view) {
        this.view = view;

        loadWelcomeMessage();
    }

    /**
     * Use the customized welcome message from the user's profile tags,
     * falling back to the default one.
     */
    void loadWelcomeMessage() {
        // The first profile tag with the key "invitation_message" wins; a missing tag or an empty
        // value falls back to the default string resource.
        List<Tag> tags = MyProfileInteractorImpl.getInstance().getTags();
        String welcomeMessage = null;

        if (tags != null) {
            for (Tag tag : tags) {
                if ("invitation_message".equals(tag.getKey())) {
                    welcomeMessage = tag.getValue();
                    break;
                }
            }
        }
        if (TextUtils.isEmpty(welcomeMessage)) {
            welcomeMessage = ApplicationDelegate.getString2(R.string.Welcome_Thank_you_for_accepting_my_invitation);
        }
        if (view != null) {
            view.showWelcomeMessage(welcomeMessage);
        }
    }

    /**
     * The view is kept here and only cleared in destroy, so view callbacks can still arrive
     * between the two calls.
     */
    @Override
    public void detachView() {
        if (channelManager != null) {
            channelManager.reset();
            channelManager = null;
        }
        MepCoreManager.getInstance().getBoardManager().removeAclListener(dataListener);
    }

    @Override
    public void destroy() {
        view = null;
    }

    /**
     * socialType 0 builds a meet from the typed details and stops without telling the view if
     * detachView has run; any other type requests a social channel with no user id, and the
     * returned id is fetched as a board id.
     */
    public void createChannel(String displayName, String firstName, String lastName, String email,
                              String phoneNumber, int socialType, String message) {
        Log.d(TAG, "createChannel(). firstName={}, lastName={}, type={}, msg={}",
                firstName, lastName, socialType, message);
        if (socialType == 0) {
            if (channelManager == null) {
                return;
            }
            createChannelWithDetails(displayName, firstName, lastName, email, phoneNumber, message);
        } else {
            requestCreateChannel(email, displayName, firstName, lastName, phoneNumber, null, socialType, new ResultCallback2<String>() {
                @Override
                public void onResult(String socialId) {
                    notifyChannelCreated(socialId);
                }

                @Override
                public void onError(int errorCode, String errorMsg) {
                    if (view != null) {
                        view.onChannelError(errorCode, errorMsg);
                    }
                }
            });
        }
    }


    public void checkEmailRegistered(final String email) {
        // The email is looked up by id. Errors are reported as a null member, so the view gets the
        // same callback for "not found" and for a failed request.
        contactManager.fetchItemById(email, new ResultCallback2<BizGroupMember>() {
            @Override
            public void onResult(final BizGroupMember bizGroupMember) {
                Log.i(TAG, "checkEmailRegistered() onCompleted, bizGroupMember={}", bizGroupMember);
                if (view != null) {
                    view.onMemberRegistered(bizGroupMember);
                }
            }

            @Override
            public void onError(final int errorCode, final String errorMsg) {
                Log.d(TAG, "checkEmailRegistered() onError, errorCode={}, message={}",
                        errorCode, errorMsg);
                if (view != null) {
                    view.onMemberRegistered(null);
                }
            }
        });
    }

    public void checkPhoneNumberRegistered(final String phoneNumber) {
        // The phone number is looked up by name, with errors again reported as a null member.
        contactManager.fetchItemByName(phoneNumber, new ResultCallback2<BizGroupMember>() {

            @Override
            public void onResult(final BizGroupMember bizGroupMember) {
                Log.i(TAG, "checkPhoneNumberRegistered() onCompleted, bizGroupMember={}", bizGroupMember);
                if (view != null) {
                    view.onMemberRegistered(bizGroupMember);
                }
            }

            @Override
            public void onError(final int errorCode, final String errorMsg) {
                Log.d(TAG, "checkPhoneNumberRegistered() onError, errorCode={}, message={}",
                        errorCode, errorMsg);
                if (view != null) {
                    view.onMemberRegistered(null);
                }
            }
        });
    }


    private void createChannelWithDetails(final String displayName, final String firstName, final String lastName,
                                          final String email, final String phoneNumber, final String message) {
        // Creates the meet, then requests its invite URL. The returned string is used both as the
        // board id for the welcome message and as the id passed to notifyChannelCreated.
        channelManager.createMeet(displayName, firstName, lastName, email, "", phoneNumber, null, new ResultCallback2<UserRelation>() {
            @Override
            public void onResult(final UserRelation userRelation) {
                // A null relation, or a view detached meanwhile, ends the flow without telling
                // the view.
                if (null == userRelation || channelManager == null) {
                    return;
                }
                channelManager.retrieveInviteUrl(userRelation, false, new ResultCallback2<String>() {
                    @Override
                    public void onResult(final String url) {
                        sendWelcomeMessage(url, message);
                        notifyChannelCreated(url);
                    }

                    @Override
                    public void onError(final int errorCode, final String errorMsg) {
                        if (view != null) {
                            view.onChannelError(errorCode, errorMsg);
                        }
                    }
                });
            }


            @Override
            public void onError(final int errorCode, final String errorMsg) {
                if (view != null) {
                    view.onChannelError(errorCode, errorMsg);
                }
            }
        });
    }

    /**
     * socialType 0 with a known relation: first searches, with argument 1, for a binder already
     * shared with that user. A hit gets the welcome message and goes straight to the view; a miss
     * or a lookup error falls back to a fresh invite, so the lookup error itself never reaches the
     * view.
     */
    private void createMoxoChannel(final String message, final UserRelation userRelation) {
        Log.d(TAG, "createMoxoChannel: ");
        final Runnable fallback = () -> createChannelFromInvite(userRelation, message);

        MepCoreManager.getInstance().getActivityManager().findBinderByUserId(userRelation.getUserId(),
                1,
                new ResultCallback2<UserBinder>() {
                    @Override
                    public void onResult(final UserBinder binder) {
                        if (binder != null) {
                            sendWelcomeMessage(binder.getBoardId(), message);
                            if (view != null) {
                                view.onChannelCreated(binder);
                            }
                        } else {
                            fallback.run();
                        }
                    }

                    @Override
                    public void onError(final int errorCode, final String errorMsg) {
                        fallback.run();
                    }
                });
    }

    /**
     * Same invite steps as the inner callback in createChannelWithDetails, packaged as a
     * ForwardingCallback; if the interactor was dropped, the view is never told.
     */
    private void createChannelFromInvite(final UserRelation userRelation, final String message) {
        if (channelManager == null) {
            return;
        }
        channelManager.retrieveInviteUrl(userRelation, false,
                new ForwardingCallback(this, message));
    }

    /**
     * Searches the user's binders, with argument 6, for a live social channel of this type. If one
     * exists it is handed to the view as is; otherwise a new channel is requested using the
     * relation's own contact fields and user id.
     */
    private void createSocialChannel(final int type, final UserRelation userRelation) {
        Log.d(TAG, "createSocialChannel: ");
        MepCoreManager.getInstance().getActivityManager().findBindersByUserId(userRelation.getUserId(),
                6,
                new ResultCallback2<List<UserBinder>>() {
                    @Override
                    public void onResult(final List<UserBinder> binders) {
                        final UserBinder relationBinder = findExistingRelation(binders, type, userRelation);
                        Log.d(TAG, "createChannel(), relationBinder={}", relationBinder);
                        if (relationBinder == null) {
                            requestCreateChannel(userRelation.getEmail(), userRelation.getDisplayName(), userRelation.getFirstName(),
                                    userRelation.getLastName(), userRelation.getPhoneNumber(), userRelation.getUserId(), type, new ResultCallback2<String>() {
                                        @Override
                                        public void onResult(final String socialId) {
                                            notifyChannelCreated(socialId);
                                        }

                                        @Override
                                        public void onError(final int errorCode, final String errorMsg) {
                                            if (view != null) {
                                                view.onChannelError(errorCode, errorMsg);
                                            }
                                        }
                                    });
                        } else {
                            if (view != null) {
                                view.onChannelCreated(relationBinder);
                            }
                        }
                    }

                    @Override
                    public void onError(final int errorCode, final String errorMsg) {
                        if (view != null) {
                            view.onChannelError(errorCode, errorMsg);
                        }
                    }
                }
        );
    }


    /**
     * All social requests go through here; with no channel interactor the callback never runs, so
     * the view gets neither a result nor an error.
     */
    private void requestCreateChannel(final String email, final String name, final String firstName,
                                      final String lastName, final String phoneNumber, final String userId, final int socialType,
                                      final ResultCallback2<String> cb) {
        if (channelManager != null) {
            channelManager.connectSocialChannel(email, name, firstName, lastName, phoneNumber, userId, socialType, cb);
        }
    }


    /**
     * Package-visible and final so ForwardingCallback can finish the flow; the id is fetched as a
     * binder before the view sees it.
     */
    final void notifyChannelCreated(final String boardId) {
        InteractorFactory.getInstance().getNotificationInteractor().fetchBinderById(boardId, new ResultCallback2<UserBinder>() {
            @Override
            public void onResult(final UserBinder userBinder) {
                if (view != null) {
                    view.onChannelCreated(userBinder);
                }
            }

            @Override
            public void onError(final int errorCode, final String errorMsg) {
                if (view != null) {
                    view.onChannelError(errorCode, errorMsg);
                }
            }
        });
    }

    /**
     * Static so it can run with no presenter state. It does nothing when the user's settings
     * disable welcome messages. It attaches a feed interactor to a Board that only has the object
     * id set, and sends the text only if the text is not empty. The outcome is only logged and
     * never reaches the view.
     */
    static void sendWelcomeMessage(final String boardId, final String message) {
        if (!MepCoreManager.getInstance().getUserManager().getUserSettings().isWelcomeMessageEnabled()) {
            Log.d(TAG, "sendWelcomeMessage: welcome message disabled.");
            return;
        }

        final BinderFeedInteractor interactor = new BinderFeedsInteractor();
        final Board activity = new Board();

        activity.setObjectId(boardId);

        interactor.attach(activity, null);
        interactor.registerCallback(MEPClientDelegate.getGeotagCustomListener());
        if (!TextUtils.isEmpty(message)) {
            interactor.sendInstantComment(message, null, null, null, null, new ResultCallback2<Void>() {
                @Override
                public void onResult(final Void aVoid) {
                    Log.i(TAG, "forwardTextMessage: success");
                }

                @Override
                public void onError(final int errorCode, final String errorMsg) {
                    Log.e(TAG, "forwardTextMessage: errorCode={}, message={}", errorCode, errorMsg);
                }
            });
        }
    }

    /**
     * Returns the first binder that is active, is a social meet, has the current user as its
     * session, has the requested social type, and has a primary peer whose user id equals the
     * relation's; a null or empty list gives null.
     */
    private UserBinder findExistingRelation(final List<UserBinder> binders, final int type,
                                            final UserRelation userRelation) {
        if (binders != null) {
            for (UserBinder binder : binders) {
                if (binder.isInactive()) {
                    continue;
                }
                final BoardUserGroup user = BinderUtil.getPrimaryPeerOfMeet(binder);
                if (user != null
                        && BinderUtil.isSocialMeet(binder)
                        && binder.getSession().isMyself2()
                        && binder.getSocialType() == type
                        && TextUtils.equals(user.getUserId(), userRelation.getUserId())) {
                    return binder;
                }
            }
        }
        return null;
    }

    /**
     * The user must not be null because its id is read first. A relation already in the session
     * picks the existing-or-invite path for type 0 or the social search otherwise; with no
     * relation, a channel is requested directly from the user's own fields and user id.
     */
    public void createChannel2(final User user, final int socialType, final String message) {
        Log.d(TAG, "createChannel(), userObject={}, type={}", user, socialType);

        final UserRelation userRelation = MepCoreManager.getInstance().getSessionInfo()
                .getRelationByUserId(user.getUserId());
        Log.d(TAG, "createChannel(),userRelation={}", user);

        if (userRelation != null) {
            if (socialType == 0) {
                createMoxoChannel(message, userRelation);
            } else {
                createSocialChannel(socialType, userRelation);
            }
        } else {
            requestCreateChannel(user.getEmail(), user.getDisplayName(), user.getFirstName(),
                    user.getLastName(), user.getPhoneNumber(), user.getUserId(), socialType,
                    new ResultCallback2<String>() {
                        @Override
                        public void onResult(final String socialId) {
                            notifyChannelCreated(socialId);
                        }

                        @Override
                        public void onError(final int errorCode, final String errorMsg) {
                            if (view != null) {
                                view.onChannelError(errorCode, errorMsg);
                            }
                        }
                    });
        }
    }
}
