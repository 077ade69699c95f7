/*
 * Lists signing tasks as rows showing each actor's avatar, name and a secondary line, and tracks
 * one selected task that callers read through selectedSignee. loadBinder should run before
 * binding, since placeholder actors are resolved through the board's workflow and real actors
 * through a contact lookup keyed by the board's object id. setSignees replaces the rows and picks
 * the initial selection; tapping a row moves the selection and rebinds every row so only the
 * matching task shows the check icon. Each avatar gets a colored ring chosen by row position from
 * the signer_color array.
 */
package app.assignee

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.recyclerview.widget.RecyclerView
import app.common.MeetUiUtil
import app.core2.ApplicationDelegate
import app.image.UserNames
import app.image.WorkflowUtil
import app.media.MediaUtils
import app.model.Board
import app.model.BoardUserGroup
import app.model.SigningTask
import app.model.User
import app.model.Workflow
import com.belrazo.mepsdk.R
import com.belrazo.mepsdk.widget.CoverLoader
import com.belrazo.mepsdk.widget.MXCoverView

class SignerAdapter(context: Context) : RecyclerView.Adapter<SignerAdapter.SignerViewHolder>() {
    private var binder: Board? = null
    private var binderRole: Workflow? = null
    private val signees = ArrayList<SigningTask>()
    /**
     * Color strings are read once from resources; bind cycles through them by position.
     */
    private val colors: Array<String>
    var selectedSignee: SigningTask? = null
        private set

    init {
        colors = context.resources.getStringArray(R.array.signer_color)
    }

    override fun getItemCount(): Int {
        return signees.size
    }

    override fun onBindViewHolder(holder: SignerViewHolder, position: Int) {
        holder.bind(signees[position], position)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SignerViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(
            R.layout.row_select_signer_for_pdf_form_item,
            parent,
            false
        )
        return SignerViewHolder(view)
    }

    /**
     * A null id keeps the previous board; the workflow is taken only for board-type boards,
     * otherwise binderRole keeps its earlier value, which starts as null.
     */
    fun loadBinder(binderId: String?) {
        if (binderId != null) {
            binder = Board(binderId)
            if (binder?.isBoardType == true) {
                binderRole = binder!!.workflow
            }
        }
    }

    /**
     * A given target wins; without one the first task is selected, and with an empty list and no
     * target the earlier selection stays.
     */
    fun setSignees(signees: List<SigningTask>, targetSigningTask: SigningTask?) {
        this.signees.clear()
        this.signees.addAll(signees)
        if (targetSigningTask != null) {
            selectedSignee = targetSigningTask
        } else if (this.signees.size > 0) {
            selectedSignee = this.signees[0]
        }
        notifyDataSetChanged()
    }

    inner class SignerViewHolder(itemView: android.view.View) : RecyclerView.ViewHolder(itemView) {
        private val avatarView: MXCoverView = itemView.findViewById(R.id.user_avatar)
        private val nameView: TextView = itemView.findViewById(R.id.user_name)
        private val emailView: TextView = itemView.findViewById(R.id.user_email)
        private val selectedIcon: AppCompatImageView = itemView.findViewById(R.id.ic_selected)
        private val indicatorView: AppCompatImageView = itemView.findViewById(R.id.iv_indicator)

        fun bind(signee: SigningTask, position: Int) {
            val assignee = signee.actor
            // Colors repeat by position: with five colors, row 7 uses colors[2].
            val color = Color.parseColor(colors[position % colors.size])
            // The cast requires the avatar background to be a GradientDrawable; its stroke is
            // recolored in place so each ring matches its row.
            val coverDrawable = avatarView.getBackground() as GradientDrawable
            coverDrawable.setStroke(
                ApplicationDelegate.getDimensionPixelSize2(R.dimen.dimen_2),
                color
            )
            avatarView.setBackground(coverDrawable)
            // Placeholder actors stand for a workflow role, looked up by userId in binderRole, so
            // they get the role's cover and name, a fixed placeholder caption and no indicator.
            if (assignee.isPlaceholder) {
                val role = WorkflowUtil.findVariable(binderRole, assignee.userId)
                CoverLoader.showUserCover(avatarView, role)
                nameView.setText(
                    WorkflowUtil.getAssigneeName(
                        nameView.context,
                        binderRole,
                        assignee.userId
                    )
                )
                emailView.text = emailView.resources.getText(R.string.Role_placeholder)
                indicatorView.visibility = android.view.View.GONE
            } else {
                // Real actors are looked up among the board's contacts; organization groups get a
                // group cover and an indicator driven by their membership, other users get their
                // avatar and an indicator shown while MeetUiUtil reports them presenting.
                val user = MediaUtils.findContactByName(binder?.objectId, assignee)
                if (user is BoardUserGroup && user.isOrgType) {
                    CoverLoader.showChatCover(avatarView, user)
                    indicatorView.visibility = if (MeetUiUtil.isTypeEnabled(user.membership)) android.view.View.VISIBLE else android.view.View.GONE
                } else {
                    CoverLoader.showUserAvatarFor(avatarView, user, false)
                    indicatorView.visibility = if (MeetUiUtil.isPresenting(user)) android.view.View.VISIBLE else android.view.View.GONE
                }
                nameView.text = UserNames.getPlainContactName(user)
                emailView.text = resolveRoleLabel(user).toString()
            }
            if (selectedSignee != null) {
                // Tasks are matched by id rather than by instance, so a target passed in from
                // elsewhere still marks its row.
                if (signee.getId() == selectedSignee!!.getId()) {
                    selectedIcon.visibility = android.view.View.VISIBLE
                } else {
                    selectedIcon.visibility = android.view.View.GONE
                }
            }

            // Rebinds all rows so the previous row's check is hidden and this one's is shown.
            itemView.setOnClickListener {
                selectedSignee = signee
                this@SignerAdapter.notifyItemRangeChanged(0, signees.size)
            }
        }

        /**
         * Picks the secondary line in priority order: locked shows the deleted text even if also
         * disabled, then disabled, then organization group state, else the user's display id; the
         * caller turns the result into text.
         */
        private fun resolveRoleLabel(realSignee: User): Any {
            return if (realSignee.isLocked || realSignee.isDisabled) {
                if (realSignee.isLocked) {
                    emailView.resources.getString(R.string.User_Deleted)
                } else {
                    emailView.resources.getString(R.string.User_Deactivated)
                }
            } else if (realSignee is BoardUserGroup && realSignee.isOrgType) {
                // A deleted group names its kind; a live one shows a pluralized member count, with
                // membershipStatus used both as the quantity and as the format argument, e.g. 3
                // selects the plural form for three and prints 3.
                if (realSignee.isBoardUserDeleted) {
                    if (realSignee.membership.isClientGroup) {
                        emailView.resources.getString(R.string.Client_Group_Deleted)
                    } else {
                        emailView.resources.getString(R.string.Team_Deleted)
                    }
                } else {
                    val userGroup = realSignee
                    emailView.resources.getQuantityString(
                        if (userGroup.membership.isClientGroup) R.plurals.group_members_x else R.plurals.x_Members,
                        userGroup.membershipStatus,
                        userGroup.membershipStatus
                    )
                }
            } else {
                MeetUiUtil.getDisplayId(realSignee)
            }
        }
    }
}
