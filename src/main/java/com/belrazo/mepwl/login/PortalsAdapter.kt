/*
 * Lists GroupObject portals in a RecyclerView, one row per portal showing its display name and org
 * domain, and passes a tapped row's portal to the PortalClickListener. The host replaces the whole
 * list through submitItems, which redraws every row. Rows are inflated from item_portal using the
 * given context or, when that is null, the parent's.
 */
package com.belrazo.mepwl.login

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.model.GroupObject
import com.belrazo.mepwl.R

/**
 * The portals (orgs) found for the user: one row per portal, its name and domain; a tap reports it.
 */
class PortalsAdapter(private val context: Context?, private val listener: PortalClickListener) :
    RecyclerView.Adapter<PortalsAdapter.PortalViewHolder>() {

    /**
     * submitItems copies the caller's list into this one, so later changes to the caller's list
     * only show after the next submit.
     */
    private val items = mutableListOf<GroupObject>()

    fun submitItems(portals: List<GroupObject>) {
        items.clear()
        items.addAll(portals)
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PortalViewHolder {
        val view = LayoutInflater.from(context ?: parent.context).inflate(R.layout.item_portal, parent, false)
        return PortalViewHolder(view)
    }

    override fun onBindViewHolder(holder: PortalViewHolder, position: Int) {
        val portal = items[position]
        holder.title.text = portal.displayName
        holder.subtitle.text = portal.orgDomain
        // The click listener is set again on every bind, so a recycled row reports the portal now
        // at its position rather than the one it showed before.
        holder.itemView.setOnClickListener { listener.onPortalClicked(portal) }
    }

    class PortalViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val title: TextView = view.findViewById(R.id.tv_title)
        val subtitle: TextView = view.findViewById(R.id.tv_subtitle)
    }
}
