/*
 * Binds a project header's banner, cover, title, subtitle, due dates, requests badge and member
 * avatar rows from model data the host passes into the show, bind and load methods. showTitle can
 * remember a workflow, which the full-text title dialog later reuses to render variable spans.
 * Banners first show a translucent placeholder, then swap in a downloaded file, a cached URL or a
 * freshly fetched URL through Glide. bindMembers splits limited avatar slots between roles,
 * assignees and viewers and may schedule a delayed role-tips popup. cleanup and
 * dismissDialogIfNeeded release the popup, pending posts, placeholder bitmap and dialog the helper
 * holds.
 */
package app.workspace

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Handler
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.PopupWindow
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.widget.ConstraintLayout

import com.bumptech.glide.Glide
import com.google.android.material.button.MaterialButton
import com.google.android.material.divider.MaterialDivider
import com.belrazo.mepsdk.R
import com.belrazo.mepsdk.widget.CoverLoader
import com.belrazo.mepsdk.widget.MXCoverView
import com.belrazo.util.Log

import app.model.Board
import app.model.EntityBase as Downloader
import app.model.UserBinder
import app.model.Workflow

import app.binder.SessionManager
import app.image.DateFormatUtils
import app.image.WorkflowUtil
import app.members.countDistinctUsers
import app.ui.util.DdrUtil
import theme.ThemeColors
import dialog.AlertDialogBuilder
import app.config.ChatSettingsStore

/**
 * 项目顶部 Header 视图控制器（Banner/Cover/Title/Subtitle/到期时间/成员头像）。
 */
