/*
 * Drives sign-up for one binderId: it sends a verification code by email or SMS, checks it,
 * registers the user, then joins with the access token the server returns. The useEmail and
 * pendingEmail fields, set by startEmailSignIn, startPhoneSignIn or setEmail, pick the endpoint
 * for each later send, verify and code-based register call. Registration runs either through
 * submitVerification with a code or through submitEmailRequest with the session token and stored
 * member, and both hand the token to onVerified on the main thread. onVerified then links directly
 * (loadAndNavigate), adds an account (enrollUser), or first asks through a confirmation dialog.
 * Callbacks check for a detached view before touching it, and where error 3000 is handled, the
 * same request is rerun through the view's retryAfterDelay.
 */
package app.signup;

import android.app.Activity;
import android.content.DialogInterface;
import android.text.TextUtils;

import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.mepsdk.account.AccountManager;
import com.belrazo.util.AppExecutors;
import com.belrazo.util.Log;

import api.json.JsonWrapper;

import app.binder.ResultCallback2;
import app.binder.ServerApi;
import app.collab.MepCoreManager;
import app.common.EarlyRequestSender;
import ssl.SslConfig;
import app.core.InteractorFactory;
import app.core2.ApplicationDelegate;
import app.events3.Callback;
import app.meet.client.MEPClient;
import app.model.AccountEntity;
import app.model.BizGroupMember;
import app.model.GroupObject;
import app.task.DeviceHelper;

class SessionPresenterImpl implements SessionPresenter {
    /**
     * Set only by the token constructor, and sent only by submitEmailRequest to registerWithToken;
     * the code-based constructor leaves it null.
     */
    private String sessionToken;
    private static final String TAG;

    static {
        TAG = "v0";
    }

    /**
     * Chooses the email or the phone endpoint in each send, verify and code-based register call;
     * it starts false, and the token constructor never sets it.
     */
    private boolean useEmail;
    /**
     * Sent with each code request and as the password in client registration; internal
     * registration sends secret in that place instead.
     */
    private String password;
    /**
     * Contact the code goes to in both modes: the SMS and phone-verify calls receive it as well as
     * the email ones, and code-based registration sends it too.
     */
    private String pendingEmail;
    /**
     * Set only by the code-based constructor and read only by internal registration, which
     * submitWithCode reaches.
     */
    private String secret;
    /**
     * Set only by the token constructor; submitEmailRequest reads its email and phone with no null
     * check, so that method needs an instance built that way.
     */
    private BizGroupMember member;
    private final String binderId;
    private final ServerApi binderRepository;
    /**
     * Package-private so RetryCallback can reach it; it is null between detachView and attachView,
     * so callbacks test it before each use.
     */
    SessionView view;
    /**
     * Group whose settings the flag getters read; it starts as the user manager's current group,
     * and setData replaces it only with a non-null result.
     */
    private GroupObject currentUser;

    /**
     * Token-based sign-up: secret, pendingEmail and useEmail keep their defaults, so the flow is
     * in phone mode until a start method or setEmail sets the contact.
     */
    SessionPresenterImpl(final String binderId, final String sessionToken, final BizGroupMember member, final String password) {
        this.binderRepository = InteractorFactory.getInstance().getTermsInteractor();
        this.currentUser = MepCoreManager.getInstance().getUserManager().getCurrentGroup();
        this.binderId = binderId;
        this.sessionToken = sessionToken;
        this.member = member;
        this.password = password;
    }

    /**
     * Code-based sign-up: sessionToken and member stay null here, so submitEmailRequest cannot
     * complete on an instance built this way.
     */
    SessionPresenterImpl(final String binderId, final String password, final String secret, final String pendingEmail, final boolean useEmail) {
        this.binderRepository = InteractorFactory.getInstance().getTermsInteractor();
        this.currentUser = MepCoreManager.getInstance().getUserManager().getCurrentGroup();
        this.binderId = binderId;
        this.password = password;
        this.secret = secret;
        this.pendingEmail = pendingEmail;
        this.useEmail = useEmail;
    }

