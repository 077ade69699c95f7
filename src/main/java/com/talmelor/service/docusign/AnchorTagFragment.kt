/*
 * Shows a form for adding or editing one anchor tag (anchor string, X and Y offsets with a unit, a
 * tag type and a signer) and returns the result to the host activity. Everything it starts from
 * comes from fragment arguments: the supported tag types, an existing tag for edit mode, cc users,
 * the binder id and an index. onViewCreated fills the two dropdown lists first, then binds the
 * views, copies an existing tag into them and registers a menu whose action button packs the form
 * into an AnchorTag, sets it as the activity result and finishes. The button is enabled only while
 * the trimmed anchor string is non-empty and a signer is set; updateDoneState rechecks this after
 * text edits, menu creation and signer changes. Signers come back from a picker activity through
 * activityResultLauncher and can pass an eligibility check before setSelectedUser applies them.
 */
package com.talmelor.service.docusign

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.view.MenuHost
import androidx.core.view.MenuProvider
import androidx.core.widget.TextViewCompat
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.divider.MaterialDivider
import com.google.android.material.textfield.MaterialAutoCompleteTextView
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.google.android.material.textview.MaterialTextView
import com.talmelor.service.docusign.DocuSignUtil.DropdownItem
import com.belrazo.binder.ui.util.AndroidUtils
import com.belrazo.binder.ui.widget.ActionButtonView
import com.belrazo.mepsdk.R
import app.mvp.MxFragment
import app.model.Board
import app.model.User
import app.binder.ResultCallback2
import app.image.BinderActionUtil
import app.image.ImePadding
import app.image.UserNames
import app.signing.model.AnchorTag
import app.feed.model.ContactInfo
import java.util.ArrayList

/**
 * Fragment for creating and editing Anchor Tags.
 */
class AnchorTagFragment : MxFragment() {
    private lateinit var appBarLayout: AppBarLayout
    /**
     * Stays null until onCreateMenu runs, and both showDoneAction and updateDoneState do nothing
     * while it is null.
     */
    private var doneMenuItem: MenuItem? = null
    private lateinit var toolbar: MaterialToolbar
    private lateinit var anchorStringLayout: TextInputLayout
    private lateinit var anchorStringInput: TextInputEditText
    private lateinit var xOffsetInput: TextInputEditText
    private lateinit var yOffsetInput: TextInputEditText
    private lateinit var offsetUnitView: MaterialAutoCompleteTextView
    private lateinit var signerTitle: TextView

    private lateinit var anchorTagTypeView: MaterialAutoCompleteTextView
    /**
     * Read from arguments in onViewCreated and handed to the reassign picker, which gets an empty
     * list when this is null.
     */
    private var ccUsers: ArrayList<String>? = null
    private lateinit var anchorTagTypeLayout: TextInputLayout
    private lateinit var externalIndicator: AppCompatImageView
    private lateinit var signerName: MaterialTextView
    private lateinit var selectLayout: View
    /**
     * The current signer, set by populateFields in edit mode or by setSelectedUser after picking;
     * it is half of the Done-enabled rule.
     */
    private var selectedUser: User? = null

    /**
     * Each entry pairs display text with a key. Dropdowns show only the display text and
     * selections are mapped back by position, so each dropdown's items must be built from its list
     * in the same order.
     */
    private val offsetUnits: ArrayList<DropdownItem> = ArrayList()
    private val anchorTagTypes: ArrayList<DropdownItem> = ArrayList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        // Also stores the inflated view in the inherited rootView before returning it.
        return inflater.inflate(R.layout.fragment_new_anchor_tags, container, false).also { rootView = it }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Must run before the dropdowns are filled, because setSimpleItems and the default index 0
        // below read these lists; index 0 requires at least one supported tag type.
        initTagTypes()

        toolbar = view.findViewById(R.id.anchor_tag_toolbar)

        val ccUsersX: ArrayList<String>? = arguments?.getStringArrayList(ARG_CC_USERS)
        ccUsers = ccUsersX

        appBarLayout = view.findViewById(R.id.app_bar_layout)
        ImePadding.padTopForIme(appBarLayout)

        val activity = requireActivity()
        // The action bar and its up arrow are set up only when the host is an AppCompatActivity;
        // the arrow's click is handled in onMenuItemSelected.
        if (activity is AppCompatActivity) {
            activity.setSupportActionBar(toolbar)
            val actionBar: ActionBar? = activity.supportActionBar
            actionBar?.setDisplayHomeAsUpEnabled(true)
        }