class ProjectHeaderViewHelper(
    private val context: Context,
    itemView: ViewGroup,
    memberClickListener: View.OnClickListener? = null
) {

    /**
     * All lookups run at construction, so itemView must already contain every id; assigning a
     * missing view to these non-null fields fails here, not at bind time.
     */
    private val bannerView: ImageView = itemView.findViewById(R.id.banner)
    private val coverView: MXCoverView = itemView.findViewById(R.id.cover)
    private val titleView: TextView = itemView.findViewById(R.id.title)
    private val subtitleView: TextView = itemView.findViewById(R.id.subtitle)
    private val dueLayout: View = itemView.findViewById(R.id.layout_due)
    private val dueStartView: TextView = itemView.findViewById(R.id.tv_due_start)
    private val dueEndView: TextView = itemView.findViewById(R.id.tv_due_end)
    private val shareButton: Button = itemView.findViewById(R.id.btn_share)
    private val redDotView: View = itemView.findViewById(R.id.iv_red_dot)
    private val requestsBadgeView: ImageView = itemView.findViewById(R.id.iv_requests_badge)
    private val clientsCoverView: MXCoverView = itemView.findViewById(R.id.clients_cover)
    private val divider: MaterialDivider = itemView.findViewById(R.id.divider)
    private val internalCoverView: MXCoverView = itemView.findViewById(R.id.internal_cover)
    private val moreCountView: TextView = itemView.findViewById(R.id.tv_more_count)
    private val memberCoverLayout: ConstraintLayout = itemView.findViewById(R.id.member_cover_layout)

    /**
     * Set only by showTitle when a workflow is passed and never reset here; showTitleDialog uses
     * it to choose plain text or variable spans.
     */
    private var workflow: Workflow? = null

    /**
     * Kept so dismissDialogIfNeeded can close the title dialog; each showTitleDialog call
     * overwrites it.
     */
    private var dialog: AlertDialog? = null
    /**
     * Non-null once showRoleTips has run, which turns later calls into no-ops; nothing here sets
     * it back to null, so the tips appear at most once per helper.
     */
    private var roleTipsPopup: PopupWindow? = null
    /**
     * Built with the no-arg constructor, so it posts to the looper of the thread that called
     * showRoleTips; cleanup removes its pending callbacks.
     */
    private var roleTipsHandler: Handler? = null

    /**
     * Created on the first getPlaceholderBitmap call as a 20x20 bitmap, and shared by every banner
     * load that needs a placeholder.
     */
    private val placeholderBitmapLazy = lazy {
        Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888).apply {
            setHasAlpha(true)
            val placeholderColor = ThemeColors.getColor(
                bannerView,
                R.attr.colorOnDisabled
            )
            // Keeps the theme color's RGB but sets alpha to 30 of 255, e.g. opaque 0xFF336699
            // becomes 0x1E336699.
            eraseColor(Color.argb(30, Color.red(placeholderColor), Color.green(placeholderColor), Color.blue(placeholderColor)))
        }
    }

    /**
     * Both text views lead to the same dialog check; the member cover and share button share the
     * caller's listener, which may be null.
     */
    init {
        titleView.setOnClickListener { view -> onTitleClick(view) }
        subtitleView.setOnClickListener { view -> onSubtitleClick(view) }
        memberCoverLayout.setOnClickListener(memberClickListener)
        shareButton.setOnClickListener(memberClickListener)
    }

    /**
     * Without a stored workflow the headline copies the title's current text; with one, the title
     * is re-rendered through DdrUtil inside the dialog. The subtitle text becomes the dialog
     * message.
     */
    private fun showTitleDialog() {
        val messageViewContainer =
            LayoutInflater.from(context).inflate(R.layout.custom_workspace_title_view, null)
        val headline = messageViewContainer.findViewById<TextView>(R.id.headline)
        if (workflow == null) {
            headline.text = titleView.text.toString()
        } else {
            // Span width is 80% of screen width minus dimen_38, e.g. a 1080px screen with a 38px
            // dimension gives 864 - 38 = 826px.
            val targetWidth = (context.resources.displayMetrics.widthPixels * 0.8 - context.resources.getDimension(R.dimen.dimen_38)).toInt()
            DdrUtil.applyVariableSpansDefaults(
                text = titleView.text.toString(),
                canViewDdr = SessionManager.getInstance().permissions.canViewDdr(),
                workflow = workflow!!,
                forgeValues = null,
                defaultBgColor = ThemeColors.getColor(headline, R.attr.colorSurfaceContainerLow),
                defaultTextColor = ThemeColors.getColor(headline, R.attr.colorOnSurface),
                defaultHighlightColor = ThemeColors.getColor(headline, R.attr.colorError),
                allowUnavailableBlocks = true,
                targetView = headline,
                targetWidth = targetWidth,
                outlineColor = ThemeColors.getColor(headline, R.attr.colorOutlineVariant),
                emptyText = context.resources.getDimension(R.dimen.dimen_28)
            )
        }
        dialog = AlertDialogBuilder(context)
            .setView(messageViewContainer)
            .setMessage(subtitleView.text)
            .setPositiveButton(R.string.Dismiss, null)
            .show()
    }

    /**
     * A tap opens the dialog only when the title or the subtitle is truncated, so a short title
     * still opens it when the subtitle is cut.
     */
    private fun onTitleClick(v: View) {
        val title = v as TextView
        if (isTextEllipsized(title) || isTextEllipsized(subtitleView)) {
            Log.d(TAG, "onCreate: title/subtitle too long.")
            showTitleDialog()
        }
    }

    private fun onSubtitleClick(v: View) {
        val subtitle = v as TextView
        if (isTextEllipsized(subtitle) || isTextEllipsized(titleView)) {
            Log.d(TAG, "onCreate: title/subtitle too long.")
            showTitleDialog()
        }
    }

    /**
     * The popup is built now and shown 1000 ms later through roleTipsHandler, anchored below
     * clientsCoverView.
     */
    private fun showRoleTips() {
        if (roleTipsPopup != null) {
            return
        }

        val contentView = LayoutInflater.from(context).inflate(R.layout.layout_workflow_role_tips, null)
        // Passing true makes the popup focusable; with outside touches off, it closes through the
        // got-it button or a tap on its own content.
        roleTipsPopup = PopupWindow(contentView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true).apply {
            contentView.findViewById<MaterialButton>(R.id.btn_got_it)
                .setOnClickListener { view -> onRoleTipsGotItClick(view) }
            contentView.setOnClickListener { view -> onRoleTipsDismissClick(view) }
            setOutsideTouchable(false)
        }

        roleTipsHandler = Handler()
        roleTipsHandler!!.postDelayed({
            showRoleTipsDelayed()
        }, 1000)
    }

    private fun onRoleTipsGotItClick(view: View){
        roleTipsPopup!!.dismiss()
    }

    private fun onRoleTipsDismissClick(view: View){
        roleTipsPopup!!.dismiss()
    }

    /**
     * Runs only from the delayed post; cleanup removes that post so it does not run after
     * teardown.
     */
    private fun showRoleTipsDelayed() {
        roleTipsPopup!!.showAsDropDown(clientsCoverView)
    }

    fun clearBanner() {
        Log.d(TAG, "resetBanner: ")
        bannerView.setImageBitmap(null)
    }

    fun setCoverVisible(show: Boolean) {
        Log.d(TAG, "showCoverView: show=$show")
        coverView.visibility = if (show) View.VISIBLE else View.INVISIBLE
    }

    /**
     * A due time of zero or less hides the whole row, start time included. Otherwise the due text
     * turns colorNegative when WorkflowUtil.isValidTime holds, or when the due time is past and
     * workflowStatus is below 20. The default status of 0 counts as below 20.
     */
    fun bindDueDates(startMillis: Long, dueMillis: Long, workflowStatus: Int = 0) {
        if (dueMillis <= 0) {
            dueLayout.visibility = View.GONE
            return
        }

        dueLayout.visibility = View.VISIBLE
        dueStartView.text = DateFormatUtils.formatShortDateTime(startMillis)
        dueEndView.text = DateFormatUtils.formatShortDateTime(dueMillis)

        if (WorkflowUtil.isValidTime(dueMillis) || (WorkflowUtil.isPastDue(dueMillis) && workflowStatus < 20)) {
            dueEndView.setTextColor(context.resources.getColor(R.color.colorNegative))
        } else {
            dueEndView.setTextColor(ThemeColors.getColor(dueEndView, R.attr.colorOnSurfaceVariant))
        }
    }

    fun setRequestsBadgeVisible(show: Boolean) {
        requestsBadgeView.visibility = if (show) View.VISIBLE else View.GONE
    }

    /**
     * The workflow here only drives span rendering and is not stored, unlike in showTitle; span
     * width is screen width minus dimen_82.
     */
    fun showSubtitle(subtitle: String?, workflow: Workflow? =null) {
        Log.d(TAG, "showSubtitle: subtitle=$subtitle")
        if (workflow == null) {
            subtitleView.text = subtitle
        } else {
            val widthConstant = context.resources.getDimension(R.dimen.dimen_82)
            val targetWidth = (context.resources.displayMetrics.widthPixels - widthConstant).toInt()
            DdrUtil.applyVariableSpansDefaults(
                text = subtitle,
                canViewDdr = SessionManager.getInstance().permissions.canViewDdr(),
                workflow = workflow,
                forgeValues = null,
                defaultBgColor = ThemeColors.getColor(subtitleView, R.attr.colorSurfaceContainerLow),
                defaultTextColor = ThemeColors.getColor(subtitleView, R.attr.colorOnSurface),
                defaultHighlightColor = ThemeColors.getColor(subtitleView, R.attr.colorError),
                allowUnavailableBlocks = true,
                targetView = subtitleView,
                targetWidth = targetWidth,
                outlineColor = ThemeColors.getColor(subtitleView, R.attr.colorOutlineVariant),
                emptyText = context.resources.getDimension(R.dimen.dimen_24)
            )
        }

        // Visibility follows the raw subtitle string, so null or empty hides the view whichever
        // rendering path set its text.
        if ((subtitle?.isNotEmpty() == true)) {
            subtitleView.visibility = View.VISIBLE
        } else {
            subtitleView.visibility = View.GONE
        }
    }

    /**
     * Only this path stores the workflow, so the title dialog renders spans only after a showTitle
     * call that passed one; span width is screen width minus dimen_86.
     */
    fun showTitle(title: String, workflow: Workflow? =null) {
        Log.d(TAG, "showTitle: title=$title")
        if (workflow == null) {
            titleView.text = title
        } else {
            this.workflow = workflow
            val targetWidth = (context.resources.displayMetrics.widthPixels - context.resources.getDimension(R.dimen.dimen_86)).toInt()
            DdrUtil.applyVariableSpansDefaults(
                text = title,
                canViewDdr = SessionManager.getInstance().permissions.canViewDdr(),
                workflow = workflow,
                forgeValues = null,
                defaultBgColor = ThemeColors.getColor(titleView, R.attr.colorSurfaceContainerLow),
                defaultTextColor = ThemeColors.getColor(titleView, R.attr.colorOnSurface),
                defaultHighlightColor = ThemeColors.getColor(titleView, R.attr.colorError),
                allowUnavailableBlocks = true,
                targetView = titleView,
                targetWidth = targetWidth,
                outlineColor = ThemeColors.getColor(titleView, R.attr.colorOutlineVariant),
                emptyText = context.resources.getDimension(R.dimen.dimen_28)
            )
        }
    }

    /**
     * Pending posts are removed before the popup is dismissed, so showRoleTipsDelayed cannot
     * reopen it. getPlaceholderBitmap creates the bitmap here if no banner load has used it yet,
     * then it is recycled.
     */
    fun cleanup() {
        Log.d(TAG, "cleanup: ")
        roleTipsHandler?.removeCallbacksAndMessages(null)
        roleTipsPopup?.dismiss()
        val bitmap = getPlaceholderBitmap()
        bitmap?.recycle()
    }

    /**
     * 关闭正在显示的对话框。
     */
    fun dismissDialogIfNeeded() {
        Log.d(TAG, "dismissDialogIfNeeded: ")
        // The reference is cleared only when the dialog is showing; a dialog closed by its own
        // button keeps its reference until a later call.
        if (dialog != null && dialog!!.isShowing) {
            dialog?.dismiss()
            dialog = null
        }
    }

    /**
     * The callback runs at once after the placeholder is set, and again after a downloaded banner
     * is decoded and shown. It is not called on a download error or on the cache path. A board
     * without a banner falls back to loadBannerFromCache.
     */
    fun loadBinderBanner(binderObject: Board, callback: (() -> Unit)? = null) {
       bannerView.setImageBitmap(getPlaceholderBitmap())
        callback?.invoke()
        if (binderObject.hasBanner) {
            Log.d(TAG, "showBanner: downloading banner...")
            binderObject.setBannerPath(object : Downloader.OnDownloadListener {
                override fun onError(
                    requestId: String,
                    errorCode: Int,
                    errorMessage: String
                ) {
                    Log.e(TAG, "showBanner: code=$errorCode, message=$errorMessage")

                   // A download error swaps the placeholder for the default project header
                   // drawable.
                   bannerView.setImageResource(resolveDefaultBannerResId())
                }

                override fun onProgress(
                    requestId: String,
                    completed: Long,
                    total: Long
                ) {
                }

                override fun onCompleted(requestId: String, image: String) {
                    // An empty path is ignored, which leaves the placeholder showing and skips the
                    // second callback.
                    if (!TextUtils.isEmpty(image)) {
                        clearBanner()
                        val bitmap = BitmapFactory.decodeFile(image)
                       bannerView.setImageBitmap(bitmap)
                        callback?.invoke()
                    }
                }
            })
        } else {
            loadBannerFromCache()
        }
    }

    /**
     * Follows the same flow as loadBinderBanner but calls uploadBanner and takes no callback; an
     * error only logs, so the placeholder stays visible.
     */
    fun loadTemplateBanner(template: UserBinder) {
        Log.d(TAG, "loadBanner: ")
        bannerView.setImageBitmap(getPlaceholderBitmap())
        if (template.hasBanner) {
            Log.d(TAG, "showBanner: downloading banner...")
            template.uploadBanner(object : Downloader.OnDownloadListener {
                override fun onCompleted(requestId: String, image: String) {
                    if (!TextUtils.isEmpty(image)) {
                        clearBanner()
                        val bitmap = BitmapFactory.decodeFile(image)
                        bannerView.setImageBitmap(bitmap)
                    }
                }

                override fun onProgress(requestId: String, completed: Long, total: Long) {
                }

                override fun onError(requestId: String, errorCode: Int, errorMessage: String) {
                    Log.e(TAG, "showBanner: code=$errorCode, message=$errorMessage")
                }
            })
        } else {
            loadBannerFromCache()
        }
    }

    fun loadBinderCover(binderObject: Board) {
        Log.d(TAG, "loadCover: ")
        CoverLoader.showChannelCover(coverView, binderObject)
    }

    fun loadTemplateCover(template: UserBinder) {
        Log.d(TAG, "loadCover: ")
        CoverLoader.showFlowCoverAuto(coverView, template)
    }

    /**
     * Four slots are shared by unassigned roles first, then assignees, plus two viewer slots. E.g.
     * 1 role, 5 assignees and 3 viewers show 1 role, 3 assignees and 2 viewers.
     */
    fun bindMembers(data: HeaderMembersData, displayRoleTips: Boolean = false) {
        val roleCapacity = 4
        // minOf keeps the value at zero or above, e.g. 6 roles leave 0 assignee slots, 1 role
        // leaves 3.
        val assigneeCapacity = roleCapacity - minOf(data.unassignedRoles.size, roleCapacity)
        val viewerCapacity = 2

        val rolesShown = data.unassignedRoles.take(roleCapacity)
        val assigneesShown = data.assignees.take(assigneeCapacity)
        val internalShown = data.viewers.take(viewerCapacity)

        // 角色按个数计，成员按去重后的用户数计
        val totalShown = rolesShown.size + countDistinctUsers(assigneesShown + internalShown, data.teamIdToUserIds)
        // E.g. 3 roles plus 4 distinct users in total, against 3 roles plus 2 distinct users
        // shown, gives moreCount 7 - 5 = 2, shown as +2.
        val totalTruth = data.unassignedRoles.size + countDistinctUsers(data.assignees + data.viewers, data.teamIdToUserIds)
        val moreCount = totalTruth - totalShown

        // Roles and assignees share the client row, so the divider appears only when both rows are
        // visible.
        val hasClients = rolesShown.isNotEmpty() || assigneesShown.isNotEmpty()
        val hasInternal = internalShown.isNotEmpty()

        clientsCoverView.apply {
            if (hasClients) {
                CoverLoader.showMemberAvatarsLimited(this, rolesShown + assigneesShown, roleCapacity)
                visibility = View.VISIBLE
            } else {
                visibility = View.GONE
            }
        }
        divider.visibility = if (hasClients && hasInternal) View.VISIBLE else View.GONE
        internalCoverView.apply {
            if (hasInternal) {
                CoverLoader.showMemberAvatarsLimited(this, internalShown, viewerCapacity)
                visibility = View.VISIBLE
            } else {
                visibility = View.GONE
            }
        }
        with(moreCountView) {
            // moreCount is zero when nothing is hidden; only positive values show the +N label.
            if (moreCount > 0) {
                text = "+$moreCount"
                visibility = View.VISIBLE
            } else {
                visibility = View.GONE
            }
        }

        // Tips need both the caller's flag and at least one unassigned role; showRoleTips itself
        // ignores repeat calls.
        if (displayRoleTips && data.unassignedRoles.isNotEmpty()) {
            showRoleTips()
        }
    }

    private fun getPlaceholderBitmap(): Bitmap = placeholderBitmapLazy.value

    private fun resolveDefaultBannerResId(): Int = R.drawable.ic_default_project_header

    /**
     * Checks only the last laid-out line; a view not yet laid out has a null layout and reports
     * false, so taps before the first layout open nothing.
     */
    private fun isTextEllipsized(textView: TextView): Boolean {
        val layout = textView.layout
        return layout != null && layout.lineCount > 0 && layout.getEllipsisCount(layout.lineCount - 1) > 0
    }

    /**
     * Uses the stored banner URL when present, otherwise fetches one. On both paths, Glide is
     * skipped when the context is a finishing or destroyed Activity. Only a fetch error falls back
     * to the default drawable.
     */
    private fun loadBannerFromCache() {
        val banner = ChatSettingsStore.getInstance().getBannerUrl()
        if (TextUtils.isEmpty(banner)) {
            ChatSettingsStore.getInstance().fetchBannerUrl(object : Downloader.OnDownloadListener {
                override fun onError(requestId: String, errorCode: Int, errorMessage: String) {
                   bannerView.setImageResource(resolveDefaultBannerResId())
                }

                override fun onProgress(requestId: String, completed: Long, total: Long) {

                }

                // The lifecycle check is repeated here because the fetch completes later, when the
                // Activity may already be finishing.
                override fun onCompleted(requestId: String, bannerUrl: String) {
                    if (context is Activity && (context.isFinishing || context.isDestroyed)) {
                        Log.i(TAG, "activity is destroy")
                        return
                    }
                    Glide.with(bannerView).load(bannerUrl).into(bannerView)
                }
            })
        } else {
            // Glide.with throws IllegalArgumentException for a destroyed Activity, and that case
            // is logged rather than crashing.
            try {
                if (context is Activity && (context.isFinishing || context.isDestroyed)) {
                    Log.i(TAG, "activity is destroy")
                    return
                }
                Glide.with(bannerView).load(banner).into(bannerView)
            }catch (e: IllegalArgumentException){
                Log.w(TAG, "loadBanner: $e")
            }
        }
    }


    companion object {
        private const val TAG = "ProjectHeaderViewHelper"
    }
}
