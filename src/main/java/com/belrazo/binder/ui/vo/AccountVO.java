/*
 * Converts between an AccountEntity and its parcelable value object, storing the entity's object
 * id as objectId and its id as itemId.
 */
package com.belrazo.binder.ui.vo;

import app.model.AccountEntity;

import org.parceler.Parcel;

@Parcel
public class AccountVO extends EntityVO {

    public static final String NAME = "AccountVO";

    /**
     * Builds a new VO through copyFrom, so both paths fill the fields the same way.
     */
    public static AccountVO fromAccount(AccountEntity accountEntity) {
        AccountVO vo = new AccountVO();
        vo.copyFrom(accountEntity);
        return vo;
    }

    public void copyFrom(AccountEntity accountEntity) {
        setObjectId(accountEntity.getObjectId());
        setItemId(accountEntity.getId());
    }

    /**
     * The entity is built from the object id alone; the item id held here is not passed to it.
     */
    public AccountEntity toAccount() {
        AccountEntity entity = new AccountEntity(getObjectId());
        return entity;
    }
}
