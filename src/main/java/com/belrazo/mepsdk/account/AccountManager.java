/*
 * Keeps the device's set of signed-in accounts, one per server domain, and moves the app between
 * them. Adding, deleting, logging out and switching go through the RelationInteractor and then
 * update per-domain shared preferences. For each domain those preferences hold a last-active
 * timestamp and a session-timed-out flag, and one app-wide key holds the base domain that
 * switching and setCurrentDomain write. Work is chained through nested ResultCallback2 callbacks,
 * so callers learn outcomes only through their callbacks or through AccountSwitchListener and
 * AccountListListener. A single shared instance holds the current account, the listeners, the
 * pending connection helper and the logged-out dialog.
 */
package com.belrazo.mepsdk.account;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import com.google.android.material.snackbar.Snackbar;
import com.belrazo.binder.ui.util.UIDeviceHelper;
import com.belrazo.mepsdk.R;
import com.belrazo.util.AppExecutors;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import app.binder.AccountListInteractorImpl;
import app.binder.MyProfile;
import app.binder.RelationInteractor;
import app.binder.ResultCallback2;
import app.binder.SessionManager;
import app.core.InteractorFactory;
import app.core2.ApplicationDelegate;
import dialog.AlertDialogBuilder;
import app.image.ConnectionStatusHelper;
import app.image.SharedPrefsUtil;
import app.image.SnackbarUtils;
import app.meet.client.MEPClient;
import app.meet.client.MEPClientInternal;
import app.model.AccountEntity;
import app.session.SessionHolder;
import app.task.DeviceHelper;
import pin.presenter.PinController;

/**
 * Only getInstance hands out an instance; the private constructor and the holder class keep one,
 * so its fields are state shared by every caller.
 */
public class AccountManager {
    private static final String TAG = "AccountManager";

    /**
     * Only LOGOUT_BY_ANONYMOUS changes behaviour: when the current account is removed, the flow
     * ends with onLoggedOut(account, null) instead of switching to another account.
     * logoutCurrentAccount passes null, which takes the same path as LOGOUT_BY_NO_REASON.
     */
    public enum LogoutReason {
        LOGOUT_BY_NO_REASON,
        LOGOUT_BY_ANONYMOUS
    }

    /**
     * This class only ever sets it to true, in logoutAccount2; clearing it is left to callers
     * through setLoggingOut.
     */
    private final AtomicBoolean loggingOut = new AtomicBoolean(false);
    /**
     * Changed only through setSwitching; no method here reads or writes it otherwise, so it holds
     * whatever callers record around a switch.
     */
    private final AtomicBoolean switching = new AtomicBoolean(false);
    /**
     * Volatile so a value set on one thread is seen by reads on any other; logoutAccount2 sets it
     * true and nothing here clears it.
     */
    private volatile boolean pendingLogoutNotice;
    /**
     * Told after every successful delete in handleAccountDeleted, whatever the switch outcome; may
     * be null.
     */
    @Nullable
    private SessionChangeListener sessionListener;
    /**
     * Given the removed account's domain after every successful delete in handleAccountDeleted.
     */
    private DomainRemovedListener accountRemovedListener;

    /**
     * Fallback session length in seconds, used by readSessionExpiredInterval when an account
     * reports 0; it is multiplied by 1000 to get milliseconds.
     */
    public static long defaultSessionInterval;

    /**
     * Source of the account list through getRelations and target of every add, remove and
     * visibility call; created once in the constructor.
     */
    private final RelationInteractor relationInteractor;

    /**
     * Receives the outcome of handleAllAccountState. At most one of these fires per scan: when a
     * logged-out account is found, or when the current one is switched away from. A scan that
     * finds no logged-out account fires none.
     */
    public interface AccountListListener {
        void onCurrentAccountReady(@NonNull AccountEntity account, List<AccountEntity> accounts);

        void onAccountSwitchedFrom(@NonNull AccountEntity account, AccountEntity from, List<AccountEntity> accounts);

        void onAccountLoggedOut(AccountEntity account, List<AccountEntity> accounts);

        void onError(int errorCode, String message);
    }

    /**
     * Reports where a logout or removal ended. onLoggedOut gives the removed account and the
     * account switched to, or null as the second argument for an anonymous logout. onNoAccountLeft
     * fires when no logged-in account remains.
     */
    public interface AccountSwitchListener {
        void onLoggedOut(AccountEntity source, AccountEntity next);

        void onOtherAccountDeleted(AccountEntity account);

        void onNoAccountLeft(AccountEntity source);

        void onError(int errorCode, String message);
    }

    /**
     * Listener kept across the recursive rounds of handleAllAccountState. It is replaced only when
     * a non-null one is passed, and set to null once nothing is left to process.
     */
    private AccountListListener listener;

    public interface SessionChangeListener {
        void onSessionChanged();
    }

    public interface DomainRemovedListener {
        void onDomainRemoved(String domain);
    }

    /**
     * Set only by updateCurrentAccount, to the listed account whose domain equals the session's
     * base domain; handleAccountDeleted compares against it with equals.
     */
    private AccountEntity currentAccount;

    /**
     * Kept so that showing a second logged-out dialog first dismisses the one still visible.
     */
    private AlertDialog loggedOutDialog;
    /**
     * The helper waiting for a connection status during an online switch. doSwitchAccount replaces
     * it, and cancelConnection cleans it up and drops it.
     */
    ConnectionStatusHelper connection;

    /**
     * Holder idiom: the JVM initialises this class the first time getInstance touches it, and
     * class initialisation runs once, so a single instance exists without explicit locking.
     */
    private static class SingletonHolder {
        public static final AccountManager instance = new AccountManager();
    }

    private AccountManager() {
        relationInteractor = new AccountListInteractorImpl();
    }

    public static AccountManager getInstance() {
        return SingletonHolder.instance;
    }

    /**
     * Adds an account unless a stale entry for the same domain is in the way. If the domain is
     * already listed, its status is queried. When that status is LOGGED_OUT the old entry is
     * deleted first, and doAddAccount runs whether or not the delete succeeds. In every other case
     * doAddAccount runs directly.
     */
    private void addAccountChecked(
            final AccountEntity.AccountInfo info,
            final ResultCallback2<AccountEntity> callback) {
        Log.d(TAG, "internalAddAccount(), domain={}, loginType={}", info.domain, info.type);

        AccountEntity acct = getInstance().findAccountByDomain(info.domain);
        Log.d(TAG, "internalAddAccount(), account={}", acct);
        if (acct != null) {
            getInstance().queryAccountStatusByDomain(info.domain, new ResultCallback2<AccountEntity>() {
                @Override
                public void onResult(AccountEntity acct) {
                    Log.d(TAG, "queryAccountStatus(), account={}, state={}", acct, (acct != null) ? acct.getLoginStatus() : null);
                    if (acct != null && acct.getLoginStatus() == AccountEntity.LoginState.LOGGED_OUT) {
                        getInstance().deleteAccount2(acct, new ResultCallback2<Void>() {
                            @Override
                            public void onResult(Void prop) {
                                doAddAccount(info, callback);
                            }

                            @Override
                            public void onError(int errorCode, String message) {
                                Log.w(TAG, "deleteAccount() onError, errorCode={}, message={}", errorCode, message);
                                //still try to add
                                doAddAccount(info, callback);
                            }
                        });
                    } else {
                        //add it
                        doAddAccount(info, callback);
                    }
                }

                // queryAccountStatusByDomain routes both success and failure of the status query
                // to onResult, so this branch is not reached from it.
                @Override
                public void onError(int errorCode, String message) {
                    //ignore
                }
            });
        } else {
            //add it
            doAddAccount(info, callback);
        }
    }