        val divider = view.findViewById<MaterialDivider>(R.id.divider)
        divider.visibility = View.GONE

        anchorStringLayout = view.findViewById(R.id.ti_anchor_string)
        anchorStringLayout.hint = getString(R.string.Anchor_String_x) + "*"

        anchorStringInput = view.findViewById(R.id.et_anchor_string)
        // While a finger is down, parents may not intercept the touch, so the field gets the
        // gesture; ACTION_MASK removes the pointer-index bits before the ACTION_UP check releases
        // this, and returning false lets the field handle the event normally.
        anchorStringInput.setOnTouchListener(
            View.OnTouchListener { v, event ->
                v.parent.requestDisallowInterceptTouchEvent(true)
                if ((event.action and MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP) {
                    v.parent.requestDisallowInterceptTouchEvent(false)
                }
                false
            }
        )
        anchorStringInput.addTextChangedListener(
            object : TextWatcher {
                override fun onTextChanged(
                    s: CharSequence?,
                    start: Int,
                    before: Int,
                    count: Int,
                ) {
                }

                override fun beforeTextChanged(
                    s: CharSequence?,
                    start: Int,
                    count: Int,
                    after: Int,
                ) {
                }

                // Every edit re-evaluates whether the Done button is enabled.
                override fun afterTextChanged(s: Editable?) {
                    updateDoneState()
                }
            }
        )

        anchorTagTypeLayout = view.findViewById(R.id.ti_anchor_type)
        anchorTagTypeLayout.hint = getString(R.string.Type) + "*"

        anchorTagTypeView = view.findViewById(R.id.act_anchor_type)
        anchorTagTypeView.setSimpleItems(anchorTagTypes.map { it.displayText }.toTypedArray())
        // Defaults to the first type; passing false sets the text without filtering the dropdown.
        anchorTagTypeView.setText(anchorTagTypes.map { it.displayText }[0], false)

        // position indexes anchorTagTypes directly because the items were built from it in the
        // same order.
        anchorTagTypeView.setOnItemClickListener { _, _, position, _ ->
            val selectTagType = anchorTagTypes[position]
            updateHelperText(selectTagType)
        }

        xOffsetInput = view.findViewById(R.id.et_x_offset)
        xOffsetInput.inputType
        yOffsetInput = view.findViewById(R.id.et_y_offset)
        yOffsetInput.inputType

        view.findViewById<TextInputLayout>(R.id.layout_offset_unit).hint = getString(R.string.Offset_Unit)
        offsetUnitView = view.findViewById(R.id.act_anchor_offset_unit)
        offsetUnitView.setSimpleItems(offsetUnits.map { it.displayText }.toTypedArray())
        // Defaults to the first unit, pixels.
        offsetUnitView.setText(offsetUnits.map { it.displayText }[0], false)

        signerTitle = view.findViewById(R.id.tv_role_name)
        signerTitle.text = getString(R.string.Signer) + "*"

        externalIndicator = view.findViewById(R.id.iv_external_badge)
        signerName = view.findViewById(R.id.tv_user_name)

        selectLayout = view.findViewById(R.id.cl_select)
        selectLayout.setOnClickListener {
            // Opens the signer picker with the current signer and cc users; the chosen contact
            // comes back through activityResultLauncher.
            val intent: Intent = DocuSignUtil.createReassignIntent(requireActivity(), boardId, selectedUser, ccUsers ?: emptyList())
            activityResultLauncher.launch(intent)
        }

        // Runs before the menu exists, so the text changes it makes call updateDoneState while
        // doneMenuItem is still null and change nothing; onCreateMenu does the first real check.
        populateFields()

        val menuHost = requireActivity() as MenuHost
        menuHost.addMenuProvider(
            object : MenuProvider {
                override fun onCreateMenu(
                    menu: Menu,
                    menuInflater: MenuInflater,
                ) {
                    menuInflater.inflate(R.menu.menu_tonal_button, menu)
                    doneMenuItem = menu.findItem(R.id.menu_item_btn)
                    // showDoneAction has to come first, since updateDoneState reads the action
                    // view it installs.
                    showDoneAction()
                    updateDoneState()
                }

                override fun onMenuItemSelected(menuItem: MenuItem): Boolean {
                    // The up arrow finishes the host activity without setting a result.
                    return if (menuItem.itemId == android.R.id.home) {
                        activity?.finish()
                        true
                    } else {
                        false
                    }
                }
            }
        )
    }

