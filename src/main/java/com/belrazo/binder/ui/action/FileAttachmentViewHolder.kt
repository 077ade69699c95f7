/*
 * Binds one attachment row in a RecyclerView, either as a finished upload or as a pending or
 * failed one. bind() stores the Attachment in the tags of the row and its buttons. It then looks
 * up the attachment's key first in the view model's uploaded files and then in its upload errors.
 * An uploaded File2 gets its name, subtitle and thumbnail from the companion helpers. A failure
 * turns its code into a subtitle and a choice of remove buttons. The click handlers read the
 * Attachment back from the clicked view's tag, so bind() must run before any click.
 */
package com.belrazo.binder.ui.action

import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.core2.ApplicationDelegate
import app.files.FileListAdapter
import app.image.FileListUtils
import app.image.FileUtils2
import app.image.PageHelper
import app.image.UserNames
import app.model.Board
import app.model.EntityBase
import app.model.File2
import app.model.SignatureFile
import app.util2.CoreFileUtils
import app.util2.UriFileUtils
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.belrazo.binder.ui.common.Navigator
import com.belrazo.binder.ui.util.AndroidUtils
import com.belrazo.mepsdk.R
import com.belrazo.util.Log
import flow.Attachment

class FileAttachmentViewHolder(private val context: Context, private val viewModel: BaseViewModel<*>,
                               itemView: View, private val listener: FileActionListener?) : RecyclerView.ViewHolder(itemView) {

    private val titleView: TextView
    private val subtitleView: TextView
    private val thumbnailView: ImageView
    private val fileTypeIcon: ImageView
    /**
     * These views are optional: each is looked up by id and every use goes through ?., so a layout
     * without one still binds.
     */
    private var progressBar: ProgressBar? = null
    private var removeIcon: ImageView? = null
    private var removeButton: Button? = null
    private var retryButton: Button? = null
    private var learnMoreButton: Button? = null
    private var secondaryRemoveButton: Button? = null

    init {
        titleView = itemView.findViewById(R.id.tv_title)
        subtitleView = itemView.findViewById(R.id.tv_subtitle)
        thumbnailView = itemView.findViewById(R.id.iv_thumbnail)
        fileTypeIcon = itemView.findViewById(R.id.iv_file_type)
        // This icon is hidden at construction, and nothing else in this class shows it.
        fileTypeIcon.visibility = View.GONE

        progressBar = itemView.findViewById(R.id.progressBar)

        removeIcon = itemView.findViewById(R.id.iv_remove)
        removeIcon?.setOnClickListener { this.onRemoveIconClick(it) }

        removeButton = itemView.findViewById(R.id.btn_remove)
        removeButton?.setOnClickListener { this.onRemoveButtonClick(it) }

        retryButton = itemView.findViewById(R.id.btn_retry)
        // A click on the row is forwarded only when bind() has put an Attachment in the row's tag;
        // otherwise it is ignored.
        itemView.setOnClickListener { this.onItemClick(it) }

        learnMoreButton = itemView.findViewById(R.id.btn_learn_more)
        secondaryRemoveButton = itemView.findViewById(R.id.btn_remove2)
        learnMoreButton?.setOnClickListener { this.onLearnMoreClick(it) }
        secondaryRemoveButton?.setOnClickListener { this.onSecondaryRemoveClick(it) }
    }

    private fun onRemoveIconClick(view: View) {
        // Relies on bind() having stored the Attachment in this view's tag; the cast fails on a
        // view that was never bound.
        val fileInfo = view.tag as Attachment
        viewModel.removeAttachment(fileInfo) //Remove file
    }

    private fun onRemoveButtonClick(view: View) {
        val fileInfo = view.tag as Attachment
        viewModel.removeAttachment(fileInfo)
    }

    private fun onItemClick(view: View) {
        if (view.tag is Attachment) {
            listener?.onFileSelected(view.tag as Attachment)
        }
    }

    private fun onLearnMoreClick(view: View) {
        AndroidUtils.showUnsupportedFileFormatDialog(context)
    }

    private fun onSecondaryRemoveClick(view: View) {
        val fileInfo = view.tag as Attachment
        viewModel.removeAttachment(fileInfo)

    }

    fun bind(fileInfo: Attachment, showRemove: Boolean) {
        // The tags are set first so each click handler can get this attachment back from whichever
        // view was tapped.
        itemView.tag = fileInfo
        removeIcon?.tag = fileInfo
        removeButton?.tag = fileInfo
        retryButton?.tag = fileInfo
        secondaryRemoveButton?.tag = fileInfo

        titleView.text = fileInfo.name
        subtitleView.visibility = View.VISIBLE
        // A hit here means the upload finished. A missing key gives null, which sends the row to
        // the pending or failed branch.
        val file2 = viewModel.getUploadedFiles().get(fileInfo.key) as File2?
        if (file2 != null) {
            titleView.text = getFileName(context, file2)
            val subtitle = getFileSubtitle(context, file2)
            if (subtitle.isNotEmpty()) {
                if (viewModel.isSendingInvite) {
                    // While an invite is being sent, the subtitle also names the uploader (team or
                    // user), joined to the size or type text by a separator character.
                    subtitleView.text = String.format("%s\u30fb%s", subtitle, context.getString(R.string.Uploaded_by_, UserNames.getTeamOrUserName(file2.getCreator())))
                } else {
                    subtitleView.text = subtitle
                }
                subtitleView.visibility = View.VISIBLE
            } else {
                // INVISIBLE, unlike GONE, keeps the subtitle's space, so the row's layout does not
                // shift.
                subtitleView.visibility = View.INVISIBLE
            }
            progressBar?.visibility = View.GONE
            removeIcon?.visibility = if (showRemove) View.VISIBLE else View.GONE
            // Removing is possible only with auto-save on; otherwise the icon is disabled and
            // drawn at alpha 127 of 255.
            removeIcon?.isEnabled = viewModel.isAutoSave
            removeIcon?.imageAlpha = if (viewModel.isAutoSave) 255 else 127//50%
            bindThumbnail(file2, thumbnailView)
        } else {
            val failure = viewModel.getUploadErrors().get(fileInfo.key) as ActionResult?
            if (failure != null) {
                learnMoreButton?.visibility = View.GONE
                secondaryRemoveButton?.visibility = View.GONE
                // The default for failures is the primary Remove button; some codes below swap in
                // the secondary one instead.
                removeButton?.visibility = View.VISIBLE
                when  {

                    failure.code == 160 -> {
                        //File size exceeds xx MB limit.
                        subtitleView.text = context.getString(R.string.file_size_limit_reached, FileUtils2.formatSize(viewModel.maxFileSize))
                        if (viewModel.isAttachable) { //Shows additional [Remove] button
                            secondaryRemoveButton?.visibility = View.VISIBLE
                            removeButton?.visibility = View.GONE
                        }
                    }

                    failure.code == 2040 -> {
                        subtitleView.setText(R.string.malware_detected_in_file)
                    }

                    failure.code == 2050 -> {
                        subtitleView.setText(R.string.File_type_not_supported)
                        // Learn More appears only when uploading is enabled, and the secondary
                        // Remove always replaces the primary one for this code.
                        learnMoreButton?.visibility = if (viewModel.isUploadEnabled) View.VISIBLE else View.GONE
                        secondaryRemoveButton?.visibility = View.VISIBLE
                        removeButton?.visibility = View.GONE
                    }

                    failure.code == 3010 -> {
                        //Message is "x;size": x is shown as is, size is formatted as y
                        var size = 0L
                        var x = ""
                        var y = ""
                        // For example, ".pdf;10485760" splits into ".pdf" and "10485760": x
                        // becomes "pdf", size becomes 10485760, and y is that size formatted.
                        // Without a ';', or when the number fails to parse, size stays 0 and 0 is
                        // formatted.
                        val values = failure.message.split(";")
                        if (values.size > 1) {
                            x = values[0].trim().toString()
                            try {
                                size = values[1].trim().toString().toLong() //extract the maxFileSize
                            } catch (ee: NumberFormatException) {
                                Log.e(TAG, "Parse file size failed for ${ee.message}")
                            }

                        }
                        y = FileUtils2.formatSize(size)
                        if (x.startsWith(".", false)) {
                            // replace removes every '.' in x, not only the leading one.
                            x = x.replace(".", "", false)
                        }
                        subtitleView.text = context.getString(R.string.Maximum_x_size_exceeded_y, x, y)
                    }
                    else -> {
                        subtitleView.setText(R.string.upload_failed)
                    }
                }
            } else if (fileInfo.isUrl) {//Url
                subtitleView.text = fileInfo.uri.toString()
            } else  if (fileInfo.size != 0L) {
                subtitleView.text = FileUtils2.formatSize(fileInfo.size)
            } else {
                subtitleView.visibility = View.INVISIBLE
            }
            // Any row not yet uploaded, failed or not, keeps the progress bar visible and the
            // remove icon hidden.
            progressBar?.visibility = View.VISIBLE
            removeIcon?.visibility = View.GONE


            if (fileInfo.isUrl) { //Url
                Glide.with(ApplicationDelegate.getContext()).load(R.drawable.ic_web_link).into(thumbnailView)
            } else {
                // Falls back to the generic icon when there is no uri; otherwise the icon comes
                // from the uri's MIME extension.
                var iconRes = R.drawable.ic_file_generic
                if (fileInfo.uri != null) {
                    val mime = UriFileUtils.getMimeExtension(context, fileInfo.uri)
                    iconRes = FileListUtils.getFileTypeIcon(mime)
                }
                Glide.with(ApplicationDelegate.getContext()).load(iconRes)
                        .transform(RoundedCorners(ApplicationDelegate.getDimensionPixelSize2(R.dimen.dimen_6)))
                        .into(thumbnailView)

            }
        }
    }

    companion object {
        private const val TAG = "NewActionFragment"

        /**
         * Returns "" when the size is not positive or the file has no resource; signature files
         * read their own size field instead.
         */
        private fun getFileSizeText(file: File2): String {
            if (file is SignatureFile) {//Signature file
                var fileSizeText: String = ""
                if (file.getFileSize() > 0) {
                    fileSizeText =  FileUtils2.formatSize(file.getFileSize())
                }
                return fileSizeText
            }
            val res = file.getResource()
            if (res != null) {
                if (res.contentLength <= 0) {
                    return ""
                }
                return FileUtils2.formatSize(res.contentLength)
            }
            return ""
        }

        /**
         * Signature files use their original name. A URL page with an empty file name shows the
         * URL's host instead, or "" when parsing finds no host.
         */
        fun getFileName(context: Context, file: File2): String {
            if (file is SignatureFile) {//Signature file
                return  file.originalName
            }

            val page = file.firstPage
            // 60: URL page
            if (page != null && page.pageType == 60 && TextUtils.isEmpty(file.name) && page.url != null ) { //Shows host name if file name is empty
                val uri = Uri.parse(page.url)
                return uri.host ?: ""
            }
            return file.name
        }

        fun getFileSubtitle(context: Context, file: File2): String {
            val page = file.firstPage
            if (page != null) {
                // Page types map to fixed labels, the URL itself, or the size text. A note with an
                // original resource shows its size instead of the Note label.
                when (page.pageType) {
                    0 -> { // whiteboard
                        return context.getString(R.string.Whiteboard)
                    }

                    90 -> { // location
                        return context.getString(R.string.Location)
                    }

                    60 -> { // URL
                        return  page.url
                    }

                    20 -> { // note
                        if (page.getOriginalResource() != null) {
                            return getFileSizeText(file)
                        } else {
                            return context.getString(R.string.Note)
                        }
                    }

                    else -> {
                        return getFileSizeText(file)
                    }


                }
            } else {
                return if (file.firstPage == null) getFileSizeText(file) else ""
            }
        }

         /**
          * Tags the ImageView with the file id, and checks that tag before every apply, so a row
          * recycled for another file is not overwritten by this file's result.
          */
         fun bindThumbnail(file: File2, thumbnailView: ImageView) {
            thumbnailView.tag = file.getId()

            val page = file.firstPage
            if (page == null) {
                if (file.getId() == thumbnailView.tag) {
                    applyThumbnail(thumbnailView, null, file)
                }
                return
            }

            // With no thumbnail path yet, ensureThumbnailPath fetches one asynchronously.
            // Completion and error both re-check the tag, then apply whatever page.thumbnailPath
            // holds by then.
            if (TextUtils.isEmpty(page.thumbnailPath)) {
                file.firstPage.ensureThumbnailPath(object : EntityBase.OnDownloadListener {
                    override fun onProgress(requestId: String, bytes: Long, totalBytes: Long) {}

                    override fun onComplete(requestId: String, result: String?) {
                        if (file.getId() == thumbnailView.tag) {
                            applyThumbnail(thumbnailView, page.thumbnailPath, file)
                        }
                    }

                    override fun onError(requestId: String, errorCode: Int, errorMessage: String) {
                        if (file.getId() == thumbnailView.tag) {
                            applyThumbnail(thumbnailView, page.thumbnailPath, file)
                        }
                    }
                })
            } else {
                if (file.getId() == thumbnailView.tag) {
                    applyThumbnail(thumbnailView, page.thumbnailPath, file)
                }
            }
        }

        /**
         * Sets a placeholder from the page or file type, then loads the thumbnail center-cropped
         * with rounded corners.
         */
        private fun applyThumbnail(thumbnailView: ImageView, thumbnailPath: String?, file: File2) {
            val options = RequestOptions().transform(
                    CenterCrop(),
                    RoundedCorners(ApplicationDelegate.getDimensionPixelSize2(R.dimen.dimen_6)))

            //Sets the image resource matching the page or file type
            val page = file.firstPage
            if (page != null && page.pageType == 60) {
                options.placeholder(R.drawable.ic_web_link)
            } else {
                options.placeholder(FileListUtils.getFileTypeIcon(CoreFileUtils.getFileExtension(file)))
            }

            val isWhiteBoard = page != null && page.pageType == 0
            // isForceDarkAllowed exists only from Android Q, so older versions skip this step.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                //Force dark is only allowed for whiteboard thumbnails
                thumbnailView.isForceDarkAllowed = isWhiteBoard
            }

            if (!isWhiteBoard) {
                Glide.with(ApplicationDelegate.getContext()).load(thumbnailPath).apply(options).into(thumbnailView)
            } else {
                // A whiteboard with no thumbnail path is drawn from its first page by PageHelper
                // instead.
                Glide.with(ApplicationDelegate.getContext()).load(if (TextUtils.isEmpty(thumbnailPath)) PageHelper.createPageDrawable(file.firstPage) else thumbnailPath)
                        .apply(options).into(thumbnailView)
            }
        }

        /**
         * Does nothing for null. Otherwise it builds a Board holding only the file's board id,
         * then opens the page view sorted by date ascending. The extras limit it to this one file,
         * in view-only mode, with no options menu.
         */
        fun openAttachment(context: Context, file: File2?) {
            if (file != null) {
                Log.d(TAG, "onAttachmentClick: ")

                val todo = Board()
                todo.setObjectId(file.getBoardId())
                val extras = Bundle()
                extras.putBoolean("extra_just_show_this_file", true)
                extras.putBoolean("extra_is_view_only", true) // Make the page view is in view only mode.
                extras.putBoolean("show_options_menu", false)
                Navigator.navigateToPageViewWithSort(
                        context, todo, file, FileListAdapter.SortField.DATE, FileListAdapter.SortOrder.ASC, true, extras)
            }
        }
    }

}
