/*
 * Keeps the extension typed in one signer's row in step with that signer's actions. After every
 * edit, it copies the field's current text into phoneNumberExt on each action in the signer's
 * session statuses whose assignee matches the signer through the adapter's matching rule. The
 * country code and national number are left unchanged.
 */
package com.belrazo.binder.ui.flowlibrary

import android.text.Editable
import android.text.TextWatcher
import app.model.User

internal class PhoneExtTextWatcher(
    private val fragment: ConnectIntegrationAccountFragment,
    private val signer: User,
    private val adapter: ConnectIntegrationAccountFragment.SignerPhoneAdapter,
    private val holder: ConnectIntegrationAccountFragment.SignerPhoneAdapter.SignerPhoneViewHolder
) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
    override fun afterTextChanged(s: Editable?) {
        fragment.viewModel.getSessionStatusLiveData()[signer]?.forEach { sessionStatus ->
            sessionStatus.transaction.actions.forEach { action ->
                if (adapter.matchesSigner(signer, action.assignee)) {
                    action.phoneNumberExt = holder.phoneExtEditText.text.toString()
                }
            }
        }
    }
}
