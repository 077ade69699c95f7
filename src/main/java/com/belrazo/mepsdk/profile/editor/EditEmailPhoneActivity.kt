/*
 * Builds an intent that carries an edit type plus the email and phone extras that are not null,
 * and on creation copies the edit type and the matching value into the arguments of an
 * EditEmailFragment. It adds that fragment to the container only when no fragment with its tag
 * already exists. A back press while that fragment is shown closes the activity.
 */
package com.belrazo.mepsdk.profile.editor

import android.content.Context
import android.content.Intent
import android.os.Bundle
import app.mvp.MxActivity
import app.profile.EditEmailFragment
import com.belrazo.mepsdk.R

/**
 * Activity Helper to show EditEmailFragment
 */
class EditEmailPhoneActivity : MxActivity() {

    companion object {

        @JvmStatic
        fun newIntent(context: Context, editType: Int, email: String?, phoneNumber: String?): Intent {
            val intent = Intent(context, EditEmailPhoneActivity::class.java)
            intent.putExtra("arg_edit_type", editType)
            if (email != null) {
                intent.putExtra("arg_email", email)
            }
            if (phoneNumber != null) {
                intent.putExtra("arg_phone", phoneNumber)
            }
            return intent
        }
    }

    /**
     * When EditEmailFragment fills the container the whole activity closes; otherwise MxActivity
     * handles the press.
     */
    override fun handleBackPressed() {
        val fragment = supportFragmentManager.findFragmentById(R.id.fragment_container)
        if (fragment is EditEmailFragment) {
            finish()
        } else {
            super.handleBackPressed()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_edit_email_phone)
        // A missing extra defaults to 0, which selects email editing.
        val editType = intent.getIntExtra("arg_edit_type", 0)
        val email = intent.getStringExtra("arg_email")
        val phone = intent.getStringExtra("arg_phone")
        val args = Bundle()
        args.putInt("arg_edit_type", editType)
        // 0 edits the email, 1 edits the phone number
        when (editType) {
            0 -> args.putString("arg_email", email)
            1 -> args.putString("arg_phone", phone)
        }

        val fragment = EditEmailFragment().apply {
            arguments = args
        }

        val fragmentManager = supportFragmentManager
        // After recreation the fragment manager restores the tagged fragment, so this check stops
        // a second copy being added on top.
        val existedFragment = fragmentManager.findFragmentByTag("EditEmailPhoneFragment")
        if (existedFragment == null) {
            fragmentManager.beginTransaction()
                    .add(R.id.fragment_container, fragment, "EditEmailPhoneFragment")
                    .commit()
        }
    }

}
