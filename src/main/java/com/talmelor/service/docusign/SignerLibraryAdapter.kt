/*
 * Shows the view model's recipient list as signer rows, each with a colour strip, role name,
 * assigned user, action type, identity verification and order number. Data flows one way: the
 * adapter reads getRecipients() and the signers map from NewEnvelopeViewModel, and bind paints a
 * row from that state. User changes flow back through the switch, which flips the RecipientItem
 * and may drop its user from signers. Both that switch path and addMember finish with
 * notifyDataSetChanged, so every row is redrawn and renumbered. Row listeners are attached once
 * per holder and read the current item from itemView.tag, so a row must be bound before its
 * listeners can act.
 */
package com.talmelor.service.docusign

import android.annotation.SuppressLint
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.Drawable
import android.content.res.ColorStateList
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.SwitchCompat
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import theme.ThemeColors
import com.belrazo.mepsdk.R
import app.common.ImageViewTintUtils
import app.common.MeetUiUtil
import app.core2.ApplicationDelegate
import app.image.UserNames
import app.model.User
import app.signing.model.RecipientListResponse.RecipientItem
import dialog.AlertDialogBuilder

internal class SignerLibraryAdapter(
    val viewModel: NewEnvelopeViewModel,
) : RecyclerView.Adapter<SignerLibraryAdapter.SignerViewHolder>() {
    /**
     * Callbacks for row actions. The RecipientItem invoke runs when the verification row of an
     * enabled signer is tapped. The Boolean invoke runs after the user flips a switch and carries
     * the new enabled state. onSignerSubtitleClicked runs when the subtitle of an enabled signer
     * is tapped.
     */
    internal interface SignerActionListener {
        operator fun invoke(signer: RecipientItem)

        operator fun invoke(enabled: Boolean)

        fun onSignerSubtitleClicked(signer: RecipientItem)
    }

    /**
     * This is the order number most recently worked out during binding, from the enabled rows up
     * to and including the bound row.
     */
    internal var orderCounter = 0
    /**
     * Read on each bind, so a change shows only once rows are rebound.
     */
    internal var showOrderNumber = true

    /**
     * Loaded once when the adapter is built. Each entry goes through Color.parseColor, so each
     * must be a valid colour string. Rows pick an entry by position modulo the array size, so
     * colours repeat: with five entries, position 5 gets the first colour again. An empty array
     * makes that modulo throw.
     */
    private val signerColors: Array<String> = ApplicationDelegate.getContext().resources.getStringArray(R.array.signer_color)

    /**
     * Action listener to handle actions on signers.
     */
    internal var actionListener: SignerActionListener? = null

    /**
     * Generates a view holder.
     */
    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int,
    ): SignerViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        // attachToRoot is false because RecyclerView attaches the row itself.
        val itemView = inflater.inflate(R.layout.select_signer_content_library_item, parent, false)
        val viewHolder = SignerViewHolder(itemView)
        return viewHolder
    }

    /**
     * Bind view holder with signer information.
     */
    override fun onBindViewHolder(
        viewHolder: SignerViewHolder,
        position: Int,
    ) {
        // The position indexes straight into getRecipients(), the same list getItemCount measures.
        // That list must not change size without a notify call.
        val subitem = viewModel.getRecipients()[position]
        viewHolder.bind(subitem)
    }

    /**
     * Return the number of signers.
     */
    override fun getItemCount(): Int = viewModel.getRecipients().size

    /**
     * Assigns the user to the recipient id, replacing any earlier user. It clears that recipient's
     * verification in the view model, then redraws every row so subtitles and numbers update
     * together.
     */
    internal fun addMember(
        id: String,
        member: User,
    ) {
        orderCounter = 0
        viewModel.signers[id] = member
        viewModel.removeRecipientVerification(id)
        notifyDataSetChanged()
    }

    /**
     * Redraws every row. bind recomputes each number from list order, so the reset is overwritten
     * by the next bind.
     */
    internal fun resetOrderCounter() {
        orderCounter = 0
        notifyDataSetChanged()
    }

    /**
     * Inner, so it can read viewModel, signerColors, showOrderNumber and actionListener from the
     * adapter.
     */
    internal inner class SignerViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val orderNumberView: AppCompatTextView = itemView.findViewById<AppCompatTextView>(R.id.select_signer_order_number)
        private val titleView: AppCompatTextView = itemView.findViewById<AppCompatTextView>(R.id.select_signer_title)
        private val subtitleLayout: ConstraintLayout = itemView.findViewById<ConstraintLayout>(R.id.subtitle_layout)
        private val indicatorView: AppCompatImageView = itemView.findViewById<AppCompatImageView>(R.id.iv_indicator)
        private val subtitleView: AppCompatTextView = itemView.findViewById<AppCompatTextView>(R.id.select_signer_subtitle)
        private val colorView: View = itemView.findViewById<View>(R.id.select_signer_color)
        private val switchView: SwitchCompat = itemView.findViewById<SwitchCompat>(R.id.select_signer_switch)
        private val actionTypeView: AppCompatTextView = itemView.findViewById<AppCompatTextView>(R.id.tv_action_type)
        private val actionIconView: AppCompatImageView = itemView.findViewById<AppCompatImageView>(R.id.iv_action_type)

        private val verificationLayout: ConstraintLayout = itemView.findViewById<ConstraintLayout>(R.id.layout_verification)
        private val verificationView: AppCompatTextView = itemView.findViewById<AppCompatTextView>(R.id.tv_verification)
        private val verificationMessageView: AppCompatTextView = itemView.findViewById<AppCompatTextView>(R.id.tv_verification_message)
        private val verificationIconView: AppCompatImageView = itemView.findViewById<AppCompatImageView>(R.id.iv_verification)

        init {
            // bind ends by setting isChecked, and that fires this listener. Without the pressed
            // check, each rebind would call updateSignerEnabled and notifyDataSetChanged again,
            // looping.
            switchView.setOnCheckedChangeListener { buttonView, isChecked ->
                val signer = itemView.tag as RecipientItem
                // only process if user clicks switch manually
                if (buttonView.isPressed) {
                    // The item is updated before the listener is told, so the listener sees the
                    // new isDisabled value.
                    updateSignerEnabled(signer, isChecked)
                    actionListener?.invoke(isChecked)
                }
            }

            // For a disabled role, a tap explains the role is disabled instead of opening the
            // subtitle action.
            subtitleLayout.setOnClickListener {
                val signer = itemView.tag as RecipientItem
                if (signer.isDisabled) {
                    showRoleDisabledDialog(subtitleView)
                } else {
                    actionListener?.onSignerSubtitleClicked(signer)
                }
            }

            // The row is visible by default, but bind hides it again whenever the view model holds
            // no identity verifications.
            verificationLayout.visibility = ConstraintLayout.VISIBLE
            verificationLayout.setOnClickListener {
                val signer = itemView.tag as RecipientItem
                if (signer.isDisabled) {
                    showRoleDisabledDialog(subtitleView)
                } else {
                    actionListener?.invoke(signer)
                }
            }
        }

        /**
         * Bind signer with item to display.
         */
        @SuppressLint("SetTextI18n")
        internal fun bind(signer: RecipientItem) {
            // Recycled holders keep the listeners set in init, so the tag is what lets those
            // listeners act on the item bound now.
            itemView.tag = signer

            val gradientDrawable = colorView.background as GradientDrawable
            // Colour follows the row's position, not the recipient, so rows shift colour if the
            // list is reordered.
            val index = absoluteAdapterPosition % signerColors.size
            if (signer.isDisabled) {
                gradientDrawable.setColor(Color.parseColor(DISABLED_COLOR))
            } else {
                gradientDrawable.setColor(Color.parseColor(signerColors[index]))
            }

            actionIconView.visibility = AppCompatImageView.VISIBLE
            actionTypeView.visibility = AppCompatTextView.VISIBLE
            // Carbon-copy recipients show the copy icon and text; every other recipient shows the
            // signature icon and text.
            if (signer.isCarbonCopy) {
                actionIconView.setImageResource(R.drawable.ic_cc_copy)
                actionTypeView.text = ApplicationDelegate.getString2(R.string.Receives_a_copy)
            } else {
                actionIconView.setImageResource(R.drawable.ic_docusign_signature)
                actionTypeView.text = ApplicationDelegate.getString2(R.string.Needs_to_sign)
            }
            colorView.setBackground(gradientDrawable)
            titleView.text = signer.roleName ?: ""
            // A null user means nobody is assigned to this recipient id, and the subtitle then
            // prompts for a selection.
            val user = viewModel.signers[signer.recipientId]
            if (!viewModel.identityVerifications.isEmpty()) {
                verificationLayout.visibility = ConstraintLayout.VISIBLE
                // The verification is matched by id. If no entry matches, or the signer has no
                // identityVerification, the message shows the None string.
                val identityVerification = viewModel.identityVerifications.firstOrNull { it.id == signer.identityVerification?.id }
                verificationMessageView.text = identityVerification?.name ?: verificationMessageView.context.getString(R.string.None)
            } else {
                verificationLayout.visibility = ConstraintLayout.GONE
            }

            // Assigned only on the enabled path; the disabled path hides the indicator directly.
            val indicatorIcon: Drawable?
            if (signer.isDisabled) {
                subtitleView.text = ApplicationDelegate.getString2(R.string.Role_Disabled)
                subtitleView.setTextAppearance(subtitleView.context, R.style.M3_Body_Medium)
                indicatorView.visibility = ImageView.GONE
            } else {
                if (user != null) {
                    subtitleView.setTextAppearance(subtitleView.context, R.style.M3_Label_Large)
                    subtitleView.text = UserNames.getPlainContactName(user)

                    var icon: Drawable? = null
                    // The badge appears only when MeetUiUtil.isPresenting reports true for the
                    // assigned user.
                    if (MeetUiUtil.isPresenting(user)) {
                        icon = ApplicationDelegate.getDrawable2(R.drawable.ic_external_badge)
                    }
                    indicatorIcon = icon
                } else {
                    subtitleView.setTextAppearance(subtitleView.context, R.style.M3_Body_Medium)
                    subtitleView.text = ApplicationDelegate.getString2(R.string.Select_x)
                    indicatorIcon = null
                }

                if (indicatorIcon != null) {
                    indicatorView.visibility = ImageView.VISIBLE
                    indicatorView.setImageDrawable(indicatorIcon)
                } else {
                    indicatorView.visibility = ImageView.GONE
                }
            }

            // These casts require GradientDrawable backgrounds in the row layout. Setting their
            // colour recolours the rounded shapes in place.
            val subtitleGradientDrawable = subtitleLayout.background as GradientDrawable
            val orderNumberGradientDrawable = orderNumberView.background as GradientDrawable
            if (signer.isDisabled) {
                // Disabled rows show a bullet instead of a number and take colorOnDisabled for
                // their text and icon tints.
                orderNumberView.text = "•"
                var domainTextColor = ThemeColors.getThemeColor(orderNumberView, R.attr.colorOnDisabled)
                orderNumberView.setTextColor(domainTextColor)
                orderNumberGradientDrawable.setColor(Color.parseColor(DISABLED_COLOR))

                subtitleView.setTextColor(ThemeColors.getThemeColor(subtitleView, R.attr.colorOnDisabled))
                subtitleGradientDrawable.setColor(Color.parseColor(DISABLED_COLOR))

                titleView.setTextColor(ThemeColors.getThemeColor(titleView, R.attr.colorOnDisabled))

                domainTextColor = ThemeColors.getThemeColor(actionIconView, R.attr.colorOnDisabled)
                ImageViewTintUtils.setTintList(actionIconView, ColorStateList.valueOf(domainTextColor))

                verificationView.setTextColor(ThemeColors.getThemeColor(orderNumberView, R.attr.colorOnDisabled))
                verificationMessageView.setTextColor(ThemeColors.getThemeColor(orderNumberView, R.attr.colorOnDisabled))
                verificationIconView.imageTintList = ColorStateList.valueOf(domainTextColor)
            } else {
                // Numbering counts the enabled rows up to and including this one in list order, so
                // it does not depend on bind order. With two enabled rows around a disabled one,
                // the rows read 1, •, 2.
                val recipients = viewModel.getRecipients()
                // The === check finds this exact instance. If the signer is not in the list,
                // indexOfFirst gives -1, take(0) is empty and the number shown is 0. Each bind
                // scans the list from the start.
                orderCounter = recipients.take(recipients.indexOfFirst { it === signer } + 1).count { !it.isDisabled }
                orderNumberView.text = orderCounter.toString()

                orderNumberGradientDrawable.setColor(ThemeColors.getThemeColor(orderNumberView, R.attr.colorSurfaceVariant))
                orderNumberView.setTextColor(ThemeColors.getThemeColor(orderNumberView, R.attr.colorOnSurfaceVariant))

                subtitleView.setTextColor(ThemeColors.getThemeColor(subtitleView, R.attr.colorOnSecondaryContainer))
                subtitleGradientDrawable.setColor(ThemeColors.getThemeColor(subtitleView, R.attr.colorSecondaryContainer))

                titleView.setTextColor(ThemeColors.getThemeColor(titleView, R.attr.colorOnSurface))

                val domainTextColor = ThemeColors.getThemeColor(actionIconView, R.attr.colorOnSurfaceVariant)
                ImageViewTintUtils.setTintList(actionIconView, ColorStateList.valueOf(domainTextColor))

                verificationView.setTextColor(ThemeColors.getThemeColor(orderNumberView, R.attr.colorOnSurface))
                verificationMessageView.setTextColor(domainTextColor)
                verificationIconView.imageTintList = ColorStateList.valueOf(domainTextColor)
            }
            // Follows the switch state, so a disabled role renders its action label in the
            // disabled state.
            actionTypeView.isEnabled = !signer.isDisabled

            if (showOrderNumber) {
                orderNumberView.visibility = AppCompatTextView.VISIBLE
            } else {
                orderNumberView.visibility = AppCompatTextView.GONE
            }

            subtitleLayout.setBackground(subtitleGradientDrawable)
            // Setting this reaches the switch listener, which ignores it because the switch is not
            // pressed.
            switchView.isChecked = !signer.isDisabled
        }
    }

    /**
     * Shows a title, a message about hiding the role and its fields, and a Dismiss button that
     * only closes the dialog.
     */
    private fun showRoleDisabledDialog(anchorView: View) {
        val builder = anchorView.context?.let { AlertDialogBuilder(it) }
        builder!!
            .setTitle(ApplicationDelegate.getString2(R.string.Role_disabled))
            .setMessage(R.string.This_role_and_any_assigned_fields_will_be_hidden)
            .setNegativeButton(R.string.Dismiss, null)
        builder.show()
    }

    /**
     * Changes the RecipientItem in place. Disabling also removes the assigned user from signers,
     * so re-enabling shows the selection prompt again; enabling leaves the map unchanged. The full
     * redraw then renumbers every row, for example 1, 2, 3 becomes 1, •, 2 when the middle row is
     * disabled.
     */
    private fun updateSignerEnabled(
        signer: RecipientItem,
        isEnabled: Boolean,
    ) {
        signer.isDisabled = !isEnabled
        if (!isEnabled) {
            viewModel.signers.remove(signer.recipientId)
        }
        orderCounter = 0
        notifyDataSetChanged()
    }

    companion object {
        /**
         * Parsed with Color.parseColor for the colour strip, order badge and subtitle background
         * of disabled rows.
         */
        private const val DISABLED_COLOR = "#1F1F1F1F"
    }
}
