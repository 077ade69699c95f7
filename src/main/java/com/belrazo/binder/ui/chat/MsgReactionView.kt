package com.belrazo.binder.ui.chat

import android.annotation.SuppressLint
import android.content.Context
import android.os.Parcel
import android.os.Parcelable
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import androidx.core.view.children
import app.binder.SessionManager
import app.model.Feed2
import com.google.android.flexbox.FlexboxLayout
import com.google.android.material.chip.Chip
import com.belrazo.binder.ui.widget.AddReactionChip
import com.belrazo.binder.ui.widget.MoreChip
import com.belrazo.binder.ui.widget.ReactionChip
import com.belrazo.mepsdk.R
import com.belrazo.util.Log
import java.text.BreakIterator

/**
 * Wrapping row of reaction chips, followed by an optional 'more' chip and an add-reaction chip.
 */
class MsgReactionView : FlexboxLayout {
    private val preDrawListener = ReactionPreDrawListener(this)
    private var reactionMap: Map<String, List<String>>? = null
    /**
     * null: pre-draw listener never added; true: added; false: removed on detach, after which
     * onMeasure runs the overflow pass itself.
     */
    internal var preDrawState: Boolean? = null
    /**
     * Set once the user taps 'more'; saved with instance state so the chips stay expanded after
     * recreation.
     */
    private var moreHidden = false
    private var hasMoreButton = false

    var onReactionClick: ((emoji: String, isChecked: Boolean) -> Unit)? = null

    var onNewReaction: ((emoji: String?) -> Unit)? = null

