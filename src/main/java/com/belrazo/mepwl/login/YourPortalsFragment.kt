/*
 * Lists the portals (GroupObject entries) found for an email or phone number and starts login for
 * the portal the user picks. newInstance stores the identifier and a list of strings in the
 * arguments. onCreate turns each string into a GroupObject and keeps only those whose orgDomain
 * DeviceHelper accepts, and onViewCreated shows them through PortalsAdapter with this fragment as
 * the click listener. A window size listener moves two guidelines so content is narrower on wide
 * screens.
 */
package com.belrazo.mepwl.login

import com.belrazo.mepwl.R
import android.content.Context
import android.graphics.Canvas
import android.graphics.Rect
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.Group
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import app.branding.BrandingManager
import app.common.RoleItemData
import app.image.AppManager
import app.image.WindowSizeClassHelper
import app.image.WindowSizeClassHelper.WindowSizeClassListener
import app.meet.client.MEPClient
import app.model.GroupObject
import app.mvp.MxFragment
import app.task.DeviceHelper
import app.update.TracerManager

import com.belrazo.mepwl.onboarding.OnBoardingActivity
import com.belrazo.util.Log

import androidx.window.core.layout.WindowSizeClass

class YourPortalsFragment : MxFragment(), PortalClickListener {
    private val portals = mutableListOf<GroupObject>()

    /**
     * Prefers the email argument and falls back to phone when email is null or empty; newInstance
     * sets only one of them, so this returns whichever identifier was passed.
     */
    private val accountIdentifier: String?
        get() {
            val email = arguments?.getString(KEY_EMAIL)
            val phone = arguments?.getString(KEY_PHONE)
            return if (email.isNullOrEmpty()) phone else email
        }

    private fun onNavigateBack(view: View) {
        getHostActivity()?.onBackPressedDispatcher?.onBackPressed()
    }

    /**
     * A host implementing PortalsCloseHandler decides how closing works; otherwise a back press is
     * dispatched, and requireActivity throws if the fragment is not attached.
     */
    private fun onCloseClicked(view: View) {
        val host = getHostActivity()
        if (host is PortalsCloseHandler) {
            host.onCloseRequested()
        } else {
            requireActivity().onBackPressedDispatcher.onBackPressed()
        }
    }

