/*
 * Holds a Transaction's object id and id, as object id and item id, and converts both ways.
 */
package com.belrazo.binder.ui.vo;

import app.model.Transaction;

import org.parceler.Parcel;

@Parcel
public class BinderTransactionVO extends EntityVO {

	public static final String NAME = "BinderTransactionVO";

	public BinderTransactionVO() {
	}

	public void copyFrom(Transaction o) {
		setObjectId(o.getObjectId());
		setItemId(o.getId());
	}

	public Transaction toBinderTransaction() {
		// The VO's object id and item id are passed to Transaction.create in that order.
		Transaction binderTransaction = Transaction.create(getObjectId(), getItemId());
		return binderTransaction;
	}
}
