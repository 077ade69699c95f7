/*
 * Lets the user pick one of their saved stamps, add a new one from the camera or the gallery, or
 * delete one, and returns the chosen stamp's resource path to the hosting activity. An
 * activity-scoped StampViewModel loads and removes stamps, and its LiveData states drive the
 * loading view, the retry dialogs and the adapter. Adding a stamp runs through a permission
 * request, then the camera or photo picker, then a crop, then bitmap decoding and rotation, then
 * makeBgTransparent. When transparentState succeeds, AddStampFragment is pushed. The adapter's
 * selectedStamp decides whether Apply is enabled, and the rotation field carries the image
 * orientation from the camera result to the crop result.
 */
package com.belrazo.binder.ui.pageview.sign.stamp

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.RadioButton
import androidx.activity.result.ActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.PopupMenu
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.google.android.material.button.MaterialButton
import com.google.android.material.card.MaterialCardView
import com.google.android.material.color.MaterialColors
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import org.greenrobot.eventbus.EventBus
import com.belrazo.binder.ui.util.AndroidUtils
import com.belrazo.mepsdk.R
import com.belrazo.util.Log
import com.soundcloud.android.crop.Crop
import app.core2.ApplicationDelegate
import app.events2.Payload
import app.image.CameraIntents
import app.image.ImePadding
import app.image.SnackbarUtils
import app.model.EntityBase
import app.model.Stamp
import app.mvp.MxFragment
import flow.Attachment
import java.io.File

class SelectStampFragment : MxFragment() {

    /**
     * Taken from the activity's ViewModelProvider, so it outlives this fragment's view and is the
     * same instance for any fragment of that activity that asks for it the same way.
     */
    private lateinit var viewModel: StampViewModel
    private lateinit var recyclerview: RecyclerView
    private lateinit var adapter: StampAdapter
    private lateinit var btnApply: MaterialButton
    /**
     * Orientation of the image being cropped. It is set from the camera file in onTakePhotoResult,
     * and is only re-read from the crop output on API 24 and above. A gallery pick resets it to 0.
     */
    private var rotation: Int = 0