    /**
     * Adds an account for binderId from access token s and switches to it offline only after the
     * add succeeds; setJoined(true) marks this path, while loadAndNavigate reports
     * setJoined(false). When a view is attached, the floating view shown first is hidden on each
     * of the three outcomes.
     */
    private void enrollUser(final String s) {
        if (view != null) {
            view.ensureFloatView();
        }
        AccountManager.getInstance().addAccountWithToken(binderId, s, new ResultCallback2<AccountEntity>() {
            @Override
            public void onResult(final AccountEntity accountEntity) {
                AccountManager.getInstance().switchAccountOffline(accountEntity, new ResultCallback2<Void>() {
                    @Override
                    public void onResult(final Void void1) {
                        if (view == null) {
                            return;
                        }
                        view.hideFloatingView();
                        view.setJoined(true);
                    }

                    @Override
                    public void onError(final int n, final String s) {
                        if (view == null) {
                            return;
                        }
                        view.hideFloatingView();
                        view.showError();
                    }
                });
            }

            @Override
            public void onError(final int n, final String s) {
                if (view == null) {
                    return;
                }
                view.hideFloatingView();
                view.showError();
            }
        });
    }

    /**
     * Confirm action of the dialog. In multi-org mode it logs out the existing account and lets
     * the listener continue the flow; otherwise it unlinks the client, and RetryCallback links
     * again with s on success.
     */
    private void confirmJoin(final AccountEntity accountEntity, final AccountManager.AccountSwitchListener accountSwitchListener, final String s, final DialogInterface dialogInterface, final int n) {
        if (AndroidUtils.isMultiOrgMode(ApplicationDelegate.getContext())) {
            AccountManager.getInstance().logoutAccount2(accountEntity, null, accountSwitchListener);
        } else {
            MEPClient.unlink(new RetryCallback(this, s));
        }
    }

    /**
     * Asks before an existing account or link gives way to the new token s; with no attached
     * Activity it returns at once, and the flow stops without further feedback.
     */
    private void showConfirmDialog(final AccountEntity accountEntity, final String s) {
        final Activity activity = (view == null) ? null : view.getActivity();
        if (activity == null) {
            return;
        }
        // Continuation after the logout: if the old account was logged out or another was deleted,
        // the new token is added through enrollUser; if no account is left, it links directly
        // through loadAndNavigate.
        final AccountManager.AccountSwitchListener accountSwitchListener = new AccountManager.AccountSwitchListener() {
            @Override
            public void onLoggedOut(final AccountEntity accountEntity, final AccountEntity accountEntity2) {
                enrollUser(s);
            }

            @Override
            public void onOtherAccountDeleted(final AccountEntity accountEntity) {
                enrollUser(s);
            }

            @Override
            public void onNoAccountLeft(final AccountEntity accountEntity) {
                loadAndNavigate(s);
            }

            @Override
            public void onError(final int n, final String s) {
                if (view == null) {
                    return;
                }
                view.showError();
            }
        };
        // Label for the multi-org message: the existing account's badge value, or the current
        // group's display name when onVerified passed a null account (single-org and already
        // linked).
        final String primaryLabel = (accountEntity != null) ? accountEntity.getActiveBadgeNumber() : MepCoreManager.getInstance().getUserManager().getCurrentGroup().getDisplayName();
        String s2;
        // The message is a quantity string with count 1 and the label in multi-org mode, and a
        // fixed string otherwise.
        if (AndroidUtils.isMultiOrgMode(ApplicationDelegate.getContext())) {
            s2 = ApplicationDelegate.getQuantityString2(2131886084, 1, primaryLabel);
        } else {
            s2 = ApplicationDelegate.getString2(2132019893);
        }
        final String s3 = s2;
        final String string2 = ApplicationDelegate.getString2(2132019843);
        final String string3 = ApplicationDelegate.getString2(2132018446);
        // The confirm button runs confirmJoin with the captured account, listener and token.
        final DialogInterface.OnClickListener dialogInterface$OnClickListener = (dialogInterface, n) -> {
            this.confirmJoin(accountEntity, accountSwitchListener, s, dialogInterface, n);
            return;
        };
        final String s4 = string3;
        final String string4 = ApplicationDelegate.getString2(2132017542);
        // Cancel only informs the view; the token is dropped and nothing is linked or added.
        final DialogInterface.OnClickListener dialogInterface$OnClickListener2 = (dialogInterface, n) -> {
            this.onDialogCancel(dialogInterface, n);
            return;
        };
        final String s5 = string4;
        final boolean b = false;
        // Arguments in order: title, message, confirm label and action, then cancel label and
        // action.
        AndroidUtils.showTitleMessageButtonsDialog(activity, string2, s3, s4, dialogInterface$OnClickListener, s5, dialogInterface$OnClickListener2, b);
    }

