/*
 * Shows a list of attachments in a RecyclerView, one inflated row per attachment with its name and
 * a delete icon. Callers add items with addAttachment or addAttachments, and each change, like
 * each setDeleteEnabled call, triggers notifyDataSetChanged so every row rebinds. Binding picks
 * the delete icon's click action from deleteEnabled, so a row removes its own attachment only
 * while deletion is enabled.
 */
package app.branevia

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.belrazo.mepsdk.R
import flow.Attachment

class AttachmentAdapter : RecyclerView.Adapter<AttachmentAdapter.AttachmentViewHolder>() {
    private val attachments = mutableListOf<Attachment>()
    private var deleteEnabled = true

    /**
     * Returns the backing list itself, so changes made through it skip notifyDataSetChanged and
     * the rows are not refreshed.
     */
    fun getAttachments() = attachments

    private fun removeAttachment(fileInfo: Attachment, v: View) {
        attachments.remove(fileInfo)
        notifyDataSetChanged()
    }

    private fun ignoreClick(v: View) {

    }

    override fun getItemCount() = attachments.size

    fun addAttachment(fileInfo: Attachment) {
        attachments.add(fileInfo)
        notifyDataSetChanged()
    }

    fun addAttachments(attachmentInfos: List<Attachment>?) {
        attachments.addAll(attachmentInfos!!)
        notifyDataSetChanged()
    }

    override fun onBindViewHolder(viewHolder: AttachmentViewHolder, position: Int) {
        val fileInfo = attachments[position]
        viewHolder.nameView.setText(fileInfo.name)
        if (deleteEnabled) {
            viewHolder.deleteButton.setOnClickListener { v -> removeAttachment(fileInfo, v) }
        } else {
            // The listener is replaced rather than left alone because a recycled holder may still
            // carry a remove listener from an earlier bind.
            viewHolder.deleteButton.setOnClickListener { v -> ignoreClick(v) }
        }
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): AttachmentViewHolder {
        val view = LayoutInflater.from(viewGroup.context)
            .inflate(R.layout.leave_message_item_attachment, viewGroup, false)
        val holder = AttachmentViewHolder(view)
        return holder
    }

    fun setDeleteEnabled(deleteEnabled: Boolean) {
        this.deleteEnabled = deleteEnabled
        notifyDataSetChanged()
    }

    class AttachmentViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * The row layout must hold these ids with these view types, otherwise the cast throws when
         * the holder is built.
         */
        val nameView = itemView.findViewById<View>(R.id.attachment_name) as TextView
        val deleteButton = itemView.findViewById<View>(R.id.iv_delete) as ImageView
    }
}
