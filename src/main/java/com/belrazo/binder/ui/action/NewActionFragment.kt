/*
 * Base screen for creating or editing an action. Subclasses supply the view model, label, icon and
 * request source. This class builds a form with title, description, due date, decision texts and
 * attachments. onViewCreated calls observeViewModel first, which creates the view model and wires
 * LiveData observers that keep the attachment list, due date text and Next button in step with it.
 * Attachment sources are started from a child file selector; photo and video picker results are
 * repackaged as activity results so they reach the media result handler, which reports back
 * through onProcessingMessage. Next copies the fields into actionData and adds a preview, content
 * or step fragment to the parent fragment manager, handing it the same view model.
 */
package com.belrazo.binder.ui.action

import flow.Attachment as LocalFileInfo
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.Parcelable
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.constraintlayout.widget.Group
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.RecyclerView
import app.core2.ApplicationDelegate as AppDelegate
import app.mvp.BaseFragment
import app.prinorio.PrinoRioFragment
import com.google.android.material.color.MaterialColors
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.belrazo.binder.ui.common.MXStackActivity
import com.belrazo.binder.ui.common.Navigator as StackActivities
import com.belrazo.binder.ui.common.ProgressHudManager
import com.belrazo.binder.ui.scan.DocScanActivity
import com.belrazo.binder.ui.util.AndroidUtils as AlertUtils
import com.belrazo.binder.ui.util.MXAlertDialog
import com.belrazo.binder.ui.util.UIDeviceHelper as UIUtils
import com.belrazo.binder.ui.widget.ActionButtonView as MenuTextButton
import com.belrazo.mepsdk.R
import com.belrazo.mepsdk.widget.FixedLinearLayoutManager
import com.belrazo.util.Log
import meet.config.MeetFeatureConfig as UploadConfig
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import app.calendar2.DatePickerDialog
import app.update.DueConfig as DueDateInterval
import app.model.Board as BinderObject
import app.addfile.FileImportFragment as FileSelectorFragment
import app.addfile.RepositoriesFragment as IntegrationFragment
import com.belrazo.binder.ui.action.TransactionViewModel as FlowActionViewModel
import com.belrazo.binder.ui.action.ActionMultipleAssigneesFragment as ActionStepFragment
import app.contentlibrary.ContentLibraryListFragment as ContentLibraryFragment
import acknowledgement.AdditionalOptionsFragment
import app.media3.ImageProcessor
import time.DueDateUtil
import app.image.DateFormatUtils as DueDateFormatter
import app.image.FileUtils2 as FileHelper
import app.image.FragmentUtil as FragmentHelper
import app.image.CameraIntents as MediaCaptureHelper
import app.image.MediaCapture as MediaResultHandler
import util.UrlValidator
import java.util.ArrayList
import java.util.Calendar
import java.util.Locale
import java.util.UUID

/**
 * Subclasses must implement createViewModel, getTitleText, getIconResId and getRequestFrom. The
 * class also listens to the file selector's item clicks, to text changes in the title and
 * description, and to attachment clicks from the adapter.
 */
