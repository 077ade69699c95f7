/*
 * Lets the user assign PDF form fields and signature elements of a signature file to its signees.
 * onViewCreated unwraps the BinderFileVO argument into signatureFile and calls onSignatureLoaded.
 * If no signee owns elements yet and a form still has an open fillable field, it offers an
 * auto-assign dialog. That dialog and the reassign button both start SelectAssigneeFragment
 * through signeeLauncher. The picked signee then takes one of three paths: convert form fields for
 * that signee, add signature fields, or move elements from one signee to another. Conversion
 * colours the signee, builds page elements, saves them with updatePageElements and then links
 * their ids with updateSigneeElements.
 */
package app.assignee

import parcel.ParcelUtils
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.graphics.RectF
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.view.View
import androidx.activity.result.contract.ActivityResultContracts
import app.binder.ResultCallback2
import app.binder.SignatureInteractorImpl
import app.config.AppConfig
import app.core2.ApplicationDelegate
import dialog.AlertDialogBuilder
import app.feed.model.PdfFormData
import app.feed.model.PdfFormData.PdfFormFieldSpecific as PdfFieldSpecific
import app.feed.model.PdfFormData.PdfFormFieldMap as PdfFormField
import app.feed.model.PdfFormData.Fields as PdfFormPage
import app.image.FormFieldSvg
import app.image.FormFieldSvg.FormFieldType
import app.image.SignActionHelper
import app.image.SnackbarUtils
import app.image.UserNames
import app.model.SignatureFile
import app.model.SigneeElements
import app.model.SignElement
import app.model.SigningTask
import app.model.PageElement
import app.util.StringUtils
import com.google.android.material.snackbar.Snackbar
import com.google.gson.Gson
import com.belrazo.binder.ui.common.MXStackActivity
import com.belrazo.binder.ui.pageview.PageViewFragment
import com.belrazo.binder.ui.vo.BinderFileVO
import com.belrazo.binder.ui.vo.BinderSigneeVO
import com.belrazo.mepsdk.R
import com.belrazo.util.Log
import java.util.UUID

/**
 * Open so a subclass can override onSignatureLoaded; the signee-selection result handler is
 * registered as a property initializer, so it exists before the fragment reaches the started
 * state.
 */
open class SigneeAssignFragment : PageViewFragment() {
    /** The signer colours (R.array.signer_color), loaded on first use; a signee takes the one at its position. */
    private var signerColors: Array<String>? = null

    /**
     * Second step of the conversion chain: sends the signee-to-element links built by
     * addPageElementsForSignee. Either outcome shows a snackbar offset by the assign layout's
     * height so it sits above that layout.
     */
    private fun addSigneeElements(
        signature: SignatureFile,
        signeeElements: MutableList<SigneeElements?>?,
        signee: SigningTask
    ) {
        SignatureInteractorImpl().updateSigneeElements(
            signature,
            null,
            signeeElements,
            null,
            object : ResultCallback2<Void> {
                override fun onResult(response: Void?) {
                    SnackbarUtils.showWithOffset(
                        assignFieldsLayout,
                        R.string.Added_successfully,
                        Snackbar.LENGTH_SHORT,
                        assignFieldsLayout.height
                    ).show()
                    pageAdapter.markSkipNextCallback()
                    // Only in mode 4 does the newly assigned signee become the current signer and
                    // the page view refresh; in any other mode success ends after the snackbar and
                    // the adapter flag.
                    if (AppConfig.getInstance().getMode() == 4) {
                        AppConfig.getInstance().setCurrentSigner(signee)
                        val elements = SignActionHelper.getSignableElements(signee)
                        // When getSignableElements returns null, the read-only and optional update
                        // and the refresh are both skipped.
                        if (elements != null) {
                            SignActionHelper.updateReadOnlyAndOptionalElements(elements)
                            pageViewScreen.isRefreshing = true
                        }
                    }
                }

                override fun onError(errorCode: Int, msg: String?) {
                    SnackbarUtils.showWithOffset(
                        assignFieldsLayout,
                        R.string.Added_Failed,
                        Snackbar.LENGTH_SHORT,
                        assignFieldsLayout.height
                    ).show()
                }
            })
    }