    /**
     * Sends the first code to pendingEmail by email or SMS, chosen by useEmail. On success the
     * view moves to the verify step, then shows a countdown for email or a resend button for
     * phone. A retry calls this method again, so it reads the mode and contact held when it runs.
     */
    private void sendInvitation() {
        if (view != null) {
            view.ensureFloatView();
        }
        final ResultCallback2<Void> resultCallback2 = new ResultCallback2<Void>() {
            private void retry() {
                sendInvitation();
            }

            @Override
            public void onResult(final Void void1) {
                if (view == null) {
                    return;
                }
                view.hideFloatingView();
                view.showVerifyStep();
                if (useEmail) {
                    view.showCountdown();
                } else {
                    view.showResendButton();
                }
            }

            @Override
            public void onError(final int n, final String s) {
                if (view == null) {
                    return;
                }
                view.hideFloatingView();
                // 3000 retries the same send; 413 is shown as a rate limit. showResendButton runs after
                // every error, including the retry case.
                if (n == 3000) {
                    view.retryAfterDelay(() -> this.retry());
                } else if (n == 413) {
                    view.showRateLimit();
                } else {
                    view.showError();
                }
                view.showResendButton();
            }
        };
        if (useEmail) {
            binderRepository.sendVerificationCodeByEmail(binderId, null, pendingEmail, password, 1, resultCallback2);
        } else {
            binderRepository.sendVerificationCodeBySms(binderId, null, pendingEmail, password, 1, resultCallback2);
        }
    }

    /**
     * Registers with a verified code: when b is true it uses internal registration with secret,
     * and when false, client registration with password. Both also send pendingEmail and useEmail
     * from the fields, and on success the returned access token goes to onVerified.
     */
    private void submitVerification(final boolean b, final String s, final String s2, final String s3, final String s4, final String s5, final String s6, final String s7) {
        final ResultCallback2<String> resultCallback2 = new ResultCallback2<String>() {
            private void verify(final String s) {
                onVerified(s);
            }

            private void resubmit(final boolean b, final String s, final String s2, final String s3, final String s4, final String s5, final String s6, final String s7) {
                submitVerification(b, s, s2, s3, s4, s5, s6, s7);
            }

            @Override
            public void onResult(final String s) {
                if (view != null) {
                    view.hideFloatingView();
                }
                // Posted to the main handler so onVerified, which may build a dialog from the
                // view's Activity, runs on the UI thread whatever thread this callback arrives on.
                AppExecutors.mainHandler().post(() -> this.verify(s));
            }

            @Override
            public void onError(final int n, final String message) {
                Log.e(TAG, "onError(), errorCode={}, message={}", n, message);
                if (view == null) {
                    return;
                }
                view.hideFloatingView();
                // 409 offers alternatives, 2070 shows pending approval, 2086 shows already a
                // member, and 3000 resubmits the same b and seven values; any other code gets the
                // generic error.
                if (n != 409) {
                    if (n != 2070) {
                        if (n != 2086) {
                            if (n != 3000) {
                                view.showError();
                            } else {
                                view.retryAfterDelay(() -> this.resubmit(b, s, s2, s3, s4, s5, s6, s7));
                            }
                        } else {
                            view.showAlreadyMember();
                        }
                    } else {
                        view.showPendingApproval();
                    }
                }
                else {
                    // Slot rule shared with verifyCode: phone mode puts pendingEmail in the first
                    // argument and email mode in the second, leaving the other null; for example,
                    // email mode gives (null, pendingEmail).
                    String s = null;
                    if (!useEmail) {
                        s = pendingEmail;
                    }
                    String s2 = null;
                    if (useEmail) {
                        s2 = pendingEmail;
                    }
                    view.showAlternative(s, s2);
                }
            }
        };
        if (b) {
            binderRepository.registerInternalUserWithCode(binderId, pendingEmail, useEmail, s, s2, s3, s4, s5, secret, s6, resultCallback2);
        } else {
            binderRepository.registerClientUserWithCode(binderId, pendingEmail, useEmail, s, s2, s3, s4, password, s6, resultCallback2);
        }
    }

