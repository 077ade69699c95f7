/*
 * Shows SigningTask rows in a RecyclerView. Each row has a colour stripe from a cycling palette,
 * the actor's first name, a subtitle for the submitter, an order number, an enable switch and a
 * divider. addSignees, assignMember and the switch handler all update the shared signees list and
 * call notifyDataSetChanged, so every row is rebound from that list. Tapping the subtitle of an
 * enabled row reports the signer through mActionListener, and assignMember stores a user on the
 * signer with a given id. Toggling the switch disables or enables the signer, clears its submitter
 * when disabling, and reports the new state.
 */
package com.belrazo.binder.ui.pageview.sign

import android.graphics.Color
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.SwitchCompat
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import app.common.MeetUiUtil
import app.core2.ApplicationDelegate
import app.image.UserNames
import app.model.Board
import app.model.BoardUserGroup
import app.model.SigningTask
import app.model.User
import com.google.android.material.color.MaterialColors
import com.belrazo.mepsdk.R
import com.belrazo.mepsdk.contact.TeamMemberListActivity
import com.google.android.material.dialog.MaterialAlertDialogBuilder

/**
 * Lists signing tasks with per-row colour, order number, enable switch and assignee picker.
 */
class SignerListAdapter : RecyclerView.Adapter<SignerListAdapter.SignerViewHolder>() {

    /**
     * Reading this lateinit listener before it is set throws UninitializedPropertyAccessException,
     * and a row tap or switch toggle reads it.
     */
    lateinit var mActionListener: ActionListener
    lateinit var document: Board

    /**
     * Holds the order number last worked out by bindOrderNumber, which recomputes it from the list
     * on every bind.
     */
    private var orderCounter: Int = 0
    /**
     * addSignees appends without clearing, so each call grows the list. Indexes in it are the
     * adapter positions.
     */
    val signees: MutableList<SigningTask> by lazy {
        ArrayList<SigningTask>()
    }

    private var ordered = true
    /**
     * Read once when the adapter is built. Each entry is parsed with Color.parseColor at bind
     * time, so it must be a colour string that method accepts.
     */
    private val signerColors = ApplicationDelegate.getContext().resources.getStringArray(R.array.signer_color)

    /**
     * Does not notify the adapter, so the change shows only on the next rebind.
     */
    fun setOrdered(ordered: Boolean) {
        this.ordered = ordered
    }

    /**
     * Matches the first signer whose id equals the given one and stops there. With no match
     * nothing changes, but every row is still rebound.
     */
    fun assignMember(id: String, member: User) {
        orderCounter = 0
        for (signer in signees) {
            if (signer.id.equals(id)) {
                signer.submitter = member
                break
            }
        }
        notifyDataSetChanged()
    }

    fun addSignees(signees: List<SigningTask>) {
        orderCounter = 0
        this.signees.addAll(signees)
        notifyDataSetChanged()
    }

    private fun onSignerClicked(signee: SigningTask, v: View) {
        mActionListener.onSignerSelected(signee)
    }

    private fun bindExternalIndicator(
        tempActor: User?,
        viewHolder: SignerViewHolder
    ) {
        // Only an org-type BoardUserGroup gets the team indicator. Alpha 26 out of 255 tints its
        // background at about 10 percent of the primary colour, and tapping it opens that group's
        // member list.
        if (tempActor is BoardUserGroup && tempActor.isOrgType) {
            viewHolder.teamIndicatorView.visibility = View.VISIBLE
            viewHolder.teamIndicatorView.background.let {
                it as GradientDrawable
                it.alpha = 26
                it.setColor(MaterialColors.getColor(viewHolder.subtitleView, R.attr.colorPrimary))
                viewHolder.teamIndicatorView.background = it
            }
            viewHolder.teamIndicatorView.setOnClickListener {
                openTeamMemberList(
                    viewHolder,
                    tempActor,
                    it
                )
            }
        } else {
            viewHolder.teamIndicatorView.visibility = View.GONE
        }
    }

    private fun openTeamMemberList(
        viewHolder: SignerViewHolder,
        tempActor: User,
        it: View?
    ) {
        // The cast holds because the only caller passes an actor already checked to be a
        // BoardUserGroup.
        viewHolder.teamIndicatorView.context.startActivity(
            TeamMemberListActivity.createIntent(
                viewHolder.teamIndicatorView?.context,
                (tempActor as BoardUserGroup).membership
            )
        )
    }

    private fun bindName(viewHolder: SignerViewHolder, signee: SigningTask) {
        // The title comes from the task's actor, not its submitter, and is blank when there is no
        // actor.
        viewHolder.titleView.text = if (signee.actor != null) signee.actor.firstName else ""
    }

