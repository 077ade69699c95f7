/*
 * Exposes account management to the UI through LiveData streams. The add, logout and switch
 * actions post a REQUESTING state, call the AccountManager singleton and post the callback's
 * outcome to the matching stream. Because postValue can merge posts made before the main thread
 * runs, an observer may see only the last one. Adding by password runs addAccount2, then an
 * optional status check through AccountStatusCallback and RetryAddCallback, then
 * internalAddAccount2. Account lists and domain checks read the AccountInteractor made in the
 * constructor.
 */
package com.belrazo.mepsdk.account;

import android.app.Application;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;

import com.belrazo.binder.common.session.SessionController;
import com.belrazo.binder.model.entity.AccountEntity;
import com.belrazo.binder.model.interactor.AccountInteractor;
import com.belrazo.binder.model.interactor.AccountInteractorImpl;
import com.belrazo.binder.model.interactor.ResultCallback;
import com.belrazo.mepsdk.MeetFlowHelper;
import com.belrazo.mepsdk.data.Resource;
import com.belrazo.util.Log;

import java.util.List;

public class AccountViewModel extends AndroidViewModel {
    /**
     * Receives the whole account list once for each retrieveAccountList call that finds a non-null
     * list.
     */
    private final MutableLiveData<Resource<List<AccountEntity>>> accountListLiveData = new MutableLiveData<>();
    /**
     * Receives one post per account whose group details load or whose status refresh completes, so
     * observers get several values per call.
     */
    private final MutableLiveData<Resource<AccountEntity>> accountStatusLiveData = new MutableLiveData<>();
    /**
     * Shared by both add paths; resetAddAccountState puts it back to an empty state.
     */
    private final MutableLiveData<AddAccountState> addAccountLiveData = new MutableLiveData<>();
    private final MutableLiveData<Resource<AccountEntity>> logoutLiveData = new MutableLiveData<>();
    /**
     * Gets REQUESTING and the switch outcome, and also the new account when a logout switches to
     * another one.
     */
    private final MutableLiveData<Resource<AccountEntity>> switchLiveData = new MutableLiveData<>();
    /**
     * Carries SWITCHED, LOGGEDOUT or DELETED events, posted from logoutAccount2 only.
     */
    private final MutableLiveData<AccountEvent> eventLiveData = new MutableLiveData<>();
    /**
     * Source of the account list for retrieveAccountList, queryAccountStatus2 and isDomainUnused.
     */
    private final AccountInteractor accountInteractor;

    public MutableLiveData<Resource<List<AccountEntity>>> getAccountListLiveData() {
        return this.accountListLiveData;
    }

    public MutableLiveData<AccountEvent> getEventLiveData() {
        return this.eventLiveData;
    }

    public MutableLiveData<AddAccountState> getAddAccountLiveData() {
        return this.addAccountLiveData;
    }

    public MutableLiveData<Resource<AccountEntity>> getLogoutLiveData() {
        return this.logoutLiveData;
    }

    public MutableLiveData<Resource<AccountEntity>> getSwitchLiveData() {
        return this.switchLiveData;
    }

    public MutableLiveData<Resource<AccountEntity>> getAccountStatusLiveData() {
        return this.accountStatusLiveData;
    }

    public AccountViewModel(Application application) {
        super(application);
        this.accountInteractor = new AccountInteractorImpl();
    }

    /**
     * Adds an account by token without the status check that addAccount2 does. A domain already
     * held by a listed account fails at once with code 1. On success the posted state carries the
     * new account, the flag true, and the given userId and token.
     */
    public void addAccountWithToken(String domain, String userId, String token) {
        // The token is replaced by a fixed mask in the log.
        Log.d("AccountViewModel", "addAccount() domain={}, token={}", domain, "xxxxx");
        this.addAccountLiveData.postValue(new AddAccountState(Resource.Status.REQUESTING));
        if(!this.isDomainUnused(domain)) {
            this.addAccountLiveData.postValue(new AddAccountState(Resource.Status.FAILED, 1));
        } else {
            AccountManager.getInstance().addAccountByToken(domain, token, new ResultCallback<AccountEntity>() {
                @Override
                public void onCompleted(AccountEntity acct) {
                    AccountViewModel.this.addAccountLiveData.postValue(new AddAccountState(acct, Resource.Status.COMPLETED, true, userId, token));
                }

                @Override
                public void onError(int errorCode, String errorMsg) {
                    AccountViewModel.this.addAccountLiveData.postValue(new AddAccountState(Resource.Status.FAILED, errorCode, errorMsg));
                }
            });
        }
    }

