/*
 * Shows workspace templates as a swipeable pager with a row of indicator dots. The view model it
 * shares with the host activity supplies an optional filter text; onViewCreated triggers a
 * filtered template load, and when the observed state completes the pager adapter and dot adapter
 * are rebuilt from the result. A page-change callback keeps the highlighted dot in step with the
 * pager, and the skip button leaves the flow for the main window.
 */
package com.belrazo.mepwl.bizportal.builder

import com.belrazo.mepwl.R
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import app.chatdata.Resource
import app.meet.client.MEPClientInternal
import app.collab.MepCoreManager
import theme.ThemeColors
import com.google.android.material.button.MaterialButton
import com.belrazo.binder.ui.util.AndroidUtils
import flowpage.BuildWorkspaceViewModel
import app.model.UserBinder
import app.mvp.MxFragment
import app.util.StringUtils

/**
 * Fragment class to display template list.
 */
class BuildWorkspaceTemplatesFragment : MxFragment() {
    private lateinit var skipButton: MaterialButton
    private lateinit var dotsRecyclerview: RecyclerView
    private var dotsAdapter: DotsAdapter? = null
    private lateinit var templatesAdapter: TemplatesAdapter
    private lateinit var viewModel: BuildWorkspaceViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Taken from the activity's provider so it is the instance the activity filled with the
        // filter text.
        viewModel = ViewModelProvider(requireActivity()).get(BuildWorkspaceViewModel::class.java)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater
                .inflate(R.layout.moxo_fragment_build_workspace_templates, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        skipButton = view.findViewById(R.id.btn_skip)
        skipButton.setOnClickListener { v: View -> onSkipClicked(v) }
        dotsRecyclerview = view.findViewById(R.id.dot_recyclerview)
        dotsRecyclerview.layoutManager = LinearLayoutManager(requireContext(), LinearLayoutManager.HORIZONTAL, false)
        templatesAdapter = TemplatesAdapter(requireActivity())
        val viewPager2 = view.findViewById<ViewPager2>(R.id.viewPager)
        // Keeps three pages on each side of the current one attached, so neighbours exist for the
        // page transformer to scale and fade.
        viewPager2.setOffscreenPageLimit(3)
        viewPager2.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                super.onPageSelected(position)
                // dotsAdapter stays null until the first completed load, so page changes before
                // then only move the pager.
                dotsAdapter?.setSelectedPosition(position)
            }
        })
        viewPager2.adapter = templatesAdapter
        viewPager2.setPageTransformer(ScalePageTransformer())
        val templateListLiveData = viewModel.getTemplatesState()
        templateListLiveData.observe(viewLifecycleOwner, androidx.lifecycle.Observer { resource: Resource<List<UserBinder>> ->
            if (resource.status === Resource.ResourceStatus.COMPLETED) {
                // A fresh adapter makes the pager build new page fragments instead of keeping the
                // placeholder ones the old adapter held for positions 0 to 2.
                templatesAdapter = TemplatesAdapter(requireActivity())
                viewPager2.adapter = templatesAdapter
                val filteredTemplates = mutableListOf<UserBinder>()
                // Drops every template whose workflow name equals this exact title string; a null
                // workflow gives a null name, so that template is kept.
                resource.data.forEach { userBinder ->
                    if (userBinder.workflow?.name != "[Signup] Client Service Project - [Client Name]") {
                        filteredTemplates.add(userBinder)
                    }
                }
                val templates = filteredTemplates.toList()
                templatesAdapter.setItems(templates)
                viewPager2.setPageTransformer(ScalePageTransformer())
                // Dot count matches the filtered list, and the new adapter starts with the first
                // dot selected, matching the rebuilt pager's first page.
                dotsAdapter = DotsAdapter(templates.size)
                dotsRecyclerview.adapter = dotsAdapter
            }
        })
        // An empty or null filter from the view model falls back to an org ID looked up from the
        // app's version name, with the string literal passed as the fallback version.
        val filterText = if (StringUtils.isNullOrEmpty(viewModel.getFilterText())) {
            val selectedOrgId = altatia.AltaTiaTagUtil.findOrgIdForVersion(AndroidUtils.getAppVersionName(requireContext(), "6.1.0"))
            selectedOrgId
        } else {
            viewModel.getFilterText()
        }
        // When neither source yields an ID, no load is started and the pager keeps its placeholder
        // pages.
        filterText?.let {
            viewModel.filterTemplateListWithSignup(it)
        }
    }

    /**
     * Shrinks and fades the pages beside the current one.
     */
    class ScalePageTransformer : ViewPager2.PageTransformer {
        override fun transformPage(page: View, position: Float) {
            // Both factors fall linearly with distance from the centre and are floored; for
            // position 1 the raw value 0 gives scale 0.9 and alpha 0.5, while position 0 gives 1
            // and 1.
            val scaleFactor: Float = MIN_SCALE.coerceAtLeast(1.0f - Math.abs(position))
            val alphaFactor: Float = MIN_ALPHA.coerceAtLeast(1.0f - Math.abs(position))
            page.setScaleX(scaleFactor)
            page.setScaleY(scaleFactor)
            page.setAlpha(alphaFactor)
            val translateX: Float = page.getWidth() * scaleFactor
            val translateY: Float = page.getHeight() * scaleFactor
            // Pages left of centre shift right and pages to the right shift left by half the
            // shrink; a 1000-pixel-wide page at scale 0.9 gives translateX 900 and an offset of
            // (900 - 810) / 2 = 45.
            if (position < 0) {
                page.setTranslationX((translateX - translateX * scaleFactor) / 2)
            } else {
                page.setTranslationX(-(translateX - translateX * scaleFactor) / 2)
            }
            page.setTranslationY((translateY - translateY * scaleFactor) / 2)
        }

        companion object {
            private const val MIN_SCALE = 0.9f
            private const val MIN_ALPHA = 0.5f
        }
    }

    /**
     * Page indicator dots for the templates pager.
     */
    inner class DotsAdapter(dotSize: Int) : RecyclerView.Adapter<DotsAdapter.DotViewHolder>() {
        /**
         * Starts at 0, so the first dot is highlighted before any page is selected.
         */
        private var selectedPosition = 0
        private var dotCount: Int = dotSize
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DotViewHolder {
            val view = layoutInflater.inflate(R.layout.moxo_item_dot, parent, false)
            return DotViewHolder(view)
        }

        override fun onBindViewHolder(holder: DotViewHolder, position: Int) {
            if (position == selectedPosition) {
                holder.dotImage.setColorFilter(ThemeColors.getColor(holder.dotImage, R.attr.moxoColorTextPrimary))
            } else {
                holder.dotImage.setColorFilter(ThemeColors.getColor(holder.dotImage, R.attr.moxoColorTextCaption))
            }
        }

        override fun getItemCount(): Int {
            return dotCount
        }

        fun setSelectedPosition(selectPosition: Int) {
            selectedPosition = selectPosition
            // Rebinds every dot so the old and new selections both recolour.
            notifyDataSetChanged()
        }

        /**
         * Holds the image of a single dot.
         */
        inner class DotViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val dotImage: AppCompatImageView = itemView.findViewById(R.id.dot_image)
        }
    }

    /**
     * Pages of template previews; shows three placeholder pages while the list is empty.
     */
    inner class TemplatesAdapter(fragmentActivity: FragmentActivity) : FragmentStateAdapter(fragmentActivity) {
        private val items: MutableList<UserBinder> = ArrayList()
        fun setItems(data: List<UserBinder>) {
            items.clear()
            items.addAll(data)
            notifyDataSetChanged()
        }

        override fun getItemCount(): Int {
            // Three placeholder pages show while no templates are set, so the pager is never empty
            // before loading finishes.
            return if (items.isEmpty()) 3 else items.size
        }

        override fun createFragment(position: Int): Fragment {
            // Each placeholder page gets a fragment built with no template.
            if (items.isEmpty()) return TemplateFragment.newInstance(null)
            val userBinder: UserBinder = items[position]
            return TemplateFragment.newInstance(userBinder)
        }
    }

    private fun onSkipClicked(view: View) {
        // The host activity is finished after opening the main window, so back does not return to
        // the templates.
        MEPClientInternal.openMainWindow(requireActivity())
        requireActivity().finish()
    }
}
