/*
 * Runs the two-factor login step from the extras that createIntent stores. onCreate either shows
 * the channel picker, when both an e-mail and a phone number are known, or goes straight to code
 * entry. onNavigate, also reached from the picker through NavigationCallback, builds the
 * verification fragment's arguments from the extras trimmed to the chosen channel. It marks the
 * login data with that channel and adds the fragment under a fixed tag.
 */
package com.belrazo.mepwl.twofa

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import com.belrazo.mepwl.R
import com.belrazo.mepwl.login.LoginData
import app.mvp.BaseActivity
import navigation.NavigationCallback
import app.task.PendingTask

class TwoFAActivity : BaseActivity(), NavigationCallback {

    companion object {
        /**
         * Null optional values are left out rather than stored, so readers find the key missing.
         * "user_id" is always put.
         */
        fun createIntent(
            context: Context, loginData: LoginData?,
            userId: String, displayedEmail: String?, displayedPhoneNumber: String?,
            pendingTask: PendingTask?
        ): Intent {
            return Intent(context, TwoFAActivity::class.java).apply {
                loginData?.let {
                    putExtra("login_data", loginData)
                }
                putExtra("user_id", userId)
                displayedEmail?.let {
                    putExtra("displayed_email", displayedEmail)
                }
                displayedPhoneNumber?.let {
                    putExtra("displayed_phone_number", displayedPhoneNumber)
                }
                pendingTask?.let {
                    putExtra("pending_task", pendingTask)
                }
            }
        }
    }

    override fun onNavigate(addToParentStack: Boolean, codeByEmail: Boolean) {
        val args = Bundle().apply {
            putAll(intent.extras)
            // Drops the contact of the channel not chosen. With codeByEmail true, only
            // "displayed_email" remains of the two.
            if (codeByEmail) {
                remove("displayed_phone_number")
            } else {
                remove("displayed_email")
            }
        }
        val loginData = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            intent.getParcelableExtra("login_data", LoginData::class.java)
        } else {
            intent.getParcelableExtra<Parcelable>("login_data") as? LoginData
        }
        // Does nothing when no login data was passed; otherwise the channel label rides on the
        // object given to VerifyCodeFragment.
        loginData?.countryCode = if (codeByEmail) "email" else "sms"

        val fm = supportFragmentManager
        val ft = fm.beginTransaction()
        val f = fm.findFragmentByTag("VerifyVerificationCodeFragment")
        // If a verification fragment already has the tag, nothing is added, but the back-stack
        // entry and the commit below still happen.
        if (f == null) {
            ft.add(
                R.id.container,
                VerifyCodeFragment.newInstance(600, loginData, null, args),
                "VerifyVerificationCodeFragment"
            )
        }
        // From onCreate this is false, so Back leaves the activity. From the picker it is true, so
        // Back returns to the picker.
        if (addToParentStack) {
            ft.addToBackStack(null)
        }
        ft.commit()
    }

    fun showSendLoginVerificationCode() {
        val args = Bundle().apply {
            putAll(intent.extras)
        }

        val fm = supportFragmentManager
        // After recreation, super.onCreate restores previously added fragments, so this tag check
        // stops a second picker from being stacked on the restored one.
        val f = fm.findFragmentByTag("SendLoginVerificationCodeFragment")
        if (f == null) {
            val ft = fm.beginTransaction()
            val fragment = SendLoginVerificationCodeFragment.newInstance(args)
            ft.add(
                R.id.container,
                fragment,
                "SendLoginVerificationCodeFragment"
            ).commit()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_2fa)
        val displayedEmail: String? = intent.getStringExtra("displayed_email")
        val displayedPhoneNumber: String? = intent.getStringExtra("displayed_phone_number")
        // With both an e-mail and a phone number the user picks where the code goes
        if (!displayedEmail.isNullOrEmpty() && !displayedPhoneNumber.isNullOrEmpty()) {
            showSendLoginVerificationCode()
        } else {
            // Null and empty both count as absent: e-mail only gives codeByEmail true, while phone
            // only, or neither, gives false.
            onNavigate(addToParentStack = false, codeByEmail = !displayedEmail.isNullOrEmpty())
        }
    }
}
