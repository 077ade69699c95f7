/*
 * Android view model behind a multi-account screen: it starts account operations through
 * AccountManager and reports each as LiveData the UI observes. Every add flow publishes REQUESTING
 * on resultLiveData and rejects a domain already in the relation list with FAILED and code 1. It
 * then publishes COMPLETED with the new account, or FAILED with the returned code and message.
 * Logout ends a running meeting first and reports on logoutLiveData, switchLiveData and
 * removalLiveData. Values are set with setValue, which LiveData allows only on the main thread.
 */
package com.belrazo.mepsdk.account;

import app.account2.FilterOptions;
import app.binder.RelationInteractor;
import app.binder.ResultCallback2;
import app.chatdata.Resource;
import app.meet.client.MEPClientInternal;
import app.model.AccountEntity;
import pin.presenter.PinController;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;

import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.meetsdk.MeetCallback;
import com.belrazo.meetsdk.MeetError;
import com.belrazo.util.Log;

import java.util.List;

public class MultiAccountViewModel extends AndroidViewModel {

    /**
     * Source of the current account list through getRelations; isNewAccount, retrieveAccountList
     * and queryAccountStatus3 all read it.
     */
    private final RelationInteractor accountManager;
    /**
     * Injected manager used for the JWT, invitation and verification-code adds, for lookup by
     * domain in logoutAccountById, and for cancelConnection in onCleared; other flows call
     * AccountManager.getInstance() instead.
     */
    private final AccountManager accountService;
    private final MutableLiveData<Resource<List<AccountEntity>>> accountListLiveData = new MutableLiveData<>();
    /**
     * Receives one account at a time, from both queryAccountStatus3 and the org reads in
     * retrieveAccountList, so observers see a series of single-account updates rather than a
     * batch.
     */
    private final MutableLiveData<Resource<AccountEntity>> accountStatusLiveData = new MutableLiveData<>();
    /**
     * Outcome of every add flow; clearResult resets it to an empty FilterOptions.
     */
    private final MutableLiveData<FilterOptions> resultLiveData = new MutableLiveData<>();
    private final MutableLiveData<Resource<AccountEntity>> logoutLiveData = new MutableLiveData<>();
    private final MutableLiveData<Resource<AccountEntity>> switchLiveData = new MutableLiveData<>();
    /**
     * Tells what a finished logout did: SWITCHED to another account, DELETED another account, or
     * LOGGEDOUT with none left.
     */
    private final MutableLiveData<AccountOperationState> removalLiveData = new MutableLiveData<>();
    /**
     * Moves the meeting callbacks in logoutAccount3 onto the main looper, so the setValue calls in
     * doLogout run on the main thread.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());

    public MultiAccountViewModel(Application app, RelationInteractor interactor, AccountManager manager) {
        super(app);
        this.accountManager = interactor;
        this.accountService = manager;
    }

    /**
     * Adds the account described by the arguments. lastName decides how orgId is sent: true puts
     * it in info.userId and leaves info.orgId null, and false does the reverse. For example, orgId
     * "u1" with lastName true gives userId "u1".
     */
    final void internalAddAccount3(String domain, String orgId, String firstName, boolean lastName, String emailValue, boolean phoneNumberValue, String phoneNumber, String extension) {
        Log.d("MultiAccountViewModel", "internalAddAccount(), domain={}, isPhoneNumber={}", domain, lastName);
        resultLiveData.setValue(new FilterOptions(Resource.ResourceStatus.REQUESTING));

        if (!isNewAccount(domain)) {
            resultLiveData.setValue(new FilterOptions(Resource.ResourceStatus.FAILED, 1));
            return;
        }


        // The remaining arguments map by position, not by name: firstName becomes email,
        // emailValue phoneNumber, phoneNumberValue active, phoneNumber avatarUrl and extension
        // timezone.
        AccountEntity.AccountInfo info = new AccountEntity.AccountInfo();
        info.domain = domain;
        info.orgId = lastName ? null : orgId;
        info.userId = lastName ? orgId : null;
        info.email = firstName;
        info.phoneNumber = emailValue;
        info.active = phoneNumberValue;
        info.avatarUrl = phoneNumber;
        info.timezone = extension;
        AccountManager.getInstance().addAccount2(info, new ResultCallback2<AccountEntity>() {

            @Override
            public void onResult(AccountEntity accountEntity) {
                // When a session handler exists, it is given the new account's object id before
                // the result is published.
                PinController controller = MEPClientInternal.getSessionHandler();
                if (controller != null) {
                    controller.onTitleChanged(accountEntity.getObjectId());
                }

                resultLiveData.setValue(new FilterOptions(accountEntity, Resource.ResourceStatus.COMPLETED));
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                Log.e("MultiAccountViewModel", "addAccount() onError, errorCode={}, message={}", errorCode, errorMsg);
                // The failure result also carries what was entered, so the UI can show or refill
                // the attempted values. domain goes in as min value, orgId as label or max value
                // by the same lastName rule, and firstName as summary.
                FilterOptions filterOptions = new FilterOptions(Resource.ResourceStatus.FAILED, errorCode, errorMsg);
                filterOptions.setMinValue(domain);
                if (lastName) {
                    filterOptions.setLabel(orgId);
                } else {
                    filterOptions.setMaxValue(orgId);
                }

                filterOptions.setSummary(firstName);
                resultLiveData.setValue(filterOptions);
            }
        });
    }

