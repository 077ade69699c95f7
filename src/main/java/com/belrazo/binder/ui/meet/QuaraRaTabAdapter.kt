/*
 * Binds a list of ConfInfo entries into tab cards for a RecyclerView and passes clicks to a
 * TabSelectionListener. Each bind sets the URL, the title, the icon, the audio outline and the
 * close button from that entry, so a recycled card shows nothing left over from an earlier entry.
 */
package com.belrazo.binder.ui.meet

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.belrazo.binder.ui.util.UIDeviceHelper
import com.belrazo.confbridge.ConfInfo
import com.belrazo.mepsdk.R

class QuaraRaTabAdapter(private val listener: TabSelectionListener) :
    RecyclerView.Adapter<QuaraRaTabViewHolder>() {

    /**
     * Callers replace this list as a whole. The setter does not notify the adapter, so a notify
     * call must follow before the list redraws.
     */
    var tabs: List<ConfInfo> = ArrayList<ConfInfo>()

    override fun getItemCount(): Int {
        return tabs.size
    }

    override fun onBindViewHolder(holder: QuaraRaTabViewHolder, position: Int) {
        val tab = tabs[position]

        holder.title.text = tab.url
        holder.subtitle.text = tab.title

        // The token is passed to Glide as the icon source; with no token the icon is cleared,
        // so a recycled holder does not keep an earlier image.
        tab.joinToken?.let { token ->
            Glide.with(holder.icon)
                .load(token)
                .into(holder.icon)
        } ?: Glide.with(holder.icon).clear(holder.icon)

        // An entry with audio enabled gets a 4 dp outline on its card. Other entries are reset to
        // zero so that a recycled card loses the outline.
        if (tab.isAudioEnabled) {
            holder.card.setStrokeWidth(
                UIDeviceHelper.dpToPx(
                    holder.card.context,
                    4f
                )
            )
        } else {
            holder.card.setStrokeWidth(0)
        }

        // When there is exactly one tab, the close button is shown only to the presenter.
        if (itemCount == 1 && !LiveMeetManager.getInstance().isPresenter) {
            holder.closeButton.visibility = View.GONE
        } else {
            holder.closeButton.visibility = View.VISIBLE
            holder.closeButton.setOnClickListener { view -> onTabCloseClicked(tab, view) }
        }

        holder.itemView.setOnClickListener { view -> onTabClicked(tab, view) }
    }

    /**
     * A close click is passed to listener.onTabReselected with the tab that was bound.
     */
    private fun onTabCloseClicked(tab: ConfInfo, v: View) {
        listener.onTabReselected(tab)
    }

    private fun onTabClicked(tab: ConfInfo, v: View) {
        listener.onTabSelected(tab)
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, type: Int): QuaraRaTabViewHolder {
        return QuaraRaTabViewHolder(
            LayoutInflater.from(viewGroup.context).inflate(
                R.layout.layout_quarara_tab, viewGroup, false
            )
        )
    }
}