    /**
     * Registered as a property initializer, so registration happens when the fragment is
     * constructed, before it is created, as registerForActivityResult requires.
     */
    private val activityResultLauncher =
        registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { it: ActivityResult? ->
            if (it == null || it.resultCode != Activity.RESULT_OK || it.data == null) return@registerForActivityResult
            val data = it.data!!
            val selectedUser = (data.getParcelableExtra<Parcelable>(PARAM_CONTACT)!! as ContactInfo<User>).item

            val board = Board(boardId)
            // When the Board for boardId reports isBoardType false and a user came back, the
            // eligibility check runs first and SignerCallback applies the user; otherwise the user
            // is applied directly.
            if (!board.isBoardType && selectedUser != null) {
                val ans: ResultCallback2<Boolean> = SignerCallback(selectedUser)
                BinderActionUtil.checkAssigneeEligibility(
                    requireActivity(),
                    selectedUser,
                    ans
                )
            } else {
                setSelectedUser(selectedUser)
            }
        }

    /**
     * onResult applies the user whatever Boolean it receives; onError only shows an error dialog,
     * so the previous signer stays.
     */
    inner class SignerCallback(private val user: User) : ResultCallback2<Boolean> {
        override fun onResult(response: Boolean?) {
            setSelectedUser(user)
        }

        override fun onError(errorCode: Int, message: String?) {
            AndroidUtils.showDsErrorDialog(requireContext())
        }
    }

    /**
     * Clearing first keeps entries from doubling when the view is created again. The unit keys are
     * what AnchorTag stores, and populateFields maps them back to display text.
     */
    private fun initTagTypes() {
        anchorTagTypes.clear()

        anchorTagTypes.addAll(
            DocuSignUtil.buildDropdownItems(
                requireContext(),
                arguments?.getParcelableArrayList(ARG_ANCHOR_TAG_SUPPORT_TYPES)
            )
        )

        offsetUnits.clear()
        offsetUnits.add(DropdownItem(getString(R.string.pixels), "pixels"))
        offsetUnits.add(DropdownItem(getString(R.string.inches), "inches"))
        offsetUnits.add(DropdownItem(getString(R.string.mms), "mms"))
        offsetUnits.add(DropdownItem(getString(R.string.cms), "cms"))
    }

    /**
     * Installs a custom button as the menu item's action view, labelled Save in edit mode and Add
     * otherwise.
     */
    private fun showDoneAction() {
        val menuItem: MenuItem? = doneMenuItem
        if (menuItem != null) {
            val actionButton = ActionButtonView(requireContext())
            if (getAnchorTagArg() != null) {
                actionButton.text = getString(R.string.Save)
            } else {
                actionButton.text = getString(R.string.Add)
            }
            actionButton.setOnClickListener {
                // Surrounding spaces are dropped, so "  tag " is stored as "tag"; the offsets are
                // kept as typed.
                val anchorString = anchorStringInput.text?.trim().toString()
                val xOffset = xOffsetInput.text.toString()
                val yOffset = yOffsetInput.text.toString()

                val unitSelection = offsetUnitView.text.toString()
                // Maps the shown text back to its entry by index, e.g. the inches text is at index
                // 1 and gives key "inches".
                val offsetUnit = offsetUnits[offsetUnits.map { it.displayText }.indexOf(unitSelection)]

                val tagTypeSelection = anchorTagTypeView.text.toString()
                val tagType = anchorTagTypes[anchorTagTypes.map { it.displayText }.indexOf(tagTypeSelection)]

                var contactInfo = ContactInfo<User>(selectedUser)
                val anchorTag = AnchorTag(anchorString, xOffset, yOffset, offsetUnit.key, tagType.key, contactInfo)

                val resultData = Intent()
                resultData.putExtra(ARG_ANCHOR_TAG, anchorTag)
                // Echoes the index argument back, with -1 as the default when that key is absent.
                resultData.putExtra(ARG_ANCHOR_TAG_INDEX, arguments?.getInt(ARG_ANCHOR_TAG_INDEX, -1))

                // The host activity receives RESULT_OK with the tag and finishes right away.
                activity?.setResult(Activity.RESULT_OK, resultData)
                activity?.finish()
            }
            menuItem.actionView = actionButton
        }
    }

