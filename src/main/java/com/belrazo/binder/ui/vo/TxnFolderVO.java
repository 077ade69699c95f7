/*
 * Keeps a TxnFolder's object id and id for parceling. toTxnFolder rebuilds a folder around a new
 * Transaction, passing the object id first and the item id second.
 */
package com.belrazo.binder.ui.vo;

import app.model.Transaction;
import app.model.TxnFolder;

import org.parceler.Parcel;

@Parcel
public class TxnFolderVO extends EntityVO {
    public static final String NAME = "folder";

    public void copyFrom(TxnFolder folder) {
        setObjectId(folder.getObjectId());
        setItemId(folder.getId());
    }

    public TxnFolder toTxnFolder() {
        return new TxnFolder(new Transaction(getObjectId(), getItemId()));
    }
}
