/*
 * Resends an invite to a UserRelation passed in directly, using the same contact check as the
 * binder-based presenter but without loading a binder. attachView shows the invitee at once, with
 * no board. submitInvite has no social-type gate and resends with the fourth flag true. A direct
 * submit resends straight away; a checked submit first looks the email or phone up among business
 * group members. It saves unknown contacts and reports known ones as in use.
 */
package app.conversation;

import app.binder.BizGroupInteractorImpl;
import app.binder.ResultCallback2;
import app.binder.UserRelationInteractorImpl;
import app.collab.MepCoreManager;
import app.model.BizGroupMember;
import app.model.UserRelation;
import app.update.TracerManager;
import app.util.StringUtils;

import com.belrazo.util.Log;

public class ResendInvitePresenterForRelation implements ResendInvitePresenter {
    private static final String TAG = "ResendInvitePresenterForRelation";

    private ResendInviteView view;
    private UserRelation target;
    private UserRelationInteractorImpl requestHelper;


    @Override
    public void attachView(ResendInviteView mvpView) {
        view = mvpView;
        // The view is used without a null check, so attachView needs a non-null view; the target
        // shown is whatever setData stored, or null if it was not called.
        view.showInviteeInfo(null, target);
    }

    @Override
    public void detachView() {
        // The helper is reset but kept, so a later submit still reaches the same interactor.
        if (requestHelper != null) {
            requestHelper.reset();
        }
    }

    @Override
    public void destroy() {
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
        requestHelper = new UserRelationInteractorImpl();
        requestHelper.init(TracerManager.getTracer(), null);

        // Other data types leave target unchanged.
        if (data instanceof UserRelation) {
            target = (UserRelation) data;
        }
    }

    @Override
    public void submitInvite(boolean checkContact, String email, String phone) {
        // Unlike the binder-based presenter, every submit is handled whatever the relation's
        // social type.
        if (!checkContact) {
            inviteDirectly(email, phone);
        } else {
            checkContact(checkContact, email, phone);
        }
    }

    private void inviteDirectly(String email, String phone) {
        requestHelper.resendInvitationForChannel(target, !StringUtils.isNullOrEmpty(email), !StringUtils.isNullOrEmpty(phone), true, new ResultCallback2<String>() {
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
     * The resend starts only from the success callback, so the new email or phone is stored before
     * the invitation goes out; if the update fails, the view shows its error code.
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
     * A non-empty email takes precedence; checkPhone runs only when the email is null or "".
     */
    public void checkContact(boolean isPhone, final String email, final String phone) {
        if (!StringUtils.isNullOrEmpty(email)) {
            checkEmail(email);
        } else {
            checkPhone(phone);
        }
    }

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
                    // A failed lookup falls through to saving the contact and resending, just as
                    // when no member is found.
                    inviteNewMember(email, "");
                }
            });
        }
    }

    public void checkPhone(final String phone) {
        if (phone != null) {
            // A null phone ends the flow silently; for example, email "" and phone null produce no
            // callback to the view.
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