    /**
     * Has an effect only in edit mode; otherwise the defaults set in onViewCreated remain.
     */
    private fun populateFields() {
        val anchorTag = getAnchorTagArg()
        anchorTag?.let {
            toolbar.title = getString(R.string.Edit_Anchor_Tags)
            anchorStringInput.setText(it.anchorText)
            xOffsetInput.setText(it.anchorXOffset)
            yOffsetInput.setText(it.anchorYOffset)

            // Matches the stored type key; a key not in the supported list falls back to the first
            // type and sets no helper text.
            val tagTypeIndex = anchorTagTypes.map { it.key }.indexOf(it.anchorType)
            if (tagTypeIndex != -1) {
                val selectTagType = anchorTagTypes[tagTypeIndex]
                anchorTagTypeView.setText(selectTagType.displayText, false)

                updateHelperText(selectTagType)
            } else {
                anchorTagTypeView.setText(anchorTagTypes.map { it.displayText }[0], false)
            }

            // Same mapping for units, e.g. a stored "cms" gives index 3; an unknown key shows the
            // first unit.
            val unitIndex = offsetUnits.map { it.key }.indexOf(it.anchorUnits)
            if (unitIndex != -1) {
                offsetUnitView.setText(offsetUnits.map { it.displayText }[unitIndex], false)
            } else {
                offsetUnitView.setText(offsetUnits.map { it.displayText }[0], false)
            }

            // Taken straight from the tag, so the empty-email check in setSelectedUser is not
            // applied here.
            selectedUser = it.anchorSigner?.item
            externalIndicator.visibility = if (selectedUser!!.isGuest) View.VISIBLE else View.GONE
            signerName.text = UserNames.getFallbackUserName(selectedUser)
            TextViewCompat.setTextAppearance(signerName, R.style.M3_Label_Large)
        }
    }

    /**
     * Returns the tag parcel under ARG_ANCHOR_TAG, or null when there are no arguments or no tag;
     * null means add mode.
     */
    private fun getAnchorTagArg(): AnchorTag? {
        val argData: Bundle? = arguments
        if (argData != null) {
            val anchorTag = argData.getParcelable<AnchorTag>(ARG_ANCHOR_TAG)
            if (anchorTag != null) {
                return anchorTag
            }
        }
        return null
    }

    /**
     * Has no effect before the menu's action view exists; after that the button is enabled only
     * when the trimmed anchor string is non-empty and a signer is set.
     */
    private fun updateDoneState() {
        val actionView: View? = doneMenuItem?.actionView
        if (actionView != null) {
            val anchorString = anchorStringInput.text?.trim()
            val nameValid = !TextUtils.isEmpty(anchorString)
            val userValid = selectedUser != null
            actionView.isEnabled = nameValid && userValid
        }
    }

    /**
     * A user whose email is empty gets a dialog and is not stored, so the earlier signer and
     * button state stay.
     */
    private fun setSelectedUser(user: User) {
        if (TextUtils.isEmpty(user.email)) {
            AndroidUtils.showSignerNoEmailDialog(requireContext())
            return
        }
        selectedUser = user

        updateDoneState()

        externalIndicator.visibility = if (user.isGuest) View.VISIBLE else View.GONE
        signerName.text = UserNames.getFallbackUserName(user)
        TextViewCompat.setTextAppearance(signerName, R.style.M3_Label_Large)
    }

    /**
     * Auto-filled tag types show a note under the type field; any other type clears it.
     */
    private fun updateHelperText(selectTagType: DropdownItem) {
        if (selectTagType.autoFilled) {
            anchorTagTypeLayout.helperText = getString(R.string.This_field_will_be_autofilled_from_signer_information)
        } else {
            anchorTagTypeLayout.helperText = ""
        }
    }

    /**
     * Empty string when there are no arguments or no binder id, which is then passed both to the
     * picker and to Board.
     */
    private val boardId: String
        get() = arguments?.getString(ARG_DEST_BINDER_ID, "") ?: ""

    /**
     * Argument and extra keys shared with whoever builds this fragment's arguments and reads its
     * result.
     */
    companion object {
        private const val ARG_CC_USERS = "cc_user"
        private const val ARG_ANCHOR_TAG = "arg_anchor_tag"
        private const val ARG_ANCHOR_TAG_INDEX = "arg_anchor_tag_index"
        private const val ARG_ANCHOR_TAG_SUPPORT_TYPES = "arg_anchor_tag_support_types"
        private const val ARG_DEST_BINDER_ID = "arg_dest_binder_id"
        private const val PARAM_CONTACT = "contact"
    }
}