    /**
     * Builds an AccountInfo with only the domain and, as name, the token, and adds it through
     * addAccount2, which does not look for an existing entry. On success the PinController title
     * is set to the account's object id before the caller is told.
     */
    final void internalAddAccount2(final String domain, final String token, final ResultCallback2<AccountEntity> callback) {
        Log.d(TAG, "internalAddAccount(), domain={}", domain);

        final AccountEntity.AccountInfo info = new AccountEntity.AccountInfo();
        info.domain = domain;
        info.name = token;

        addAccount2(info, new ResultCallback2<AccountEntity>() {
            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "internalAddAccount() onError, errorCode={}, message={}",
                        errorCode, message);
                if (callback != null) {
                    callback.onError(errorCode, message);
                }
            }

            @Override
            public void onResult(AccountEntity account) {
                PinController controller = MEPClientInternal.getSessionHandler();
                if (controller != null) {
                    controller.setTitle(account.getObjectId());
                }

                if (callback != null) {
                    callback.onResult(account);
                }
            }
        });
    }

    /**
     * Returns the stored last-activity time in milliseconds. A null account, a logged-out account
     * and a domain never stamped all give 0. For the session's own base domain, while
     * ApplicationDelegate reports user interaction blocked, the stamp is first moved to now, so
     * that account reads as active at this moment.
     */
    public static long getLastActiveTimestamp(AccountEntity acct) {
        if (acct == null) {
            Log.w(TAG, "getLastActiveTimestamp: invalid account!");
            return 0;
        }

        if (acct.getLoginStatus() == AccountEntity.LoginState.LOGGED_OUT) {
            Log.d(TAG, "getLastActiveTimestamp: user logged out");
            return 0;
        }

        if (TextUtils.equals(acct.getDomain(), SessionHolder.getInstance().getBaseDomain()) && ApplicationDelegate.getInstance().isUserInteractionBlocked()) {
            setLastActiveTimestamp(acct.getDomain(), System.currentTimeMillis());
        }

        // The key is "<domain>.last_active_ts", the same one setLastActiveTimestamp writes and
        // doDeleteAccount and resetLoginInfo remove; 0L comes back when it is absent.
        final long lastActiveTs = (long) SharedPrefsUtil.get(ApplicationDelegate.getContext(),
                String.format("%s.last_active_ts", acct.getDomain()), 0L);
        Log.v(TAG, "getLastActiveTimestamp: account={}, lastActiveTs={}", acct.getDomain(), lastActiveTs);
        return lastActiveTs;
    }

    /**
     * Sends the add request chosen by info.type. On success it clears the domain's timeout flag,
     * stamps the domain as active now and reads its org. Only after that does it set the
     * PinController title and report the account. An org-read failure is reported as an error even
     * though the add request itself succeeded.
     */
    final void doAddAccount(final AccountEntity.AccountInfo info, final ResultCallback2<AccountEntity> callback) {
        Log.d(TAG, "doAddAccount(), domain={}", info.domain);

        // Shared by every case of the switch below, so all add paths end with the same bookkeeping
        // and the same PinController title update.
        final ResultCallback2<AccountEntity> accountBackCall = new ResultCallback2<AccountEntity>() {
            @Override
            public void onResult(final AccountEntity account) {
                removeSessionTimeout(account.getDomain());
                //save the latest active time when login
                setLastActiveTimestamp(account.getDomain(), System.currentTimeMillis());

                account.readOrgByAccount(new ResultCallback2<Void>() {
                    @Override
                    public void onResult(Void prop) {
                        PinController controller = MEPClientInternal.getSessionHandler();
                        if (controller != null) {
                            controller.setTitle(account.getObjectId());
                        }

                        if (callback != null) {
                            callback.onResult(account);
                        }
                    }

                    @Override
                    public void onError(int errorCode, String message) {
                        Log.e(TAG, "readGroupObject() onError, errorCode={}, message={}",
                                errorCode, message);
                        if (callback != null) {
                            callback.onError(errorCode, message);
                        }
                    }
                });
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "addAccount() onError, errorCode={}, message={}",
                        errorCode, message);
                if (callback != null) {
                    callback.onError(errorCode, message);
                }
            }
        };
        // Types 100, 200 and 300 send the whole info; the other types pass selected fields. The
        // public wrappers set 400 (extra credentials), 500 (addAccountWithGoogleJWT2), 600
        // (addAccountWithAppleJWT2) and 700 (org invitation token). A type not listed matches no
        // case, so no request is sent and callback is not called.
        switch (info.type) {
            case 100:
                relationInteractor.changeRelationStatus(info, accountBackCall);
                break;
            case 200:
                relationInteractor.changeRelationStatus(info, accountBackCall);
                break;
            case 300:
                relationInteractor.changeRelationStatus(info, accountBackCall);
                break;
            // addAccountWithExtraCredentials stores orgId, jwt and sig in orgId, userId and
            // avatarUrl, which are passed here in that order.
            case 400:
                //add account by extra credentials
                relationInteractor.createRelation(info.domain, info.orgId, info.userId, info.avatarUrl, accountBackCall);
                break;
            // info.createdTime carries the phone value that addAccountWithGoogleJWT2 stored there.
            case 500:
                //add google account
                relationInteractor.createRelationByPhone(info.domain, info.createdTime, accountBackCall);
                break;
            // info.lastLogin carries the token that addAccountWithAppleJWT2 stored there.
            case 600:
                relationInteractor.createRelationByEmail(info.domain, info.lastLogin, accountBackCall);
                break;
            // info.extra carries the invitation token set by addAccountWithOrgInvitationToken.
            case 700:
                relationInteractor.createRelationByUniqueId(info.domain, info.extra, accountBackCall);
                break;
        }
    }

    /**
     * Calls changeRelationStatus whatever info.type holds. On success it then clears the timeout
     * flag, stamps the active time and reads the org, as doAddAccount does, but it sets no
     * PinController title; internalAddAccount2 does that itself.
     */
    public void addAccount2(final AccountEntity.AccountInfo info, final ResultCallback2<AccountEntity> callback) {
        Log.d(TAG, "addAccount()");

        relationInteractor.changeRelationStatus(info,
                new ResultCallback2<AccountEntity>() {

                    @Override
                    public void onError(int errorCode, String message) {
                        Log.e(TAG, "addAccount() onError, errorCode={}, message={}",
                                errorCode, message);
                        if (callback != null) {
                            callback.onError(errorCode, message);
                        }
                    }

                    @Override
                    public void onResult(final AccountEntity account) {
                        Log.d(TAG, "addAccount() onCompleted");
                        removeSessionTimeout(account.getDomain());
                        //save the latest active time when login
                        setLastActiveTimestamp(account.getDomain(), System.currentTimeMillis());
                        account.readOrgByAccount(new ResultCallback2<Void>() {
                            @Override
                            public void onResult(Void prop) {
                                if (callback != null) {
                                    callback.onResult(account);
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
                });
    }

    /**
     * Goes through addAccountChecked, so an existing logged-out entry for the domain is removed
     * before the type 600 request is sent.
     */
    public void addAccountWithAppleJWT2(String domain, String token, final ResultCallback2<AccountEntity> callback) {
        Log.d(TAG, "addAccountWithAppleJWT(), domain={}", domain);
        AccountEntity.AccountInfo info = new AccountEntity.AccountInfo();
        info.type = 600;
        info.domain = domain;
        info.lastLogin = token;

        addAccountChecked(info, callback);
    }

    /**
     * The phone number travels in info.createdTime, which doAddAccount hands to
     * createRelationByPhone for type 500.
     */
    public void addAccountWithGoogleJWT2(String domain, String phone, final ResultCallback2<AccountEntity> callback) {
        Log.d(TAG, "addAccountWithGoogleJWT(), domain={}", domain);
        AccountEntity.AccountInfo info = new AccountEntity.AccountInfo();
        info.type = 500;
        info.domain = domain;
        info.createdTime = phone;

        addAccountChecked(info, callback);
    }

    public void addAccountWithOrgInvitationToken(String domain, String token, ResultCallback2<AccountEntity> callback) {
        Log.d(TAG, "addAccountWithOrgInvitationToken(), domain={}", domain);
        AccountEntity.AccountInfo info = new AccountEntity.AccountInfo();
        info.type = 700;
        info.domain = domain;
        info.extra = token;

        addAccountChecked(info, callback);
    }

    /**
     * jwt and sig are stored in userId and avatarUrl because doAddAccount's type 400 case reads
     * those fields.
     */
    public void addAccountWithExtraCredentials(String domain, String orgId, String jwt, String sig, ResultCallback2<AccountEntity> callback) {
        AccountEntity.AccountInfo info = new AccountEntity.AccountInfo();
        info.type = 400;
        info.domain = domain;
        info.orgId = orgId;
        info.userId = jwt;
        info.avatarUrl = sig;

        addAccountChecked(info, callback);
    }

    /**
     * Does nothing when no helper is pending. Otherwise it cleans the helper up and clears the
     * field, so the next online switch starts from an empty field.
     */
    public void cancelConnection() {
        if (connection != null) {
            connection.cleanup();
            connection = null;
        }
    }

    /**
     * Reads the account's org first and deletes whether or not that read succeeds. A null account
     * is only logged, and callback then gets neither a result nor an error.
     */
    public void deleteAccount2(AccountEntity account, ResultCallback2<Void> callback) {
        Log.d(TAG, "deleteAccount(), account={}", account);
        if (account == null) {
            Log.w(TAG, "deleteAccount() account is invalid.");
            return;
        }

        account.readOrgByAccount(new ResultCallback2<Void>() {
            @Override
            public void onResult(Void prop) {
                doDeleteAccount(account, callback);
            }

            @Override
            public void onError(int errorCode, String message) {
                //still delete
                doDeleteAccount(account, callback);
            }
        });
    }

    /**
     * On success it also clears the domain's timeout flag and its last-active key, so adding the
     * same domain again later starts with no leftover session state.
     */
    private void doDeleteAccount(@NonNull AccountEntity account, final ResultCallback2<Void> callback) {
        Log.v(TAG, "doDeleteAccount()");
        relationInteractor.removeRelation(account, new ResultCallback2<Void>() {

            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "deleteAccount() onError, errorCode={}, message={}", errorCode, message);
                if (callback != null) {
                    callback.onError(errorCode, message);
                }
            }

            @Override
            public void onResult(Void prop) {
                Log.d(TAG, "deleteAccount() onCompleted");

                removeSessionTimeout(account.getDomain());
                SharedPrefsUtil.remove(ApplicationDelegate.getContext(),
                        String.format("%s.last_active_ts", account.getDomain()));

                if (callback != null) {
                    callback.onResult(prop);
                }
            }
        });
    }

    /**
     * Deletes the account, then decides what the caller hears. isMyself is captured before the
     * delete starts. If the list is empty afterwards, onNoAccountLeft fires. If another account
     * was removed, onOtherAccountDeleted fires. If the current one was removed with
     * LOGOUT_BY_ANONYMOUS, onLoggedOut(account, null) fires. Otherwise switchToNextAccount
     * reports.
     */
    private void handleAccountDeleted(final AccountEntity account, final LogoutReason reason, final AccountSwitchListener switchListener) {
        final boolean isMyself = account.equals(currentAccount);
        deleteAccount2(account, new ResultCallback2<Void>() {
            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "deleteAccount: errorCode={}, message={}", errorCode, message);

                if (switchListener != null) {
                    switchListener.onError(errorCode, message);
                }
            }

            @Override
            public void onResult(Void prop) {
                List<AccountEntity> accountList = getAccountList();
                Log.v(TAG, "deleteAccount: current account list size={}, isMyself={}", accountList.size(), isMyself);

                if (accountList.isEmpty()) {
                    if (switchListener != null) {
                        switchListener.onNoAccountLeft(account);
                    }
                } else {
                    if (!isMyself) {
                        if (switchListener != null) {
                            switchListener.onOtherAccountDeleted(account);
                        }
                    } else {
                        if (reason == LogoutReason.LOGOUT_BY_ANONYMOUS) {
                            //just logout if the account is anonymous
                            if (switchListener != null) {
                                switchListener.onLoggedOut(account, null);
                            }
                        } else {
                            switchToNextAccount(account, switchListener);
                        }
                    }
                }

                // These run after every successful delete, right after the branch above, without
                // waiting for switchToNextAccount to report.
                if (accountRemovedListener != null) {
                    accountRemovedListener.onDomainRemoved(account.getDomain());
                }
                if (sessionListener != null) {
                    sessionListener.onSessionChanged();
                }
            }
        });
    }

    /**
     * The user logged out on purpose: the next account-state check shows a short "logged out"
     * notice rather than the logged-out dialog.
     */
    public boolean hasPendingLogoutNotice() {
        return pendingLogoutNotice;
    }

    /**
     * logoutAccount2 sets this true; nothing in this class sets it false.
     */
    public void setPendingLogoutNotice(boolean pending) {
        pendingLogoutNotice = pending;
    }

    /**
     * Forgets the session state kept for the account (timed-out flag and last activity), so that
     * logging in to it again starts afresh.
     */
    public void resetLoginInfo(AccountEntity account, ResultCallback2<Void> callback) {
        Log.d(TAG, "resetLoginInfo(), account={}", account);
        if (account != null) {
            removeSessionTimeout(account.getDomain());
            SharedPrefsUtil.remove(ApplicationDelegate.getContext(),
                    String.format("%s.last_active_ts", account.getDomain()));
        }
        // callback always receives null, even when account is null and nothing was cleared.
        if (callback != null) {
            callback.onResult(null);
        }
    }

    /**
     * Removes the account from this device; removing the current one switches to the next
     * logged-in account.
     */
    public void removeAccount(Activity activity, AccountEntity account) {
        // Uses LOGOUT_BY_NO_REASON and no listener. Removing the current account therefore still
        // switches to the next logged-in one, but the outcome is not reported to anyone.
        Log.d(TAG, "removeAccount(), account={}", account);
        if (account != null) {
            handleAccountDeleted(account, LogoutReason.LOGOUT_BY_NO_REASON, null);
        }
    }

    public boolean isSwitching() {
        return switching.get();
    }

    public boolean isLoggingOut() {
        return loggingOut.get();
    }

    /**
     * Returns what getRelations gives; no copy is made here.
     */
    public List<AccountEntity> getAccountList() {
        return relationInteractor.getRelations();
    }

    public void setLoggingOut(boolean logout) {
        loggingOut.set(logout);
    }

    public void setSwitching(boolean switching) {
        this.switching.set(switching);
    }

    public void setSessionListener(@Nullable SessionChangeListener sessionListener) {
        this.sessionListener = sessionListener;
    }

    public @Nullable
    SessionChangeListener getSessionListener() {
        return sessionListener;
    }

    public void setAccountRemovedListener(DomainRemovedListener accountRemovedListener) {
        this.accountRemovedListener = accountRemovedListener;
    }

    /*
     * Switch current account to the specified one(offline)
     */
    public void switchAccountOffline(AccountEntity account, ResultCallback2<Void> callback) {
        switchAccount2(account, true, callback);
    }

    /*
     * Switch current account to the specified one
     */
    public void switchAccount2(final AccountEntity account, boolean offline, ResultCallback2<Void> callback) {
        Log.d(TAG, "switchAccount(), account={}, offline={}", account, offline);

        // Refuses with error 500 when the target is already the current user, and with 408 when
        // its domain is flagged timed out. Neither case touches the session.
        if (account.isCurrentUser()) {
            Log.w(TAG, "switchAccount: cannot switch to self!");
            if (callback != null) {
                callback.onError(500, "cannot switch to self");
            }
            return;
        }

        if (isSessionTimedOut(account.getDomain())) {
            Log.w(TAG, "switchAccount: session timeout!");
            if (callback != null) {
                callback.onError(408, "session timeout");
            }
            return;
        }

        // Built once so that the offline path and both query outcomes run the same switch.
        final Runnable switchTask = () -> doSwitchAccount(account, callback, offline);
        // Offline switches run at once. Online ones query the account status first and switch even
        // when that query fails, so a failed query never blocks the switch.
        if (offline) {
            switchTask.run();
        } else {
            //query the status first
            account.queryAccountStatus(new ResultCallback2<Void>() {
                @Override
                public void onResult(Void prop) {
                    Log.d(TAG, "queryStatus: success");
                    switchTask.run();
                }

                @Override
                public void onError(int errorCode, String message) {
                    //still try to switch
                    Log.e(TAG, "queryStatus: errorCode={}, message={}", errorCode, message);
                    switchTask.run();
                }
            });
        }
    }

    /**
     * True once the account has been idle for at least its session length. Example: an interval of
     * 900 seconds gives 900000 ms; with the last stamp at t, a check at t + 900000 ms returns true
     * and one at t + 899999 ms returns false. A timestamp of 0, which getLastActiveTimestamp also
     * returns for logged-out accounts, always gives false.
     */
    public static boolean isSessionExpired(final @NonNull AccountEntity account) {
        final long sessionLimit = readSessionExpiredInterval(account);
        final long lastActiveTime = getLastActiveTimestamp(account);
        return (lastActiveTime != 0)
                && ((System.currentTimeMillis() - lastActiveTime) >= sessionLimit);
    }

    /**
     * Fails with 2085 if the account is logged out, and with 3000 and no message if its domain is
     * empty. Otherwise it stamps the outgoing account's active time and points the client at the
     * new domain. It then either confirms offline, possibly after the profile finishes loading, or
     * waits for a connection status.
     */
    private void doSwitchAccount(final AccountEntity account, ResultCallback2<Void> callback, boolean offline) {
        com.belrazo.util.Log.d(TAG, "account state = {}", account.getLoginStatus());
        if (account.getLoginStatus() == AccountEntity.LoginState.LOGGED_OUT) {
            if (callback != null) {
                callback.onError(2085, "this account has been logged out");
            }
        } else {
            final String baseDomain = account.getDomain();
            Log.d(TAG, "switchAccount: baseDomain={}", baseDomain);

            if (!TextUtils.isEmpty(baseDomain)) {

                Log.d(TAG, "switchAccount: mLastAccount={}", currentAccount);
                // The outgoing account keeps its active time as of this switch, unless its domain
                // is already flagged timed out.
                AccountEntity last = currentAccount;
                if (last != null && !isSessionTimedOut(last.getDomain())) {
                    Log.d(TAG, "switchAccount: not timed out");
                    //save the active time of the last one
                    setLastActiveTimestamp(currentAccount.getDomain(), System.currentTimeMillis());
                }

                Log.v(TAG, "setupDomain(), domain={}", baseDomain);
                // The client is pointed at the target domain before either confirmation path below
                // runs.
                MEPClient.setupDomain(baseDomain, null);
                if (offline) {
                    final MyProfile profile = SessionManager.getInstance();
                    // While the profile is still loading, success is reported only once
                    // onOrgUpToDate fires; in any other load state it is reported at once.
                    if (profile.getLoadState() == MyProfile.LoadState.LOADING) {
                        profile.addProfileCallback(new MyProfile.EmptyProfileCallback() {
                            @Override
                            public void onOrgUpToDate() {
                                notifySwitchSuccess(account, baseDomain, true, callback);
                                //remove this listener
                                AppExecutors.mainHandler().post(() -> removeSelfListener(profile));
                            }

                            // Reached through the main-handler post above, so the callback is
                            // removed after onOrgUpToDate has returned rather than from inside it.
                            private void removeSelfListener(MyProfile profile) {
                                profile.removeProfileCallback(this);
                            }
                        });
                    } else {
                        notifySwitchSuccess(account, baseDomain, true, callback);
                    }
                } else {
                    //check connection and switch
                    cancelConnection();
                    // cancelConnection above has already cleaned up the helper of any earlier
                    // switch. The new one is stored in connection so a later cancelConnection can
                    // stop it.
                    final ConnectionStatusHelper helper = new ConnectionStatusHelper();
                    connection = helper;
                    helper.registerConnectionStatusCallback(new ResultCallback2<Integer>() {
                        @Override
                        public void onError(int errorCode, String message) {
                            if (callback != null) {
                                callback.onError(errorCode, message);
                            }
                        }

                        @Override
                        public void onResult(Integer connectionStatus) {
                            Log.d(TAG, "onConnectionChange, state={}", connectionStatus);
                            // Status 1, logged as CONNECTED, completes the switch with offline
                            // false; status 2 fails it with error 3000. Both clean the helper up.
                            // Any other value leaves it registered, waiting for a later status.
                            switch (connectionStatus) {
                                case 1:
                                    Log.d(TAG, "switchAccount: CONNECTED");
                                    notifySwitchSuccess(account, baseDomain, false, callback);
                                    helper.cleanup();
                                    break;
                                case 2:
                                    if (callback != null) {
                                        callback.onError(3000, null);
                                    }
                                    helper.cleanup();
                                    break;
                            }
                        }
                    });
                }
            } else {
                // A listed account with an empty domain cannot be set up, so the switch fails with
                // 3000.
                if (callback != null) {
                    callback.onError(3000, null);
                }
            }
        }
    }

    /**
     * Clears the timeout flag, records the active time and stores the new base domain before the
     * current account is refreshed, since updateCurrentAccount matches on the session's base
     * domain.
     */
    final void notifySwitchSuccess(final AccountEntity account, String baseDomain, boolean offline, final ResultCallback2<Void> callback) {
        Log.d(TAG, "notifySwitchSuccess(), domain={}", baseDomain);

        removeSessionTimeout(account.getDomain());
        //save the latest active time before switch
        setLastActiveTimestamp(account.getDomain(), System.currentTimeMillis());
        //save the current account domain
        SharedPrefsUtil.put(ApplicationDelegate.getContext(), "key_pref_app_base_domain", baseDomain);
        getInstance().updateCurrentAccount();
        // The switch callback is handed to refreshTerms, so the caller's result comes from that
        // refresh, not from this method.
        InteractorFactory.getInstance().refreshTerms(offline, callback);
        UIDeviceHelper.postRefreshEvent();
    }

    /**
     * Adds the badge numbers of every account except the current user. A null list or one with a
     * single account gives 0. Example: current 2, others 3 and 4, gives 7.
     */
    public int sumInactiveBadgeCount(List<AccountEntity> accounts) {
        int sum = 0;

        if (accounts != null && accounts.size() > 1) {
            for (AccountEntity account : accounts) {
                if (account.isCurrentUser()) {
                    continue;
                }
                sum = sum + account.getBadgeNum();
            }
        }

        return sum;
    }

    /**
     * Scans the accounts one per round. Each round takes the current account if it is still
     * unprocessed, else the first unprocessed one. If that account is not timed out and is
     * LOGGED_OUT, the stored listener is told and the scan stops. Otherwise the account joins the
     * processed list and the method calls itself with a null listener, keeping the stored one.
     * Example: A (current), B, C, with only B logged out: round one passes A, round two reports B,
     * and C is never visited.
     */
    public void handleAllAccountState(AccountListListener listener, List<AccountEntity> processedAccounts) {
        final List<AccountEntity> accountList = relationInteractor.getRelations();
        // removeAll relies on AccountEntity.equals to drop the accounts handled in earlier rounds.
        List<AccountEntity> processedList = (processedAccounts == null) ? new ArrayList<>() : processedAccounts;
        List<AccountEntity> unProcessList = new ArrayList<>(accountList);
        unProcessList.removeAll(processedList);
        Log.d(TAG, "handleAllAccountState(), accountSize={}, processedListSize={}, unprocessListSize={}",
                accountList.size(), processedList.size(), unProcessList.size());

        if (listener != null) {
            this.listener = listener;
        }

        // With nothing left to process, or no listener stored, the scan ends and the stored
        // listener is cleared, so the next scan must be given one.
        if (unProcessList.size() > 0 && this.listener != null) {
            final AccountEntity activeAccount = findCurrentAccount();
            final AccountEntity firstAccount = (activeAccount != null && unProcessList.contains(activeAccount)) ? activeAccount : unProcessList.get(0);
            final List<AccountEntity> accounts = new ArrayList<>(processedList);

            // queryAccountStatusIfNotTimedOut answers only through onResult, so the empty onError
            // is not reached from it.
            queryAccountStatusIfNotTimedOut(firstAccount, new ResultCallback2<AccountEntity>() {
                @Override
                public void onError(int errorCode, String message) {
                }

                @Override
                public void onResult(final AccountEntity acct) {
                    Log.d(TAG, "handleAllAccountState() queryStatus onCompleted, account={}, state={}", acct, acct.getLoginStatus());
                    // Added before the checks, so both the listener and the next round see this
                    // account as processed.
                    accounts.add(acct);

                    if (!isSessionTimedOut(acct.getDomain()) && acct.getLoginStatus() == AccountEntity.LoginState.LOGGED_OUT) {
                        // The session's own account is switched away from, and the switch outcome
                        // is mapped onto the list listener: onLoggedOut becomes
                        // onAccountSwitchedFrom, onOtherAccountDeleted becomes onAccountLoggedOut,
                        // and onNoAccountLeft becomes onCurrentAccountReady.
                        if (isMyself(acct)) {
                            switchToNextAccount(acct, new AccountSwitchListener() {
                                @Override
                                public void onLoggedOut(AccountEntity source, AccountEntity next) {
                                    AccountManager.this.listener.onAccountSwitchedFrom(source, next, accounts);
                                }

                                @Override
                                public void onOtherAccountDeleted(AccountEntity account) {
                                    AccountManager.this.listener.onAccountLoggedOut(account, accounts);
                                }

                                @Override
                                public void onNoAccountLeft(AccountEntity source) {
                                    AccountManager.this.listener.onCurrentAccountReady(source, accounts);
                                }

                                @Override
                                public void onError(int errorCode, String message) {
                                    AccountManager.this.listener.onError(errorCode, message);
                                }
                            });
                        } else {
                            AccountManager.this.listener.onAccountLoggedOut(acct, accounts);
                        }
                    } else {
                        // The account is logged in or flagged timed out, so the scan moves on to
                        // the next unprocessed one.
                        handleAllAccountState(null, accounts);
                    }
                }
            });
        } else {
            this.listener = null;
        }
    }

    @Nullable
    public AccountEntity getCurrentAccount() {
        return currentAccount;
    }

    /**
     * Compares against the SessionHolder base domain, whereas findCurrentAccount uses
     * MEPClientInternal.getBaseDomain. A null account gives false.
     */
    public boolean isMyself(AccountEntity account) {
        if (account != null) {
            return TextUtils.equals(SessionHolder.getInstance().getBaseDomain(), account.getDomain());
        }

        return false;
    }

    /**
     * Answers through onResult with the same account object even when the status query fails, so
     * callers read whatever login state the account holds afterwards. onError is never called.
     */
    public void queryAccountStatus2(AccountEntity acct, final ResultCallback2<AccountEntity> callback) {
        Log.d(TAG, "queryAccountStatus(), account={}", acct);
        final AccountEntity account = acct;
        account.queryAccountStatus(new ResultCallback2<Void>() {
            @Override
            public void onError(int errorCode, String message) {
                Log.w(TAG, "queryAccountStatus() onError, errorCode={}, message={}", errorCode, message);

                if (callback != null) {
                    callback.onResult(account);
                }
            }

            @Override
            public void onResult(Void prop) {
                Log.d(TAG, "queryAccountStatus() onCompleted");

                if (callback != null) {
                    callback.onResult(account);
                }
            }
        });
    }

    /**
     * Works like queryAccountStatus2 but finds the account by domain. An unknown or null domain
     * yields onResult(null), and onError is never called.
     */
    public void queryAccountStatusByDomain(String domain, final ResultCallback2<AccountEntity> callback) {
        Log.d(TAG, "queryAccountStatus(), domain={}", domain);

        AccountEntity acct = findAccountByDomain(domain);
        if (acct != null) {
            final AccountEntity account = acct;
            account.queryAccountStatus(new ResultCallback2<Void>() {
                @Override
                public void onError(int errorCode, String message) {
                    Log.w(TAG, "queryAccountStatus() onError, errorCode={}, message={}", errorCode, message);

                    if (callback != null) {
                        callback.onResult(account);
                    }
                }

                @Override
                public void onResult(Void prop) {
                    Log.d(TAG, "queryAccountStatus() onCompleted");

                    if (callback != null) {
                        callback.onResult(account);
                    }
                }
            });
        } else {
            if (callback != null) {
                callback.onResult(null);
            }
        }
    }

    /**
     * Logs out the specified account.
     *
     * @param account the account to log out
     */
    public void logoutAccountWithNotification(AccountEntity account, final ResultCallback2<Void> callback) {
        Log.d(TAG, "logoutAccountWithNotificationEnabled: ");
        // Only calls setRelationVisible with true. Unlike logoutAccount2, it sets no flags,
        // touches no preferences and switches no accounts.
        relationInteractor.setRelationVisible(account, true, callback);
    }

    /**
     * Linear search that returns the first account whose domain equals baseDomain; a null input or
     * no match gives null.
     */
    public AccountEntity findAccountByDomain(String baseDomain) {
        List<AccountEntity> accountList = relationInteractor.getRelations();
        // find the account from the list by base domain
        if (baseDomain != null) {
            for (AccountEntity entity : accountList) {
                if (Objects.equals(entity.getDomain(), baseDomain)) {
                    return entity;
                }
            }
        }
        return null;
    }

    /**
     * Finds a domain by exact match or through an alias. For each listed account an exact match
     * wins. Otherwise, and only when an alternate suffix is configured, an alias is derived: the
     * two fixed vendor domains map to each other, and a domain ending in the main suffix gets the
     * alternate one, or the reverse. Example with suffixes S and T: a request for "acmeS" also
     * finds an account stored as "acmeT".
     */
    public AccountEntity findAccountByDomainOrAlias(String baseDomain) {
        List<AccountEntity> accountList = relationInteractor.getRelations();
        // find the account from the list by base domain
        final String sfx = DeviceHelper.getDomainSuffix(ApplicationDelegate.getContext());
        final String asfx = DeviceHelper.getAlternateDomainSuffix(ApplicationDelegate.getContext());
        for (AccountEntity entity : accountList) {
            final String dl = entity.getDomain();
            if (Objects.equals(dl, baseDomain)) {
                return entity;
            } else if (!TextUtils.isEmpty(asfx)) {
                //try alternative here
                String alias;
                if (Objects.equals(baseDomain, "primary.vendor.example")) {
                    alias = "legacy.vendor.example";
                } else if (Objects.equals(baseDomain, "legacy.vendor.example")) {
                    alias = "primary.vendor.example";
                } else if (baseDomain.endsWith(sfx)) {
                    alias = baseDomain.replace(sfx, asfx);
                } else if (baseDomain.endsWith(asfx)) {
                    alias = baseDomain.replace(asfx, sfx);
                } else {
                    alias = null;
                }

                if (Objects.equals(dl, alias)) {
                    return entity;
                }
            }
        }

        return null;
    }

    /**
     * Find the account with the user ID
     *
     * @param userId the user ID
     * @return the account found
     */
    public AccountEntity findAccountById(String userId) {
        List<AccountEntity> accountList = relationInteractor.getRelations();
        // find the account from the list by user ID
        if (userId != null) {
            for (AccountEntity entity : accountList) {
                if (Objects.equals(entity.getUserId(), userId)) {
                    return entity;
                }
            }
        }
        return null;
    }

    /**
     * @return the current account.
     */
    public AccountEntity findCurrentAccount() {
        // Looks up by the current server domain.
        return findAccountByDomain(MEPClientInternal.getBaseDomain());
    }


    /**
     * Walks the accounts one query at a time, in list order, and returns the first one that is not
     * flagged timed out and reports LOGGED_IN. With excludeMe the current user is skipped as well.
     * Timed-out accounts are not queried and never chosen. Reports null if the list is empty or no
     * account qualifies.
     */
    public void queryLoggedInAccount(final ResultCallback2<AccountEntity> callback, boolean excludeMe) {
        // Query all account status, then return to the first logged in account
        List<AccountEntity> accountList = relationInteractor.getRelations();
        final Iterator iterator = accountList.listIterator();
        Log.d(TAG, "queryLoggedInAccount(), account list size = {}, excludeMe={}", accountList.size(), excludeMe);
        // find the first logged in account
        if (iterator.hasNext()) {
            AccountEntity acct = (AccountEntity) iterator.next();
            iterator.remove();
            queryAccountStatusIfNotTimedOut(acct, new ResultCallback2<AccountEntity>() {
                @Override
                public void onError(int errorCode, String message) {
                }

                @Override
                public void onResult(AccountEntity acct) {
                    final boolean isSdkTimeout = isSessionTimedOut(acct.getDomain());
                    Log.v(TAG, "queryLoggedInAccount() omCompleted, account={}, state={}, isSessionTimeout={}", acct, acct.getLoginStatus(), isSdkTimeout);
                    if (!isSdkTimeout && acct.getLoginStatus() == AccountEntity.LoginState.LOGGED_IN) {
                        if (!excludeMe || !acct.isCurrentUser()) {
                            if (callback != null) {
                                callback.onResult(acct);
                            }
                            return;
                        }
                    }
                    // query next
                    if (iterator.hasNext()) {
                        final AccountEntity next = (AccountEntity) iterator.next();
                        iterator.remove();
                        // The same callback object is reused for the next account, so the walk
                        // goes on until a match is found or the list ends.
                        queryAccountStatusIfNotTimedOut(next, this);
                    } else {
                        //query complete and nobody found
                        if (callback != null) {
                            callback.onResult(null);
                        }
                    }
                }
            });
        } else {
            // no current account to switch
            if (callback != null) {
                callback.onResult(null);
            }
        }
    }

    private void queryAccountStatusIfNotTimedOut(AccountEntity acct, ResultCallback2<AccountEntity> callback) {
        if (isSessionTimedOut(acct.getDomain())) {
            if (callback != null) {
                callback.onResult(acct);
            }
        } else {
            queryAccountStatus2(acct, callback);
        }
    }

    /**
     * Reports twice. The first report comes at once, with the sum of cached badge numbers. The
     * second comes with a fresh total after every non-current account has answered its status
     * query. The latch only counts outstanding answers and is never awaited, and the current
     * account counts down at once. Example: with three accounts, one of them current, the latch
     * drops to 2 at once and the callback fires when both queries have answered. A list of fewer
     * than two accounts gets 0 as the second report.
     */
    public void queryTotalInactiveBadgeNumber(final ResultCallback2<Integer> callback) {
        final List<AccountEntity> accounts = getAccountList();
        if (callback != null) {
            final int cacheTotal = sumInactiveBadgeCount(accounts);
            Log.v(TAG, "queryTotalInactiveBadgeNumber(), cacheTotal={}", cacheTotal);
            callback.onResult(cacheTotal);
        }

        if (accounts != null) {
            final AtomicInteger total = new AtomicInteger(0);
            Log.v(TAG, "queryTotalInactiveBadgeNumber(), accountListSize={}", accounts.size());
            final int acctSize = accounts.size();
            if (acctSize > 1) {
                //sum active account number except current
                CountDownLatch latch = new CountDownLatch(acctSize);
                for (final AccountEntity account : accounts) {
                    if (!account.isCurrentUser()) {
                        account.queryAccountStatus(new ResultCallback2<Void>() {
                            // A failed query adds nothing but still counts down, so one failure
                            // cannot hold back the total.
                            @Override
                            public void onError(int errorCode, String message) {
                                Log.w(TAG, "queryTotalInactiveBadgeNumber() onError, errorCode={}, message={}", errorCode, message);
                                //update the count
                                latch.countDown();
                                if (callback != null && latch.getCount() == 0) {
                                    callback.onResult(total.get());
                                }
                            }

                            @Override
                            public void onResult(Void prop) {
                                total.addAndGet(account.getBadgeNum());
                                latch.countDown();
                                Log.v(TAG, "queryTotalInactiveBadgeNumber(), total={}", total.get());
                                if (callback != null && latch.getCount() == 0) {
                                    callback.onResult(total.get());
                                }
                            }
                        });
                    } else {
                        latch.countDown();
                    }
                }
            } else {
                if (callback != null) {
                    callback.onResult(total.get());
                }
            }
        }
    }

    /**
     * Reads each account's org without a callback and makes currentAccount the listed account
     * whose domain equals the session base domain. If several match, the last one wins; if none
     * matches, the previous currentAccount is kept.
     */
    public void updateCurrentAccount() {
        Log.d(TAG, "updateCurrentAccount()");
        List<AccountEntity> accountList = relationInteractor.getRelations();
        for (AccountEntity acct : accountList) {
            acct.readOrgByAccount(null);
            final String domain = acct.getDomain();
            if (TextUtils.equals(SessionHolder.getInstance().getBaseDomain(), domain)) {
                // always update the current account
                currentAccount = acct;
            }
        }
    }

    /**
     * Show account deleted dialog.
     *
     * @param context the context.
     * @param acct    account info.
     */
    public void showAccountDeletedDialog(Context context, AccountEntity acct) {
        // The text from getActiveBadgeNumber fills the message placeholder; the single Dismiss
        // button has no listener, and the dialog cannot be cancelled.
        final String brandName = acct.getActiveBadgeNumber();
        final AlertDialogBuilder builder = new AlertDialogBuilder(context);
        builder.setTitle(R.string.Account_deleted)
                .setMessage(context.getString(R.string.Your_account_has_been_successfully_deleted_for_x, brandName))
                .setPositiveButton(R.string.Dismiss, null)
                .setCancelable(false);
        builder.show();
    }

    /**
     * Show account logged out dialog.
     *
     * @param context  the context.
     * @param acct     account info.
     * @param positive positive button onClick listener.
     * @param negative negative button onClick listener.
     * @param neutral  neutral button onClick listener.
     * @param dismiss  on dismiss listener.
     */
    public void showAccountLoggedOutDialog(Context context, AccountEntity acct,
                                            DialogInterface.OnClickListener positive, DialogInterface.OnClickListener negative,
                                            DialogInterface.OnClickListener neutral, DialogInterface.OnDismissListener dismiss) {
        Log.d(TAG, "showAccountLoggedOutDialog(), context={}", context);

        // Only one logged-out dialog is kept: an earlier one that is still visible is dismissed
        // before the new one is shown.
        if (loggedOutDialog != null && loggedOutDialog.isShowing()) {
            loggedOutDialog.dismiss();
        }

        final String brandName = acct.getActiveBadgeNumber();
        final AlertDialogBuilder builder = new AlertDialogBuilder(context);
        builder.setTitle(context.getString(R.string.Brand_Name_account_logged_out, brandName))
                .setMessage(R.string.Please_log_in_to_continue_Contact_Support_if_you_feel_this_is_in_error)
                .setPositiveButton(R.string.Log_In, positive)
                .setNegativeButton(R.string.Contact_Support, negative)
                .setNeutralButton(R.string.Dismiss, neutral)
                .setCancelable(false);
        // Stored so the next call can dismiss it; the dismiss listener is attached to the dialog
        // that show() returns.
        loggedOutDialog = builder.show();
        loggedOutDialog.setOnDismissListener(dismiss);
    }

    /**
     * Does nothing if either argument is null. Uses the content view when the layout has no
     * snackbar_holder.
     */
    public void showLoggedOutSnackbar(Activity activity, AccountEntity accountEntity) {
        if (activity == null || accountEntity == null) {
            return;
        }
        View v = activity.findViewById(R.id.snackbar_holder);
        if (v == null) {
            v = activity.findViewById(android.R.id.content);
        }
        final String brandName = accountEntity.getActiveBadgeNumber();

        SnackbarUtils.showText(v, ApplicationDelegate.getFormattedString(R.string.You_have_logged_out_of_brand_name, brandName), 0);
    }

    /**
     * Returns the shown snackbar. When context is not an Activity it shows nothing and returns
     * null.
     */
    public Snackbar showSwitchingSnackbar(final Context context) {
        if (context instanceof Activity) {
            View v = ((Activity) context).findViewById(R.id.snackbar_holder);
            if (v == null) {
                v = ((Activity) context).findViewById(android.R.id.content);
            }
            final Snackbar sb = SnackbarUtils.make(v.getContext(), v, ApplicationDelegate.getString2(R.string.switching), 0, true);
            sb.show();
            return sb;
        }
        return null;
    }

    /**
     * Empty domains are ignored. "<domain>.session_timeout" is the key that saveSessionTimeout
     * sets and isSessionTimedOut reads.
     */
    public static void removeSessionTimeout(String domain) {
        Log.d(TAG, "removeSessionTimeout: domain={}", domain);
        if (!TextUtils.isEmpty(domain)) {
            SharedPrefsUtil.remove(ApplicationDelegate.getContext(), String.format("%s.session_timeout", domain));
        }
    }

    public static void saveSessionTimeout(String domain) {
        Log.d(TAG, "saveSessionTimeout: domain={}", domain);
        if (!TextUtils.isEmpty(domain)) {
            SharedPrefsUtil.put(ApplicationDelegate.getContext(), String.format("%s.session_timeout", domain), Boolean.TRUE);
        }
    }

    /**
     * Has no empty check, so a null domain formats to the key "null.session_timeout". An absent
     * key reads as false.
     */
    public static boolean isSessionTimedOut(String domain) {
        Log.d(TAG, "isSessionTimedOut: domain={}", domain);

        final boolean ret = (boolean) SharedPrefsUtil.get(ApplicationDelegate.getContext(),
                String.format("%s.session_timeout", domain), Boolean.FALSE);
        Log.d(TAG, "isSessionTimedOut: ret={}", ret);

        return ret;
    }

    /**
     * The interval comes from getDisplayIdentifier in seconds, with defaultSessionInterval used
     * when that is 0, and it is returned in milliseconds. A null account gives 0. If both values
     * are 0 the limit is 0, and isSessionExpired is then true for any stamped account.
     */
    private static long readSessionExpiredInterval(AccountEntity account) {
        if (account == null) {
            Log.w(TAG, "readSessionExpiredConfig: invalid account!");
            return 0;
        }

        long interval = account.getDisplayIdentifier();

        if (interval == 0) {
            interval = defaultSessionInterval;
        }

        final long expired = (interval * 1000);
        Log.v(TAG, "readSessionExpiredConfig: interval is {} seconds on {}", interval, account.getDomain());
        return expired;
    }

    /**
     * After a login: the domain logged in to becomes the one the next launch sets up, and the
     * current account follows it.
     */
    public static void setCurrentDomain(String domain) {
        // An empty domain leaves the stored base domain unchanged, but the current account is
        // still refreshed.
        if (!TextUtils.isEmpty(domain)) {
            SharedPrefsUtil.put(ApplicationDelegate.getContext(), "key_pref_app_base_domain", domain);
        }
        getInstance().updateCurrentAccount();
    }

    public static void setLastActiveTimestamp(String domain, long timestamp) {
        // Empty domains are logged and ignored, so no key with an empty domain prefix is written.
        if (TextUtils.isEmpty(domain)) {
            Log.w(TAG, "setLastActiveTimestamp: invalid domain");
            return;
        }
        Log.d(TAG, "setLastActiveTimestamp: account={}, lastActiveTs={}", domain, timestamp);
        SharedPrefsUtil.put(ApplicationDelegate.getContext(), String.format("%s.last_active_ts", domain), timestamp);
    }

    /**
     * Logs out the account for the client's base domain, passing null as the reason so the
     * non-anonymous path applies. Does nothing if no listed account matches.
     */
    public void logoutCurrentAccount(final AccountSwitchListener switchListener) {
        final AccountEntity mLastAccount = findCurrentAccount();
        if (mLastAccount != null) {
            logoutAccount2(mLastAccount, null, switchListener);
        }
    }

    /**
     * Sets the logging-out flag and the pending notice first, then reads the org and removes the
     * account whether or not that read succeeds. The outcome reaches switchListener through
     * handleAccountDeleted.
     */
    public void logoutAccount2(@NonNull final AccountEntity account, final LogoutReason reason, final AccountSwitchListener switchListener) {
        Log.d(TAG, "logoutAccount(), account={}, isMyself={}", account, account.isCurrentUser());

        setLoggingOut(true);
        setPendingLogoutNotice(true);
        account.readOrgByAccount(new ResultCallback2<Void>() {
            public void onResult(Void prop) {
                handleAccountDeleted(account, reason, switchListener);
            }

            public void onError(int errorCode, String message) {
                handleAccountDeleted(account, reason, switchListener);
            }
        });
    }


    /**
     * Looks for a logged-in account other than the current user and switches to it offline. The
     * result comes back as onLoggedOut(current, next), as onError from the switch, or as
     * onNoAccountLeft when none qualifies. queryLoggedInAccount answers only through onResult, so
     * the onError below only logs.
     */
    public void switchToNextAccount(final AccountEntity current, final AccountSwitchListener switchListener) {
        Log.d(TAG, "switchToNextAccount: current={}", current);
        queryLoggedInAccount(new ResultCallback2<AccountEntity>() {
            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "switchToNextAccount: errorCode={}, message={}", errorCode, message);
            }

            @Override
            public void onResult(final AccountEntity nextAccount) {
                Log.d(TAG, "switchToNextAccount() nextAccount={}", nextAccount);
                if (nextAccount != null) {
                    switchAccountOffline(nextAccount, new ResultCallback2<Void>() {
                        public void onResult(Void prop) {
                            if (switchListener != null) {
                                switchListener.onLoggedOut(current, nextAccount);
                            }
                        }

                        public void onError(int errorCode, String message) {
                            if (switchListener != null) {
                                switchListener.onError(errorCode, message);
                            }
                        }
                    });
                } else {
                    //no next now
                    if (switchListener != null) {
                        switchListener.onNoAccountLeft(current);
                    }
                }
            }
        }, true);
    }

    /**
     * Runs the same stale-entry check as addAccountChecked, but the add goes through
     * internalAddAccount2, which uses changeRelationStatus with the token as the name.
     */
    public void addAccountWithToken(final String domain, final String token, final ResultCallback2<AccountEntity> callback) {

        AccountEntity acct = getInstance().findAccountByDomain(domain);
        Log.d(TAG, "addAccount: acct={}", acct);
        if (acct != null) {
            getInstance().queryAccountStatusByDomain(domain, new ResultCallback2<AccountEntity>() {
                @Override
                public void onResult(AccountEntity acct) {
                    Log.d(TAG, "queryAccountStatus(), account={}, state={}", acct, (acct != null) ? acct.getLoginStatus() : null);
                    if (acct != null && acct.getLoginStatus() == AccountEntity.LoginState.LOGGED_OUT) {
                        getInstance().deleteAccount2(acct, new ResultCallback2<Void>() {
                            @Override
                            public void onResult(Void prop) {
                                internalAddAccount2(domain, token, callback);
                            }

                            @Override
                            public void onError(int errorCode, String message) {
                                internalAddAccount2(domain, token, callback);
                            }
                        });
                    } else {
                        //add it
                        internalAddAccount2(domain, token, callback);
                    }
                }

                // As in addAccountChecked, queryAccountStatusByDomain never calls onError, so
                // nothing happens here.
                @Override
                public void onError(int errorCode, String message) {
                    //ignore
                }
            });
        } else {
            //add it
            internalAddAccount2(domain, token, callback);
        }

    }
}
