/*
 * Shows a business card fragment in fragment_container, built from intent extras. createIntent
 * writes the extras that openCardFromIntent reads back under the same keys. Both onCreate and
 * onNewIntent send the intent through that path, so a new intent replaces the shown card instead
 * of stacking another one. Back presses reach the fragment first when it is a BackPressHandler.
 */
package com.belrazo.mepwl.invitation

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import app.model.BizGroupMember
import app.mvp.BaseActivity
import app.mvp.MxActivity
import com.belrazo.mepwl.R
import com.belrazo.util.Log

class BusinessCardActivity : BaseActivity() {

    /**
     * The activity handles back only when the fragment is not a BackPressHandler or its
     * handleBackPress returns false.
     */
    override fun handleBackPressed() {
        val fragment = supportFragmentManager.findFragmentById(R.id.fragment_container)
        if (fragment is MxActivity.BackPressHandler) {
            if (!fragment.handleBackPress()) {
                super.handleBackPressed()
            }
        } else {
            super.handleBackPressed()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.business_card_activity)

        openCardFromIntent(intent)
    }

    /**
     * A reused instance gets the new intent here and swaps the current card for one built from it.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)

        openCardFromIntent(intent)
    }

    /**
     * Reads domain, token and member from the intent and opens the business card.
     */
    private fun openCardFromIntent(intent: Intent?) {
        val token = intent?.getStringExtra("token")
        val domain: String? = intent?.getStringExtra("domain")
        // Without a domain the activity finishes instead of showing a card; token may be null and
        // is passed on as is.
        if (TextUtils.isEmpty(domain)) {
            finish()
            Log.d("BusinessCardActivity", "can not open business card, domain is unspecified.")
            return
        }

        intent?.let {
            var member: BizGroupMember? = null
            val groupId = it.getStringExtra("group_id")
            val memberId = it.getStringExtra("member_id")
            // A member is built only when both group_id and member_id are present; otherwise the
            // fragment receives null.
            if (!TextUtils.isEmpty(groupId) && !TextUtils.isEmpty(memberId)) {
                member = BizGroupMember(groupId, memberId)
            }

            val factory = BusinessCardFragment.Companion
            // The empty check above guarantees domain is set, so !! cannot throw here; is_qr_code
            // defaults to false.
            val cardFragment = factory.newInstance(domain!!, token, member, it.getBooleanExtra("is_qr_code", false))
            supportFragmentManager.beginTransaction().replace(R.id.fragment_container, cardFragment).commit()
        }
    }

    companion object {

        fun createIntent(ctx: Context, domain: String, token: String?, member: BizGroupMember?, isQrCode: Boolean): Intent {
            val intent = Intent(ctx, BusinessCardActivity::class.java)
            intent.putExtra("domain", domain)
            intent.putExtra("token", token)
            // The member's objectId and id are stored as group_id and member_id, which
            // openCardFromIntent turns back into a BizGroupMember.
            if (member != null) {
                intent.putExtra("group_id", member.objectId)
                intent.putExtra("member_id", member.id)
            }
            intent.putExtra("is_qr_code", isQrCode)
            return intent
        }
    }
}
