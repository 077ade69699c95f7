/*
 * Shows a mixed list of folders (Board), files (File2, with SignatureFile drawn differently),
 * transactions, tasks and four marker PlainEntity rows that act as section headers or action
 * entries. The entries live in items, which outside code may change in place but not replace;
 * sortItems orders them. getItemViewType and onBindViewHolder find the markers by identity and
 * bind every other entry by its runtime type, sending taps and menu picks to Listener.
 * getEntityTimestamp feeds the time sorts and the date subtitles. File thumbnails may arrive
 * later, so the fileIcon tag holds the file id and a late callback draws only into a view still
 * showing that file.
 */
package app.contentlibrary

import app.core2.ApplicationDelegate
import app.image.BinderUtil
import app.image.DateFormatUtils
import app.image.FileListUtils
import app.image.PageHelper
import app.collab.MepCoreManager
import app.model.Board
import app.model.EntityBase
import app.model.File2
import app.model.PlainEntity
import app.model.SignatureFile
import app.model.Task2
import app.model.Transaction
import app.util2.CoreFileUtils
import android.content.Context
import android.graphics.Paint
import android.os.Build
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.PopupMenu
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import com.belrazo.mepsdk.R
import java.util.ArrayList
import java.util.Collections
import java.util.Comparator

/**
 * context is used only to look up the header titles. Every Listener call goes through ?., so with
 * a null listener taps do nothing. isClientResource only makes the subtitle view visible during
 * binding.
 */
