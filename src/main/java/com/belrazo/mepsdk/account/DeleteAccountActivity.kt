/*
 * Runs account deletion as a stack of fragments in one container: PreDeleteAccountFragment first,
 * then a VerifyCodeFragment for email or phone, then Account with the verified code. Each fragment
 * is added under a tag that also serves as its back-stack name. That lets popBackStackByTag return
 * to a step that already exists instead of adding a duplicate. handleBackPressed looks at the
 * fragment on top to decide between popping and finishing.
 */
package com.belrazo.mepsdk.account

import android.os.Bundle
import app.account2.VerificationRequester
import app.mvp.MxActivity
import com.belrazo.mepsdk.R
import com.belrazo.mepsdk.profile.password.VerifyCodeFragment

class DeleteAccountActivity : MxActivity(), VerificationRequester {

    /**
     * From Account, Back returns to the PreDeleteAccountFragment entry, which also removes the
     * verification step. From PreDeleteAccountFragment it closes the activity. Otherwise it pops
     * one entry while more than one remains.
     */
    override fun handleBackPressed() {
        val fm = supportFragmentManager
        val fragmentContainer = fm.findFragmentById(R.id.fragment_container)
        if (fragmentContainer is Account) {
            popBackStackByTag("PreDeleteAccountFragment")
        } else if (fragmentContainer is PreDeleteAccountFragment) {
            finish()
        } else if (fm.backStackEntryCount > 1) {
            fm.popBackStackImmediate()
        } else {
            super.handleBackPressed()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_delete_account)

        val fm = supportFragmentManager
        // The tag check stops a second copy from being added when the activity is recreated and
        // the fragment manager has already restored the first.
        if (fm.findFragmentByTag("PreDeleteAccountFragment") == null) {
            fm.beginTransaction()
                .add(
                    R.id.fragment_container,
                    PreDeleteAccountFragment.newInstance(),
                    "PreDeleteAccountFragment"
                )
                .addToBackStack("PreDeleteAccountFragment")
                .commit()
        }
    }

    private fun popBackStackByTag(tag: String) {
        val fm = supportFragmentManager
        // Flag 0 pops every entry above the named one and leaves that entry on the stack; the pop
        // is asynchronous.
        fm.popBackStack(tag, 0)
    }

    fun showDoDeleteAccountFragment(
        email: String?,
        phoneNumber: String?,
        verificationCode: String
    ) {
        val fm = supportFragmentManager
        if (fm.findFragmentByTag("DoDeleteAccountFragment") == null) {
            fm.beginTransaction()
                .add(
                    R.id.fragment_container,
                    Account.newInstance(email, phoneNumber, verificationCode),
                    "DoDeleteAccountFragment"
                )
                .addToBackStack("DoDeleteAccountFragment")
                .commit()
        } else {
            popBackStackByTag("DoDeleteAccountFragment")
        }
    }

    override fun sendVerificationCode(email: String?, phoneNumber: String?) {
        // On successful verification the listener opens the final step with the email and phone
        // number this call received.
        val listener = VerifyCodeFragment.VerifySuccessListener { group, verificationCode, member ->
            showDoDeleteAccountFragment(email, phoneNumber, verificationCode)
        }
        val fm = supportFragmentManager
        var fragment = fm.findFragmentByTag(VerifyCodeFragment.TAG)
        if (fragment == null) {
            // Email is used when both are given. When both are null or empty, no fragment is
            // created and nothing is shown.
            if (!email.isNullOrEmpty()) {
                fragment = VerifyCodeFragment.newInstanceForEmail(
                    null, email, null, 500, false, listener
                )
            } else if (!phoneNumber.isNullOrEmpty()) {
                fragment = VerifyCodeFragment.newInstanceForPhone(
                    null, phoneNumber, null, 500, false, listener
                )
            }
            if (fragment != null) {
                fm.beginTransaction()
                    .add(R.id.fragment_container, fragment, VerifyCodeFragment.TAG)
                    .addToBackStack(VerifyCodeFragment.TAG)
                    .commit()
            }

        } else {
            popBackStackByTag(VerifyCodeFragment.TAG)
        }
    }
}