    /**
     * Chooses how to use the new access token. In multi-org mode: with account switching disabled
     * it links directly, with no account for binderId it adds one, and with a matching account it
     * asks first. In single-org mode: an existing link means asking first with a null account;
     * otherwise it links directly.
     */
    private void onVerified(final String accessToken) {
        if (AndroidUtils.isMultiOrgMode(ApplicationDelegate.getContext())) {
            final AccountEntity accountByDomainOrAlias = AccountManager.getInstance().findAccountByDomainOrAlias(binderId);
            if (!DeviceHelper.isAccountSwitchEnabled()) {
                loadAndNavigate(accessToken);
            } else if (accountByDomainOrAlias == null) {
                enrollUser(accessToken);
            } else {
                showConfirmDialog(accountByDomainOrAlias, accessToken);
            }
        } else if (MEPClient.isLinked()) {
            showConfirmDialog(null, accessToken);
        } else {
            loadAndNavigate(accessToken);
        }
    }

    private void onDialogCancel(final DialogInterface dialogInterface, final int n) {
        if (view == null) {
            return;
        }
        view.showCancelled();
    }

    /**
     * Package-private so RetryCallback can call it. It runs setupDomain for binderId with the
     * default SSL config, then links the client with the token; success reports setJoined(false),
     * and 3000 retries with the same token.
     */
    final void loadAndNavigate(final String accessToken) {
        final Callback<Void> callback = new Callback<Void>() {
            private void retry(final String accessToken) {
                loadAndNavigate(accessToken);
            }

            @Override
            public void onSuccess(final Void void1) {
                if (view == null) {
                    return;
                }
                view.hideFloatingView();
                view.setJoined(false);
            }

            @Override
            public void onError(final int n, final String message) {
                if (view == null) {
                    return;
                }
                view.hideFloatingView();
                if (n == 3000) {
                    view.retryAfterDelay(() -> this.retry(accessToken));
                } else {
                    view.showError();
                }
            }
        };
        if (view != null) {
            view.ensureFloatView();
        }
        MEPClient.setupDomain(binderId, SslConfig.getDefault());
        // The link request is issued from this EarlyRequestSender's sendRequest, which is started
        // by send().
        new EarlyRequestSender() {
            @Override
            protected void sendRequest() {
                MEPClient.linkWithAccessToken(accessToken, callback);
            }
        }.send();
    }

    @Override
    public void loadPasswordRules(final String domain) {
        // Errors are ignored; rules are shown only when both the result and a view are present.
        binderRepository.getPasswordRule(domain, new ResultCallback2<JsonWrapper>() {
            @Override
            public void onResult(final JsonWrapper jsonWrapper) {
                if (jsonWrapper != null && view != null) {
                    view.showPasswordRules(jsonWrapper);
                }
            }

            @Override
            public void onError(final int n, final String s) {
            }
        });
    }

    @Override
    public void attachView(final SessionView view) {
        this.view = view;
    }

    @Override
    public void setData(final Void void1) {
        // Refreshes currentUser asynchronously: it fetches the default group when binderId is null
        // or empty, and otherwise the group for binderId. A null result or an error keeps the
        // group taken in the constructor.
        final ResultCallback2<GroupObject> resultCallback2 = new ResultCallback2<GroupObject>() {
            @Override
            public void onResult(final GroupObject currentUser) {
                if (currentUser != null) {
                    SessionPresenterImpl.this.currentUser = currentUser;
                }
            }

            @Override
            public void onError(final int n, final String s) {
            }
        };
        if (TextUtils.isEmpty(binderId)) {
            MepCoreManager.getInstance().getUserManager().retrieveDefaultGroup(resultCallback2);
        } else {
            MepCoreManager.getInstance().getUserManager().retrieveGroupByDomain(binderId, resultCallback2);
        }
    }

