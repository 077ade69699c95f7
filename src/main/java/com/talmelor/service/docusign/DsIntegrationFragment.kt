/*
 * Shows a two-page ViewPager2 with a linked TabLayout. Page 0 is a DsOptionsFragment built from
 * this fragment's own arguments, and page 1 is a DocuSignAccountFragment. onViewCreated finds the
 * views, installs DsPagerAdapter with those arguments, and attaches a TabLayoutMediator whose
 * strategy calls configureTab to label each tab. TemplateListViewModel is taken from the activity
 * scope, so it is the same instance the options page gets.
 */
package com.talmelor.service.docusign

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import app.mvp.MxFragment
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import com.belrazo.mepsdk.R
import docusign.DocuSignAccountFragment
import docusign.TemplateListViewModel

class DsIntegrationFragment : MxFragment() {
    private lateinit var viewPager: ViewPager2
    private lateinit var tabLayout: TabLayout

    private lateinit var viewModel: TemplateListViewModel

    companion object {

        /**
         * The bundle starts empty, so the options page finds no step position or workflow step
         * unless a caller adds them to these arguments.
         */
        fun newInstance(): DsIntegrationFragment {
            val args = Bundle()
            val fragment = DsIntegrationFragment()
            fragment.arguments = args
            return fragment
        }
    }

    /**
     * Bound to the activity, so the activity's fragment manager and lifecycle manage the page
     * fragments. The same Bundle reference is handed to every options page it creates.
     */
    class DsPagerAdapter(fa: FragmentActivity, args: Bundle?): FragmentStateAdapter(fa) {
        private val arguments = args

        /**
         * The count is fixed at two, and createFragment treats every position other than 0 as the
         * account page.
         */
        override fun getItemCount(): Int = 2

        override fun createFragment(position: Int): Fragment {
            return if (position == 0) {
                DsOptionsFragment.newInstance(arguments)
            } else {
                DocuSignAccountFragment()
            }
        }
    }

    /**
     * A position other than 0 or 1 leaves the tab text unset.
     */
    private fun configureTab(tab: TabLayout.Tab, position: Int) {
        when (position) {
            0 -> {
                tab.text = getString(R.string.Options)
            }
            1 -> {
                tab.text = getString(R.string.Account)
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_ds_integration, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Activity-scoped, so DsOptionsFragment obtains this same instance.
        viewModel = ViewModelProvider(requireActivity()).get(TemplateListViewModel::class.java)
        tabLayout = view.findViewById(R.id.tabs)
        viewPager = view.findViewById(R.id.view_pager)
        // The adapter must be set before attach, which throws if the pager has none. attach then
        // creates one tab per page and keeps the selected tab and page in step.
        viewPager.adapter = DsPagerAdapter(requireActivity(), arguments)
        TabLayoutMediator(
            tabLayout, viewPager,
            TabLayoutMediator.TabConfigurationStrategy { tab: TabLayout.Tab, position: Int ->
                configureTab(tab, position)
            }).attach()
    }
}
