/*
 * Resends an invite for a UserBinder whose board id is wrapped in a Board for display. setData
 * builds the binder service and relation interactor and, for relation binders, looks up the target
 * relation from the session; attachView then shows a float view and loads the binder, showing
 * invitee info once it is up to date. submitInvite acts only for social type 0. It either resends
 * at once or first checks whether the email or phone already belongs to a business group member.
 * An unknown contact, or a failed lookup, is saved to the relation and then resent; a known one is
 * reported to the view as in use.
 */
package app.conversation;

import app.binder.BinderInteractor;
import app.binder.BinderService;
import app.binder.BizGroupInteractorImpl;
import app.binder.ResultCallback2;
import app.binder.UserRelationInteractorImpl;
import app.collab.MepCoreManager;
import app.collab.RelationManager;
import app.model.BizGroupMember;
import app.model.Board;
import app.model.UserBinder;
import app.model.UserRelation;
import app.update.TracerManager;
import app.util.StringUtils;

import com.belrazo.util.Log;

/**
 * Presenter for resending an invite from a UserBinder; setData must run before attachView,
 * since attachView uses the BinderService built there.
 */
public class InvitePresenter implements ResendInvitePresenter {
    private static final String TAG = "c1";

    private ResendInviteView view;
    private BinderService contactHelper;

    private UserBinder invite;
    /**
     * Carries only the binder's board id; it is handed to the view together with target once the
     * binder content is up to date.
     */
    private Board inviteHelper;
    /**
     * Set only when the binder reports isRelation(); otherwise it keeps its earlier value, which
     * is null for a fresh presenter.
     */
    private UserRelation target;
    private RelationManager sessionProvider;
    private UserRelationInteractorImpl requestHelper;


    @Override
    public void attachView(ResendInviteView mvpView) {
        view = mvpView;
        if (view != null) {
            view.ensureFloatView();
        }

        // The listener is registered before loadContent, so a completion reported by that load
        // finds it in place.
        contactHelper.setBinderCallbacks(new BinderService.BinderEventListener() {
            @Override
            public void onUpToDate(boolean finished) {
                // The callback can arrive after destroy has cleared the view; the null check drops
                // the update then.
                if (view != null) {
                    view.showInviteeInfo(inviteHelper, target);
                    view.hideFloatingView();
                }
            }
        });
        contactHelper.loadContent(invite, null);
    }

    @Override
    public void detachView() {
        // Both helpers are nulled here, so the presenter needs setData again before attachView or
        // submitInvite can be used.
        if (requestHelper != null) {
            requestHelper.reset();
            requestHelper = null;
        }

        if (contactHelper != null) {
            contactHelper.disconnect();
            contactHelper = null;
        }

    }

    @Override
    public void destroy() {
        // Only the view is cleared; callbacks still in flight check for a null view and discard
        // their results.
        view = null;
    }

    @Override
    public boolean isPhoneInviteEnabled() {
        return MepCoreManager.getInstance().getUserManager().getCurrentUser().isPhoneInviteEnabled();
    }

    @Override
    public boolean isEmailInviteEnabled() {
        return MepCoreManager.getInstance().getUserManager().getCurrentUser().isEmailInviteEnabled();
    }

    @Override
    public void setData(Object data) {
        // Each call creates new helpers and replaces any earlier ones without resetting or
        // disconnecting them.
        contactHelper = new BinderInteractor();
        requestHelper = new UserRelationInteractorImpl();
        requestHelper.init(TracerManager.getTracer(), null);
        sessionProvider = MepCoreManager.getInstance().getSessionInfo();

        // Data of any other type leaves invite, inviteHelper and target as they were.
        if (data instanceof UserBinder) {
            invite = (UserBinder) data;
            inviteHelper = new Board();
            inviteHelper.setObjectId(invite.getBoardId());
            if (invite.isRelation()) {
                target = sessionProvider.getBoardRelation(invite);
            }
        }
    }