    @Override
    public void startEmailSignIn(final String pendingEmail) {
        // Mode and contact are stored before sending because sendInvitation, retries and later
        // verify calls read them from the fields.
        useEmail = true;
        this.pendingEmail = pendingEmail;
        sendInvitation();
    }

    @Override
    public boolean isNameEditable() {
        // The flag getters dereference currentUser directly, so it must be non-null; setData never
        // replaces it with null.
        return !currentUser.isClientNameEditingDisabled();
    }

    /**
     * Checks code s against pendingEmail by the current mode, then sends a locked member to
     * showLocked with the mode and an active member to showMember; any other member gets
     * alternatives under the same slot rule as the 409 case of submitVerification.
     */
    @Override
    public void verifyCode(final String s) {
        if (view != null) {
            view.ensureFloatView();
        }
        final ResultCallback2<BizGroupMember> resultCallback2 = new ResultCallback2<BizGroupMember>() {
            private void retry(final String s) {
                verifyCode(s);
            }

            @Override
            public void onResult(final BizGroupMember bizGroupMember) {
                if (view == null) {
                    return;
                }
                view.hideFloatingView();
                if (bizGroupMember == null) {
                    view.showMember(bizGroupMember);
                } else if (bizGroupMember.isLocked()) {
                    view.showLocked(useEmail);
                } else if (bizGroupMember.isActive()) {
                    view.showMember(bizGroupMember);
                } else {
                    String pendingEmail = null;
                    if (!useEmail) {
                        pendingEmail = SessionPresenterImpl.this.pendingEmail;
                    }
                    String pendingEmail2 = null;
                    if (useEmail) {
                        pendingEmail2 = SessionPresenterImpl.this.pendingEmail;
                    }
                    view.showAlternative(pendingEmail, pendingEmail2);
                }
            }

            @Override
            public void onError(final int n, final String message) {
                if (view == null) {
                    return;
                }
                view.hideFloatingView();
                // Error reasons: 100 for code 400, 200 for 2070, 0 otherwise; the view
                // interprets them.
                if (n == 400) {
                    view.showCodeError(100);
                } else if (n == 2070) {
                    view.showCodeError(200);
                } else if (n != 3000) {
                    view.showError();
                    view.showCodeError(0);
                } else {
                    view.retryAfterDelay(() -> this.retry(s));
                    view.showCodeError(0);
                }
            }
        };
        if (useEmail) {
            binderRepository.verifyEmailCode(binderId, null, pendingEmail, s, resultCallback2);
        } else {
            binderRepository.verifyPhoneCode(binderId, null, pendingEmail, s, resultCallback2);
        }
    }

    @Override
    public void detachView() {
        this.view = null;
    }

    @Override
    public String getDisplayName() {
        return this.currentUser.getBrandName();
    }

    @Override
    public void destroy() {
    }

    @Override
    public void submitEmailRequest(final String s, final String firstName, final String lastName, final String title, final String company, final String s2) {
        // Read first, before any request and before the floating view appears, so a missing member
        // fails here.
        final String email = member.getEmail();
        final String phoneNumber = member.getPhoneNumber();
        final ResultCallback2<String> resultCallback2 = new ResultCallback2<String>() {
            private void verify(final String s) {
                onVerified(s);
            }

            private void resubmit(final String s, final String s2, final String s3, final String s4, final String s5, final String s6) {
                submitEmailRequest(s, s2, s3, s4, s5, s6);
            }

            @Override
            public void onResult(final String s) {
                TextUtils.isEmpty(email);
                if (view != null) {
                    view.hideFloatingView();
                }
                // Hops to the main thread before onVerified, as in submitVerification.
                AppExecutors.mainHandler().post(() -> this.verify(s));
            }

            @Override
            public void onError(final int n, final String message) {
                Log.e(TAG, "onError(), errorCode={}, message={}", n, message);
                if (view == null) {
                    return;
                }
                view.hideFloatingView();
                // Error 3000 repeats this method with all six original arguments.
                if (n == 3000) {
                    view.retryAfterDelay(() -> this.resubmit(s, firstName, lastName, title, company, s2));
                } else if (n == 2070) {
                    view.showPendingApproval();
                } else if (n == 409) {
                    // On 409 both stored contact values are offered, unlike submitVerification
                    // which offers only the pending one; phone first, as there.
                    view.showAlternative(phoneNumber, email);
                } else {
                    view.showError();
                }
            }
        };
        if (view != null) {
            view.ensureFloatView();
        }
        binderRepository.registerWithToken(binderId, email, phoneNumber, s, sessionToken, firstName, lastName, title, company, null, resultCallback2);
    }

