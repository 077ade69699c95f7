/*
 * Supplies helpers for signing tabs and envelopes. It builds the list of tab types offered in a
 * dropdown, optionally reshaped by a template's anchor tags, and maps a stored tab key back to its
 * label. It also checks whether a transaction has a template or envelope, deletes the envelope of
 * type 75 transactions, and builds the intent that opens the member reassignment screen with its
 * options bundle.
 */
package com.talmelor.service.docusign

import kotlinx.coroutines.MainScope
import kotlinx.coroutines.CoroutineScope
import app.model.Board
import app.model.BoardUserGroup
import app.model.Transaction
import app.model.User
import app.signing.model.FilesLimit
import app.signing.model.UserCredentials
import com.belrazo.binder.ui.vo.BinderObjectVO
import com.belrazo.mepsdk.R
import com.belrazo.mepsdk.chooser.selectmembers.ReassignMemberActivity
import com.belrazo.util.Log
import docusign.DocuSignClient
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils

class DocuSignUtil {

    /**
     * The key is the tab field name that is matched against an anchor tag's fieldName, and
     * autoFilled defaults to false.
     */
    data class DropdownItem(
        val displayText: String,
        val key: String,
        val autoFilled: Boolean = false,
    )

    companion object {

        fun buildDropdownItems(
            context: Context,
            anchorTagTypes: List<FilesLimit.AnchorTagType>?,
        ): List<DropdownItem> {
            val items = mutableListOf(
                DropdownItem(context.getString(R.string.Signature), "signHereTabs"),
                DropdownItem(context.getString(R.string.DS_Initials), "initialHereTabs"),
                DropdownItem(context.getString(R.string.DS_Date_Signed), "dateSignedTabs", true),
                DropdownItem(context.getString(R.string.Full_name), "fullNameTabs", true),
                DropdownItem(context.getString(R.string.Title), "titleTabs", true),
                DropdownItem(context.getString(R.string.Company), "companyTabs", true),
                DropdownItem(context.getString(R.string.Email), "emailAddressTabs", true),
                DropdownItem(context.getString(R.string.DS_Text_Field), "textTabs"),
                DropdownItem(context.getString(R.string.Date), "dateTabs"),
                DropdownItem(context.getString(R.string.DS_Number), "numberTabs"),
            )

            // A null anchor list always yields the ten default items.
            if (anchorTagTypes != null) {
                val templateFieldNames = anchorTagTypes.map { it.fieldName }
                val defaultFieldNames = items.map { it.key }
                // Any difference in names or order takes the template path. For example, a
                // template listing only signHereTabs and textTabs produces just those two items,
                // each with its default label.
                if (templateFieldNames != defaultFieldNames) {
                    // A matching default keeps its localized label and autoFilled flag, and an
                    // unknown field becomes a new item from the tag's name and autoFill. Duplicate
                    // tags stay duplicated, and an empty anchor list gives an empty result.
                    return anchorTagTypes.map { tagType ->
                        items.find { it.key == tagType.fieldName }
                            ?: DropdownItem(tagType.name, tagType.fieldName, tagType.autoFill)
                    }
                }
            }

            return items
        }

        fun getDisplayText(
            context: Context,
            key: String,
            keyList: List<FilesLimit.AnchorTagType>?,
        ): String {
            // An empty key and a key absent from the built list both fall back to the Signature
            // label. The dropdown list is rebuilt on every call.
            if (key.isEmpty()) {
                return context.getString(R.string.Signature)
            } else {
                for (item in buildDropdownItems(context, keyList)) {
                    if (item.key == key) {
                        return item.displayText
                    }
                }
                return context.getString(R.string.Signature)
            }
        }

        // True when neither a template nor an envelope is attached.
        @JvmStatic
        fun isUnlinked(mBaseObject: Transaction): Boolean {
            // A null docuSignData makes both checks true, and so does an id that is missing or is
            // an empty string.
            val docuSignData = mBaseObject.docuSignData
            return docuSignData?.optString("template_id").isNullOrEmpty()
                && mBaseObject.docuSignData?.optString("envelope_id").isNullOrEmpty()
        }

        @JvmStatic
        fun handleTransaction(coroutineScope: CoroutineScope?, transaction: Transaction) {
            // Other transaction types do nothing, and so does a transaction with null
            // docuSignData.
            if (transaction.type == 75) {
                transaction.docuSignData?.let { docuSignData ->
                    val userCredentials = UserCredentials(docuSignData)
                    // A missing envelope_id is passed on as an empty string.
                    val envelopeId = docuSignData.optString("envelope_id", "")
                    // Without a caller scope, a new MainScope is used. The outcome is only logged
                    // and nothing is returned.
                    DocuSignClient.deleteEnvelope(
                        coroutineScope ?: MainScope(),
                        envelopeId,
                        userCredentials,
                        {
                            Log.d("DocuSignUtil", "deleteEnvelope success")
                        },
                        { errorCode, message ->
                            Log.e("DocuSignUtil", "deleteEnvelope failed errorCode=$errorCode,message=$message")
                        },
                    )
                }
            }
        }

        fun createReassignIntent(
            activity: Context,
            destBinderId: String,
            currentUser: User?,
            unavailableUserIds: List<String>?,
        ): Intent {
            val intent = Intent(activity, ReassignMemberActivity::class.java)
            val options = Bundle().apply {
                putInt("invite_type", 28)
                putBoolean("is_create_edit", true)
                // The board is attached only for a non-empty destBinderId, because
                // TextUtils.isEmpty is also true for an empty string.
                if (!TextUtils.isEmpty(destBinderId)) {
                    putParcelable(
                        "BinderObjectVO",
                        org.parceler.Parcels.wrap(BinderObjectVO.from(Board(destBinderId)))
                    )
                }
                putBoolean("is_role_support", true)
                putBoolean("is_role_enable", false)
                putBoolean("is_show_team", false)
                // A BoardUserGroup is identified by effectiveId, and any other user by userId.
                if (currentUser != null) {
                    putString(
                        "current_assignee_user_id",
                        if (currentUser is BoardUserGroup) currentUser.effectiveId else currentUser.userId
                    )
                }
                // The list is copied because putStringArrayList takes an ArrayList.
                if (unavailableUserIds != null) {
                    putStringArrayList(
                        "arg_unavailable_user_ids", ArrayList(unavailableUserIds)
                    )
                }
            }

            intent.putExtras(options)
            return intent
        }
    }
}