    /**
     * All three launchers are registered in property initializers, so registration happens while
     * the fragment is constructed, before it starts, as registerForActivityResult requires.
     */
    private val takePhotoLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            onTakePhotoResult(result)
        }

    private val cropLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            onCropResult(result)
        }

    private val pickImageLauncher =
        registerForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
            onImagePicked(uri)
        }

    companion object {
        fun newInstance(): SelectStampFragment {
            // The arguments bundle is empty; the fragment reads no arguments.
            val args = Bundle()
            val fragment = SelectStampFragment()
            fragment.arguments = args
            return fragment
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Set here, before onViewCreated attaches its observers, so the lateinit is always
        // initialised by the time it is read.
        viewModel = ViewModelProvider(requireActivity()).get(StampViewModel::class.java)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.select_stamp_fragment_layout, container, false).also {
            // rootView belongs to MxFragment; it is assigned here so ImePadding in onViewCreated
            // can pad it.
            rootView = it
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        ImePadding.padBottomForIme(rootView)

        btnApply = view.findViewById(R.id.btn_apply)
        btnApply.setOnClickListener { onApplyClicked(it) }
        recyclerview = view.findViewById(R.id.rc_select_stamp)
        adapter = StampAdapter()
        recyclerview.adapter = adapter

        // Loading shows the floating view. Success hides it and pushes viewModel.stamps, not the
        // result's payload, into the adapter. Error shows a retry dialog that reloads the list,
        // and its second argument is true only when errorCode is 3000.
        viewModel.stampListState.observe(viewLifecycleOwner) { result ->
            when (result) {
                is Result.Loading -> {
                    ensureFloatView()
                }

                is Result.Success<*> -> {
                    hideFloatingView()
                    adapter.updateStamps(viewModel.stamps)
                }

                is Result.Error -> {
                    hideFloatingView()
                    AndroidUtils.showRetryDialog(
                        requireActivity(),
                        result.errorCode == 3000,
                        { _, _ -> viewModel.loadStamps() },
                        null
                    )
                }

                is Result.Idle -> {
                }
            }
        }

        // A successful delete only hides the loading view and leaves the adapter untouched here.
        // Retry calls removeStamp again with the stamp carried in the error, and does nothing if
        // that stamp is null.
        viewModel.deleteState.observe(viewLifecycleOwner) { result ->
            when (result) {
                is Result.Loading -> {
                    ensureFloatView()
                }

                is Result.Success<*> -> {
                    hideFloatingView()
                }

                is Result.Error -> {
                    hideFloatingView()
                    AndroidUtils.showRetryDialog(
                        requireActivity(),
                        result.errorCode == 3000,
                        { _, _ ->
                            result.stamp?.let { stamp ->
                                viewModel.removeStamp(stamp)
                            }
                        },
                        null
                    )
                }

                is Result.Idle -> {
                }
            }
        }

        // Only Success matters: AddStampFragment is added over fragment_container with a
        // back-stack entry, so Back returns to this list.
        viewModel.transparentState.observe(viewLifecycleOwner) { result ->
            if (result is Result.Success<*>) {
                parentFragmentManager.beginTransaction().add(
                    R.id.fragment_container,
                    AddStampFragment.newInstance(),
                    "add_new_stamp_tag"
                ).addToBackStack(null).commit()
            }
        }

        // Runs on every view creation, so the list is fetched again when the view is rebuilt.
        viewModel.loadStamps()
    }

    /**
     * Inner class, so it can reach the view model, the context and updateApplyButton of the
     * fragment.
     */
    inner class StampAdapter : RecyclerView.Adapter<StampAdapter.StampViewHolder>() {

        private val stamps = ArrayList<Stamp>()
        var selectedStamp: Stamp? = null

        /**
         * Position 0 is always the add tile and stamps are shifted by one. For example, 3 stamps
         * give 4 items, and position 2 shows stamps[1].
         */
        override fun getItemCount(): Int = stamps.size + 1

        override fun getItemViewType(position: Int): Int {
            return if (position == 0) 0 else 1
        }

        override fun onBindViewHolder(holder: StampViewHolder, position: Int) {
            if (position == 0) {
                // The add tile is never bound to a stamp; it only gets a click listener.
                holder.itemView.setOnClickListener { view ->
                    onAddButtonClick(holder, view)
                }
            } else {
                holder.bind(stamps[position - 1])
            }
        }

        override fun onCreateViewHolder(
            parent: ViewGroup,
            viewType: Int
        ): StampAdapter.StampViewHolder {
            val itemView = if (viewType == 0) {
                LayoutInflater.from(requireContext())
                    .inflate(R.layout.select_stamp_item_add, parent, false)
            } else {
                LayoutInflater.from(requireContext())
                    .inflate(R.layout.select_stamp_item_layout, parent, false)
            }
            return StampViewHolder(itemView)
        }

        private fun onAddButtonClick(holder: StampViewHolder, view: View) {
            // The limit checks the view model's list, not the adapter's copy. With 5 stamps
            // already saved, the dialog appears instead of the menu.
            if (viewModel.stamps.size >= 5) {
                showUnableToAddDialog()
            } else {
                // The popup is anchored on the holder's btn_add view, not on the clicked item, and
                // the !! requires the add layout to contain that id.
                showAddMenu(holder.addButton!!)
            }
        }

        private fun showAddMenu(view: View) {
            val popupMenu = PopupMenu(requireContext(), view)
            popupMenu.setOnMenuItemClickListener {
                return@setOnMenuItemClickListener onAddMenuItemClick(it)
            }
            popupMenu.inflate(R.menu.menu_add_stamp)
            popupMenu.setGravity(Gravity.CENTER)
            popupMenu.show()
        }

        private fun onAddMenuItemClick(item: MenuItem): Boolean {
            if (item.itemId == R.id.take_photo) {
                takePhoto()
            } else if (item.itemId == R.id.choose_from_library) {
                requestLibraryPermission()
            }
            // Every item counts as handled, including ids that match neither branch.
            return true
        }

        /**
         * The stamps are copied into the adapter's own list. The selection is kept only when a
         * stamp with the same id is still present and is cleared otherwise, and both paths redraw
         * everything and refresh Apply.
         */
        fun updateStamps(stamps: List<Stamp>) {
            this.stamps.clear()
            this.stamps.addAll(stamps)

            val selectedStampExists = stamps.any { it.id == selectedStamp?.id }
            if (selectedStampExists) {
                notifyDataSetChanged()
                updateApplyButton()
            } else {
                // adapter is the fragment's field, which holds this same adapter instance.
                adapter.selectedStamp = null
                notifyDataSetChanged()
                updateApplyButton()
            }
        }

        private fun showStampMenu(view: View, stamp: Stamp) {
            val popupMenu = PopupMenu(requireContext(), view)
            popupMenu.setOnMenuItemClickListener {
                if (it.itemId == R.id.delete_stamp) {
                    // The deletion outcome arrives later through deleteState, not through this
                    // menu.
                    viewModel.removeStamp(stamp)
                }
                return@setOnMenuItemClickListener true
            }
            popupMenu.inflate(R.menu.menu_remove_stamp)
            popupMenu.show()
        }

        /**
         * One holder class serves both layouts, so each view is nullable and stays null when its
         * id is absent from the inflated layout.
         */
        inner class StampViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            private val stampImage: AppCompatImageView? = itemView.findViewById(R.id.stamp_view)
            private val nameText: AppCompatTextView? = itemView.findViewById(R.id.tv_stamp_name)
            private val moreButton: MaterialButton? = itemView.findViewById(R.id.menu_more)
            private val selectedRadio: RadioButton? = itemView.findViewById(R.id.rb_selected)
            private val cardView: MaterialCardView? = itemView.findViewById(R.id.materialCardView)
            val addButton: MaterialButton? = itemView.findViewById(R.id.btn_add)
            /**
             * Records which stamp this recycled holder currently shows, so a late download
             * callback can tell whether the holder has since been reused.
             */
            private var boundStamp: Stamp? = null

            fun bind(stamp: Stamp) {
                boundStamp = stamp
                stampImage?.let { imageView ->
                    val fragment = this@SelectStampFragment
                    imageView.setLayerType(View.LAYER_TYPE_SOFTWARE, null)
                    
                    // 检查印章是否已经下载
                    val resourcePath = stamp.getResourcePath()
                    // When a path exists the image loads at once. Glide.with(fragment) is only
                    // called while the fragment is added and not being removed.
                    if (!resourcePath.isNullOrEmpty()) {
                        // 如果已经下载，直接显示
                        if (fragment.isAdded && !fragment.isRemoving) {
                            Glide.with(fragment).load(resourcePath).into(imageView)
                        }
                    } else {
                        // 如果还未下载，触发下载并显示
                        stamp.downloadResource(object : EntityBase.OnDownloadListener {
                            override fun onProgress(requestId: String?, progress: Long, offset: Long) {}
                            // The path is read again from the stamp instead of using the callback
                            // argument. The identity check skips the load when this holder was
                            // rebound to another stamp during the download.
                            override fun onComplete(requestId: String?, path: String?) {
                                val updatedResourcePath = stamp.getResourcePath()
                                if (updatedResourcePath != null && boundStamp === stamp) {
                                    if (fragment.isAdded && !fragment.isRemoving) {
                                        Glide.with(fragment).load(updatedResourcePath).into(imageView)
                                    }
                                }
                            }
                            // A failed download is only logged, and the image view keeps whatever
                            // it showed before.
                            override fun onError(requestId: String?, errorCode: Int, errorMessage: String?) {
                                Log.e("SelectStampFragment", "Download resource failed: $errorMessage")
                            }
                        })
                    }
                }
                nameText?.text = stamp.name
                moreButton?.setOnClickListener { view ->
                    this@StampAdapter.showStampMenu(view, stamp)
                }

                // Selection is compared with ==, which means Stamp's equals.
                val isSelected = stamp == selectedStamp
                selectedRadio?.isChecked = isSelected
                cardView?.strokeColor = if (isSelected) {
                    MaterialColors.getColor(itemView, R.attr.colorPrimary)
                } else {
                    MaterialColors.getColor(itemView, R.attr.colorOutlineVariant)
                }

                // Tapping a row selects it and redraws every row, which clears the radio and the
                // highlighted stroke on the previous selection.
                itemView.setOnClickListener {
                    selectedStamp = stamp
                    notifyDataSetChanged()
                    updateApplyButton()
                }
            }
        }
    }

    private fun updateApplyButton() {
        btnApply.isEnabled = adapter.selectedStamp != null
    }

    /**
     * Does nothing without a selection. Otherwise it returns RESULT_OK with the stamp's resource
     * path under "extra_arg_stamp_path" and finishes the activity.
     */
    private fun onApplyClicked(view: View) {
        val selectedStamp = adapter.selectedStamp
        if (selectedStamp != null) {
            val result = Intent()
            result.putExtra("extra_arg_stamp_path", selectedStamp.getResourcePath())
            activity?.setResult(Activity.RESULT_OK, result)
            activity?.finish()
        }
    }

    private fun takePhoto() {
        Log.d("SelectStampFragment", "clickOnTakePhoto()")
        // Uses request code 20170, and the callback opens the camera, whose result lands in
        // onTakePhotoResult.
        activity?.let { activity ->
            permissionHelper.requestByCode(
                activity,
                20170
            ) { resultCode ->
                onCameraPermissionResult(resultCode)
            }
        }
    }

    private fun onCameraPermissionResult(resultCode: Int) {
        takePhotoLauncher.launch(CameraIntents.createCameraIntent())
    }

    private fun requestLibraryPermission() {
        // Uses request code 20151, and the callback opens the image-only photo picker, whose
        // result lands in onImagePicked.
        permissionHelper.requestByCode(
            requireActivity(),
            20151
        ) { resultCode ->
            onLibraryPermissionResult(resultCode)
        }
    }

    private fun onLibraryPermissionResult(resultCode: Int) {
        pickImageLauncher.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
    }

    private fun onTakePhotoResult(result: ActivityResult?) {
        if (result?.resultCode == Activity.RESULT_OK) {
            // Expects the camera to have written taken_picture.jpg into the log directory; if that
            // file is missing, nothing happens. Its orientation is read before cropping and kept
            // in rotation.
            val imageFile = File(ApplicationDelegate.getLogDirectory(), "taken_picture.jpg")
            if (imageFile.exists()) {
                rotation = AndroidUtils.readImageOrientation(imageFile.absolutePath)
                val uri = Uri.fromFile(File(imageFile.absolutePath))
                cropLauncher.launch(CameraIntents.createCropIntent(activity, this, uri))
            }
        }
    }

    private fun onImagePicked(uri: Uri?) {
        // The picker returns null when the user cancels.
        uri ?: return

        val attachment = Attachment.fromUri(activity, uri)
        val attachmentName = attachment.getName()

        Log.d(
            "SelectStampFragment",
            "onActivityResult(), pick \"{}\"",
            attachmentName
        )

        // Accepts only names ending in "jpg", "jpeg" or "png", in any case. Any other name, or a null
        // name, shows a "not supported" snackbar.
        if (attachmentName != null && (attachmentName.endsWith("jpg", ignoreCase = true) ||
                    attachmentName.endsWith("jpeg", ignoreCase = true) ||
                    attachmentName.endsWith("png", ignoreCase = true))
        ) {
            // Clears any orientation left from an earlier camera shot, so it is not applied to a
            // gallery image.
            rotation = 0
            val intent = CameraIntents.createCropIntent(
                getActivity(),
                this,
                attachment.getUri()
            )

            cropLauncher.launch(intent)
        } else {
            SnackbarUtils.showFromResource(
                requireActivity().window.decorView,
                R.string.file_not_support,
                -1
            )
        }
    }

    private fun onCropResult(result: ActivityResult?) {
        // Posts a Payload with code 213 for every crop result, including a cancelled one, before
        // resultCode is checked.
        EventBus.getDefault().post(
            Payload(
                this@SelectStampFragment,
                213
            )
        )
        if (result?.resultCode == Activity.RESULT_OK) {
            try {
                // get the rotation angle
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    // On API 24 and above, the crop output's own orientation replaces the stored
                    // value; below that, the value stored earlier is used.
                    rotation =
                        AndroidUtils.readImageOrientationFromUri(context, Crop.getOutput(result.data))
                }

                // Decodes the cropped image from the crop output URI through the content resolver.
                var bitmap: Bitmap = MediaStore.Images.Media.getBitmap(
                    this.requireActivity().contentResolver, Crop.getOutput(
                        result.data
                    )
                )

                // rotate the cropped image
                if (rotation != 0) {
                    bitmap = AndroidUtils.rotateBitmap(rotation, bitmap)
                }

                // The view model processes the bitmap, and its transparentState success then opens
                // AddStampFragment.
                viewModel.makeBgTransparent(bitmap)
            } catch (e: Exception) {
                // Any failure while reading, decoding or rotating only prints the stack trace; the
                // user sees nothing and no transparency step runs.
                e.printStackTrace()
            }
        }
    }

    private fun showUnableToAddDialog() {
        MaterialAlertDialogBuilder(requireContext()).run {
            setTitle(R.string.Unable_to_add)
            // The 5 passed as the format argument matches the limit checked in onAddButtonClick.
            setMessage(getString(R.string.unable_to_add_stamp_message, 5))
            setNegativeButton(R.string.Dismiss, null)
            show()
        }
    }
}
