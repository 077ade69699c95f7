/*
 * Lets the user pick action-type, creator and assignee filters and hands the picked type codes
 * back to the host activity as an activity result. onCreate keeps the incoming code array,
 * onCreateOptionsMenu builds the Clear All button, and onViewCreated binds one
 * ActionsFilterItemLayout per code, hides types the group does not offer, and collects every row
 * into filterItems. Each click in onClick changes checked states and then recomputes whether Apply
 * and Clear All are enabled. Apply returns the checked codes with RESULT_OK, while the toolbar's
 * home item returns RESULT_CANCELED with no data.
 */
package actions

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button

import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import androidx.core.view.isVisible

import com.google.android.material.button.MaterialButton
import com.google.android.material.card.MaterialCardView
import com.belrazo.mepsdk.R
import com.belrazo.mepsdk.actions.ActionsFilterItemLayout

import app.mvp.BaseFragment
import app.image.BinderUtil
import app.collab.MepCoreManager
import app.config.FeatureFlags

/**
 * Acts as the one click listener for every filter row; onClick tells the rows apart by view id.
 */
class ActionsFilterFragment : BaseFragment(), View.OnClickListener {

    private lateinit var mToolbar: Toolbar
    /**
     * Codes passed in under "mSelectedItems"; null when there are no arguments or the key is
     * absent. Nothing here changes it after onCreate, so it records the filter on entry and keeps
     * Apply usable after every row is unchecked.
     */
    private var selectedTypes: IntArray? = null

    private lateinit var mApply: MaterialButton
    /**
     * Lives in the options menu, not in the layout, so it is only assigned once
     * onCreateOptionsMenu has run; onClick and resetSelection rely on that having happened.
     */
    private lateinit var mClearAllBtn: Button
    private lateinit var mTvType: AppCompatTextView
    private lateinit var mTypeLayout: MaterialCardView


    private lateinit var mAcknowledge: ActionsFilterItemLayout
    private lateinit var mApproval: ActionsFilterItemLayout
    private lateinit var mESign: ActionsFilterItemLayout
    private lateinit var mFileRequest: ActionsFilterItemLayout
    private lateinit var mFormRequest: ActionsFilterItemLayout
    private lateinit var mPDFFormRequest: ActionsFilterItemLayout
    private lateinit var mMeetingRequest: ActionsFilterItemLayout
    private lateinit var mTodo: ActionsFilterItemLayout
    private lateinit var mTransaction: ActionsFilterItemLayout
    private lateinit var mIntegration: ActionsFilterItemLayout
    private lateinit var mDecision: ActionsFilterItemLayout
    private lateinit var mCreateByMe: ActionsFilterItemLayout
    private lateinit var mCreateByOthers: ActionsFilterItemLayout
    private lateinit var mAssignedToMe: ActionsFilterItemLayout
    private lateinit var mAssignedToOthers: ActionsFilterItemLayout

    /**
     * Every bound row in the order onViewCreated adds them, hidden rows included. This order fixes
     * the order of codes in the result: 1, 2, 3, 4, 12, 17, 5, 6, 7, 14, 16, 8, 9, 10, 11.
     */
    private val filterItems = mutableListOf<ActionsFilterItemLayout>()

    /**
     * Collects the type code of each checked row in filterItems order. If nothing is checked, the
     * result is an empty array that still goes back with RESULT_OK, so the caller receives an
     * empty filter.
     */
    private fun submitSelection() {
        val selected = mutableListOf<Int>()
        for (item in filterItems) {
            if (item.isChecked) {
                selected.add(item.type)
            }
        }
        val data = Intent()
        data.putExtra("result", selected.toIntArray())
        // Both calls do nothing when no host activity is attached.
        getHostActivity()?.setResult(Activity.RESULT_OK, data)
        getHostActivity()?.finish()
    }

    /**
     * Unchecks every row without closing the screen. Apply stays enabled only if the screen opened
     * with a non-empty filter, so clearing that filter can still be submitted. A screen opened
     * with no filter has nothing to apply.
     */
    private fun resetSelection() {
        for (item in filterItems) {
            item.setChecked(false)
        }
        mApply.isEnabled =  selectedTypes?.isNotEmpty() == true
        setClearAllEnabled(false)
    }

    /**
     * Requires the host to be an AppCompatActivity; the cast and the non-null assertion on
     * supportActionBar throw otherwise. onOptionsItemSelected handles the up arrow shown here as a
     * cancel.
     */
    private fun setupToolbar() {
        getHostActivity()?.let {
            (it as AppCompatActivity).setSupportActionBar(mToolbar)
            val ab: ActionBar? = (it as AppCompatActivity).supportActionBar
            ab!!.setDisplayHomeAsUpEnabled(true)
        }
    }