    var onReactionLongClick: ((emoji: String, List<String>) -> Unit)? = null

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs)

    private fun onChipClick(v: View) {
        val handler = onReactionClick
        if (handler != null) {
            // Tags are set in addReactionChips; a chip without them would throw here.
            val emoji = v.getTag(R.id.tag_emoji_char) as String
            val chip = v as Chip
            handler.invoke(emoji, chip.isChecked)
        }
    }

    private fun onChipLongClick(v: View): Boolean {
        val handler = onReactionLongClick
        if (handler != null) {
            val emoji = v.getTag(R.id.tag_emoji_char) as String
            // Copies only String entries into a fresh list, so the callback never receives the
            // chip's own tag list.
            val userIds = v.getTag(R.id.tag_emoji_user_ids) as List<*>
            val userlist = ArrayList<String>()
            for (any in userIds) {
                if (any is String) {
                    userlist.add(any)
                }
            }
            handler.invoke(emoji, userlist)
        }
        return true
    }

    @SuppressLint("SetTextI18n")
    private fun addReactionChips() {
        Log.d(TAG, "addReactionChips: ")
        val map = reactionMap ?: return

        map.forEach { (emoji, userIds) ->
            val rc = ReactionChip(context)
            val chip = rc.chip
            // Counts above 99 show as "99+", e.g. 150 users gives "👍 99+".
            chip.text = "$emoji ${if (userIds.size > 99) "99+" else userIds.size}"
            chip.isChecked = userIds.contains(SessionManager.getInstance().permissions.userId)
            chip.setOnClickListener(this::onChipClick)
            chip.setOnLongClickListener(this::onChipLongClick)
            chip.setTag(R.id.tag_emoji_char, emoji)
            chip.setTag(R.id.tag_emoji_user_ids, userIds)
            addView(rc)
        }
    }

    private fun addMoreButton() {
        Log.d(TAG, "addMoreButton: adding more button")
        MoreChip(context).also { chip ->
            chip.setOnClickListener {
                // super.removeView is used to take the chip out directly; it is never re-added
                // until the keys change.
                super.removeView(chip)
                moreHidden = true
            }
            // Starts at 0; handleOverflow replaces the label with the real hidden count.
            val moreLabel = context.getString(R.string.reaction_overflow_count, 0)
            chip.text = moreLabel
            addView(chip)
        }
    }

    private fun addNewReactionButton() {
        Log.d(TAG, "addNewReactionButton: ")
        val chip = AddReactionChip(context)
        chip.button.setOnClickListener { onNewReaction?.invoke(null) }
        addView(chip)
    }

    /**
     * Needs measured child widths, so it must run after children are measured.
     */
    internal fun handleOverflow() {
        if (childCount == 0) {
            Log.w(TAG, "handleOverflow: no child views!")
            return
        }
        val groupWidth = width
        val moreChip = children.find { it is MoreChip }
        val newChip = children.find { it is AddReactionChip }
        hasMoreButton = moreChip != null
        // Without a 'more' chip every chip is shown, whatever the width.
        if (!hasMoreButton) {
            // no 'more' button: show every chip
            for (i in 0 until childCount) {
                getChildAt(i).visibility = View.VISIBLE
            }
            return
        }

        // find out how many chips can be displayed
        var visibleChipsCount = 0
        var totalWidth = 0
        for (i in 0 until childCount) {
            val v = getChildAt(i)
            if (v == newChip || v == moreChip || v !is ReactionChip) continue
            val vw = v.measuredWidth +
                (v.layoutParams as ViewGroup.MarginLayoutParams).let {
                    it.leftMargin + it.rightMargin
                }
            val newWidth = vw + totalWidth
            // Strict less-than: a chip that would exactly fill the width counts as not fitting.
            if (newWidth < groupWidth) {
                visibleChipsCount++
                totalWidth = newWidth
            } else {
                break
            }
        }

        // If not even the first chip fits, visibility is left unchanged.
        if (visibleChipsCount == 0) return

        // hide extra chips
        var invisibleChipsCount = 0
        // Assumes reaction chips come first in child order, so index visibleChipsCount onward is
        // the overflow.
        for (i in visibleChipsCount until childCount) {
            val v = getChildAt(i)
            if (v != moreChip && v != newChip) {
                v.visibility = View.GONE
                invisibleChipsCount++
            }
        }

        Log.d(
            TAG,
            "handleOverflow: visibleChipsCount=$visibleChipsCount, " +
            "totalWidth=$totalWidth, chipGroupWidth=$groupWidth, " +
            "invisibleChipsCount=$invisibleChipsCount"
        )

        // Every reaction chip fits, so 'more' is not needed.
        if (totalWidth <= groupWidth && invisibleChipsCount == 0) {
            // hide 'more' button because all chips are visible
            Log.d(TAG, "handleOverflow: hide more button")
            moreChip?.visibility = View.GONE
        } else {
            // also need to consider 'more' chip
            var newTotalWidth = totalWidth + (moreChip?.measuredWidth ?: 0) +
                ((moreChip?.layoutParams as? ViewGroup.MarginLayoutParams)?.let {
                    it.leftMargin + it.rightMargin
                } ?: 0)
            Log.d(TAG, "handleOverflow: new total width is $newTotalWidth")
            // Room for 'more' is made by hiding the last visible chips, from the end backward,
            // until the row fits. Example: width 300, chips 120+120, more 80 gives 320, so the
            // second chip hides and 200 remains.
            if (newTotalWidth > groupWidth) {
                // hide chips until total width fits groupWidth
                for (i in visibleChipsCount - 1 downTo 0) {
                    val v = getChildAt(i)
                    if (v is ReactionChip) {
                        val vw = v.measuredWidth +
                            (v.layoutParams as ViewGroup.MarginLayoutParams).let {
                                it.leftMargin + it.rightMargin
                            }
                        v.visibility = View.GONE
                        invisibleChipsCount++
                        newTotalWidth -= vw
                        if (newTotalWidth <= groupWidth) {
                            break
                        }
                    }
                }
            }
            Log.d(TAG, "handleOverflow: show more button, invisibleChipsCount=$invisibleChipsCount")
            val moreLabel = context.getString(R.string.reaction_overflow_count, invisibleChipsCount)
            (moreChip as? MoreChip)?.text = moreLabel
            moreChip?.visibility = View.VISIBLE
        }
    }

    // Splits the text into user-perceived characters, so each emoji stays whole
    private fun splitGraphemes(text: String): List<String> {
        val result = ArrayList<String>()
        val iterator: BreakIterator = BreakIterator.getCharacterInstance()
        iterator.setText(text)
        var start = iterator.first()
        var end = iterator.next()
        while (end != BreakIterator.DONE) {
            result.add(text.substring(start, end))
            start = end
            end = iterator.next()
        }
        return result
    }

    private fun buildReactionMap(reactions: List<Feed2.Reaction>?): MutableMap<String, MutableList<String>> {
        // Key order follows first appearance; a user who sent the same emoji twice is listed
        // twice.
        return linkedMapOf<String, MutableList<String>>().also { map ->
            reactions?.forEach { r: Feed2.Reaction ->
                val emojis = splitGraphemes(r.text)
                emojis.forEach { emoji ->
                    if (!map.contains(emoji)) {
                        map[emoji] = mutableListOf()
                    }
                    map[emoji]?.add(r.actorUserId)
                }
            }
        }
    }

    @SuppressLint("SetTextI18n")
    private fun updateReactionChips(
        newReactionMap: Map<String, MutableList<String>>
    ) {
        Log.d(TAG, "updateReactionChips: ")
        children.forEach {
            // Only reaction chips are refreshed; the 'more' and add chips are left alone.
            if (it !is ReactionChip) return@forEach
            val chip = it.chip
            val emoji = chip.getTag(R.id.tag_emoji_char) as String
            val userIds = newReactionMap[emoji]
            // An emoji missing from the new map shows a count of 0, though with the same keys that
            // cannot happen.
            chip.text = "$emoji ${userIds?.let { if (it.size > 99) "99+" else it.size }
                ?: 0}"
            chip.isChecked = userIds?.contains(SessionManager.getInstance().permissions.userId) == true
            chip.setTag(R.id.tag_emoji_user_ids, userIds)
        }
    }

    fun initWithReactions(reactions: List<Feed2.Reaction>?) {
        Log.d(TAG, "initWithReactions: data=$reactions")
        val newReactionMap = buildReactionMap(reactions)
        // When the emoji set is unchanged, chips are updated in place, keeping their visibility
        // and the overflow layout.
        if (reactionMap?.let { it.hasSameKeys(newReactionMap) } == true) {
            // no new emoji added, only refresh the existing chips
            Log.d(TAG, "initWithReactions: keys not changed")
            updateReactionChips(newReactionMap)
        } else {
            Log.d(TAG, "initWithReactions: keys changed, size=${newReactionMap.size}")
            // keys are changed, remove all views and re-create chip
            removeAllViews()
            reactionMap = newReactionMap
            if (newReactionMap.isNotEmpty()) {
                visibility = View.VISIBLE
                addReactionChips()
                // Once the user expanded the row, no 'more' chip is added, so all chips show.
                if (!moreHidden) {
                    addMoreButton()
                }
                addNewReactionButton()
                // The listener is added only the first time; after a detach preDrawState is false
                // and overflow runs from onMeasure instead.
                if (preDrawState == null) {
                    viewTreeObserver.addOnPreDrawListener(preDrawListener)
                    preDrawState = true
                }
            } else {
                visibility = View.GONE
            }
        }
    }

    override fun onDetachedFromWindow() {
        // Prevents the listener from outliving the view; onMeasure then handles overflow.
        viewTreeObserver.removeOnPreDrawListener(preDrawListener)
        preDrawState = false
        super.onDetachedFromWindow()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        Log.d(TAG, "onMeasure:")
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            // Children are measured first so handleOverflow sees current widths before the flex
            // layout measures.
            measureChild(child, widthMeasureSpec, heightMeasureSpec)
        }

        if (preDrawState == false) {
            handleOverflow()
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }

    override fun onRestoreInstanceState(state: Parcelable?) {
        if (state is ReactionSavedState) {
            super.onRestoreInstanceState(state.superState)
            moreHidden = state.isMoreHidden()
        } else {
            super.onRestoreInstanceState(state)
        }
    }

    override fun onSaveInstanceState(): Parcelable? {
        val superState = super.onSaveInstanceState()
        return ReactionSavedState(superState).also {
            it.setMoreHidden(moreHidden)
        }
    }

    class ReactionSavedState : BaseSavedState {
        private var moreHidden: Boolean = false

        fun isMoreHidden() = moreHidden

        fun setMoreHidden(b: Boolean) { moreHidden = b }

        constructor(superState: Parcelable?) : super(superState)

        private constructor(p: Parcel) : super(p) {
            // Must read in the same order and encoding that writeToParcel writes: one int,
            // non-zero meaning true.
            moreHidden = p.readInt() != 0
        }

        override fun writeToParcel(out: Parcel, flags: Int) {
            super.writeToParcel(out, flags)
            out.writeInt(if (moreHidden) 1 else 0)
        }

        companion object {
            @JvmField val CREATOR: Parcelable.Creator<ReactionSavedState> = object : Parcelable.Creator<ReactionSavedState> {
                override fun createFromParcel(parcel: Parcel): ReactionSavedState {
                    return ReactionSavedState(parcel)
                }

                override fun newArray(size: Int): Array<ReactionSavedState?> {
                    return arrayOfNulls(size)
                }
            }
        }
    }
}

private val MsgReactionView.TAG get() = "MsgReactionView"
