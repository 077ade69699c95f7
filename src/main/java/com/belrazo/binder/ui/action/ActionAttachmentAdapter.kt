/*
 * Shows the view model's attachments in a RecyclerView, leaving out files whose upload failed
 * unless showFailedFiles is set. An attachment counts as failed when uploadErrors holds an entry
 * for its uuid. The visible list is rebuilt from the view model on every count, view-type and bind
 * call, so positions stay consistent only while attachments and uploadErrors don't change between
 * those calls. Failed files get view type 20 and the upload-error layout; all others get type 10
 * and the regular layout.
 */
package com.belrazo.binder.ui.action

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import flow.Attachment
import com.belrazo.mepsdk.R
import com.belrazo.util.Log

class ActionAttachmentAdapter(
    private val context: Context,
    private val viewModel: ActionViewModel<*>,
    private val showRemove: Boolean = true,
    private val listener: FileActionListener? = null,
    private val showFailedFiles: Boolean = true
) : RecyclerView.Adapter<FileAttachmentViewHolder>() {

    /**
     * Files whose upload failed are left out unless showFailedFiles is set.
     */
    private fun getVisibleFiles(): List<Attachment> {
        // Rebuilt on each call rather than cached, so it always reflects the current attachments
        // and uploadErrors.
        return viewModel.attachments.filter { file ->
            showFailedFiles || viewModel.uploadErrors[file.uuid] == null
        }
    }

    override fun getItemCount(): Int {
        return getVisibleFiles().size
    }

    override fun getItemViewType(position: Int): Int {
        val file = getVisibleFiles()[position]
        // 20: file whose upload failed, 10: regular file
        return if (showFailedFiles && viewModel.uploadErrors[file.uuid] != null) {
            20
        } else {
            10
        }
    }

    override fun onBindViewHolder(holder: FileAttachmentViewHolder, position: Int) {
        holder.bind(getVisibleFiles()[position], showRemove)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FileAttachmentViewHolder {
        val view = when (viewType) {
            10 -> LayoutInflater.from(context)
                .inflate(R.layout.list_item_action_attachment, parent, false)
            20 -> LayoutInflater.from(context)
                .inflate(R.layout.list_item_action_attachment_upload_error, parent, false)
            else -> null
        }
        // Only 10 and 20 come from getItemViewType; any other type leaves view null, and the
        // non-null assertion would throw here.
        return FileAttachmentViewHolder(
            context,
            viewModel,
            view!!,
            listener
        )
    }

    init {
        Log.d("NewActionFragment", "showFailedFiles = $showFailedFiles")
    }
}

/** The name the new-action screen gives this adapter. */
typealias AttachmentsAdapter = ActionAttachmentAdapter