    /**
     * True when at least one row in filterItems is checked, hidden rows included.
     */
    private fun hasSelection(): Boolean {
        return filterItems.find { it.isChecked } != null
    }

    /**
     * Looks the code up in the entry array; a null array counts as not selected.
     */
    private fun isTypeSelected(type: Int): Boolean {
        return selectedTypes?.any { type == it } ?: false
    }

    private fun onClearAllClick(view: View) {
        resetSelection()
    }

    private fun onApplyClick(view: View) {
        submitSelection()
    }

    private fun setClearAllEnabled(isEnabled: Boolean) {
        mClearAllBtn.isEnabled = isEnabled
    }

    /**
     * Type rows toggle freely. Creator rows and assignee rows each work as a pair: tapping one
     * checks it and unchecks its partner. So each pair holds at most one checked row, and tapping
     * a checked row again leaves it checked; only Clear All unchecks it.
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.item_acknowledge -> {
                mAcknowledge.toggle()
            }
            R.id.item_approval -> {
                mApproval.toggle()
            }
            R.id.item_esign -> {
                mESign.toggle()
            }
            R.id.item_file_request -> {
                mFileRequest.toggle()
            }
            R.id.item_form_request -> {
                mFormRequest.toggle()
            }
            R.id.item_pdf_form -> {
                mPDFFormRequest.toggle()
            }
            R.id.item_meeting_request -> {
                mMeetingRequest.toggle()
            }
            R.id.item_todo -> {
                mTodo.toggle()
            }
            R.id.item_transaction -> {
                mTransaction.toggle()
            }
            R.id.item_integration -> {
                mIntegration.toggle()
            }
            R.id.item_decision -> {
                mDecision.toggle()
            }
            R.id.item_create_by_me -> {
                mCreateByMe.setChecked(true)
                mCreateByOthers.setChecked(false)
            }
            R.id.item_create_by_others -> {
                mCreateByMe.setChecked(false)
                mCreateByOthers.setChecked(true)
            }
            R.id.item_assigned_to_me -> {
                mAssignedToMe.setChecked(true)
                mAssignedToOthers.setChecked(false)
            }
            R.id.item_assigned_to_others -> {
                mAssignedToMe.setChecked(false)
                mAssignedToOthers.setChecked(true)
            }
        }
        // Apply is enabled when any row is checked or the entry filter was non-empty. For example,
        // opening with [1] and unchecking row 1 leaves Apply enabled, so an empty result can be
        // sent.
        val isEnabled = hasSelection() || selectedTypes?.isNotEmpty() == true
        mApply.isEnabled = isEnabled
        // Clear All tracks only the current checks, not the entry filter.
        setClearAllEnabled(hasSelection())
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
        // This must run before onCreateOptionsMenu and onViewCreated, which both read
        // selectedTypes.
        if (arguments != null) {
            selectedTypes = this.requireArguments().getIntArray("mSelectedItems")
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(R.menu.menu_filled_button, menu)
        // The menu item's action view holds the button; the non-null assertion throws if the menu
        // resource gives the item no action view.
        menu.findItem(R.id.menu_item_btn).getActionView()!!.apply {
            mClearAllBtn = this.findViewById(R.id.btn_menu)
            mClearAllBtn.text = getText(R.string.Clear_All)
            mClearAllBtn.setOnClickListener(this@ActionsFilterFragment::onClearAllClick)
            // Starts enabled only when the screen opened with at least one code.
            setClearAllEnabled(selectedTypes?.isNotEmpty() == true)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        rootView = inflater.inflate(R.layout.fragment_overview_action_filter, container, false)
        return rootView
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Home cancels without data. The call still falls through to the superclass, and its
        // return value is used.
        if (item.itemId == android.R.id.home) {
            getHostActivity()?.setResult(Activity.RESULT_CANCELED)
            getHostActivity()?.finish()
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        mToolbar = view.findViewById(R.id.overview_action_filter_toolbar)
        setupToolbar()
        mApply = view.findViewById(R.id.overview_actions_filter_apply)
        // Starts disabled for a missing or empty entry filter; onClick enables it once a row is
        // checked.
        mApply.isEnabled = selectedTypes?.isNotEmpty() == true
        mApply.setOnClickListener(this::onApplyClick)
        // Types
        val group = MepCoreManager.getInstance().groupManager.groupObject
        val isAcknowledgeAvailable = group.isAcknowledgementEnabled // Acknowledge
        val isApprovalAvailable = group.isApprovalEnabled // Approval
        val isEsignAvailable = group.isESignEnabled // ESignature
        val isFileRequestAvailable = group.isFileRequestEnabled // FileRequest
        val isFormAvailable = group.isFormEnabled // Form
        val isPdfFormAvailable = group.isPdfFormEnabled // Pdf Form
        val isMeetingRequestAvailable = BinderUtil.isMeetingFeatureReady() // Meeting
        val isTodoAvailable = group.isTodoShown && FeatureFlags.getInstance().getBoolean(R.bool.enable_todo) // Todo
        val isTransactionAvailable = group.isTransactionShown // Transaction
        val isIntegrationAvailable =
            group.isDocuSignEnabled || group.isJumioEnabled || group.isOtherIntegrationAppsEnabled // Integration
        val isDecisionAvailable = true //Decision
        // Count the available type filters
        val itemArr = booleanArrayOf(
            isAcknowledgeAvailable,
            isApprovalAvailable,
            isEsignAvailable,
            isFileRequestAvailable,
            isFormAvailable,
            isPdfFormAvailable,
            isMeetingRequestAvailable,
            isTodoAvailable,
            isTransactionAvailable,
            isIntegrationAvailable,
            isDecisionAvailable
        )
        // Number of type rows that will be shown. Because isDecisionAvailable is always true, this
        // is at least 1, so the title and card below are always visible.
        var count = itemArr.count {
            it
        }
        mTvType = view.findViewById<AppCompatTextView>(R.id.filter_type_title).apply {
            isVisible = count > 0
        }
        mTypeLayout = view.findViewById<MaterialCardView>(R.id.type_card_layout).apply {
            isVisible = count > 0
        }
        // Acknowledge
        mAcknowledge = view.findViewById(R.id.item_acknowledge)
        // Hidden rows are still added to filterItems and bound, so hasSelection and
        // submitSelection scan them too.
        mAcknowledge.isVisible = isAcknowledgeAvailable
        filterItems.add(mAcknowledge)
        // Arguments are the label, whether code 1 was in the entry filter, true, and code 1; the
        // last value is what submitSelection returns for this row.
        var typeAck = ActionFilterEntity(
            getString(R.string.Acknowledge),
            isTypeSelected(1),
            true,
            1
        )
        mAcknowledge.bind(
            typeAck,
            isAcknowledgeAvailable && count-- > 1
        )
        mAcknowledge.setOnClickListener(this)
        // Approval
        mApproval = view.findViewById(R.id.item_approval)
        mApproval.isVisible = isApprovalAvailable
        filterItems.add(mApproval)
        val typeApproval = ActionFilterEntity(
            getString(R.string.Approval),
            isTypeSelected(2),
            true,
            2
        )
        mApproval.bind(
            typeApproval,
            isApprovalAvailable &&  count-- > 1
        )
        mApproval.setOnClickListener(this)
        // E-Sign
        mESign = view.findViewById(R.id.item_esign)
        mESign.isVisible = isEsignAvailable
        filterItems.add(mESign)
        val typeESign = ActionFilterEntity(
            getString(R.string.E_Sign),
            isTypeSelected(3),
            true,
            3
        )
        mESign.bind(
            typeESign,
            isEsignAvailable &&  count-- > 1
        )
        mESign.setOnClickListener(this)
        // File Request
        mFileRequest = view.findViewById(R.id.item_file_request)
        mFileRequest.isVisible = isFileRequestAvailable
        filterItems.add(mFileRequest)
        val typeFileRequest = ActionFilterEntity(
            getString(R.string.File_Request),
            isTypeSelected(4),
            true,
            4
        )
        mFileRequest.bind(
            typeFileRequest,
            isFileRequestAvailable && count-- > 1
        )
        mFileRequest.setOnClickListener(this)
        // Form
        mFormRequest = view.findViewById(R.id.item_form_request)
        mFormRequest.isVisible = isFormAvailable
        filterItems.add(mFormRequest)
        // Codes do not follow row order: Form uses 12 and Pdf Form uses 17, and both come before
        // Meeting's 5.
        val typeFormRequest = ActionFilterEntity(
            getString(R.string.Form),
            isTypeSelected(12),
            true,
            12
        )
        mFormRequest.bind(
            typeFormRequest,
            isFormAvailable && count-- > 1
        )
        mFormRequest.setOnClickListener(this)
        // Pdf Form
        mPDFFormRequest = view.findViewById(R.id.item_pdf_form)
        mPDFFormRequest.isVisible = isPdfFormAvailable
        filterItems.add(mPDFFormRequest)
        val typePdfFormRequest = ActionFilterEntity(
            getString(R.string.PDF_Form),
            isTypeSelected(17),
            true,
            17
        )
        mPDFFormRequest.bind(
            typePdfFormRequest,
            isPdfFormAvailable && count-- > 1
        )
        mPDFFormRequest.setOnClickListener(this)
        // Meeting Request
        mMeetingRequest = view.findViewById(R.id.item_meeting_request)
        // Meeting's visibility depends on BinderUtil, not on the group object used for the rows
        // above.
        mMeetingRequest.isVisible = isMeetingRequestAvailable
        filterItems.add(mMeetingRequest)
        var typeMeeting = ActionFilterEntity(
            getString(R.string.Meeting_Request),
            isTypeSelected(5),
            true,
            5
        )
        mMeetingRequest.bind(
            typeMeeting,
            isMeetingRequestAvailable &&  count-- > 1
        )
        mMeetingRequest.setOnClickListener(this)
        // To Do
        mTodo = view.findViewById(R.id.item_todo)
        mTodo.isVisible = isTodoAvailable
        filterItems.add(mTodo)
        val typeTodo = ActionFilterEntity(
            getString(R.string.To_Do_),
            isTypeSelected(6),
            true,
            6
        )
        mTodo.bind(
            typeTodo,
            isTodoAvailable &&  count-- > 1
        )
        mTodo.setOnClickListener(this)
        // Transaction
        mTransaction = view.findViewById(R.id.item_transaction)
        mTransaction.isVisible = isTransactionAvailable
        filterItems.add(mTransaction)
        var typeTransaction = ActionFilterEntity(
            getString(R.string.Transaction),
            isTypeSelected(7),
            true,
            7
        )
        mTransaction.bind(
            typeTransaction,
            isTransactionAvailable && count-- > 1
        )
        mTransaction.setOnClickListener(this)
        // Integration
        mIntegration = view.findViewById(R.id.item_integration)
        // Shown if any one of DocuSign, Jumio or other integration apps is enabled for the group.
        mIntegration.isVisible = isIntegrationAvailable
        filterItems.add(mIntegration)
        val typeIntegration = ActionFilterEntity(
            getString(R.string.Integrations),
            isTypeSelected(14),
            true,
            14
        )
        // This bind takes part in the count-down like the other types.
        mIntegration.bind(
            typeIntegration, isIntegrationAvailable && count-- > 1
        )
        mIntegration.setOnClickListener(this)
        // Decision
        mDecision = view.findViewById(R.id.item_decision)
        // Shown unconditionally, matching isDecisionAvailable. Decision is the last type row, and
        // count by then has dropped to 1, so its second bind argument is always false.
        mDecision.isVisible = true
        filterItems.add(mDecision)
        var typeDecision = ActionFilterEntity(
            getString(R.string.Decision),
            isTypeSelected(16),
            true,
            16
        )
        // This flag depends on isDecisionAvailable and the remaining count.
        mDecision.bind(
            typeDecision,
            isDecisionAvailable && count-- > 1
        )
        mDecision.setOnClickListener(this)

        // Creator
        mCreateByMe = view.findViewById(R.id.item_create_by_me)
        // Creator and assignee rows have no visibility check, and their codes 8 to 11 are not part
        // of count.
        filterItems.add(mCreateByMe)
        // Only the label, the selection and the named type are passed; the third argument uses the
        // entity's default.
        val typeCreateByMe =
            ActionFilterEntity(
                getString(R.string.Created_By_You),
                isTypeSelected(8),
                type = 8
            )
        // Bound with one argument, unlike its partner below, which passes false explicitly.
        mCreateByMe.bind(typeCreateByMe)
        mCreateByMe.setOnClickListener(this)

        mCreateByOthers = view.findViewById(R.id.item_create_by_others)
        filterItems.add(mCreateByOthers)
        val typeCreateByOthers = ActionFilterEntity(
            getString(R.string.Created_by_others),
            isTypeSelected(9),
            type = 9
        )
        // False is passed explicitly as the second argument for the second row of the creator
        // pair.
        mCreateByOthers.bind(
            typeCreateByOthers, false
        )
        mCreateByOthers.setOnClickListener(this)

        // Actor
        mAssignedToMe = view.findViewById(R.id.item_assigned_to_me)
        // Assignee rows mirror the creator rows: codes 10 and 11, with onClick making them a
        // mutually exclusive pair.
        filterItems.add(mAssignedToMe)
        val typeAssignedMe = ActionFilterEntity(
            getString(R.string.Assigned_To_You),
            isTypeSelected(10),
            type = 10
        )
        // Bound with one argument, like Created By You.
        mAssignedToMe.bind(typeAssignedMe)
        mAssignedToMe.setOnClickListener(this)
        mAssignedToOthers = view.findViewById(R.id.item_assigned_to_others)
        filterItems.add(mAssignedToOthers)
        val typeAssignedOther = ActionFilterEntity(
            getString(R.string.Assigned_To_Others),
            isTypeSelected(11),
            type = 11
        )
        // Passes false explicitly, as Created by others does for the creator pair.
        mAssignedToOthers.bind(
           typeAssignedOther,
            false
        )
        mAssignedToOthers.setOnClickListener(this)
    }
}
