/*
 * Lets the user pick one of two workspace link-sharing options from a two-row list, backed by a
 * view model shared with the hosting activity. The current type in shareLinkProgress seeds the
 * adapter. A row tap sends the matching type back through changeShareLinkType. Observers on
 * shareLinkProgress and shareLinkStatus then move the radio selection and show or hide the
 * progress bar.
 */
package com.belrazo.binder.ui.freemium.memberlist

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.RadioButton
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.os.bundleOf
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.members.BinderViewModel
import app.members.BinderViewModelFactory
import app.mvp.MxFragment
import com.belrazo.mepsdk.R

class WorkspaceLinkFragment : MxFragment() {
    private lateinit var viewModel: BinderViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The view model is scoped to the activity, so the factory is only used when the activity
        // holds no instance yet, and a missing binder_id argument becomes an empty string.
        viewModel = ViewModelProvider(requireActivity(), BinderViewModelFactory(arguments?.getString("binder_id") ?: ""))
            .get(BinderViewModel::class.java)
    }

    @SuppressLint("NotifyDataSetChanged")
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.fragment_edit_workspace_link, container, false)

        view.findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener {
            requireActivity().onBackPressed()
        }
        // shareLinkProgress must already hold a value when the view is created, because the !!
        // throws on null.
        val adapter = OptionsAdapter(viewModel.shareLinkProgress.value!!)

        view.findViewById<RecyclerView>(R.id.rv_options).apply {
            layoutManager = LinearLayoutManager(requireContext())
            this.adapter = adapter
        }

        val progressBar = view.findViewById<ProgressBar>(R.id.cpi_progress)
        // Status 100 shows the progress bar and any other status hides it. Status 300 also
        // re-applies the type stored in shareLinkProgress to the list.
        viewModel.shareLinkStatus.observe(viewLifecycleOwner) {
            progressBar.visibility = if (it == 100) View.VISIBLE else View.GONE

            if (it == 300) {
                adapter.setSelectedType(viewModel.shareLinkProgress.value!!)
            }
        }
        viewModel.shareLinkProgress.observe(viewLifecycleOwner) {
            adapter.setSelectedType(it)
        }

        return view
    }

    companion object {
        fun newInstance(binderId: String) = WorkspaceLinkFragment().apply {
            arguments = bundleOf(
                "binder_id" to binderId
            )
        }
    }

    private class OptionViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(
        LayoutInflater.from(parent.context).inflate(R.layout.layout_workspace_link_option, parent, false)
    ) {
        val radioButton = itemView.findViewById<RadioButton>(R.id.rb_select)
        val titleView = itemView.findViewById<TextView>(R.id.tv_title)
        val subtitleView = itemView.findViewById<TextView>(R.id.tv_subtitle)
    }

    private inner class OptionsAdapter(type: Int) : RecyclerView.Adapter<OptionViewHolder>() {
        /**
         * Only the selected row index is kept, and each bind redraws the radio buttons from it.
         */
        private var selectedPosition = positionForType(type)

        // type 100 is shown at position 1, every other type at position 0
        private fun positionForType(type: Int) = if (type == 100) 1 else 0

        /**
         * Row 0 always maps back to type 0. So a type such as 200, shown at row 0, is sent as 0 if
         * that row is tapped.
         */
        private fun typeForPosition(position: Int) =
            if (position == 1) 100 else 0

        fun setSelectedType(type: Int) {
            val newPosition = positionForType(type)
            // If the row stays the same, nothing is rebound. Otherwise only the two affected rows
            // are redrawn; moving from 0 to 1 rebinds rows 0 and 1.
            if (selectedPosition == newPosition) return

            val oldPosition = selectedPosition
            selectedPosition = newPosition
            notifyItemChanged(oldPosition)
            notifyItemChanged(newPosition)
        }

        /**
         * A tap does not check the radio itself. The row moves only once the view model publishes
         * the new type through shareLinkProgress.
         */
        private fun onOptionClicked(position: Int, view: View) {
            viewModel.changeShareLinkType(typeForPosition(position))
        }

        override fun getItemCount(): Int = 2

        override fun onBindViewHolder(holder: OptionViewHolder, position: Int) {
            if (position == 1) {
                holder.titleView.setText(R.string.Members_only)
                holder.subtitleView.setText(R.string.Only_invited_members_can_access_the_workspace)
            } else {
                holder.titleView.setText(R.string.Anyone_with_the_link)
                holder.subtitleView.setText(R.string.Can_view_and_request_to_join)
            }

            holder.radioButton.isChecked = selectedPosition == position
            // The bound position is captured in the listener, which holds because the list always
            // has exactly two fixed rows.
            holder.itemView.setOnClickListener {
                onOptionClicked(position, it)
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = OptionViewHolder(parent)
    }
}