    /**
     * When AccountManager already holds an account for the domain, its status is checked first,
     * and AccountStatusCallback decides whether to reauthorize it before adding. With no such
     * account the add starts directly.
     */
    public void addAccount2(String domain, String account, String password, boolean isPhone) {
        AccountEntity acct = AccountManager.getInstance().getAccount(domain);
        Log.d("AccountViewModel", "addAccount: acct={}", acct);
        if(acct != null) {
            AccountManager.getInstance().checkAccountStatus(domain, new AccountStatusCallback(this, domain, account, password, isPhone));
        } else {
            this.internalAddAccount2(domain, account, password, isPhone);
        }

    }

    public void resetAddAccountState() {
        this.addAccountLiveData.postValue(new AddAccountState());
    }

    /**
     * Starts a group-detail load for each account and posts the full list right after starting
     * them, without waiting for those loads. A null list posts nothing, and a failed load is only
     * logged.
     */
    public void retrieveAccountList() {
        Log.d("AccountViewModel", "retrieveAccountList()");
        final List accounts = this.accountInteractor.getAccounts();
        Log.d("AccountViewModel", "retrieveAccountList(), {}", accounts);
        if(accounts != null) {
            for(final AccountEntity loggedInAcct : (List<AccountEntity>) accounts) {
                loggedInAcct.loadGroupDetails(new ResultCallback<Void>() {
                    @Override
                    public void onCompleted(Void result) {
                        AccountViewModel.this.accountStatusLiveData.postValue(new Resource<>(loggedInAcct, Resource.Status.COMPLETED));
                    }

                    @Override
                    public void onError(int errorCode, String errorMsg) {
                        Log.e("AccountViewModel", "readGroupObject() onError, errorCode={}, message={}", Integer.valueOf(errorCode), errorMsg);
                    }
                });
            }

            this.accountListLiveData.postValue(new Resource<>(accounts));
        }

    }

    /**
     * Refreshes every account's status, skipping the current user's own account when
     * checkAllExceptMe is true. Each completed refresh posts that account, and errors post
     * nothing.
     */
    public void queryAccountStatus2(boolean checkAllExceptMe) {
        Log.d("AccountViewModel", "queryAccountStatus()");
        for(final AccountEntity account : this.accountInteractor.getAccounts()) {
            if(checkAllExceptMe && account.isMyself()) {
                continue;
            }

            account.refreshStatus(new ResultCallback<Void>() {
                @Override
                public void onCompleted(Void result) {
                    AccountViewModel.this.accountStatusLiveData.postValue(new Resource<>(account, Resource.Status.COMPLETED));
                }

                @Override
                public void onError(int errorCode, String errorMsg) {
                }
            });
        }
    }

    /**
     * Logout has three outcomes. A switch posts the logged-out account to the logout stream, the
     * new account to the switch stream and a SWITCHED event. A plain logout or a deletion posts to
     * the logout stream and an event. An error posts FAILED with the account passed in.
     */
    public void logoutAccount2(final AccountEntity account) {
        Log.d("AccountViewModel", "logoutAccount() account={}", account);
        this.logoutLiveData.postValue(new Resource<>(account, Resource.Status.REQUESTING));
        AccountManager.getInstance().logout(account, new AccountManager.LogoutCallback() {
            @Override
            public void onSwitched(AccountEntity loggedOutAccount, AccountEntity newAccount) {
                AccountViewModel.this.logoutLiveData.postValue(new Resource<>(loggedOutAccount, Resource.Status.COMPLETED));
                AccountViewModel.this.switchLiveData.postValue(new Resource<>(newAccount, Resource.Status.COMPLETED));
                AccountViewModel.this.eventLiveData.postValue(new AccountEvent(loggedOutAccount, newAccount, AccountEvent.Type.SWITCHED));
            }

            @Override
            public void onLoggedOut(AccountEntity loggedOutAccount) {
                AccountViewModel.this.logoutLiveData.postValue(new Resource<>(loggedOutAccount, Resource.Status.COMPLETED));
                AccountViewModel.this.eventLiveData.postValue(new AccountEvent(loggedOutAccount, AccountEvent.Type.LOGGEDOUT));
            }

            @Override
            public void onDeleted(AccountEntity deletedAccount) {
                AccountViewModel.this.logoutLiveData.postValue(new Resource<>(deletedAccount, Resource.Status.COMPLETED));
                AccountViewModel.this.eventLiveData.postValue(new AccountEvent(deletedAccount, AccountEvent.Type.DELETED));
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                AccountViewModel.this.logoutLiveData.postValue(new Resource<>(account, Resource.Status.FAILED));
            }
        });
    }