    private void doLogout(AccountEntity account) {
        Log.i("MultiAccountViewModel", "doLogout: ");
        // The listener reports one of three outcomes, and only onLoggedOut also publishes on
        // switchLiveData, with the account that becomes current.
        AccountManager.getInstance().logoutAccount2(account, null, new AccountManager.AccountSwitchListener() {
            @Override
            public void onLoggedOut(AccountEntity loggedOutAccount, AccountEntity newAccount) {
                logoutLiveData.setValue(new Resource<>(loggedOutAccount, Resource.ResourceStatus.COMPLETED));
                switchLiveData.setValue(new Resource<>(newAccount, Resource.ResourceStatus.COMPLETED));
                removalLiveData.setValue(new AccountOperationState(loggedOutAccount, newAccount, AccountOperationState.OperationStateType.SWITCHED));
            }

            @Override
            public void onOtherAccountDeleted(AccountEntity deletedAccount) {
                logoutLiveData.setValue(new Resource<>(deletedAccount, Resource.ResourceStatus.COMPLETED));
                removalLiveData.setValue(new AccountOperationState(deletedAccount, AccountOperationState.OperationStateType.DELETED));
            }

            @Override
            public void onNoAccountLeft(AccountEntity loggedOutAccount) {
                logoutLiveData.setValue(new Resource<>(loggedOutAccount, Resource.ResourceStatus.COMPLETED));
                removalLiveData.setValue(new AccountOperationState(loggedOutAccount, AccountOperationState.OperationStateType.LOGGEDOUT));
            }

            // On failure only logoutLiveData changes, marked FAILED with the account that was
            // asked for; removalLiveData keeps its last value.
            @Override
            public void onError(int errorCode, String errorMsg) {
                logoutLiveData.setValue(new Resource<>(account, Resource.ResourceStatus.FAILED));
            }
        });
    }

    public MutableLiveData<Resource<AccountEntity>> getSwitchLiveData() {
        return switchLiveData;
    }

    public MutableLiveData<Resource<AccountEntity>> getAccountStatusLiveData() {
        return accountStatusLiveData;
    }

    /**
     * REQUESTING is published before any meeting is ended, so the UI can show progress while
     * leaveMeet2 runs.
     */
    public void logoutAccount3(final AccountEntity account) {
        Log.d("MultiAccountViewModel", "logoutAccount() account={}", account);
        logoutLiveData.setValue(new Resource<>(account, Resource.ResourceStatus.REQUESTING));
        if (LiveMeetManager.isMeetInProgress()) {
            Log.i("MultiAccountViewModel", "logoutAccount: exists in-progress meeting, will end it.");
            // The logout runs whether leaving the meeting succeeds or fails. Both paths post
            // doLogout to the main looper so its LiveData updates happen on the main thread.
            LiveMeetManager.getInstance().leaveMeet2(new MeetCallback<Void>() {

                private void logoutAfterSuccess(AccountEntity account) {
                    doLogout(account);
                }

                private void logoutAfterError(AccountEntity account) {
                    doLogout(account);
                }

                @Override
                public void onError(MeetError error) {
                    MultiAccountViewModel.this.mainHandler.post(() -> {
                        logoutAfterError(account);
                    });
                }

                @Override
                public void onSuccess(Void send) {
                    MultiAccountViewModel.this.mainHandler.post(() -> {
                        logoutAfterSuccess(account);
                    });
                }
            });
            // Returning here keeps doLogout from running twice; the meeting callback starts it
            // instead.
            return;
        }
        Log.i("MultiAccountViewModel", "logoutAccount: log out directly.");
        doLogout(account);
    }