    /**
     * Phone counterpart of startEmailSignIn, so the code goes out by SMS.
     */
    @Override
    public void startPhoneSignIn(final String pendingEmail) {
        useEmail = false;
        this.pendingEmail = pendingEmail;
        sendInvitation();
    }

    /**
     * Same request as sendInvitation but with success/request-sent feedback. After any error,
     * resetVerifyCode and showResendButton still run, even when a retry is scheduled.
     */
    @Override
    public void resendInvitation() {
        if (view != null) {
            view.ensureFloatView();
        }
        final ResultCallback2<Void> resultCallback2 = new ResultCallback2<Void>() {
            private void retry() {
                resendInvitation();
            }

            @Override
            public void onResult(final Void void1) {
                if (view == null) {
                    return;
                }
                view.hideFloatingView();
                // Success clears the entered code before showing the countdown for email or the
                // request-sent notice for phone.
                view.resetVerifyCode();
                if (useEmail) {
                    view.showCountdown();
                } else {
                    view.showRequestSent();
                }
            }

            @Override
            public void onError(final int n, final String s) {
                if (view == null) {
                    return;
                }
                view.hideFloatingView();
                if (n == 3000) {
                    view.retryAfterDelay(() -> this.retry());
                } else {
                    view.showError();
                }
                view.resetVerifyCode();
                view.showResendButton();
            }
        };
        if (useEmail) {
            binderRepository.sendVerificationCodeByEmail(binderId, null, pendingEmail, password, 1, resultCallback2);
        } else {
            binderRepository.sendVerificationCodeBySms(binderId, null, pendingEmail, password, 1, resultCallback2);
        }
    }

    @Override
    public boolean isPhoneSignUpEnabled() {
        return this.currentUser.isPhoneNumberSignUpEnabled();
    }

    /**
     * Client registration reorders its arguments: (a,f,l,t,c,p) becomes s=c, s2..s4=f,l,t,
     * s5=null, s6=a, s7=p, so the request sends c,f,l,t, then the stored password, then a.
     */
    @Override
    public void submitPhone(final String s, final String s2, final String s3, final String s4, final String s5, final String s6) {
        if (view != null) {
            view.ensureFloatView();
        }
        this.submitVerification(false, s5, s2, s3, s4, null, s, s6);
    }

    /**
     * Stores the contact and forces phone mode, so later sends and verifies use the SMS and phone
     * calls until startEmailSignIn switches the mode.
     */
    @Override
    public void setEmail(final String pendingEmail) {
        this.pendingEmail = pendingEmail;
        useEmail = false;
    }

    @Override
    public boolean isPhoneSignUpPrimary() {
        return this.currentUser.isPhoneSignUpPrimary();
    }

    @Override
    public boolean isEmailMode() {
        return this.useEmail;
    }

    /**
     * Internal registration: (a,f,l,t,x,c,p) becomes s=c, s2..s4=f,l,t, s5=x, s6=a, s7=p, so the
     * request sends c,f,l,t,x, then the stored secret, then a.
     */
    @Override
    public void submitWithCode(final String s, final String s2, final String s3, final String s4, final String s5, final String s6, final String s7) {
        if (view != null) {
            view.ensureFloatView();
        }
        this.submitVerification(true, s6, s2, s3, s4, s5, s, s7);
    }

    @Override
    public boolean isPasswordShowButtonEnabled() {
        return this.currentUser.isPasswordShowButtonEnabled();
    }

    @Override
    public GroupObject getUser() {
        return this.currentUser;
    }

    @Override
    public boolean isLoggedIn() {
        return this.currentUser.isEmailVerificationIgnored();
    }
}