    /**
     * The REQUESTING post carries no account; only completion posts the account, and failure posts
     * the error code and message instead. forceReloadBindersIfFail is passed through to
     * AccountManager unchanged.
     */
    public void switchAccount2(final AccountEntity account, boolean forceReloadBindersIfFail) {
        Log.d("AccountViewModel", "switchAccount() account={}", account);
        this.switchLiveData.postValue(new Resource<>(Resource.Status.REQUESTING));
        AccountManager.getInstance().switchAccount(account, forceReloadBindersIfFail, new ResultCallback<Void>() {
            @Override
            public void onCompleted(Void result) {
                AccountViewModel.this.switchLiveData.postValue(new Resource<>(account, Resource.Status.COMPLETED));
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                AccountViewModel.this.switchLiveData.postValue(new Resource<>(Resource.Status.FAILED, errorCode, errorMsg));
            }
        });
    }

    @Override
    protected void onCleared() {
        super.onCleared();
        // Releases the AccountManager singleton when this view model is destroyed, after the base
        // cleanup.
        AccountManager.getInstance().release();
    }

    /**
     * Linear scan with case-sensitive equals. With domains x and y in the list,
     * isDomainUnused("y") is false and isDomainUnused("Y") is true; an empty list gives true.
     */
    public boolean isDomainUnused(String domain) {
        for(AccountEntity account : this.accountInteractor.getAccounts()) {
            if(account.getDomain().equals(domain)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Package-private end of the password add path, reached from addAccount2,
     * AccountStatusCallback and RetryAddCallback. It repeats the domain check and fails with code
     * 1 when the domain is taken.
     */
    final void internalAddAccount2(String domain, String userId, String password, boolean isPhone) {
        Log.d("AccountViewModel", "internalAddAccount(), domain={}, account={}, isPhoneNumber={}", domain, userId, Boolean.valueOf(isPhone));
        this.addAccountLiveData.postValue(new AddAccountState(Resource.Status.REQUESTING));
        if(!this.isDomainUnused(domain)) {
            this.addAccountLiveData.postValue(new AddAccountState(Resource.Status.FAILED, 1));
        } else {
            AccountEntity.AddAccountParams params = new AccountEntity.AddAccountParams();
            params.domain = domain;
            // userId fills exactly one of email and phoneNumber. With isPhone true it becomes the
            // phone number and email stays null; otherwise the reverse.
            params.email = isPhone ? null : userId;
            params.phoneNumber = isPhone ? userId : null;
            params.password = password;
            AccountManager.getInstance().addAccount(params, new ResultCallback<AccountEntity>() {
                @Override
                public void onCompleted(AccountEntity acct) {
                    // The current session, when one exists, learns the new account's id before the
                    // COMPLETED state is posted.
                    SessionController session = MeetFlowHelper.getCurrentSession();
                    if(session != null) {
                        session.onAccountAdded(acct.getId());
                    }

                    AccountViewModel.this.addAccountLiveData.postValue(new AddAccountState(acct, Resource.Status.COMPLETED));
                }

                @Override
                public void onError(int errorCode, String errorMsg) {
                    Log.e("AccountViewModel", "addAccount() onError, errorCode={}, message={}", Integer.valueOf(errorCode), errorMsg);
                    AccountViewModel.this.addAccountLiveData.postValue(new AddAccountState(Resource.Status.FAILED, errorCode, errorMsg));
                }
            });
        }

    }
}