    /**
     * First step of the conversion chain: saves the new page elements, and on success wraps the
     * ids the server returned into one SigneeElements record for this signee before calling
     * addSigneeElements. On failure the chain stops here with a failure snackbar.
     */
    private fun addPageElementsForSignee(
        signature: SignatureFile,
        pageElements: MutableList<PageElement?>?,
        signee: SigningTask
    ) {
        SignatureInteractorImpl().updatePageElements(
            signature,
            pageElements,
            null,
            null,
            null,
            false,
            object : ResultCallback2<MutableList<PageElement?>?> {
                override fun onResult(response: MutableList<PageElement?>?) {
                    val signeeElementList = ArrayList<SigneeElements?>()
                    val signeeElements = SigneeElements()
                    signeeElements.orderNumber = signee.getOrderNumber()
                    // userId and teamId are copied only when the actor has them, so a user actor
                    // without a group leaves teamId at its default.
                    signee.getActor()?.userId?.let { signeeElements.userId = it }
                    signee.getActor()?.groupId?.let { signeeElements.teamId = it }
                    signeeElements.signeeId = signee.getId()
                    // A null response leaves elements null, and the record is still sent with no
                    // element list. A response of three elements gives three ids in the same
                    // order.
                    var elements: ArrayList<String?>? = null
                    if (response != null) {
                        elements = ArrayList<String?>(response.size)
                        for (element in response) {
                            // The non-null assertion throws on a null entry in the response list.
                            elements.add(element!!.elementId)
                        }
                    }
                    signeeElements.elements = elements
                    signeeElementList.add(signeeElements)
                    addSigneeElements(signature, signeeElementList, signee)
                }

                override fun onError(errorCode: Int, msg: String?) {
                    SnackbarUtils.showWithOffset(
                        assignFieldsLayout,
                        R.string.Added_Failed,
                        Snackbar.LENGTH_SHORT,
                        assignFieldsLayout.height
                    ).show()
                }
            })
    }