    @Override
    public void submitInvite(boolean checkContact, String email, String phone) {
        // Any social type other than 0 returns without touching the view, so no success or error
        // is shown.
        if (invite.getSocialType() == 0) {
            if (!checkContact) {
                inviteDirectly(email, phone);
            } else {
                checkContact(checkContact, email, phone);
            }
        }
    }

    private void inviteDirectly(String email, String phone) {
        // The flags only say whether each value is non-empty; the addresses themselves reach the
        // server only through updateMemberEmailPhone. The fourth argument is false here and true in the
        // relation presenter.
        requestHelper.resendInvitationForChannel(target, !StringUtils.isNullOrEmpty(email), !StringUtils.isNullOrEmpty(phone), false, new ResultCallback2<String>() {
            @Override
            public void onResult(String s) {
                if (view != null) {
                    view.finishWithResult(true);
                }
            }

            @Override
            public void onError(int errorCode, String info) {
                if (view != null) {
                    view.showInviteError(errorCode);
                }
            }

        });
    }


    /**
     * Saves both values on the relation (both update flags true) and resends only after the update
     * succeeds. The other channel is passed as "", so the resend flags just the channel that was
     * checked.
     */
    private void inviteNewMember(final String email, final String phone) {
        MepCoreManager.getInstance().getUserManager().updateMemberEmailPhone(target, email, true, phone, true, new ResultCallback2<Void>() {
            @Override
            public void onResult(Void aVoid) {
                inviteDirectly(email, phone);
            }

            @Override
            public void onError(int errorCode, String info) {
                if (view != null) {
                    view.showInviteError(errorCode);
                }
            }
        });

    }

    /**
     * A non-empty email wins and the phone is then not looked at. For example, email "" with phone
     * "555" goes to checkPhone, while email "a@b" with phone "555" checks only the email.
     */
    public void checkContact(boolean isPhone, final String email, final String phone) {
        if (!StringUtils.isNullOrEmpty(email)) {
            checkEmail(email);
        } else {
            checkPhone(phone);
        }
    }

    /**
     * A null email does nothing and gives no feedback; an empty one is still looked up.
     */
    public void checkEmail(final String email) {
        if (email != null) {
            new BizGroupInteractorImpl().fetchItemById(email, new ResultCallback2<BizGroupMember>() {

                @Override
                public void onResult(BizGroupMember bizGroupMember) {
                    Log.i(TAG, "checkEmail() onCompleted, bizGroupMember={}", bizGroupMember);
                    if (bizGroupMember != null) {
                        if (view != null) {
                            view.showEmailInUse(bizGroupMember);
                        }
                    } else {
                        inviteNewMember(email, "");
                    }
                }

                @Override
                public void onError(int errorCode, String info) {
                    Log.d(TAG, "checkEmail() onError, errorCode={}, message={}", errorCode, info);
                    // A lookup error is handled like "no member found", so the invite still goes
                    // ahead after the contact update.
                    inviteNewMember(email, "");
                }
            });
        }
    }

    public void checkPhone(final String phone) {
        if (phone != null) {
            // Phones are looked up by name, whereas emails are looked up by id.
            new BizGroupInteractorImpl().fetchItemByName(phone, new ResultCallback2<BizGroupMember>() {

                @Override
                public void onResult(BizGroupMember bizGroupMember) {
                    Log.i(TAG, "checkPhoneNumber() onCompleted, bizGroupMember={}", bizGroupMember);
                    if (bizGroupMember != null) {
                        if (view != null) {
                            view.showPhoneInUse(bizGroupMember);
                        }
                    } else {
                        inviteNewMember("", phone);
                    }
                }

                @Override
                public void onError(int errorCode, String info) {
                    Log.d(TAG, "checkPhoneNumber() onError, errorCode={}, message={}", errorCode, info);
                    inviteNewMember("", phone);
                }
            });
        }
    }
}
