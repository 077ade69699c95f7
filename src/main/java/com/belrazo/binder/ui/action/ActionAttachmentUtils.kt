/*
 * Adds a one-row preview of a binder reference's attachment to a LinearLayout. showAttachments
 * takes the reference's first file and its isDdr flag and passes them to addAttachmentView.
 * addAttachmentView fills the row's name, subtitle and thumbnail through FileAttachmentViewHolder
 * helpers. A click on the row goes to the listener's onItemAction. An entity that is not a
 * BinderFile still gets a row, but with blank text, no click handler and an error alert.
 */
@file:JvmName("ActionAttachmentUtils")

package com.belrazo.binder.ui.action

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import app.action.FlowItemViewHolder.Listener
import app.model.EntityBase
import app.model.File2 as BinderFile
import app.model.BinderReference
import com.belrazo.binder.ui.util.AndroidUtils
import com.belrazo.mepsdk.R
import com.belrazo.util.Log

fun showAttachments(
    entity: BinderReference,
    mContext: Context,
    mAttachmentListLayout: LinearLayout,
    mActionListener: Listener
) {
    val actionAttachments = entity.referenceFiles
    // A null or empty list gives null, and addAttachmentView then adds nothing.
    val actionAttachment: EntityBase? = if (actionAttachments.isNullOrEmpty()) {
        null
    } else {
        // only display one attachment if there're more
        actionAttachments[0]
    }

    addAttachmentView(
        actionAttachment,
        mContext,
        mAttachmentListLayout,
        mActionListener,
        entity.isDdr
    )
}

fun addAttachmentView(
    fileOrPage: EntityBase?,
    mContext: Context,
    mAttachmentListLayout: LinearLayout,
    mActionListener: Listener,
    isFromDDR: Boolean
) {
    // A null entity returns before anything is inflated, so the layout is left unchanged.
    fileOrPage ?: return
    val itemView =
        LayoutInflater.from(mContext).inflate(R.layout.mx_item_action_attachments, null)
    mAttachmentListLayout.addView(itemView)
    val name: TextView = itemView.findViewById(R.id.tv_name)
    val des: TextView = itemView.findViewById(R.id.tv_des)
    val thumbnail: ImageView = itemView.findViewById(R.id.iv_thumbnail)
    // The subtitle starts out visible and is switched to INVISIBLE, which keeps its space in the
    // row, when there is no subtitle or no file.
    des.visibility = View.VISIBLE
    val isBinderFile = fileOrPage is BinderFile
    if (isBinderFile) {
        val subTitle = FileAttachmentViewHolder.getFileSubtitle(mContext, fileOrPage as BinderFile)
        if (subTitle.isNotEmpty()) {
            des.text = subTitle
        } else {
            des.visibility = View.INVISIBLE
        }
        name.text = FileAttachmentViewHolder.getFileName(mContext, fileOrPage as BinderFile)
    } else {
        des.visibility = View.INVISIBLE
        name.text = ""
    }
    if (isBinderFile) {
        FileAttachmentViewHolder.bindThumbnail(fileOrPage as BinderFile, thumbnail)
        itemView.setOnClickListener { view ->
            onAttachmentClick(
                mActionListener,
                fileOrPage,
                isFromDDR,
                view
            )
        }
    } else {
        // The row has already been added at this point, so it stays on screen empty and can't be
        // clicked, and the user also sees an error alert.
        Log.w("ActionAttachmentUtils", "fileOrPage is not a BinderFile")
        AndroidUtils.showErrorAlert(mContext, null)
    }
}

private fun onAttachmentClick(
    mActionListener: Listener,
    fileOrPage: EntityBase,
    isFromDDR: Boolean, view: View
) {
    // Forwards the entity and its DDR flag; the third argument is always false here.
    mActionListener.onItemAction(fileOrPage, isFromDDR, false)
}