    /**
     * Builds one new PageElement per signature field of each open form field, on every page that
     * has a card. Each card is parsed as PdfFormData JSON and only its first form page is read.
     * Its fields are sorted into reading order first, so elements are appended top to bottom and
     * left to right. Pages with no card, no form data or no fields add nothing, and the result may
     * be empty.
     */
    private fun extractFormElements(signature: SignatureFile): MutableList<PageElement?> {
        val pages = signature.getPages()
        val elements: MutableList<PageElement?> = ArrayList<PageElement?>()
        for (page in pages) {
            if (page.hasCard()) {
                val pdfFormData = Gson().fromJson(page.getCard(), PdfFormData::class.java)
                if (pdfFormData != null) {
                    val form = pdfFormData.data
                    if (form != null) {
                        val formPages = form.pages
                        if (formPages != null) {
                            val formPage = formPages[0]
                            if (formPage != null) {
                                val fields = formPage.fields
                                if (fields == null) {
                                    continue
                                }
                                val copyFields = sortFormFields(fields)
                                if (copyFields == null) {
                                    continue
                                }
                                for (formField in copyFields) {
                                    val value = formField!!.getFieldSpecific()
                                    // A field with no specific data is skipped, and so is one
                                    // whose readonly is true; a readonly of null or false keeps
                                    // the field.
                                    if (value == null || value.readonly == true) {
                                        continue
                                    }
                                    // Fields that already hold text are left for whoever filled
                                    // them and get no element.
                                    if (hasFieldValue(formField)) {
                                        continue
                                    }
                                    val signatureFields =
                                        FormFieldSvg.getSignatureFields(formField)
                                    if (signatureFields == null) {
                                        continue
                                    }
                                    for (signatureField in signatureFields) {
                                        val pageElement = PageElement()
                                        pageElement.pageId = page.getId()
                                        pageElement.svgTag = signatureField.svgTag
                                        pageElement.setType(signatureField.dataType)
                                        // A fresh random id per element keeps client ids distinct
                                        // even when two elements share an svg tag.
                                        pageElement.clientUuid =
                                            UUID.randomUUID().toString()
                                        elements.add(pageElement)
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return elements
    }

    /**
     * Builds the intent that opens MXStackActivity hosting SelectAssigneeFragment, with its
     * arguments nested in a Bundle under primary_fragment_args. element_id is added only when
     * non-empty, so the empty id from the conversion path is omitted. The signee is wrapped as a
     * BinderSigneeVO only when non-null. type and original_binder_id are always put, even when
     * null.
     */
    private fun createStackIntent(
        binderFile: BinderFileVO?,
        elementId: String?,
        signee: SigningTask?,
        type: String?,
        binderId: String?
    ): Intent {
        val intent = Intent(requireActivity(), MXStackActivity::class.java)
        intent.putExtra(
            "primary_fragment_clazz",
            SelectAssigneeFragment::class.java.getName()
        )
        val args = Bundle()
        args.putParcelable(
            "BinderFileVO",
            ParcelUtils.wrap(binderFile)
        )
        if (!StringUtils.isNullOrEmpty(elementId)) {
            args.putString("element_id", elementId)
        }
        args.putString("type", type)
        if (signee != null) {
            val vo = BinderSigneeVO()
            vo.copyFrom(signee)
            args.putParcelable(
                "BinderSigneeVO",
                ParcelUtils.wrap(vo)
            )
        }
        args.putString("original_binder_id", binderId)
        intent.putExtra("primary_fragment_args", args)
        return intent
    }

    /**
     * Returns a new list sorted with compareFormFields, leaving the input unchanged; a null list
     * gives null, and a null entry throws through the non-null assertions.
     */
    private fun sortFormFields(dataList: List<PdfFormField?>?): List<PdfFormField?>? {
        return dataList
            ?.sortedWith { field1, field2 ->
                compareFormFields(field1!!, field2!!)
            }
    }

    /**
     * Requires a non-null field specific with at least one entry in pdfFormFieldSpecifics; only
     * that first entry's geometry is used.
     */
    private fun fieldItem(field: PdfFormField): PdfFieldSpecific {
        return field.getFieldSpecific()!!.pdfFormFieldSpecifics[0]
    }

    /**
     * Orders fields as rows. Each field becomes a horizontal band from y to y plus height, with x
     * fixed at 0 to 100 so only vertical overlap matters. Fields in the same row compare by x,
     * other fields by y. Example: A at y 10, height 20, x 50 and B at y 25, height 10, x 5 give
     * bands 10..30 and 25..35. These overlap, so A sorts after B and the result is 1. A field C at
     * y 40 does not overlap A, so A before C gives -1.
     */
    private fun compareFormFields(d1: PdfFormField, d2: PdfFormField): Int {
        val field1Rect = RectF(
            0f,
            fieldItem(d1).y.toFloat(),
            100f,
            ((fieldItem(d1).y + fieldItem(d1).height).toFloat())
        )
        val field2Rect = RectF(
            0f,
            fieldItem(d2).y.toFloat(),
            100f,
            ((fieldItem(d2).y + fieldItem(d2).height).toFloat())
        )
        // RectF.intersect needs a strict overlap, so bands that only touch, such as 10..30 and
        // 30..40, count as different rows. Two zero-height fields at the same y never intersect
        // either, and the y equality test is what places them in one row. intersect also shrinks
        // field1Rect, which is only a local here.
        if (fieldItem(d1).y == fieldItem(d2).y || field1Rect.intersect(field2Rect)) {
            if (fieldItem(d1).x > fieldItem(d2).x) {
                return 1
            } else if (fieldItem(d1).x < fieldItem(d2).x) {
                return -1
            } else {
                return 0
            }
        } else if (fieldItem(d1).y > fieldItem(d2).y) {
            return 1
        } else {
            return -1
        }
    }

    /**
     * True when the field already holds a filled value (its text); a null field counts as empty.
     */
    private fun hasFieldValue(fieldSpecific: PdfFormField?): Boolean {
        if (fieldSpecific != null) {
            if (!StringUtils.isNullOrEmpty(fieldSpecific.getValue())) {
                return true
            }
        }
        return false
    }

    /**
     * Decides whether to offer auto-assign. The answer is false in edit mode (the e_sign_is_edit
     * argument), false once any signee owns elements, and false for a null signature. Otherwise it
     * is true as soon as any page's first form page has an unfilled, non-read-only field of one of
     * five fillable types. A page whose card parses to null is skipped.
     */
    private fun hasUnassignedFormFields(signature: SignatureFile?): Boolean {
        val arguments = getArguments()
        if (arguments != null) {
            if (arguments.getBoolean("e_sign_is_edit", false)) {
                return false
            }
        }
        if (signature != null) {
            var hasSignee: SigningTask? = null
            // One signee with at least one element is enough to suppress the dialog, so the loop
            // stops at the first one.
            for (signee in signature.getSignees()) {
                if (signee.getElementsCount() > 0) {
                    hasSignee = signee
                    break
                }
            }
            if (hasSignee != null) {
                return false
            }
            val pages = signature.getPages()
            for (page in pages) {
                val pdfFormData = Gson().fromJson(page.getCard(), PdfFormData::class.java)
                if (pdfFormData != null) {
                    val form = pdfFormData.data
                    var formPage: PdfFormPage? = null
                    var pages: MutableList<PdfFormPage?>? = null
                    var field: PdfFormField? = null
                    if (form != null) {
                        pages = form.pages?.toMutableList<PdfFormPage?>()
                        if (pages != null) {
                            formPage = pages[0]
                            if (formPage != null) {
                                field = formPage.fields
                                    ?.stream()
                                    ?.filter { formField: PdfFormField? ->
                                        val formFieldType = formField!!.getType()
                                        // Only single-line text, multiline text, choice, checkbox
                                        // and radio-button fields count; any other type is
                                        // filtered out here. extractFormElements does not filter
                                        // by type.
                                        if (formFieldType != FormFieldType.FORM_FIELD_TYPE_SINGLE_TEXT.value && formFieldType != FormFieldType.FORM_FIELD_TYPE_MULTILINE_TEXT.value && formFieldType != FormFieldType.FORM_FIELD_TYPE_CHOICE.value && formFieldType != FormFieldType.FORM_FIELD_TYPE_CHECKBOX.value && formFieldType != FormFieldType.FORM_FIELD_TYPE_RADIO_BUTTON.value
                                        ) {
                                            return@filter false
                                        }
                                        // Unlike extractFormElements, a field with no specific
                                        // data is not excluded here; only an explicit readonly of
                                        // true is.
                                        val value = formField.getFieldSpecific()
                                        // A read-only flag that is set to true excludes the
                                        // field.
                                        if (value?.readonly == true) {
                                            return@filter false
                                        }
                                        if (hasFieldValue(formField)) {
                                            return@filter false
                                        }
                                        true
                                    }
                                    ?.findFirst()
                                    ?.orElse(null)
                            }
                        }
                    }
                    // The first page with a matching field returns true, and the remaining pages
                    // are not parsed.
                    if (field != null) {
                        return true
                    }
                }
            }
            return false
        }
        return false
    }

    /**
     * Starts conversion for a signee that belongs to signature's signee list. Its index there
     * selects the adapter position and the colour, and the colour index wraps with modulo: with 5
     * colours, index 7 uses colour 2. The colour int is stored through setPosition and in
     * AppConfig together with the selected signer. The label is set to the actor's initials, and a
     * custom snackbar is shown before the asynchronous save chain starts.
     */
    private fun assignSigneeColor(signature: SignatureFile, signee: SigningTask) {
        val pos = signature.getSignees().indexOf(signee)
        pageAdapter.setSelectedPosition(pos)
        // The colour array is read from resources only once and then reused for later signees.
        if (signerColors == null) {
            signerColors = ApplicationDelegate.getContext().getResources()
                .getStringArray(R.array.signer_color)
        }
        val color = Color.parseColor(signerColors!![pos % signerColors!!.size])
        signee.setPosition(color)
        signee.setLabel(UserNames.getInitials(signee.getActor()))
        AppConfig.getInstance().setSelectedSigner(signee)
        AppConfig.getInstance().setSignerColor(color)
        val customView =
            layoutInflater.inflate(R.layout.pdf_convert_esign_element_snackbar_layout, null)
        val view = assignFieldsLayout
        SnackbarUtils.showWithCustomView(view, 0, view.height, customView)
        val pageElements = extractFormElements(signature)
        addPageElementsForSignee(signature, pageElements, signee)
    }

    /**
     * Moves elements from their current signee to newSignee with one updateSigneeElements call.
     * The call carries up to two records: the old owner's ids minus the moved ones, and
     * newSignee's ids plus them. The moved ids are all of the page view's svgElements when
     * present, otherwise just elementId. A null newSignee does nothing.
     */
    private fun reassignSignee(newSignee: SigningTask?, elementId: String?) {
        if (newSignee != null) {
            // A SignElement built from the id and newSignee's object id gives, through getSignee,
            // the signee that currently owns the element.
            val element = SignElement()
            element.setId(elementId)
            element.setObjectId(newSignee.getObjectId())
            val svgElements =
                getPageViewScreen().svgElements
            val signeeElementList = ArrayList<SigneeElements?>()
            val oldSigneeElements = SigneeElements()
            val oldSignee = element.getSignee()
            if (oldSignee != null) {
                // Reassigning to the same signee sends no request. When the element has no owner,
                // only the new signee's record is sent.
                if (oldSignee.getId() == newSignee.getId()) {
                    return
                }
                oldSigneeElements.signeeId = oldSignee.getId()
                oldSigneeElements.userId = oldSignee.getActor()?.userId
                val oldSigneeElementList = ArrayList<String?>()
                // Example: the old owner holds e1, e2 and e3 and only e2 moves, so the old record
                // becomes e1 and e3 and the new record gets e2 appended.
                oldSigneeElementList.addAll(
                    oldSignee.getElements()
                        .map { obj -> obj.getId() }
                )
                if (svgElements != null) {
                    oldSigneeElementList.removeAll(
                        svgElements
                            .map { obj -> obj.uniqueIdValue })
                } else {
                    oldSigneeElementList.remove(element.getId())
                }
                oldSigneeElements.elements = oldSigneeElementList
                oldSigneeElements.orderNumber = oldSignee.getOrderNumber()
                signeeElementList.add(oldSigneeElements)
            }
            val newSigneeElements = SigneeElements()
            newSigneeElements.signeeId = newSignee.getId()
            newSignee.getActor()?.userId?.let { newSigneeElements.userId = it }
            newSignee.getActor()?.groupId?.let { newSigneeElements.teamId = it }
            val newSigneeElementList = ArrayList<String?>()
            newSigneeElementList.addAll(
                newSignee.getElements()
                    .map { obj -> obj.getId() }
            )
            if (svgElements != null) {
                newSigneeElementList.addAll(
                    svgElements
                        .map { obj -> obj.uniqueIdValue })
            } else {
                newSigneeElementList.add(element.getId())
            }
            newSigneeElements.elements = newSigneeElementList
            newSigneeElements.orderNumber = newSignee.getOrderNumber()
            signeeElementList.add(newSigneeElements)
            // Uses the signatureFile property, so onViewCreated must already have set it. Success
            // reloads the signees; failure is only logged.
            SignatureInteractorImpl().updateSigneeElements(
                signatureFile,
                null,
                signeeElementList,
                null,
                object : ResultCallback2<Void> {
                    override fun onResult(response: Void?) {
                        pageViewScreen.loadSignees()
                        pageAdapter.markSkipNextCallback()
                        Log.i("onSigneeChanged", "reassign success")
                    }

                    override fun onError(errorCode: Int, msg: String?) {
                        Log.i("onSigneeChanged", "reassign Failed")
                    }
                })
        }
    }

    /**
     * Handles the selection result only for RESULT_OK with data, and returns early when no
     * BinderSigneeVO can be unwrapped. The type extra type_pdf_convert_element starts conversion.
     * Otherwise an empty element_id adds signature fields for the signee, and a non-empty one
     * reassigns that element.
     */
    private val signeeLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result != null) {
                if (result.resultCode == Activity.RESULT_OK && result.data != null) {
                    val data = result.data
                    val parcelableExtra: Parcelable? = if (data == null) {
                        null
                    } else if (Build.VERSION.SDK_INT >= 33) {
                        data.getParcelableExtra("BinderSigneeVO", Parcelable::class.java)
                    } else {
                        data.getParcelableExtra<Parcelable>("BinderSigneeVO")
                    }
                    val value = ParcelUtils.unwrap(parcelableExtra) as BinderSigneeVO?
                    val signee = value?.toBinderSignee()
                    if (signee == null) {
                        return@registerForActivityResult
                    }
                    val elementId = data?.getStringExtra("element_id")
                    if (data?.getStringExtra("type") == "type_pdf_convert_element") {
                        assignConvertedSignee(signee)
                    } else {
                        if (StringUtils.isNullOrEmpty(elementId)) {
                            val position = pageAdapter.setSelectedSignee(signee)
                            // A position of -1 from setSelectedSignee is passed to
                            // addSignatureFields as 0.
                            addSignatureFields(signee, if (position == -1) 0 else position)
                            getPageViewScreen().refreshSignees()
                            pageAdapter.markSkipNextCallback()
                        } else {
                            reassignSignee(signee, elementId)
                        }
                    }
                }
            }
        }

    /**
     * Cancel closes the dialog without any further action; Assign opens signee selection in
     * conversion mode.
     */
    private fun showAutoAssignDialog(signatureFileVO: BinderFileVO) {
        AlertDialogBuilder(requireContext())
            .setTitle(R.string.Fields_Identified)
            .setMessage(R.string.pdf_fields_auto_covert_message)
            .setNegativeButton(R.string.Cancel, null)
            .setPositiveButton(
                R.string.Assign
            ) { dialog, which -> launchConvertSigneeIntent(signatureFileVO, dialog, which) }
            .show()
    }

    private fun launchConvertSigneeIntent(
        signatureFileVO: BinderFileVO,
        dialog: DialogInterface?,
        which: Int
    ) {
        val binder = getWorkflowBinder()
        signeeLauncher
            .launch(
                createStackIntent(
                    signatureFileVO,
                    "",
                    null,
                    "type_pdf_convert_element",
                    binder?.getId2()
                )
            )
    }

    /**
     * Hook called once from onViewCreated, right after signatureFile is set and before the
     * auto-assign check; here it does nothing.
     */
    open fun onSignatureLoaded() {
        // do nothing
    }

    /**
     * Converts against the signee's own current signature, not this fragment's signatureFile.
     */
    private fun assignConvertedSignee(signee: SigningTask?) {
        if (signee == null) {
            return
        }
        val signature = signee.getCurrentSignature()
        assignSigneeColor(signature, signee)
    }

    /**
     * Set only in onViewCreated; reading it earlier throws UninitializedPropertyAccessException.
     */
    protected lateinit var signatureFile: SignatureFile

    /**
     * True only for two or more signees.
     */
    override fun hasMultipleSignees(): Boolean {
        return signatureFile.getSignees().size > 1
    }

    /**
     * After the base handling, the reassign button opens signee selection with
     * type_reassign_signee. When the page view has a selected id, that id is sent as element_id,
     * and the element's current owner is preselected. Otherwise the signer held in AppConfig is
     * preselected and no element_id is sent, so the result adds signature fields instead of
     * reassigning.
     */
    override fun onClick(v: View?) {
        super.onClick(v)
        if (v != null) {
            if (v.getId() == R.id.btn_reassign) {
                val signatureFileVO = BinderFileVO()
                signatureFileVO.copyFrom(signatureFile)
                val elementId = pageViewScreen.getSelectedSigneeId()

                var signee: SigningTask? = null
                if ((elementId != null)) {
                    val element = SignElement()
                    element.setId(pageViewScreen.getSelectedSigneeId())
                    element.setObjectId(signatureFile.getObjectId())
                    signee = element.getSignee()
                } else {
                    signee = AppConfig.getInstance().getSelectedSigner()
                }

                val binder = getWorkflowBinder()
                signeeLauncher
                    .launch(
                        createStackIntent(
                            signatureFileVO,
                            elementId,
                            signee,
                            "type_reassign_signee",
                            binder?.getId2()
                        )
                    )
            }
        }
    }

    /**
     * The arguments must carry a wrapped BinderFileVO; the cast and the non-null assertion throw
     * when it or its SignatureFile conversion is missing.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val arguments = getArguments()
        val parcelable: Parcelable? = if (arguments == null) {
            null
        } else if (Build.VERSION.SDK_INT >= 33) {
            arguments.getParcelable("BinderFileVO", Parcelable::class.java)
        } else {
            arguments.getParcelable<Parcelable>("BinderFileVO")
        }
        // The local name shadows the property: the VO goes to the auto-assign dialog, while the
        // property holds the converted SignatureFile.
        val signatureFile = ParcelUtils.unwrap(parcelable) as BinderFileVO
        this.signatureFile = signatureFile.toSignatureFile()!!
        onSignatureLoaded()

        if (hasUnassignedFormFields(this.signatureFile)) {
            showAutoAssignDialog(signatureFile)
        }
    }
}
