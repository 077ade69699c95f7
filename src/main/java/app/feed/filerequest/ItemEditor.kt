/*
 * Defines the labels and title resource that an editor for one item kind exposes, plus a
 * transaction setter that callers can chain through withTxn.
 */
package app.feed.filerequest

import app.model.Transaction

interface ItemEditor {
    val typeName: String

    val newLabel: String

    val addDetailsLabel: String

    val label: String

    val titleRes: Int

    val reviewLabel: String

    val editTitle: String

    fun setTxn(txn: Transaction?)

    // Stores the transaction and returns this editor for chaining.
    fun withTxn(txn: Transaction?): ItemEditor {
        return ItemEditorBinder.bindTxn(this, txn)
    }

    object ItemEditorBinder {
        @JvmStatic
        fun bindTxn(editor: ItemEditor, txn: Transaction?): ItemEditor {
            editor.setTxn(txn)
            return editor
        }
    }
}