class ContentLibraryAdapter(
    private var context: Context?,
    private var listener: Listener?,
    private var isClientResource: Boolean
) :
    RecyclerView.Adapter<ContentLibraryAdapter.ViewHolder>() {

    /**
     * Neither removeItems nor sortItems notifies the RecyclerView, so whoever calls them must
     * trigger the refresh.
     */
    var items: MutableList<EntityBase> = ArrayList()
        private set
    /**
     * Resulting order: gallery marker, new-action marker, folder marker, then every Board with the
     * newest updatedTime first, then the file marker, then everything else with the newest
     * getEntityTimestamp first. Example: Boards updated at 200 and 100 give 200 first. Boards with
     * equal updatedTime fall through to step 4, so if both are 0 their createdTime decides.
     */
    private val defaultComparator = Comparator<EntityBase> { u1, u2 ->
        // step 1: content gallery, new action and mockFolder firstly
        if (u1 == contentGalleryMarker && u2 != contentGalleryMarker) {
            -1
        } else if ((u1 != contentGalleryMarker) && (u2 == contentGalleryMarker)) {
            1
        } else if (u1 == newActionMarker && u2 != newActionMarker) {
            -1
        } else if ((u1 != newActionMarker) && (u2 == newActionMarker)) {
            1
        } else if (u1 == folderMarker && u2 != folderMarker) {
            -1
        } else if ((u1 != folderMarker) && (u2 == folderMarker)) {
            1
        }
        // step 2: channel secondly
        else if ((u1 is Board) && (u2 !is Board)) {
            -1
        } else if ((u1 !is Board) && (u2 is Board)) {
            1
        } else if (u1 is Board && u2 is Board && u1.updatedTime < u2.updatedTime) {
            1
        } else if (u1 is Board && u2 is Board && u1.updatedTime > u2.updatedTime) {
            -1
        }
        // step 3: mockFile before the remaining items
        else if (u1 == fileMarker && u2 != fileMarker) {
            -1
        } else if ((u1 != fileMarker) && (u2 == fileMarker)) {
            1
        }
        // step 4: most recently updated first
        else if (getEntityTimestamp(u1) < getEntityTimestamp(u2)) {
            1
        } else if (getEntityTimestamp(u1) > getEntityTimestamp(u2)) {
            -1
        } else {
            0
        }
    }
    /**
     * Only stored and read back here; binding does not consult it.
     */
    private var inSelectionMode = false

    /**
     * The markers are created per adapter instance, and binding and getItemViewType test them with
     * ===, so only these exact objects are treated as headers. The comparator lambda above refers
     * to them only when it is called, after construction, so declaring them later is harmless.
     */
    val folderMarker = PlainEntity("mockFolder_object_id", "mockFolder_item_id")
    val fileMarker = PlainEntity("mockFile_object_id", "mockFile_item_id")

    val contentGalleryMarker = PlainEntity("mockContentGallery_object_id", "mockContentGallery_item_id")
    val newActionMarker = PlainEntity("mockNewAction_object_id", "mockNewAction_item_id")

    interface Listener {
        fun onFolderClicked()
        fun onNewActionClicked()
        fun onContentClicked(binderObj: Board)
        fun onFileClicked(binderFile: File2)
        fun onTransactionClicked(binderTransaction: Transaction)

        fun onTodoClicked(binderTodo: Task2)
        fun onShareClicked(binderFile: File2)
        fun onUseClicked(binderFile: File2)
        // Lets the host fill the new-action row's icon and title; the adapter sets nothing else on
        // that row.
        fun bindActionViews(imageView: ImageView?, titleTv: TextView?)
    }

    /**
     * Each lookup may be null because four different layouts share this holder and not every
     * layout holds every view; every use goes through ?..
     */
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val folderIcon: ImageView? = itemView.findViewById(R.id.iv_folder_icon)
        val fileIcon: ImageView? = itemView.findViewById(R.id.iv_file_icon)
        val typeIcon: ImageView? = itemView.findViewById(R.id.overview_file_item_type)
        val arrowIcon: ImageView? = itemView.findViewById(R.id.iv_arrow)
        val titleView: TextView? = itemView.findViewById(R.id.tv_title)
        val subtitleView: TextView? = itemView.findViewById(R.id.tv_subtitle)
    }

    /**
     * VIEW_TYPE_NORMAL and any unknown type fall to the generic item layout.
     */
    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): ViewHolder {
        val view =
            when (viewType) {
                VIEW_TYPE_HEADER -> LayoutInflater.from(viewGroup.context)
                    .inflate(R.layout.content_library_item_layout_header, viewGroup, false)

                VIEW_TYPE_HEADER_CONTENT -> LayoutInflater.from(viewGroup.context)
                    .inflate(R.layout.content_library_item_layout_content_gallery, viewGroup, false)
                VIEW_TYPE_HEADER_NEW_ACTION -> LayoutInflater.from(viewGroup.context)
                    .inflate(R.layout.content_library_item_layout_new, viewGroup, false)

                else -> LayoutInflater.from(viewGroup.context)
                    .inflate(R.layout.content_library_item_layout, viewGroup, false)
            }
        return ViewHolder(view)
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
        val item = items[position]

        // The subtitle is only ever made visible here, never hidden.
        if (isClientResource) {
            viewHolder.subtitleView?.visibility = View.VISIBLE
        }

        // Holders are reused, so a long-click menu set for an earlier client-resource file must be
        // removed before this item is bound.
        viewHolder.itemView.setOnLongClickListener(null)
        if (item === folderMarker) {
            viewHolder.titleView?.text = context?.getString(R.string.Folders)
        } else if (item === fileMarker) {
            viewHolder.titleView?.text = context?.getString(R.string.Content)
        } else if (item === contentGalleryMarker) {
            // OR-ing the flag means that binding the same holder again leaves the paint unchanged.
            viewHolder.titleView?.apply {
                // Adds the underline flag and keeps any other flags that were set.
                paint?.let {
                    it.flags = it.flags or Paint.UNDERLINE_TEXT_FLAG
                }
            }
            viewHolder.itemView.setOnClickListener {
                listener?.onFolderClicked()
            }
        } else if (item === newActionMarker) {
            // bind views through listener simply
            listener?.bindActionViews(viewHolder.folderIcon, viewHolder.titleView)
            viewHolder.itemView.setOnClickListener {
                listener?.onNewActionClicked()
            }
        } else if (item is Board) {
            // Every visibility is set again on each branch because a recycled normal holder may
            // last have shown a different kind of entry.
            viewHolder.folderIcon?.visibility = View.VISIBLE
            viewHolder.folderIcon?.setImageResource(R.drawable.folder_content_library)
            viewHolder.fileIcon?.visibility = View.GONE
            viewHolder.typeIcon?.visibility = View.GONE
            viewHolder.titleView?.text = BinderUtil.getChannelDisplayName(item)
            viewHolder.subtitleView?.text =
                DateFormatUtils.formatFullDateAbbrev(item.updatedTime)
            viewHolder.arrowIcon?.visibility = View.VISIBLE
            viewHolder.itemView.setOnClickListener {
                listener?.onContentClicked(item)
            }
        } else if (item is File2) {
            // SignatureFile is tested before the general file path; its title is templateName when
            // that is non-empty, otherwise name.
            if (item is SignatureFile) {
                viewHolder.folderIcon?.setImageResource(R.drawable.ic_cl_esign)
                viewHolder.folderIcon?.visibility = View.VISIBLE
                viewHolder.fileIcon?.visibility = View.GONE
                viewHolder.typeIcon?.visibility = View.GONE
                viewHolder.subtitleView?.text =
                    DateFormatUtils.formatFullDateAbbrev(getEntityTimestamp(item))
                if (!item.templateName.isNullOrEmpty()) {
                    viewHolder.titleView?.text = item.templateName
                } else {
                    viewHolder.titleView?.text = item.name
                }
            } else {
                viewHolder.folderIcon?.visibility = View.GONE
                viewHolder.fileIcon?.visibility = View.VISIBLE
                viewHolder.typeIcon?.visibility = View.VISIBLE
                // Uses the same displayName-then-name rule as NameComparator, so a name sort
                // matches what is shown.
                viewHolder.titleView?.text =
                    if (item.isClientResource) {
                        if (item.displayName.isNotEmpty()) item.displayName else item.name
                    } else {
                        item.name
                    }
                viewHolder.subtitleView?.text =
                    DateFormatUtils.formatFullDateAbbrev(getEntityTimestamp(item))
                // Only regular files get a thumbnail and a type icon; signature files keep the
                // static e-sign icon.
                bindFileItem(viewHolder, item)
            }
            viewHolder.arrowIcon?.visibility = View.GONE
            viewHolder.itemView.setOnClickListener {
                listener?.onFileClicked(item)
            }
            // The long-click menu is attached only for client resources. The listener is
            // cleared at the start of each bind, so a reused holder does not keep it.
            if (item.isClientResource) {
                viewHolder.itemView.setOnLongClickListener {
                    showFileMenu(viewHolder.itemView, item)
                    true
                }
            }
        } else if (item is Transaction) {
            // Each listed type code picks its own icon. Code 78 uses the Jumio icon only when
            // subType is exactly "Jumio"; all other codes use the generic transaction icon.
            when (item.type) {
                10 -> {
                    viewHolder.folderIcon?.setImageResource(R.drawable.ic_cl_approval)
                }
                40 -> {
                    viewHolder.folderIcon?.setImageResource(R.drawable.ic_cl_meet_request)
                }
                30 -> {
                    viewHolder.folderIcon?.setImageResource(R.drawable.ic_cl_file_request)
                }
                70 -> {
                    viewHolder.folderIcon?.setImageResource(R.drawable.ic_cl_pdf_form)
                }
                20 -> {
                    viewHolder.folderIcon?.setImageResource(R.drawable.ic_cl_acknowledgement)
                }
                50 -> {
                    viewHolder.folderIcon?.setImageResource(R.drawable.ic_cl_form_request)
                }
                79 -> {
                    viewHolder.folderIcon?.setImageResource(R.drawable.ic_todo_template)
                }
                78 -> {
                    if (item.subType == "Jumio") {
                        viewHolder.folderIcon?.setImageResource(R.drawable.ic_cl_jumio)
                    } else {
                        viewHolder.folderIcon?.setImageResource(R.drawable.ic_cl_transaction)
                    }
                }
                else -> viewHolder.folderIcon?.setImageResource(R.drawable.ic_cl_transaction)
            }
            viewHolder.folderIcon?.visibility = View.VISIBLE
            viewHolder.fileIcon?.visibility = View.GONE
            viewHolder.typeIcon?.visibility = View.GONE
            viewHolder.subtitleView?.text =
                DateFormatUtils.formatFullDateAbbrev(getEntityTimestamp(item))
            // TextUtils.isEmpty treats null and "" alike, so either one falls back to title.
            var name = item.templateName
            if (TextUtils.isEmpty(name)) {
                name = item.title
            }
            viewHolder.titleView?.text = name
            viewHolder.arrowIcon?.visibility = View.GONE
            viewHolder.itemView.setOnClickListener {
                listener?.onTransactionClicked(item)
            }
        } else if (item is Task2) {
            viewHolder.folderIcon?.setImageResource(R.drawable.ic_todo_template)
            viewHolder.folderIcon?.visibility = View.VISIBLE
            viewHolder.fileIcon?.visibility = View.GONE
            viewHolder.typeIcon?.visibility = View.GONE
            viewHolder.subtitleView?.text =
                DateFormatUtils.formatFullDateAbbrev(getEntityTimestamp(item))
            // Tasks fall back to subTitle rather than title when templateName is null or empty.
            var name = item.templateName
            if (TextUtils.isEmpty(name)) {
                name = item.subTitle
            }
            viewHolder.titleView?.text = name
            viewHolder.arrowIcon?.visibility = View.GONE
            viewHolder.itemView.setOnClickListener {
                listener?.onTodoClicked(item)
            }
        }

    }


    /**
     * The icon is tagged with the file id first, so each later check can tell whether the holder
     * was rebound to another file in the meantime.
     */
    private fun bindFileItem(viewHolder: ViewHolder, file: File2) {
        viewHolder.fileIcon?.run {
            this.tag = file.id
        }
        val page = file.firstPage
        // With no first page, loadThumbnail gets a null path and falls back to the extension icon.
        if (page == null) {
            if (file.id == viewHolder.fileIcon?.tag) {
                viewHolder.fileIcon?.run {
                    loadThumbnail(this, null, file)
                }
            }
        } else {
            // The thumbnail path is missing, so a fetch is started; both callbacks re-read
            // page.thumbnailPath when they run instead of using the result string.
            if (TextUtils.isEmpty(page.thumbnailPath)) {
                file.firstPage.ensureThumbnailPath(object : EntityBase.OnDownloadListener {
                    override fun onProgress(requestId: String, bytes: Long, totalBytes: Long) {
                    }

                    override fun onComplete2(requestId: String, result: String) {
                        // If the holder now shows another file, its tag no longer equals this id
                        // and the late result is dropped, so it cannot overwrite the other file's
                        // image.
                        if (file.id == viewHolder.fileIcon?.tag) {
                            viewHolder.fileIcon?.run {
                                loadThumbnail(this, page.thumbnailPath, file)
                            }
                        }
                    }

                    override fun onError10(
                        requestId: String,
                        errorCode: Int,
                        errorMessage: String
                    ) {
                        // An error still loads the image; the path is probably still empty then,
                        // so loadThumbnail uses its fallback drawable.
                        if (file.id == viewHolder.fileIcon?.tag) {
                            viewHolder.fileIcon?.run {
                                loadThumbnail(this, page.thumbnailPath, file)
                            }
                        }
                    }
                })
            } else {
                if (file.id == viewHolder.fileIcon?.tag) {
                    viewHolder.fileIcon?.run {
                        loadThumbnail(this, page.thumbnailPath, file)
                    }
                }
            }
        }
        // The type badge is loaded for every regular file, whatever happens to the thumbnail,
        // rounded by the dimen_2 radius.
        viewHolder.typeIcon?.run {
            Glide.with(ApplicationDelegate.getContext())
                .load(CoreFileUtils.getFileIconResource(file))
                .transform(
                    RoundedCorners(
                        ApplicationDelegate.getDimensionPixelSize2(
                            R.dimen.dimen_2
                        )
                    )
                )
                .into(this)
        }

    }

    private fun loadThumbnail(imageView: ImageView, path: String?, file: File2) {
        // Center-crop runs before rounding, so the corners are cut from the cropped image.
        val options: RequestOptions = RequestOptions()
            .transform(
                CenterCrop(), RoundedCorners(
                    ApplicationDelegate.getDimensionPixelSize2(
                        R.dimen.dimen_6
                    )
                )
            )
        val page = file.firstPage
        // Pages of type 0 allow force-dark and fall back to a drawable built from the page. Every
        // other case, including a missing page, turns force-dark off and falls back to the
        // extension icon. The setter exists only from API level Q, hence the version checks.
        if ((page != null) && (page.pageType == 0)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                imageView.isForceDarkAllowed = true
            }
            Glide.with(ApplicationDelegate.getContext())
                .load(if (path.isNullOrEmpty()) PageHelper.createPageDrawable(file.firstPage) else path)
                .apply(options)
                .into(imageView)
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                imageView.isForceDarkAllowed = false
            }
            Glide.with(ApplicationDelegate.getContext())
                .load(
                    if (path.isNullOrEmpty()) FileListUtils.getIconResource(
                        CoreFileUtils.getFileExtension(
                            file
                        )
                    ) else path
                )
                .apply(options)
                .into(imageView)

        }
    }

    /**
     * Removes every entry equal to any element of list, including duplicates.
     */
    fun removeItems(list: List<EntityBase>) {
        items.removeAll(list)
    }

    fun setSelectionMode(selectionMode: Boolean) {
        inSelectionMode = selectionMode
    }

    fun getSelectionMode(): Boolean {
        return inSelectionMode
    }

    /**
     * NAME always uses NameComparator whatever the order; otherwise NONE gives the default
     * grouping and any other order gives a plain time sort. Collections.sort is stable, so entries
     * that compare equal keep their current relative order.
     */
    fun sortItems(
        sortType: ContentLibraryListFragment.SortField,
        order: ContentLibraryListFragment.SortOrder
    ) {
        if (sortType == ContentLibraryListFragment.SortField.NAME) {
            Collections.sort<EntityBase>(items, NameComparator(order))
        } else if (order == ContentLibraryListFragment.SortOrder.NONE) {
            Collections.sort<EntityBase>(items, defaultComparator)
        } else Collections.sort<EntityBase>(items, TimeComparator(order));
    }

    override fun getItemCount(): Int {
        return items.size
    }

    /**
     * Both folder and file markers share one header type; onBindViewHolder tells them apart by
     * identity to choose the title.
     */
    override fun getItemViewType(position: Int): Int {
        val item = items[position]
        return if (item === folderMarker || item === fileMarker)
            VIEW_TYPE_HEADER
        else if (item === contentGalleryMarker)
            VIEW_TYPE_HEADER_CONTENT
        else if (item === newActionMarker)
            VIEW_TYPE_HEADER_NEW_ACTION
        else
            VIEW_TYPE_NORMAL
    }

    inner class NameComparator(private val sortOrder: ContentLibraryListFragment.SortOrder) :
        Comparator<EntityBase> {
        /**
         * Only File2 and Board get a name; transactions, tasks and markers compare as "", which
         * sorts before any non-empty name in ascending order and after it in descending order.
         * Matching ignores case: "apple" vs "Banana" is negative, so apple comes first in
         * ascending and last otherwise.
         */
        override fun compare(u1: EntityBase, u2: EntityBase): Int {
            var name1 = ""
            var name2 = ""
            if (u1 is File2) {
                name1 = if (u1.isClientResource && u1.displayName.isNotEmpty()) u1.displayName else (u1.name ?: "")
            } else if (u1 is Board) {
                name1 = BinderUtil.getChannelDisplayName(u1)
            }
            if (u2 is File2) {
                name2 = if (u2.isClientResource && u2.displayName.isNotEmpty()) u2.displayName else (u2.name ?: "")
            } else if (u2 is Board) {
                name2 = BinderUtil.getChannelDisplayName(u2)
            }
            val c = name1.compareTo(name2, true)
            // Only ASCENDING keeps the raw sign; every other order, NONE included, reverses it.
            return if (c == 0) {
                0
            } else {
                if (sortOrder == ContentLibraryListFragment.SortOrder.ASCENDING) {
                    c
                } else {
                    -c
                }
            }
        }

    }

    /**
     * Zero counts as unset and falls back to createdTime. Example: a file with lastModifiedTime 0
     * and createdTime 1500 returns 1500. Task2 and markers always return 0, so time sorts treat
     * them as oldest.
     */
    fun getEntityTimestamp(entityBase: EntityBase): Long {
        var timestamp: Long = 0
        // step 1: lastModified
        if (entityBase is File2) {
            timestamp = entityBase.lastModifiedTime.let {
                if (it == 0L) null else it
            } ?: entityBase.createdTime
        } else if (entityBase is Transaction) {
            timestamp = entityBase.updatedTime.let {
                if (it == 0L) null else it
            } ?: entityBase.createdTime
        } else if (entityBase is Board) {
            timestamp = entityBase.updatedTime.let {
                if (it == 0L) null else it
            } ?: entityBase.createdTime
        }
        return timestamp
    }

    inner class TimeComparator(private val sortOrder: ContentLibraryListFragment.SortOrder) :
        Comparator<EntityBase> {
        /**
         * Uses explicit < and > rather than subtracting the Longs, so large gaps cannot overflow
         * into a wrong sign. ASCENDING puts the oldest first; any other order puts the newest
         * first.
         */
        override fun compare(u1: EntityBase, u2: EntityBase): Int {
            val t1 = getEntityTimestamp(u1)
            val t2 = getEntityTimestamp(u2)
            return if

                    (sortOrder == ContentLibraryListFragment.SortOrder.ASCENDING) {
                if (t1 < t2) {
                    -1
                } else if (t1 > t2) {
                    1
                } else 0
            } else {
                if (t1 < t2) {
                    1
                } else if (t1 > t2) {
                    -1
                } else 0
            }
        }

    }

    /**
     * Opened only from the long-click that binding attaches to client-resource files.
     */
    private fun showFileMenu(view: View, content: File2) {
        val menu = PopupMenu(view.context, view)
        menu.menuInflater.inflate(R.menu.menu_client_resource, menu.menu)
        val shareItem = menu.menu.findItem(R.id.item_cr_share)
        // The share entry is hidden whenever the board manager disallows sharing; use stays
        // available.
        if (!MepCoreManager.getInstance().boardManager.isShareAllowed) {
            shareItem.isVisible = false
        }
        // Returning false for unknown ids leaves the click unconsumed; use and share are both
        // handed to the listener with the same file.
        menu.setOnMenuItemClickListener { item ->
            when (item.itemId) {
                R.id.item_cr_use -> listener?.onUseClicked(content)
                R.id.item_cr_share -> listener?.onShareClicked(content)
                else -> return@setOnMenuItemClickListener false
            }
            true
        }
        menu.show()
    }

    /**
     * The values only need to be distinct from one another; getItemViewType and onCreateViewHolder
     * must agree on them.
     */
    companion object {
        private const val VIEW_TYPE_HEADER = 111
        private const val VIEW_TYPE_NORMAL = 112

        private const val VIEW_TYPE_HEADER_CONTENT = 114

        private const val VIEW_TYPE_HEADER_NEW_ACTION = 113
    }
}