    /**
     * An unknown domain does nothing and publishes nothing, so logoutLiveData stays as it was.
     */
    public void logoutAccountById(String domain) {
        AccountEntity account = accountService.findAccountByDomain(domain);
        if (account != null) {
            logoutAccount3(account);
        }
    }

    /**
     * Asks every listed account to refresh its status, and each success publishes that account on
     * accountStatusLiveData. Errors are only logged, so a failed account simply produces no
     * update.
     */
    public void queryAccountStatus3(boolean includeStorageInfo) {
        Log.d("MultiAccountViewModel", "queryAccountStatus()");
        List<AccountEntity> accounts = this.accountManager.getRelations();

        for (AccountEntity account : accounts) {
            account.queryAccountStatus(new ResultCallback2<Void>() {
                @Override
                public void onResult(Void aVoid) {
                    accountStatusLiveData.setValue(new Resource<>(account, Resource.ResourceStatus.COMPLETED));
                }

                @Override
                public void onError(int errorCode, String errorMsg) {
                    Log.e("MultiAccountViewModel", "queryAccountStatus onError, errorCode={}, message={}", errorCode, errorMsg);
                }
            });
        }

    }

    /**
     * LiveData replays its last value to new observers, so replacing a finished add result with an
     * empty one keeps a later observer from receiving a stale outcome.
     */
    public void clearResult() {
        resultLiveData.setValue(new FilterOptions());
    }

    /**
     * Publishes the current list and starts an org read for each account; a null list publishes
     * nothing at all.
     */
    public void retrieveAccountList() {
        Log.d("MultiAccountViewModel", "retrieveAccountList()");
        List<AccountEntity> accounts = this.accountManager.getRelations();
        Log.d("MultiAccountViewModel", "retrieveAccountList(), {}", accounts);
        if (accounts != null) {
            for (AccountEntity account : accounts) {
                account.readOrgByAccount(new ResultCallback2<Void>() {
                    @Override
                    public void onResult(Void aVoid) {
                        accountStatusLiveData.setValue(new Resource<>(account, Resource.ResourceStatus.COMPLETED));
                    }

                    @Override
                    public void onError(int errorCode, String errorMsg) {
                        Log.e("MultiAccountViewModel", "readGroupObject() onError, errorCode={}, message={}", errorCode, errorMsg);
                    }
                });
            }

            // The list is set right after the reads are started, without waiting for their
            // callbacks. Each read that succeeds publishes its account on accountStatusLiveData.
            accountListLiveData.setValue(new Resource<>(accounts));
        }
    }

    /**
     * REQUESTING carries no account, COMPLETED carries the account switched to, and FAILED carries
     * the error code and message. quickly is passed to switchAccount2 unchanged.
     */
    public void switchAccount3(final AccountEntity account, boolean quickly) {
        Log.d("MultiAccountViewModel", "switchAccount() account={}", account);
        switchLiveData.setValue(new Resource<>(Resource.ResourceStatus.REQUESTING));
        AccountManager.getInstance().switchAccount2(account, quickly, new ResultCallback2<Void>() {
            @Override
            public void onResult(Void aVoid) {
                Log.d("MultiAccountViewModel", "switchAccount() completed");
                switchLiveData.setValue(new Resource<>(account, Resource.ResourceStatus.COMPLETED));
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e("MultiAccountViewModel", "switchAccount() onError, errorCode={}, message={}", errorCode, message);
                switchLiveData.setValue(new Resource<>(Resource.ResourceStatus.FAILED, errorCode, message));
            }
        });
    }