    /**
     * Only informs the user: the sole button dismisses the dialog, and nothing in the signer
     * changes.
     */
    private fun showRoleDisabledDialog(it: View) {
        val dialog = it.context?.let { context -> MaterialAlertDialogBuilder(context) }
        dialog!!.setTitle(ApplicationDelegate.getString2(R.string.Role_disabled))
            .setMessage(R.string.This_role_and_any_assigned_fields_will_be_hidden)
            .setNegativeButton(R.string.Dismiss, null)
        dialog.show()
    }

    private fun setSignerEnabled(signer: SigningTask, checked: Boolean) {
        // The switch shows enabled, so isDisabled stores its inverse. Disabling a signer also clears
        // its assigned submitter.
        signer.isDisabled = !checked
        if (!checked) {
            signer.submitter = null
        }
        orderCounter = 0
        notifyDataSetChanged()
    }

    private fun bindDivider(position: Int, viewHolder: SignerViewHolder) {
        // Hides the divider on the last row only, e.g. position 2 of three rows.
        if (position == itemCount - 1) {
            viewHolder.dividerView.visibility = View.GONE
        } else {
            viewHolder.dividerView.visibility = View.VISIBLE
        }
    }

    private fun bindOrderNumber(viewHolder: SignerViewHolder, signee: SigningTask) {
        if (signee.isDisabled) {
            // A disabled row's bullet uses a muted colour rather than the on-surface colour given
            // to numbers.
            viewHolder.orderNumberView.text = "\u2022"
            viewHolder.orderNumberView.setTextColor(
                ApplicationDelegate.getColor(R.color.mxCommon4_12)
            )
        } else {
            // Only enabled signers get a number, so disabled rows are skipped. With rows enabled,
            // disabled, enabled the labels are 1, bullet, 2. The number counts enabled signers up
            // to this row, so it does not depend on binding order.
            val index = signees.indexOfFirst { it === signee }
            orderCounter = signees.subList(0, index + 1).count { !it.isDisabled }
            viewHolder.orderNumberView.text = orderCounter.toString()
            viewHolder.orderNumberView.setTextColor(
                MaterialColors.getColor(
                    viewHolder.orderNumberView,
                    R.attr.colorOnSurface
                )
            )
        }
        // The number is still worked out when the list is unordered; only its visibility changes.
        if (ordered) {
            viewHolder.orderNumberView.visibility = View.VISIBLE
        } else {
            viewHolder.orderNumberView.visibility = View.GONE
        }
    }

    private fun bindSwitch(
        viewHolder: SignerViewHolder,
        signee: SigningTask
    ) {
        // The listener from this holder's previous binding is still attached here, but
        // onSwitchChanged ignores the call because the switch is not pressed. The new listener
        // then captures this row's signee.
        viewHolder.signerSwitch.isChecked = !signee.isDisabled
        viewHolder.signerSwitch.setOnCheckedChangeListener { compoundButton, b ->
            onSwitchChanged(signee, compoundButton, b)
        }
    }

    private fun onSwitchChanged(
        signer: SigningTask,
        buttonView: CompoundButton,
        isChecked: Boolean
    ) {
        // isPressed separates a user's touch from programmatic changes, so rebinding a recycled
        // row never flips another signer's state. The redraw in setSignerEnabled runs before the
        // listener hears the new state.
        if (buttonView.isPressed) {
            setSignerEnabled(signer, isChecked)
            mActionListener.onSignerEnabledChanged(isChecked)
        }
    }

    private fun getBadgeDrawable(
        tempActor: User?,
        viewHolder: SignerViewHolder
    ): Drawable? {
        // Actors for which MeetUiUtil.isPresenting is true, and org-type groups whose membership
        // type is enabled, get the external badge. Any other actor, including null, gets none, and
        // the caller then hides the indicator.
        return when {
            MeetUiUtil.isPresenting(tempActor) -> {
                ContextCompat.getDrawable(
                    viewHolder.subtitleView.context,
                    R.drawable.ic_external_badge
                )
            }
            (tempActor is BoardUserGroup && tempActor.isOrgType && MeetUiUtil.isTypeEnabled(tempActor.membership)) -> {
                ContextCompat.getDrawable(
                    viewHolder.subtitleView.context,
                    R.drawable.ic_external_badge
                )
            }
            else -> null
        }
    }

    private fun onRoleDisabledClick(viewHolder: SignerViewHolder, v: View) {
        showRoleDisabledDialog(viewHolder.subtitleView)
    }