    override fun onPortalClicked(group: GroupObject) {
        Log.d(TAG, "onPortalClicked: ")
        // In multi-account mode with MEPClient linked, open AddAccountActivity instances are
        // finished before the add-account flow starts for the portal's domain and login options;
        // in any other case open OnBoardingActivity instances are finished before a new onboarding
        // login intent starts.
        if (DeviceHelper.isMultiAccountMode() && MEPClient.isLinked()) {
            AppManager.getInstance().finishActivitiesOf(AddAccountActivity::class.java)

            RoleItemData.startAddAccountFlow(
                context,
                group.orgDomain,
                group.loginOptions,
                null,
                null,
                null,
                false,
                true
            )
        } else {
            AppManager.getInstance().finishActivitiesOf(OnBoardingActivity::class.java)
            val context = context
            startActivity(
                OnBoardingActivity.createLoginIntentWithOptions(
                    context,
                    group.orgDomain,
                    group.loginOptions,
                    null,
                    null,
                    false,
                    true,
                    null,
                    true
                )
            )
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            // The portals list must be in the arguments, which newInstance always supplies;
            // without it the !! throws a NullPointerException. Entries that fail the domain check
            // are logged and left out, so the list can be empty even when strings were passed.
            for (json in it.getStringArrayList(KEY_PORTALS)!!) {
                val portal = GroupObject(TracerManager.getTracer(), json)
                if (DeviceHelper.isAppDomainHost(context, portal.orgDomain)) {
                    portals.add(portal)
                } else {
                    Log.w(TAG, "Domain {}'s suffix is not matched", portal.orgDomain)
                }
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_your_portals, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Navigation
        val toolbar = view.findViewById<Toolbar>(R.id.your_portals_toolbar)
        toolbar.setNavigationOnClickListener { v: View -> onNavigateBack(v) }

        // List
        val tvTitle = view.findViewById<TextView>(R.id.tvTitle)
        val tvSubtitle = view.findViewById<TextView>(R.id.tvSubtitle)
        val needHelp = view.findViewById<Group>(R.id.group_try_diff)
        val listPortals = view.findViewById<RecyclerView>(R.id.rv_portals)
        listPortals.layoutManager = LinearLayoutManager(context)
        val dividerDecoration = LastItemSkippingDecoration(context)
        val drawable = resources.getDrawable(R.drawable.view_holder_divider)
        dividerDecoration.setDrawable(drawable)
        listPortals.addItemDecoration(dividerDecoration)
        listPortals.isNestedScrollingEnabled = false
        val adapter = PortalsAdapter(context, this)
        listPortals.adapter = adapter
        // An empty filtered list switches the header and tips to the no-portal texts and hides
        // both the list and the help group; otherwise the subtitle is formatted with
        // accountIdentifier. submitItems runs in both cases.
        if (portals.isEmpty()) {
            tvTitle.setText(R.string.no_portal_found_header)
            tvSubtitle.setText(R.string.no_portal_found_tips)
            listPortals.visibility = View.GONE
            needHelp.visibility = View.GONE
        } else {
            tvTitle.setText(R.string.your_portals_header)
            tvSubtitle.text = getString(R.string.your_portals_tips, accountIdentifier)
            listPortals.visibility = View.VISIBLE
            needHelp.visibility = View.VISIBLE
        }
        adapter.submitItems(portals)

        // Brand
        val btnClose = view.findViewById<TextView>(R.id.btnClose)
        val brandColor = BrandingManager.getInstance().brandingColor2
        btnClose.setTextColor(brandColor)

        // Add an listener to button 'Close'
        btnClose.setOnClickListener { v: View -> onCloseClicked(v) }

        // Subscribes to window size class change
        WindowSizeClassHelper.observeWindowSizeClass(
            requireContext(),
            view,
            YourPortalsWindowSizeListener()
        )
    }

    /**
     * At widths of 840dp or more, the guidelines sit at 25% and 75%, so in a 1000dp window the
     * content fills the middle 500dp; narrower windows put them at 0 and 1, which uses the full
     * width. A null rootView changes nothing.
     */
    class YourPortalsWindowSizeListener : WindowSizeClassListener {
        override fun onWindowSizeClassChanged(rootView: View?, windowSizeClass: WindowSizeClass) {
            rootView?.let {
                if (windowSizeClass.isWidthAtLeastBreakpoint(840)) {
                    WindowSizeClassHelper.animateGuideline(it, R.id.leftGuide, 0.25f)
                    WindowSizeClassHelper.animateGuideline(it, R.id.rightGuide, 0.75f)
                } else {
                    WindowSizeClassHelper.animateGuideline(it, R.id.leftGuide, 0f)
                    WindowSizeClassHelper.animateGuideline(it, R.id.rightGuide, 1f)
                }
            }
        }
    }

    /**
     * Works like a vertical DividerItemDecoration but leaves out the last item, both in the space
     * reserved and in what onDraw paints.
     */
    class LastItemSkippingDecoration(context: Context?) :
        DividerItemDecoration(context, DividerItemDecoration.VERTICAL) {
        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
            val itemPosition: Int = parent.getChildAdapterPosition(view)
            val itemCount: Int = state.itemCount
            // The last adapter position gets an empty rect, so no gap is left under it; every
            // other row gets its offset from the superclass.
            if (itemPosition == itemCount - 1) {
                outRect.setEmpty()
            } else {
                super.getItemOffsets(outRect, view, parent, state)
            }
        }

        // Draws a divider below every row except the last one.
        override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
            // Without a drawable nothing is painted; dividers span the list width minus its
            // horizontal padding.
            val divider = drawable ?: return
            val left = parent.paddingLeft
            val right = parent.width - parent.paddingRight
            val bounds = Rect()
            for (i in 0 until parent.childCount) {
                val child = parent.getChildAt(i)
                if (parent.getChildAdapterPosition(child) == state.itemCount - 1) continue
                parent.getDecoratedBoundsWithMargins(child, bounds)
                // The divider follows the row's translation: with a decorated bottom of 120,
                // translationY 2.6 and a 1px drawable, bottom becomes 123 and the divider covers y
                // 122 to 123.
                val bottom = bounds.bottom + Math.round(child.translationY)
                divider.setBounds(left, bottom - divider.intrinsicHeight, right, bottom)
                divider.draw(c)
            }
        }
    }

    companion object {
        private const val TAG = "YourPortalsFragment"
        private const val KEY_PHONE = "phone"
        private const val KEY_EMAIL = "email"
        private const val KEY_PORTALS = "portals"

        /**
         * The identifier goes under the phone or email key according to isPhoneNumber, so only one
         * of them is set; groupIdList becomes the portals list that onCreate turns into
         * GroupObject entries.
         */
        @JvmStatic
        fun newInstance(
            accountId: String, isPhoneNumber: Boolean,
            groupIdList: ArrayList<String>
        ): YourPortalsFragment {
            val fragment = YourPortalsFragment()
            val args = Bundle()
            if (isPhoneNumber) {
                args.putString(KEY_PHONE, accountId)
            } else {
                args.putString(KEY_EMAIL, accountId)
            }
            args.putStringArrayList(KEY_PORTALS, groupIdList)
            fragment.arguments = args
            return fragment
        }
    }
}
