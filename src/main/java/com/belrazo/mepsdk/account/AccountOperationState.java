package com.belrazo.mepsdk.account;

import app.model.AccountEntity;

/**
 * What happened to an account of this device when it was logged out: it was logged out, deleted,
 * or the app switched from it to another account (result).
 */
public class AccountOperationState {

    public enum OperationStateType {
        LOGGEDOUT,
        DELETED,
        SWITCHED
    }

    private final AccountEntity account;
    private final AccountEntity result;
    private final OperationStateType type;

    public AccountOperationState(AccountEntity account, AccountEntity result, OperationStateType type) {
        this.account = account;
        this.result = result;
        this.type = type;
    }

    public AccountOperationState(AccountEntity account, OperationStateType type) {
        this(account, null, type);
    }

    public AccountEntity getAccount() {
        return account;
    }

    /**
     * The account switched to, for SWITCHED; null otherwise.
     */
    public AccountEntity getResult() {
        return result;
    }

    public OperationStateType getType() {
        return type;
    }
}