    private fun bindSignerRow(signee: SigningTask, viewHolder: SignerViewHolder) {
        // The subtitle background is tinted at alpha 26 in the state colour. A disabled row uses
        // the disabled colour and opens the role-disabled dialog on tap. An enabled row uses the
        // primary colour, shows the submitter's name or the select prompt, and reports the signer
        // on tap.
        viewHolder.subtitleLayout.background.let {
            it as GradientDrawable
            it.alpha = 26

            if (signee.isDisabled) {
                viewHolder.subtitleView.text = ApplicationDelegate.getString2(R.string.Role_Disabled)
                viewHolder.subtitleView.setTextAppearance(
                    viewHolder.subtitleView.context,
                    R.style.M3_Body_Medium
                )
                viewHolder.indicatorView.visibility = View.GONE
                viewHolder.subtitleView.setTextColor(
                    MaterialColors.getColor(viewHolder.subtitleView, R.attr.colorOnDisabled)
                )
                it.setColor(MaterialColors.getColor(viewHolder.subtitleView, R.attr.colorOnDisabled))
                viewHolder.subtitleLayout.setOnClickListener { onRoleDisabledClick(viewHolder, it) }

                // Passing null takes the hidden branch, so a disabled row never shows the team
                // indicator, even if a submitter is still set.
                bindExternalIndicator(null, viewHolder)
            } else {
                val submitter = signee.submitter
                if (submitter != null) {
                    viewHolder.subtitleView.setTextAppearance(
                        viewHolder.subtitleView.context,
                        R.style.M3_Title_Small
                    )
                    viewHolder.subtitleView.text = UserNames.getPlainContactName(submitter)
                    // The badge shows only when getBadgeDrawable returns one; otherwise the
                    // indicator left from a recycled row is hidden.
                    val indicatorDrawable = getBadgeDrawable(submitter, viewHolder)
                    if (indicatorDrawable != null) {
                        viewHolder.indicatorView.visibility = View.VISIBLE
                        viewHolder.indicatorView.setImageDrawable(indicatorDrawable)
                    } else {
                        viewHolder.indicatorView.visibility = View.GONE
                    }
                } else {
                    viewHolder.subtitleView.setTextAppearance(
                        viewHolder.subtitleView.context,
                        R.style.Body2_Regular
                    )
                    viewHolder.subtitleView.text = ApplicationDelegate.getString2(R.string.Select_x)
                    viewHolder.indicatorView.visibility = View.GONE
                }
                viewHolder.subtitleView.setTextColor(
                    MaterialColors.getColor(viewHolder.subtitleView, R.attr.colorPrimary)
                )
                it.setColor(MaterialColors.getColor(viewHolder.subtitleView, R.attr.colorPrimary))
                viewHolder.subtitleLayout.setOnClickListener { onSignerClicked(signee, it) }

                bindExternalIndicator(submitter, viewHolder)
            }
            viewHolder.subtitleLayout.background = it
        }
    }

    override fun getItemCount(): Int {
        return signees.size
    }

    override fun onBindViewHolder(viewHolder: SignerViewHolder, position: Int) {
        val signer = signees[position]
        viewHolder.colorView.background.let {
            it as GradientDrawable
            // The stripe colour cycles by position: with a five-colour palette, position 7 takes
            // entry 2.
            it.setColor(Color.parseColor(signerColors[position % signerColors.size]))
            viewHolder.colorView.background = it
        }

        bindName(viewHolder, signer)
        bindSignerRow(signer, viewHolder)
        // The number is worked out from the list, so it stays consecutive in any bind order.
        bindOrderNumber(viewHolder, signer)
        bindSwitch(viewHolder, signer)
        bindDivider(position, viewHolder)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SignerViewHolder {
        // attachToRoot is false because RecyclerView adds the row view to the parent itself.
        val view = LayoutInflater.from(parent.context).inflate(
            R.layout.select_signer_content_library_item, parent,
            false
        )
        return SignerViewHolder(view)
    }

    /**
     * onSignerSelected fires on a tap on an enabled row's subtitle. onSignerEnabledChanged fires
     * after a user toggles the switch and the list has been updated.
     */
    interface ActionListener {
        fun onSignerSelected(signer: SigningTask)
        fun onSignerEnabledChanged(enabled: Boolean)
    }

    /**
     * Each view is looked up once per inflated row and reused when the holder is recycled.
     */
    class SignerViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val orderNumberView: AppCompatTextView = itemView.findViewById(R.id.select_signer_order_number)
        val titleView: AppCompatTextView = itemView.findViewById(R.id.select_signer_title)
        val subtitleLayout: ConstraintLayout = itemView.findViewById(R.id.subtitle_layout)
        val indicatorView: AppCompatImageView = itemView.findViewById(R.id.iv_indicator)
        val subtitleView: AppCompatTextView = itemView.findViewById(R.id.select_signer_subtitle)
        val teamIndicatorView: AppCompatImageView = itemView.findViewById(R.id.team_indicator)
        val colorView: View = itemView.findViewById(R.id.select_signer_color)
        val signerSwitch: SwitchCompat = itemView.findViewById(R.id.select_signer_switch)
        val dividerView: View = itemView.findViewById(R.id.divider)
    }

}