    /**
     * Linear scan of the relation list using exact, case-sensitive equals, so an empty list makes
     * every domain new. Every add flow calls this and reports code 1 when it returns false.
     */
    public boolean isNewAccount(String domain) {
        for (AccountEntity account : accountManager.getRelations()) {
            if (account.getDomain().equals(domain)) {
                return false;
            }
        }
        return true;
    }

    /**
     * userId is not sent to addAccountWithToken. It and the token only come back in the COMPLETED
     * result, together with a true flag.
     */
    public void addAccountByToken(String domain, String userId, String token) {
        // The token is replaced by a fixed mask in the log.
        Log.d("MultiAccountViewModel", "addAccount() domain={}, token={}", domain, "xxxxx");
        resultLiveData.setValue(new FilterOptions(Resource.ResourceStatus.REQUESTING));
        if (!isNewAccount(domain)) {
            resultLiveData.setValue(new FilterOptions(Resource.ResourceStatus.FAILED, 1));
            return;
        }

        AccountManager.getInstance().addAccountWithToken(domain, token, new ResultCallback2<AccountEntity>() {

            @Override
            public void onResult(AccountEntity account) {
                resultLiveData.setValue(new FilterOptions(account, Resource.ResourceStatus.COMPLETED, true, userId, token));
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                resultLiveData.setValue(new FilterOptions(Resource.ResourceStatus.FAILED, errorCode, errorMsg));
            }
        });
    }

    /**
     * Entry point for adds with full details. With no stored account for the domain the add runs
     * at once. Otherwise the domain's status is queried first, and AddAccountAfterCheck decides
     * whether a logged-out copy is deleted before adding. REQUESTING is not published until
     * internalAddAccount3 runs.
     */
    public void addAccount3(String domain, String orgId, String firstName, boolean lastName, String emailValue, boolean phoneNumberValue, String phoneNumber, String extension) {
        AccountEntity accountEntity = AccountManager.getInstance().findAccountByDomain(domain);
        Log.d("MultiAccountViewModel", "addAccount: acct={}", accountEntity);
        if (accountEntity != null) {
            AccountManager.getInstance().queryAccountStatusByDomain(domain, new AddAccountAfterCheck(this, domain, orgId, firstName, lastName, emailValue, phoneNumberValue, phoneNumber, extension));
        } else {
            internalAddAccount3(domain, orgId, firstName, lastName, emailValue, phoneNumberValue, phoneNumber, extension);
        }
    }

    /**
     * Apple sign-in add: same REQUESTING, duplicate check and COMPLETED or FAILED sequence as the
     * other add flows, through the injected accountService.
     */
    public void addAccountByAppleJWT2(String domain, String jwt) {
        Log.d("MultiAccountViewModel", "addAccountByAppleJWT(), domain={}", domain);
        resultLiveData.setValue(new FilterOptions(Resource.ResourceStatus.REQUESTING));

        if (!isNewAccount(domain)) {
            resultLiveData.setValue(new FilterOptions(Resource.ResourceStatus.FAILED, 1));
            return;
        }
        accountService.addAccountWithAppleJWT2(domain, jwt, new ResultCallback2<AccountEntity>() {
            @Override
            public void onResult(AccountEntity account) {
                Log.d("MultiAccountViewModel", "addAccountByAppleJWT() onCompleted");
                resultLiveData.setValue(new FilterOptions(account, Resource.ResourceStatus.COMPLETED));
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                Log.e("MultiAccountViewModel", "addAccountByAppleJWT() onError, errorCode={}, message={}", errorCode, errorMsg);
                resultLiveData.setValue(new FilterOptions(Resource.ResourceStatus.FAILED, errorCode, errorMsg));
            }
        });
    }

    @Override
    protected void onCleared() {
        // After the base cleanup, the injected service's connection is cancelled when the view
        // model is destroyed.
        super.onCleared();
        accountService.cancelConnection();
    }