abstract class NewActionFragment<T : ActionViewModel<*>> : BaseFragment(), FileSelectorFragment.ItemActionListener,
    TextWatcher, OnAttachmentClickListener {

    companion object {
        private const val TAG = "NewActionFragment"

        private const val REQUEST_CODE_SCAN_DOC = 2012

        private const val ARGS_DEST_BINDER_ID = "dest_binder_id"

        const val ARGS_REQ_FROM: String = "REQUEST_FROM"

        /**
         * Only messages whose what equals this value are handled by onProcessingMessage; other
         * messages are ignored.
         */
        private const val MSG_PROCESSING_END = 1012

        /**
         * The PROC_ values are compared against Message.arg1 in onProcessingMessage to choose how
         * msg.obj is cast and which view model method receives it.
         */
        private const val PROC_TAKE_PHOTO = 1
        private const val PROC_PICK_CONTENTS = 2
        private const val PROC_PICK_VIDEO = 4
        private const val PROC_TAKE_VIDEO = 5
    }

    private var fileSelectorFragment: FileSelectorFragment? = null
    /**
     * Its object id is set from the destination binder id argument in observeViewModel, and it is
     * then handed to the view model with setBinderObject.
     */
    val dataBinder = BinderObject()

    /**
     * Assigned in observeViewModel, so it must not be read before onViewCreated has called that
     * method.
     */
    lateinit var viewModel: T
    private lateinit var labelTextView: TextView
    /**
     * Holds the Next item from the inflated menu; setNextEnabled changes the enabled state of its
     * custom action view, not of the item itself.
     */
    protected var nextMenuItem: MenuItem? = null
        private set
    protected var titleEditText: TextInputEditText? = null
        private set
    private var descriptionEditText: TextInputEditText? = null
    protected lateinit var addFileGroup: Group
    protected lateinit var additionalOptionsButton: MaterialButton
    /** The additional options button under the name the subclasses use. */
    protected val additionalOptions: MaterialButton get() = additionalOptionsButton
    private lateinit var addFileButton: Button
    protected lateinit var excludeWeekendsCheckBox: CheckBox
    lateinit var dueDateEditText: TextInputEditText
    lateinit var attachmentsRecyclerView: RecyclerView
    protected lateinit var attachmentsAdapter: AttachmentsAdapter
    protected lateinit var typeIconImageView: ImageView

    private lateinit var customViewLayout: LinearLayout

    /**
     * Written by setAddFileButtonVisible; the button's actual visibility is computed there from
     * the argument and the two gate methods.
     */
    private var addButtonVisible = true

    /**
     * When false, onViewCreated hides the add button and the attachment list and does not create
     * the file selector.
     */
    open fun isAttachmentAllowed(): Boolean = true

    /** Whether the add-file button may show; attachments already on the action stay listed. */
    open fun canAddFile(): Boolean = true

    /**
     * Controls whether openPrinoRio adds a page type black list to the arguments it passes on.
     */
    open val isPageTypeBlackListEnabled: Boolean = true

    /**
     * Launchers are registered as property initializers so that registration happens while the
     * fragment is being constructed, before it starts. This one picks a single item and wraps its
     * Uri in an Intent. It then re-enters onActivityResult with whatever pickRequestCode was last
     * set.
     */
    private val pickPhotoLauncher =
        registerForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
            if (uri != null) {
                val data = Intent()
                data.data = uri
                onActivityResult(pickRequestCode, Activity.RESULT_OK, data)
            }
        }
    /**
     * Takes several items and builds a share Intent from them before calling onActivityResult. An
     * empty list means the user cancelled, so nothing is forwarded.
     */
    private val pickVideoLauncher = registerForActivityResult(
        ActivityResultContracts.PickMultipleVisualMedia()
    ) { uris: List<Uri> ->
        if (uris.isEmpty()) return@registerForActivityResult
        val data = FileHelper.buildShareIntent(uris)
        onActivityResult(pickRequestCode, Activity.RESULT_OK, data)
    }

    /**
     * Picked documents are not added at once: the user first confirms through confirmSaveFiles,
     * and only the confirm callback passes the Uris to confirmPickedFiles.
     */
    private val pickFileLauncher = registerForActivityResult(
        ActivityResultContracts.OpenMultipleDocuments()
    ) { uris: List<Uri> ->
        Log.d(TAG, "Pick files, {}", uris)
        if (uris.isEmpty()) return@registerForActivityResult
        AlertUtils.confirmSaveFiles(
            context,
            true,
            null,
            null
        ) { _, _ ->
            confirmPickedFiles(uris)
        }
    }

    // Request code reported with the result of the visual media pickers.
    private var pickRequestCode: Int = 0

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

    }

    /**
     * Any edit to the title or description re-evaluates whether Next may be enabled.
     */
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        updateNextButtonState()
    }

    override fun afterTextChanged(s: Editable?) {

    }

    abstract fun getTitleText(): String?

    abstract fun getIconResId(): Int

    abstract fun getRequestFrom(): String?

    private fun confirmPickedFiles(fileUris: List<Uri?>) {
        val fileInfoList: MutableList<LocalFileInfo> = ArrayList<LocalFileInfo>(fileUris.size)
        for (fileUri in fileUris) {
            if (fileUri == null) continue
            val fileInfo: LocalFileInfo = LocalFileInfo.fromUri(requireContext(), fileUri)
            if (TextUtils.isEmpty(fileInfo.uuid)) {
                fileInfo.uuid = UUID.randomUUID().toString()
            }
            fileInfoList.add(fileInfo)
        }
        viewModel.addFiles(fileInfoList)
    }

    /**
     * Results other than RESULT_OK stop here. A scan result first asks the user to confirm saving.
     * Every OK result, including a scan, is also passed to the media result handler, which reports
     * processed photos and videos back through onProcessingMessage.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        Log.d(TAG, "onActivityResult: requestCode=$requestCode, resultCode=$resultCode")
        if (resultCode != Activity.RESULT_OK) {
            return
        }
        if (requestCode == REQUEST_CODE_SCAN_DOC) {
            AlertUtils.confirmSaveFiles(context, true, null, null) { _, _ ->
                confirmDocScan(
                    data
                )
            }
        }
        MediaResultHandler.handleActivityResult(requireActivity(), { msg: Message -> onProcessingMessage(msg) }, requestCode, resultCode, data)
    }

    /**
     * The scanner returns a file path in the file_name extra; an empty or missing path adds
     * nothing.
     */
    private fun confirmDocScan(data: Intent?) {
        val fileName = data?.getStringExtra("file_name")
        Log.d(TAG, "Doc Scan file created: $fileName")
        if (!TextUtils.isEmpty(fileName)) {
            val file = java.io.File(fileName!!)
            viewModel.addScanFile(file)
        }
    }

    /**
     * msg.arg1 selects the payload type. Take-photo gives one ImageInfo, the two video cases give
     * one VideoInfo, and pick-contents gives a list of ImageInfo. Any other arg1 is ignored.
     */
    private fun onProcessingMessage(msg: Message) {
        if (msg.what == MSG_PROCESSING_END) {
            if (msg.data == null) {
                return
            }
            when (msg.arg1) {
                PROC_TAKE_PHOTO -> {
                    val photoInfo = msg.obj as ImageProcessor.ImageInfo
                    onTakePhoto(photoInfo)
                }
                PROC_TAKE_VIDEO -> {
                    val videoInfo = msg.obj as ImageProcessor.VideoInfo
                    onTakeVideo(videoInfo)
                }
                PROC_PICK_VIDEO -> {
                    val videoInfo = msg.obj as ImageProcessor.VideoInfo
                    onPickVideos(videoInfo)
                }
                PROC_PICK_CONTENTS -> {
                    val imgList = msg.obj as List<ImageProcessor.ImageInfo>
                    onPickPhotos(imgList)
                }
            }
        }
    }

    /**
     * The Next item gets a custom button as its action view, and that button's click handler calls
     * onNextAction directly. updateNextButtonState runs after nextMenuItem is set, so a menu built
     * over an existing title starts with the correct state.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        menu.clear()
        inflater.inflate(R.menu.menu_new_action, menu)
        val nextItem = menu.findItem(R.id.menu_item_next)
        nextMenuItem = nextItem
        if (nextItem != null) {
            val nextButton = MenuTextButton(requireContext())
            nextButton.text = getString(R.string.Next)
            nextButton.setOnClickListener { view ->
                onNextClicked(view)
            }
            nextItem.actionView = nextButton
        }
        updateNextButtonState()
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_new_action, container, false)
        rootView = view
        return view
    }

    /**
     * Detaches this fragment as a text watcher so the old views no longer call
     * updateNextButtonState once the view is gone.
     */
    override fun onDestroyView() {
        titleEditText?.removeTextChangedListener(this)
        descriptionEditText?.removeTextChangedListener(this)
        super.onDestroyView()
    }

    /**
     * Handles the Next item when it is delivered as a menu selection, taking the same path as the
     * action view button.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.menu_item_next) {
            onNextAction()
        }
        return super.onOptionsItemSelected(item)
    }

    private fun onNextClicked(view: View) {
        onNextAction()
    }

    private fun onPickVideos(videoInfo: ImageProcessor.VideoInfo?) {
        if (videoInfo == null) {
            return
        }
        Log.d(TAG, "onPickVideos: ")
        viewModel.addVideo(videoInfo)
    }

    /**
     * A null list is logged as an error and dropped; otherwise the whole list is added in one
     * call.
     */
    private fun onPickPhotos(imgList: List<ImageProcessor.ImageInfo>?) {
        Log.d(TAG, "onPickPhotos: ")
        if (imgList == null) {
            Log.e(TAG, "Invalid parameters imgList=null")
            return
        }
        viewModel.addPhotos(imgList)
    }

    /**
     * A single photo is wrapped in a list so it uses the same addPhotos path as picked photos.
     */
    private fun onTakePhoto(img: ImageProcessor.ImageInfo?) {
        if (img == null) {
            return
        }
        Log.d(TAG, "onTakePhoto: ")
        viewModel.addPhotos(mutableListOf(img))
    }

    private fun onTakeVideo(videoInfo: ImageProcessor.VideoInfo?) {
        if (videoInfo == null) {
            return
        }
        Log.d(TAG, "onTakeVideo: ")
        viewModel.addVideo(videoInfo)
    }

    /**
     * Used in onViewCreated to decide whether the additional options button is shown.
     */
    open fun isContentSupported(): Boolean {
        return viewModel.isContentSupported()
    }

    /**
     * observeViewModel must run before any view setup, since the title hint, the adapter and the
     * child fragments below all read viewModel.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setHasOptionsMenu(true)
        observeViewModel()

        labelTextView = view.findViewById(R.id.tv_action_title)
        labelTextView.text = getTitleText()

        val typeIcon = view.findViewById<ImageView>(R.id.iv_action_type)
        this.typeIconImageView = typeIcon
        typeIcon.setImageResource(getIconResId())

        val titleLayout = view.findViewById<TextInputLayout>(R.id.ti_action_name)
        // The hint reads Question when the action type is 80 and Title otherwise; the trailing
        // asterisk marks the field as required.
        val titleLabel =
            if (this.viewModel.actionData.type == 80) getString(R.string.Question) else getString(R.string.Title)
        titleLayout.hint = "${titleLabel}*"

        titleEditText = view.findViewById(R.id.et_action_name)
        titleEditText?.addTextChangedListener(this)
        // A pending title or description held by the view model is applied once and then cleared,
        // so later view creations do not overwrite what the user has typed.
        if (!TextUtils.isEmpty(viewModel.pendingTitle)) {
            titleEditText?.setText(viewModel.pendingTitle)
            viewModel.pendingTitle = null
        }

        descriptionEditText = view.findViewById(R.id.et_action_description)
        descriptionEditText?.setOnTouchListener { view1, event ->
            onDescriptionTouch(view1, event)
        }
        descriptionEditText?.addTextChangedListener(this)
        if (!TextUtils.isEmpty(viewModel.pendingDescription)) {
            descriptionEditText?.setText(viewModel.pendingDescription)
            viewModel.pendingDescription = null
        }

        addFileButton = view.findViewById(R.id.btn_add_file)
        addFileButton.setOnClickListener { view1 ->
            onAddFileClick(view1)
        }

        // The file selector area starts hidden; toggleFileSelector opens and closes it.
        addFileGroup = view.findViewById(R.id.add_file_group)
        addFileGroup.visibility = View.GONE
        val closeAddFileButton = view.findViewById<Button>(R.id.btn_close_add_file)
        closeAddFileButton.setOnClickListener { view1 ->
            onCloseFileSelector(view1)
        }

        attachmentsRecyclerView = view.findViewById(R.id.rv_attachments)
        attachmentsRecyclerView.setLayoutManager(FixedLinearLayoutManager(requireContext()))
        // The adapter reads attachments from the view model; the observers in observeViewModel
        // notify it of inserts, removals and updates.
        attachmentsAdapter = AttachmentsAdapter(requireContext(), viewModel, true, this)
        attachmentsRecyclerView.adapter = attachmentsAdapter

        dueDateEditText = view.findViewById(R.id.et_action_due_date)
        dueDateEditText.setOnClickListener { v ->
            onDueDateClick(v)
        }

        excludeWeekendsCheckBox = view.findViewById(R.id.cb_exclude_weekends)
        // Stays hidden until a day- or week-based interval is chosen; see updateTimeIntervalText
        // and the customDueDate observer.
        excludeWeekendsCheckBox.visibility = View.GONE

        additionalOptionsButton = view.findViewById(R.id.additional_options)
        // Shown only when not in edit mode and when the options fragment has something to offer or
        // content is supported.
        if (!viewModel.isEditMode() && (AdditionalOptionsFragment.hasOptions(viewModel) || isContentSupported())) {
            additionalOptionsButton.visibility = View.VISIBLE
        } else {
            additionalOptionsButton.visibility = View.GONE
        }
        additionalOptionsButton.setOnClickListener { view13 ->
            onAdditionalOptionsClick(
                view13
            )
        }

        customViewLayout = view.findViewById(R.id.layout_custom_view)

        // A recreated fragment builds a fresh view model in observeViewModel, so child fragments
        // restored by the parent manager are found by the tags used when they were added and given
        // the new instance. These tags must stay in step with the add calls below.
        val fm = getParentFragmentManager()
        var fragment: Fragment? = fm.findFragmentByTag(ContentFragment.getFragmentTag())
        if (fragment is ContentFragment) {
            fragment.setViewModel(viewModel)
        }
        fragment = fm.findFragmentByTag(ActionStepFragment.TAG)
        if (fragment is ActionStepFragment) {
            fragment.viewModel = viewModel
        }
        fragment = fm.findFragmentByTag("ActionPreviewFragment")
        if (fragment is ActionPreviewFragment) {
            fragment.viewModel = viewModel
        }
        fragment = fm.findFragmentByTag("fragment_additional_opts")
        if (fragment is AdditionalOptionsFragment) {
            fragment.setViewModel(viewModel)
        }

        if (isAttachmentAllowed()) {
            createFileSelector()
        } else {
            addFileButton.visibility = View.GONE
            attachmentsRecyclerView.visibility = View.GONE
        }
    }

    /**
     * Clearing focus first keeps the keyboard and the edit fields from staying active under the
     * options fragment added on top.
     */
    private fun onAdditionalOptionsClick(view: View?) {
        titleEditText?.clearFocus()
        descriptionEditText?.clearFocus()
        parentFragmentManager.beginTransaction()
            .add(R.id.fragment_container, AdditionalOptionsFragment.newInstance(viewModel), "fragment_additional_opts")
            .addToBackStack(null).commit()
    }

    /**
     * While a finger is on the description field the parent may not intercept touches, so the
     * field can scroll inside a scrolling parent. ACTION_UP releases this. Returning false leaves
     * normal text handling to the field.
     */
    private fun onDescriptionTouch(view: View, event: MotionEvent): Boolean {
        view.parent.requestDisallowInterceptTouchEvent(true)
        when (event.action and MotionEvent.ACTION_MASK) {
            MotionEvent.ACTION_UP -> view.parent.requestDisallowInterceptTouchEvent(
                false
            )
        }
        return false
    }

    /**
     * When the view model says the file limit is reached, an alert is shown and the selector stays
     * closed.
     */
    private fun onAddFileClick(view: View?) {
        UIUtils.hideKeyboard(activity)
        if (this.viewModel.isMaxFilesReached()) {
            showMaxFilesLimitAlert()
            return
        }
        toggleFileSelector()
    }

    private fun onCloseFileSelector(view: View?) {
        toggleFileSelector()
    }

    /**
     * Interval mode opens the list of relative intervals; otherwise a calendar picker opens at the
     * later of the stored due date and now. Example: a stored due date of 0 opens at today.
     */
    private fun onDueDateClick(view: View?) {
        Log.d(TAG, "onViewCreated: set due date")
        if (viewModel.isTimeIntervalEnabled()) {
            Log.d(TAG, "onViewCreated: show time interval")
            showTimeIntervalDialog()
        } else {
            var date = viewModel.actionData.dueDate.coerceAtLeast(System.currentTimeMillis())
            date = date.coerceAtLeast(viewModel.actionData.dueDate)
            val calendar = Calendar.getInstance()
            calendar.timeInMillis = date
            showDatePicker(calendar)
        }
    }

    /**
     * Must run from onViewCreated or later, because every observer is bound to viewLifecycleOwner.
     * The view model is created and initialized here before the binder object is attached to it.
     */
    open fun observeViewModel() {
        Log.d(TAG, "initViewModel: ")
        this.viewModel = createViewModel()
        this.viewModel.initialize()
        this.dataBinder.setObjectId(destBinderId)
        this.viewModel.setBinderObject(this.dataBinder)
        viewModel.fileAlertEvent.observe(
            viewLifecycleOwner
        ) { event ->
            when (event) {
                FileAlertEvent.LARGE_FILE_ALERT -> showLargeFileAlert()
                FileAlertEvent.DISMISS_LARGE_FILE_ALERT -> hideLargeFileAlert()
                FileAlertEvent.CONTENT_LENGTH_NOT_ALLOWED -> showContentLengthAlert()
                FileAlertEvent.CONTENT_TYPE_NOT_ALLOWED -> showContentTypeAlert()
                else -> {}
            }
        }

        viewModel.actionEvent.observe(
            this.viewLifecycleOwner
        ) { }
        viewModel.fileLimitEvent.observe(
            this.viewLifecycleOwner
        ) { event2 ->
            if (event2 != null) {
                showFileLimitAlert(event2.unattachedFilesCount)
            }
        }

        // The list index of the new file is looked up so only that row is inserted; a file not
        // found in localFiles (index -1) causes no adapter change.
        viewModel.fileAdded
            .observe(
                this.viewLifecycleOwner
            ) { fileInfo1 ->
                Log.d(
                    TAG,
                    "onChanged: one local file is added -> $fileInfo1"
                )
                val index = viewModel.localFiles.indexOf(fileInfo1)
                if (index != -1) {
                    attachmentsAdapter.notifyItemInserted(index)
                }
                updateNextButtonState()
            }
        viewModel.fileUpdated.observe(
            this.viewLifecycleOwner
        ) { fileInfo1 ->
            attachmentsAdapter.notifyDataSetChanged()
            updateNextButtonState()
        }
        // This observer removes the file from localFiles itself, after reading its index, so the
        // adapter is told about the exact removed row. If the file is no longer in the list, only
        // the Next state is refreshed.
        viewModel.fileRemoved
            .observe(
                this.viewLifecycleOwner
            ) { fileInfo1 ->
                val index = viewModel.localFiles.indexOf(fileInfo1)
                if (index != -1) {
                    viewModel.localFiles.remove(fileInfo1)
                    attachmentsAdapter.notifyItemRemoved(index)
                }
                updateNextButtonState()
            }
        // INIT shows a spinner. SUCCESS hides it and fills the form from the template data, and
        // FAILURE only hides it.
        this.viewModel.templateLoadStatus.observe(
            this.viewLifecycleOwner
        ) { status ->
            when (status) {
                LoadStatus.INIT -> ProgressHudManager.showSpinner(requireContext())
                LoadStatus.SUCCESS -> {
                    ProgressHudManager.hideProgress()
                    this.loadDataFromTemplate()
                }

                LoadStatus.FAILURE -> ProgressHudManager.hideProgress()
                else -> {}
            }
        }
        // A custom interval replaces both the due date and its type. The exclude-weekends box
        // appears only for day or week intervals.
        this.viewModel.customDueDate.observe(
            this.viewLifecycleOwner
        ) { mtm ->
            Log.d(TAG, "initViewModel: custom due date -> $mtm")
            viewModel.actionData.dueDate = mtm.dueDate
            viewModel.actionData.dueDateType = mtm.dueInTimeframe
            excludeWeekendsCheckBox.visibility = if (mtm.isWeeks() || mtm.isDays())
                View.VISIBLE
            else
                View.GONE
            updateTimeIntervalText()
        }
    }

    abstract fun createViewModel(): T

    /**
     * Copies template values into the fields. A due date of 0 leaves the date field unchanged when
     * not in interval mode. rebuildCustomViews then creates one field per decision text.
     */
    open fun loadDataFromTemplate() {
        Log.d(TAG, "loadDataFromTemplate: actionData=${viewModel.actionData}")
        titleEditText?.setText(viewModel.actionData.title)
        descriptionEditText?.setText(viewModel.actionData.description)
        if (viewModel.isTimeIntervalEnabled()) {
            updateTimeIntervalText()
        } else {
            if (viewModel.actionData.dueDate != 0L) {
                Log.d(TAG, "loadDataFromTemplate: show real timestamp")
                dueDateEditText.setText(
                    DateUtils.formatDateTime(
                        requireContext(), viewModel.actionData.dueDate,
                        DateUtils.FORMAT_NUMERIC_DATE or DateUtils.FORMAT_SHOW_YEAR
                    )
                )
            }
        }
        excludeWeekendsCheckBox.isChecked = viewModel.actionData.excludeWeekends
        rebuildCustomViews()
    }

    /**
     * Fields are rebuilt from scratch on each call. Each key gets a field labelled Decision with a
     * 1-based number, so the first key reads Decision 1*. Edits are trimmed and written back under
     * the same key, and Next is re-evaluated.
     */
    private fun rebuildCustomViews() {
        customViewLayout.removeAllViews()
        for ((index, key) in viewModel.actionData.actionTextMap.keys.withIndex()) {
            val customView = LayoutInflater.from(requireContext())
                .inflate(R.layout.layout_action_button_text_edit_view, null, false)
            customViewLayout.addView(customView)
            val til = customView.findViewById<TextInputLayout>(R.id.ti_decision_action)
            til.hint = "${getString(R.string.Decision)} ${index + 1}*"
            val et = customView.findViewById<TextInputEditText>(R.id.et_decision_action)
            et.setText(viewModel.actionData.actionTextMap[key])
            et.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit

                override fun afterTextChanged(s: Editable?) {
                    val value = s?.toString() ?: ""
                    viewModel.actionData.actionTextMap[key] = value.trim()
                    updateNextButtonState()
                }
            })
        }
    }

    /**
     * Next is enabled only if the trimmed title is non-empty and no decision text is empty.
     * Example: title "  " disables it, and title "A" with texts {"Yes", ""} also disables it. An
     * empty decision map adds no condition.
     */
    open fun updateNextButtonState() {
        val title = titleEditText?.text?.trim()
        if (!TextUtils.isEmpty(title)) {
            val empty = viewModel.actionData.actionTextMap.values.any { it.isEmpty() }
            setNextEnabled(!empty)
        } else {
            setNextEnabled(false)
        }
    }

    /**
     * Does nothing until the menu has been created and nextMenuItem holds an item with an action
     * view.
     */
    open fun setNextEnabled(enabled: Boolean) {
        Log.d(TAG, "updateNextMenu: enabled=$enabled")
        nextMenuItem?.actionView?.isEnabled = enabled
    }

    /**
     * Dates before today cannot be chosen. The Clear button is offered only when a due date is
     * already stored.
     */
    private fun showDatePicker(selectedDate: Calendar) {
        val now = Calendar.getInstance()
        now.setTimeInMillis(System.currentTimeMillis())

        val builder = DatePickerDialog.Builder(requireContext())
            .setSelectionMode(1)
            .setButtonTextColor(MaterialColors.getColor(requireContext(), R.attr.colorPrimary, 0))
            .setPositiveButton(AppDelegate.getString(R.string.OK).uppercase(Locale.getDefault()), null as View.OnClickListener?)
            .setNegativeButton(AppDelegate.getString(R.string.Cancel).uppercase(Locale.getDefault()), null as View.OnClickListener?)
            .setMinDate(now)
            .setInitialDate(selectedDate)
            .setDialogTitle(AppDelegate.getString(R.string.Select_Date))
        val clearText = if (viewModel.actionData.dueDate != 0L) {
            AppDelegate.getString(R.string.Clear).uppercase(Locale.getDefault())
        } else {
            null
        }
        builder.setNeutralButton(clearText, null as View.OnClickListener?)
            .setOnDateSelectedListener { year: Int, month: Int, dayOfMonth: Int, okClicked: Boolean ->
                if (okClicked) {
                    val calendar = Calendar.getInstance()
                    calendar.set(year, month, dayOfMonth)

                    dueDateEditText.setText(
                        DateUtils.formatDateTime(
                            requireContext(), calendar.timeInMillis,
                            DateUtils.FORMAT_NUMERIC_DATE or DateUtils.FORMAT_SHOW_YEAR
                        )
                    )
                    viewModel.actionData.dueDate = DueDateUtil.toDueDate(calendar.timeInMillis)
                } else {
                    dueDateEditText.setText("")
                    viewModel.actionData.dueDate = 0
                }
                // Picking or clearing a calendar date always resets the interval type and turns
                // off exclude weekends.
                viewModel.actionData.dueDateType = 0
                viewModel.actionData.excludeWeekends = false
            }
            .show()
    }

    /**
     * Builds the options list with the current interval included, then looks for it by equality.
     * Its position becomes the preselected row, or -1 if it is absent, which leaves no row
     * checked.
     */
    private fun showTimeIntervalDialog() {
        val dueDate = viewModel.actionData.dueDate
        val mtm = DueDateInterval(dueDate, viewModel.actionData.dueDateType)

        Log.d(TAG, "showTimeIntervalDialog: original due date -> $mtm")

        val options = DueDateOptions.withOptionAdded(mtm)
        Log.d(TAG, "showTimeIntervalDialog: all values -> $options")

        val strArr = DueDateOptions.formatLabels(requireContext(), options)

        var selectedIndex = 0
        for (option in options) {
            if (option == mtm) {
                break
            }
            ++selectedIndex
        }
        if (selectedIndex >= options.size) {
            selectedIndex = -1
        }

        Log.d(TAG, "showTimeIntervalDialog: selectedIndex -> $selectedIndex")

        MaterialAlertDialogBuilder(requireContext())
            .setSingleChoiceItems(strArr, selectedIndex) { dialog: DialogInterface, which: Int ->
                val selected = options[which]
                val value = selected.dueDate
                // A due date of 0 in an option means no due date, and -1 opens the custom interval
                // screen. The custom choice stores nothing here; values come back through the
                // customDueDate observer.
                if (value == 0L) {
                    Log.d(TAG, "showTimeIntervalDialog: NO_DUE_DATE clicked")
                    viewModel.actionData.dueDate = 0L
                    viewModel.actionData.dueDateType = 0
                } else if (value == -1L) {
                    Log.d(TAG, "showTimeIntervalDialog: CUSTOM clicked")
                    showCustomDueDateFragment()
                } else {
                    viewModel.actionData.dueDate = selected.dueDate
                    viewModel.actionData.dueDateType = selected.dueInTimeframe
                }
                updateTimeIntervalText()
                dialog.dismiss()
            }
            .show()
    }

    private fun showCustomDueDateFragment() {
        parentFragmentManager.beginTransaction()
            .add(R.id.fragment_container, CustomDueDateFragment.createInstance(viewModel), "fragment_custom_due_date")
            .addToBackStack(null)
            .commit()
    }

    /**
     * A due date of 0 shows the no-due-date text and hides the weekends box. Otherwise the
     * remaining time is formatted from the due date and its type, and the box shows only for day
     * or week intervals.
     */
    open fun updateTimeIntervalText() {
        val mtm = viewModel.actionData.dueDate
        Log.d(TAG, "updateTimeInterval: daysInMillis=$mtm")

        if (mtm == 0L) {
            this.dueDateEditText.setText(R.string.no_due_date)
            excludeWeekendsCheckBox.visibility = View.GONE
        } else {
            val text = DueDateFormatter.formatRemainingTime(
                this.context, R.string.custom_due_in,
                mtm, viewModel.actionData.dueDateType, false
            )
            this.dueDateEditText.setText(text)
            val mtm2 = DueDateInterval(mtm, viewModel.actionData.dueDateType)
            excludeWeekendsCheckBox.visibility = if (mtm2.isWeeks() || mtm2.isDays())
                View.VISIBLE
            else
                View.GONE
        }
    }

    protected fun showUploadingAlert() {
        val builder = MaterialAlertDialogBuilder(requireActivity())
        builder.setTitle(R.string.attachments_uploading)
        builder.setMessage(R.string.wait_for_your_attachments_to_finish_uploading)
        builder.setNegativeButton(R.string.Dismiss, null)
        builder.show()
    }

    private fun openContentLibrary() {
        val args = Bundle()
        args.putString("binder_id", viewModel.binder?.objectId)
        args.putString(ARGS_REQ_FROM, getRequestFrom())
        args.putBoolean("arg_enable_esign_in_content_library", false)
        args.putBoolean("arg_is_support_transaction", false)
        args.putBoolean("arg_enable_todo_in_content_library", false)
        UIUtils.startFragment(
            requireContext(),
            MXStackActivity::class.java,
            ContentLibraryFragment::class.java.name,
            args,
            ContentLibraryFragment::class.java.name
        )
    }

    private fun onLocalStorageReady(permissionStatus: Int) {
        if (activity == null) {
            Log.w(TAG, "openLocalStorage: original fragment is destroyed!!")
            return
        }
        pickFileLauncher.launch(arrayOf("*/*"))
    }

    /**
     * Carries the UserBinderVO and BinderFolderVO parcelables over from this fragment's arguments.
     * On SDK 33 and later the typed getParcelable overload is used. requireArguments throws if the
     * fragment was created without arguments.
     */
    private fun openPrinoRio() {
        val args = Bundle()
        args.putString("sourceBoardId", viewModel.binder?.objectId)
        args.putBoolean("show_files", true)
        args.putBoolean("show_create_binder", false)
        args.putBoolean("show_current_binder", true)
        Log.d(TAG, "addFromConversation: enableBlackList=$isPageTypeBlackListEnabled")
        if (isPageTypeBlackListEnabled) {
            val pageTypeBlackList = ArrayList<Int?>()
            pageTypeBlackList.add(0)
            pageTypeBlackList.add(20)
            args.putIntegerArrayList("page_type_black_list", pageTypeBlackList)
        }

        args.putInt("action_id", 216)

        val arguments = requireArguments()
        val userBinder: Parcelable? = if (Build.VERSION.SDK_INT >= 33) {
            arguments.getParcelable("UserBinderVO", Parcelable::class.java)
        } else {
            arguments.getParcelable<Parcelable>("UserBinderVO")
        }
        args.putParcelable("UserBinderVO", userBinder)
        val binderFolder: Parcelable? = if (Build.VERSION.SDK_INT >= 33) {
            arguments.getParcelable("BinderFolderVO", Parcelable::class.java)
        } else {
            arguments.getParcelable<Parcelable>("BinderFolderVO")
        }
        args.putParcelable("BinderFolderVO", binderFolder)

        UIUtils.startFragment(
            requireContext(), MXStackActivity::class.java,
            PrinoRioFragment::class.java.name,
            args, "select_binder_fragment"
        )
    }

    /**
     * Item 500 from the file selector arrives here with the selector's extra bundle, which is
     * passed unchanged to the integration screen.
     */
    private fun openMXStackWith(args: Bundle?) {
        UIUtils.startFragment(
            requireContext(), StackActivities.getActivityClass(8) as Class<out MXStackActivity>,
            IntegrationFragment::class.java.name,
            args
        )
    }

    private fun onWebsiteConfirmed(editText: TextInputEditText, dialog: DialogInterface?, which: Int) {
        var url = editText.text.toString().trim()
        Log.d(TAG, "addWebsite: url=$url")
        if (!url.isEmpty()) {
            if (!url.lowercase(Locale.getDefault()).startsWith("http")) {
                url = "https://$url"
            }
            if (!UrlValidator.isValid(url)) {
                showInvalidUrlDialog(editText.text.toString())
                return
            }
            viewModel.addWebsite(url)
        }
    }

    private fun onWebsiteCancelled(dialog: DialogInterface?, which: Int) {

    }

    private fun onWebsiteDialogDismissed(editText: TextInputEditText, dialog: DialogInterface?) {
        UIUtils.hideKeyboardFromView(
            this.requireContext(), editText
        )
    }

    /**
     * Retry reopens the website dialog with the text the user first typed, so it can be corrected.
     */
    private fun showInvalidUrlDialog(originalUrl: String) {
        val builder = MaterialAlertDialogBuilder(requireContext())
        builder.setTitle(R.string.invalid_website_url).setMessage(R.string.url_entered_not_valid)
        builder.setNegativeButton(R.string.Dismiss, null)
            .setPositiveButton(R.string.Retry) { dialog: DialogInterface?, which: Int ->
                showWebsiteDialog(
                    originalUrl
                )
            }
            .show()
    }

    /**
     * A count of 1 uses the singular message and a larger count the formatted plural. A count of 0
     * or less shows the title with no message.
     */
    protected fun showFileLimitAlert(unattachedFilesCount: Int) {
        Log.d(TAG, "showFileLimitReachedAlert: unattachedFilesCount=$unattachedFilesCount")
        val builder = MaterialAlertDialogBuilder(requireContext())
        builder.setTitle(R.string.attachment_limit_reached)
        if (unattachedFilesCount == 1) {
            builder.setMessage(R.string.one_file_was_not_attached)
        } else if (unattachedFilesCount > 1) {
            builder.setMessage(getString(R.string.files_were_not_attached, unattachedFilesCount))
        }
        builder.setNegativeButton(R.string.Dismiss, null)
        builder.show()
    }

    /**
     * The message is formatted with the value 50 for both of its placeholders.
     */
    protected fun showMaxFilesLimitAlert() {
        Log.d(TAG, "showMaxFilesLimitAlert: ")
        val maxFilesCount = 50
        val builder = MaterialAlertDialogBuilder(requireContext())
        builder.setTitle(R.string.attachment_limit_reached)
        builder.setMessage(
            getString(
                R.string.already_attached_the_maximum_number_of_files,
                maxFilesCount,
                maxFilesCount
            )
        )
        builder.setNegativeButton(R.string.Dismiss, null)
        builder.show()
    }

    protected fun showLargeFileAlert() {
        Log.d(TAG, "showLargeFileAlert: ")
    }

    protected fun hideLargeFileAlert() {
        Log.d(TAG, "hideLargeFileAlert: ")
    }

    /**
     * The size in the message comes from the upload config's maxFileSize, formatted for display.
     */
    protected fun showContentLengthAlert() {
        Log.d(TAG, "showContentLengthAlert: ")
        val maxLen = FileHelper.formatSize(UploadConfig.getConfig().maxFileSize)
        MXAlertDialog.showAlert(
            context, getString(R.string.file_size_not_allowed, maxLen)
        ) {
        }
    }

    protected fun showContentTypeAlert() {
        Log.d(TAG, "showContentTypeAlert: ")
        MXAlertDialog.showAlert(context, getString(R.string.file_type_not_allowed)) {
        }
    }

    /**
     * The button shows only when all three conditions hold: show is true, attachments are allowed
     * and a file may be added.
     */
    override fun setAddFileButtonVisible(module: String?, show: Boolean) {
        Log.d(TAG, "showAddButton: show={}", show)
        this.addButtonVisible = show
        addFileButton.visibility = if (show && isAttachmentAllowed() && canAddFile())
            View.VISIBLE
        else
            View.GONE
    }

    /**
     * A selector already present in the child container, for example after recreation, is reused
     * and given this fragment as its listener again. Otherwise a new one is created with the
     * request source in its arguments.
     */
    protected fun createFileSelector() {
        Log.d(TAG, "createFileSelector: ")
        val fm: FragmentManager = this.childFragmentManager
        fileSelectorFragment = FragmentHelper.findFragmentById(
            fm, R.id.add_file_container
        ) as? FileSelectorFragment
        if (fileSelectorFragment == null) {
            val args = Bundle()
            args.putString(ARGS_REQ_FROM, getRequestFrom())

            fileSelectorFragment = FileSelectorFragment.newInstance(this, "", false, args)
            FragmentHelper.addFragmentWithBundle(
                childFragmentManager,
                fileSelectorFragment, null, R.id.add_file_container
            )
        } else {
            fileSelectorFragment!!.setListener(this)
        }
    }

    protected fun toggleFileSelector() {
        Log.d(TAG, "showOrHideFileSelector: ")
        if (this.addFileGroup.visibility == View.VISIBLE) {
            this.addFileGroup.visibility = View.GONE
        } else {
            this.addFileGroup.visibility = View.VISIBLE
        }
    }

    /**
     * Uses the same trimmed-title test as updateNextButtonState.
     */
    val isTitleEmpty: Boolean
        get() {
            val title = titleEditText?.text?.trim()
            return TextUtils.isEmpty(title)
        }

    /**
     * The attachment is looked up in the view model's fileMap by the id of the clicked file.
     */
    override fun onFileSelected(fileInfo: LocalFileInfo) {
        val file = viewModel.fileMap[fileInfo.id]
        FileAttachmentViewHolder.openAttachment(requireContext(), file)
    }

    /**
     * Every item except 500 toggles the selector first, which closes it before the chosen source
     * starts. Unknown ids only toggle the selector.
     */
    override fun onAddItemClick(sourceListener: View.OnClickListener?, itemId: Int, v: View?, extra: Bundle?) {
        Log.d(TAG, "onFileEntryClick: id=$itemId")
        if (itemId != 500) {
            toggleFileSelector()
        }
        when (itemId) {
            40 -> openLocalStorage()
            300 -> pickPhotos()
            310 -> pickVideos2()
            320 -> takePhoto()
            330 -> takeVideo()
            370 -> showWebsiteDialog(null)
            9 -> openPrinoRio()
            8 -> openContentLibrary()
            11 -> scanDoc2()
            500 -> openMXStackWith(extra)
        }
    }

    /**
     * Each source first asks for its permission by code and continues in the callback, which
     * receives the permission status.
     */
    private fun takePhoto() {
        Log.d(TAG, "takePhoto: ")
        basePermissionHelper.requestByCode(requireActivity(), 20170) { this.takePhoto2(it) }
    }

    private fun takePhoto2(permissionStatus: Int) {
        if (activity == null) {
            Log.w(TAG, "takePhoto: original fragment is destroyed!!")
            return
        }
        Log.d(TAG, "takePhoto()")
        MediaCaptureHelper.startCameraCapture(this, 3)
    }

    private fun takeVideo() {
        Log.d(TAG, "takeVideo: ")
        basePermissionHelper.requestByCode(requireActivity(), 20171) { this.startVideoCapture(it) }
    }

    private fun startVideoCapture(permissionStatus: Int) {
        if (activity == null) {
            Log.w(TAG, "takeVideo: original fragment is destroyed!!")
            return
        }
        Log.d(TAG, "takeVideo()")
        MediaCaptureHelper.startVideoCapture(this, 6)
    }

    private fun pickVideos2() {
        Log.d(TAG, "pickVideos: ")
        basePermissionHelper.requestByCode(requireActivity(), 20152) { this.onPickVideosReady(it) }
    }

    private fun onPickVideosReady(permissionStatus: Int) {
        if (activity == null) {
            Log.w(TAG, "pickVideos: original fragment is destroyed!!")
            return
        }
        Log.d(TAG, "pickVideos()")
        pickRequestCode = 5
        pickPhotoLauncher.launch(
            PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.VideoOnly)
        )
    }

    private fun pickPhotos() {
        Log.d(TAG, "pickPhotos: ")
        basePermissionHelper.requestByCode(requireActivity(), 20151) { this.onPickPhotosReady(it) }
    }

    /**
     * This path sets request code 12 and launches the picker with the image-only filter before the
     * result comes back through onActivityResult.
     */
    private fun onPickPhotosReady(permissionStatus: Int) {
        pickRequestCode = 12
        pickVideoLauncher.launch(
            PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)
        )
    }

    private fun openLocalStorage() {
        Log.d(TAG, "openLocalStorage: ")
        basePermissionHelper.requestByCode(requireActivity(), 20150) { this.onLocalStorageReady(it) }
    }

    private fun scanDoc2() {
        Log.d(TAG, "scanDoc()")
        basePermissionHelper.requestByCode(requireActivity(), 20290) { onScanDocReady(it) }
    }

    private fun onScanDocReady(permissionStatus: Int) {
        if (activity == null) {
            Log.w(TAG, "scanDoc: original fragment is destroyed!!")
            return
        }

        // The scan screen's result comes back through onActivityResult under
        // REQUEST_CODE_SCAN_DOC.
        val intent = Intent(requireActivity(), DocScanActivity::class.java)
        startActivityForResult(intent, REQUEST_CODE_SCAN_DOC)
    }

    private fun onWebsiteWindowCreated(editText: TextInputEditText) {
        UIUtils.showKeyboard(requireContext(), editText)
    }

    /**
     * A non-empty originalUrl pre-fills the field, as when retrying after an invalid URL.
     * Dismissing the dialog hides the keyboard.
     */
    private fun showWebsiteDialog(originalUrl: String?) {
        val builder = MaterialAlertDialogBuilder(requireContext())
        builder.setTitle(R.string.paste_website_url)
        val view = LayoutInflater.from(requireContext())
            .inflate(R.layout.dialog_website_url, null)

        val editText = view.findViewById<TextInputEditText>(R.id.et_website_url)
        if (!TextUtils.isEmpty(originalUrl)) {
            editText.setText(originalUrl)
        }
        builder.setView(view)
        builder.setPositiveButton(
            R.string.Add
        ) { dialog: DialogInterface, which: Int ->
            this.onWebsiteConfirmed(
                editText,
                dialog,
                which
            )
        }
        builder.setNegativeButton(
            android.R.string.cancel
        ) { dialog: DialogInterface, which: Int ->
            this.onWebsiteCancelled(
                dialog,
                which
            )
        }
        builder.setCancelable(true)
        builder.setOnDismissListener { dialog: DialogInterface ->
            this.onWebsiteDialogDismissed(
                editText,
                dialog
            )
        }
        builder.show()
        // The keyboard request is posted to run after show returns, so the dialog window exists
        // when the field asks for input. Looper.myLooper must be non-null, so this must be called
        // on a thread with a looper.
        val ui = Handler(Looper.myLooper()!!)
        ui.post { this.onWebsiteWindowCreated(editText) }
    }

    /**
     * Fields are saved before the upload check, so typed values are kept in actionData even when
     * pending uploads block moving on.
     */
    open fun onNextAction() {
        rootView?.clearFocus()
        AlertUtils.hideKeyboard(requireContext(), titleEditText)
        saveActionFields()
        if (this.viewModel.isUploading()) {
            this.showUploadingAlert()
        } else {
            handleNext()
        }
    }

    open fun saveActionFields() {
        viewModel.actionData.title = titleEditText?.text?.toString() ?: "null"
        viewModel.actionData.description = descriptionEditText?.text?.toString() ?: "null"
        // When the due date type is 10, exclude weekends is stored as false whatever the box
        // shows.
        viewModel.actionData.excludeWeekends =
            if (viewModel.actionData.dueDateType == 10) false else excludeWeekendsCheckBox.isChecked
    }

    /**
     * In edit mode the preview is shown, after a FlowActionViewModel reloads its initial data.
     * When content is supported, not skipped and the view model is not a FlowActionViewModel,
     * content actions come first and then continue to navigateNext. In every other case
     * navigateNext runs at once.
     */
    fun handleNext() {
        if (viewModel.isEditMode()) {
            if (viewModel is FlowActionViewModel) {
                (viewModel as FlowActionViewModel).loadInitialData()
            }
            showPreview()
        } else if (viewModel.isContentSupported() && !viewModel.isContentSkipped() && viewModel !is FlowActionViewModel) {
            showContentActions()
        } else {
            navigateNext()
        }
    }

    private fun navigateNext() {
        // Types 40 and 80, and type 78 only with the matching provider string, go to the content
        // fragment. Every other type goes to the step fragment.
        if (viewModel.actionData.type == 40 || viewModel.actionData.type == 80 ||
            viewModel.actionData.type == 78 && "Jumio" == viewModel.actionData.provider) {
            showContentFragment()
        } else {
            showNextFragment()
        }
    }

    private fun showNextFragment() {
        parentFragmentManager.beginTransaction()
            .add(R.id.fragment_container, ActionStepFragment.newInstance(viewModel), ActionStepFragment.TAG)
            .addToBackStack(null).commit()
    }

    private fun showContentFragment() {
        parentFragmentManager.beginTransaction()
            .add(
                R.id.fragment_container, ContentFragment.newInstance(
                    viewModel
                ), ContentFragment.getFragmentTag()
            )
            .addToBackStack(null).commit()
    }

    private fun showContentActions() {
        parentFragmentManager.beginTransaction()
            .add(R.id.fragment_container, ContentFragment.newInstance(
                viewModel, true, object : ContentFragment.OnNextListener {
                    override fun onNext() {
                        navigateNext()
                    }
                }), ContentFragment.getFragmentTag())
            .addToBackStack(null).commit()
    }

    private fun showPreview() {
        parentFragmentManager.beginTransaction()
            .add(R.id.fragment_container, ActionPreviewFragment.newInstance(viewModel), "ActionPreviewFragment")
            .addToBackStack(null).commit()
    }

    /**
     * An empty string when the fragment has no arguments or the key is missing.
     */
    private val destBinderId: String
        get() {
            val args = arguments
            return args?.getString(ARGS_DEST_BINDER_ID, "") ?: ""
        }
}
