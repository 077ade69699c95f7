/*
 * Runs the first step of account deletion. It shows a title with the group's display name and a
 * continue button that asks the view model for a verification code. The code goes to the current
 * user's email, or to the phone number when the email is null or empty. The verification-result
 * LiveData drives what follows: REQUESTING shows the busy state; COMPLETED clears it and passes
 * the same email-or-phone choice to the host activity if it implements VerificationRequester;
 * FAILED clears it and shows an error dialog chosen by error code.
 */
package com.belrazo.mepsdk.account

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import app.account2.AccountViewModel
import app.account2.VerificationRequester
import app.chatdata.Resource
import app.image.ViewModelFactory
import app.mvp.MxFragment
import com.belrazo.binder.ui.util.AndroidUtils
import com.belrazo.mepsdk.R
import dialog.AlertDialogBuilder

class PreDeleteAccountFragment: MxFragment() {

    /**
     * The view model is created lazily and scoped to this fragment through the default factory.
     */
    private val viewModel: AccountViewModel by lazy {
        ViewModelProvider(this, ViewModelFactory.getDefaultInstance())[AccountViewModel::class.java]
    }

    private fun observeState() {
        // The observer is tied to the view lifecycle, so it is registered again on each
        // onViewCreated.
        viewModel.verificationResultLiveData.observe(viewLifecycleOwner) { b ->
            when (b?.status) {
                Resource.ResourceStatus.REQUESTING -> {
                    ensureFloatView()
                }
                Resource.ResourceStatus.COMPLETED -> {
                    hideFloatingView()
                    // Uses the same choice as onContinueClick. For example, an empty email with a
                    // phone number set sends the phone number, and email stays empty.
                    val email = viewModel.currentUser.getEmail()
                    val phone = if (email.isNullOrEmpty()) {
                        viewModel.currentUser.phoneNumber
                    } else {
                        null
                    }
                    (activity as? VerificationRequester)?.sendVerificationCode(email, phone)
                }
                Resource.ResourceStatus.FAILED -> {
                    hideFloatingView()
                    showErrorDialog(b!!.errorCode)
                }
                else -> {
                    hideFloatingView()
                }
            }
        }
    }

    private fun onNavigateBackClick(v: View) {
        activity?.onBackPressedDispatcher?.onBackPressed()
    }

    private fun onContinueClick(v: View) {
        val email = viewModel.currentUser.getEmail()
        // Only one contact is used: the email when it is non-empty, otherwise the phone number,
        // which may itself be null.
        val phone = if (email.isNullOrEmpty()) {
            viewModel.currentUser.phoneNumber
        } else {
            null
        }
        viewModel.requestVerificationCode(email, phone)
    }

    /**
     * Maps an error code to a title, message and button label, then shows the dialog.
     */
    private fun showErrorDialog(errorCode: Int) {
        AlertDialogBuilder(requireContext())
            .apply {
                val titleRes: Int
                val messageRes: Int
                val buttonRes: Int
                when (errorCode) {
                    3000 -> {
                        // For code 3000, the text depends on connectivity at the moment the dialog
                        // is built: offline gives the no-connection text, otherwise the generic
                        // text.
                        if (!AndroidUtils.isNetworkConnected(activity)) {
                            titleRes = R.string.No_internet_connection
                            messageRes = R.string.Please_try_again_once_you_have_a_network_connection
                        } else {
                            titleRes = R.string.Something_went_wrong
                            messageRes =
                                R.string.We_re_not_sure_what_happened_but_retrying_may_solve_the_issue
                        }
                        buttonRes = R.string.OK
                    }
                    // Codes 429 and 413 each get their own title and message, with a Dismiss
                    // button.
                    429 -> {
                        titleRes = R.string.Too_many_attempts
                        messageRes =
                            R.string.Identity_verification_has_been_temporarily_disabled_for_security_reasons
                        buttonRes = R.string.Dismiss
                    }
                    413 -> {
                        titleRes = R.string.Too_Many_Requests
                        messageRes = R.string.Please_wait_60_seconds_before_requesting_a_new_verification_code
                        buttonRes = R.string.Dismiss
                    }
                    else -> {
                        titleRes = R.string.Something_went_wrong
                        messageRes = R.string.We_re_not_sure_what_happened_but_retrying_may_solve_the_issue
                        buttonRes = R.string.OK
                    }
                }
                // The positive button gets no click listener.
                setTitle(titleRes)
                    .setMessage(messageRes)
                    .setPositiveButton(buttonRes, null)
                // show is called inside apply, so the builder itself is not kept.
                show()
            }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? = inflater.inflate(R.layout.fragment_pre_delete_account, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        observeState()

        view.findViewById<Toolbar>(R.id.toolbar_delete_account).setNavigationOnClickListener {
            onNavigateBackClick(it)
        }

        view.findViewById<TextView>(R.id.tv_delete_account_title).text =
            getString(R.string.Delete_your_account_for_x,
                viewModel.groupObject.displayName)

        view.findViewById<Button>(R.id.btn_delete_account_continue).apply {
            setOnClickListener {
                onContinueClick(it)
            }
        }
    }

    companion object Factory {
        /**
         * Use this factory method to create a new instance of
         * [PreDeleteAccountFragment].
         *
         * @return A new instance of fragment [PreDeleteAccountFragment].
         */
        fun newInstance(): Fragment {
            // No arguments are needed; this screen reads the current user and group from the view
            // model.
            return PreDeleteAccountFragment()
        }
    }
}