    /**
     * orgId is used as the domain here, both for the duplicate check and for
     * addAccountWithGoogleJWT2.
     */
    public void addAccountByGoogleJWT2(String orgId, String jwt) {
        Log.d("MultiAccountViewModel", "addAccountByGoogleJWT(), domain={}", orgId);
        resultLiveData.setValue(new FilterOptions(Resource.ResourceStatus.REQUESTING));

        if (!isNewAccount(orgId)) {
            resultLiveData.setValue(new FilterOptions(Resource.ResourceStatus.FAILED, 1));
            return;
        }
        accountService.addAccountWithGoogleJWT2(orgId, jwt, new ResultCallback2<AccountEntity>() {
            @Override
            public void onResult(AccountEntity account) {
                Log.d("MultiAccountViewModel", "addAccountByGoogleJWT() onCompleted");
                resultLiveData.setValue(new FilterOptions(account, Resource.ResourceStatus.COMPLETED));
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                Log.e("MultiAccountViewModel", "addAccountByGoogleJWT() onError, errorCode={}, message={}", errorCode, errorMsg);
                resultLiveData.setValue(new FilterOptions(Resource.ResourceStatus.FAILED, errorCode, errorMsg));
            }
        });
    }

    /**
     * Add through an organization invitation token, following the common add sequence on
     * resultLiveData.
     */
    public void addAccountByOrgInvitationToken(String domain, String token) {
        Log.d("MultiAccountViewModel", "addAccountByOrgInvitationToken(), domain={}", domain);
        resultLiveData.setValue(new FilterOptions(Resource.ResourceStatus.REQUESTING));

        if (!isNewAccount(domain)) {
            resultLiveData.setValue(new FilterOptions(Resource.ResourceStatus.FAILED, 1));
            return;
        }
        accountService.addAccountWithOrgInvitationToken(domain, token, new ResultCallback2<AccountEntity>() {
            @Override
            public void onResult(AccountEntity account) {
                Log.d("MultiAccountViewModel", "addAccountByOrgInvitationToken() onCompleted");
                resultLiveData.setValue(new FilterOptions(account, Resource.ResourceStatus.COMPLETED));
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                Log.e("MultiAccountViewModel", "addAccountByOrgInvitationToken() onError, errorCode={}, message={}", errorCode, errorMsg);
                resultLiveData.setValue(new FilterOptions(Resource.ResourceStatus.FAILED, errorCode, errorMsg));
            }
        });
    }

    /**
     * firstname, lastname and countryCode go to addAccountWithExtraCredentials in that order; the
     * log masks the code value.
     */
    public void addAccountByVerificationCode(String domain, String firstname, String lastname, String countryCode) {
        Log.d("MultiAccountViewModel", "addAccountByVerificationCode(), domain={}, code={}", domain, "xxxxx");
        resultLiveData.setValue(new FilterOptions(Resource.ResourceStatus.REQUESTING));

        if (!isNewAccount(domain)) {
            resultLiveData.setValue(new FilterOptions(Resource.ResourceStatus.FAILED, 1));
            return;
        }
        accountService.addAccountWithExtraCredentials(domain, firstname, lastname, countryCode, new ResultCallback2<AccountEntity>() {
            @Override
            public void onResult(AccountEntity account) {
                Log.d("MultiAccountViewModel", "addAccountByVerificationCode() onCompleted, account={}", account);
                resultLiveData.setValue(new FilterOptions(account, Resource.ResourceStatus.COMPLETED));
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                Log.e("MultiAccountViewModel", "addAccountByVerificationCode() onError, errorCode={}, message={}", errorCode, errorMsg);
                resultLiveData.setValue(new FilterOptions(Resource.ResourceStatus.FAILED, errorCode, errorMsg));
            }
        });
    }


    public MutableLiveData<Resource<List<AccountEntity>>> getAccountListLiveData() {
        return this.accountListLiveData;
    }

    /**
     * Observers use this to tell a switch, a deletion or a final logout apart after logoutAccount3
     * completes.
     */
    public MutableLiveData<AccountOperationState> getRemovalLiveData() {
        return removalLiveData;
    }

    public MutableLiveData<FilterOptions> getResultLiveData() {
        return this.resultLiveData;
    }

    public MutableLiveData<Resource<AccountEntity>> getLogoutLiveData() {
        return logoutLiveData;
    }
}
