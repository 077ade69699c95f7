/*
 * Shows a meeting summary, passed in the fragment arguments under ARG_SUMMARY, in a scrollable
 * text view under a toolbar with an up arrow. onCreateView inflates the layout into rootView.
 * onViewCreated then binds the toolbar and text, and registers a menu provider. When the current
 * user can view summaries, that provider adds a Copy button that copies the shown text and
 * confirms with a snackbar. Pressing home finishes the host activity.
 */
package meet

import android.os.Bundle
import android.text.method.ScrollingMovementMethod
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.view.MenuProvider
import app.collab.MepCoreManager
import app.image.SnackbarUtils
import app.image.ToastUtil
import app.mvp.MxFragment
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.snackbar.Snackbar
import com.belrazo.binder.ui.widget.ActionButtonView
import com.belrazo.mepsdk.R

class MeetSummaryFragment : MxFragment() {
    private lateinit var mToolbar: MaterialToolbar
    private lateinit var mTvSummary: AppCompatTextView

    /**
     * Missing arguments or a missing key give an empty summary instead of null.
     */
    private fun getSummary(): String {
        return arguments?.getString(ARG_SUMMARY) ?: ""
    }

    private fun setupToolbar() {
        // Skipped while detached; the !! below relies on setSupportActionBar having just installed
        // an action bar.
        if (activity != null) {
            val mActivity = (activity as AppCompatActivity?)!!
            mActivity.setSupportActionBar(mToolbar)
            val supportActionBar = (activity as AppCompatActivity?)!!.supportActionBar
            supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Kept in the base-class rootView so that the Copy handler can anchor its snackbar to it.
        rootView = inflater.inflate(R.layout.fragment_meet_summary, container, false)
        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        mToolbar = view.findViewById(R.id.tool_bar)
        // mToolbar must be assigned first, because setupToolbar reads this lateinit field.
        setupToolbar()
        mTvSummary = view.findViewById(R.id.tv_summary)
        mTvSummary.text = getSummary()
        // Lets the text view scroll a long summary by itself.
        mTvSummary.movementMethod = ScrollingMovementMethod.getInstance()
        // This provider is tied to the view lifecycle, so it is removed when this view is
        // destroyed.
        requireActivity().addMenuProvider(object : MenuProvider {
            override fun onCreateMenu(menu: Menu, menuInflater: MenuInflater) {
                // Removes items already in the menu so that only this fragment's actions are
                // shown.
                menu.clear()
                // The permission is read each time the menu is built, so users without it get an
                // empty menu.
                if (MepCoreManager.getInstance().userManager.currentUser.canViewSummary) {
                    menuInflater.inflate(
                        R.menu.menu_new_action,
                        menu
                    )
                    val itemNext = menu.findItem(R.id.menu_item_next)
                    // Guards against a menu that has no menu_item_next, in which case no Copy
                    // button is added.
                    if (itemNext != null) {
                        val btn = ActionButtonView(requireContext())
                        btn.text = getString(R.string.Copy)
                        btn.setOnClickListener {
                            // Copies whatever text the view shows at click time, not the original
                            // argument.
                            ToastUtil.copyText(activity, mTvSummary.text)
                            SnackbarUtils.showText(rootView, getString(R.string.Copied), Snackbar.LENGTH_SHORT)
                        }
                        itemNext.setActionView(btn)
                    }
                }
            }

            override fun onMenuItemSelected(menuItem: MenuItem): Boolean {
                when (menuItem.itemId) {
                    android.R.id.home -> {
                        // Up closes the whole host activity rather than popping a fragment.
                        requireActivity().finish()
                        return true
                    }
                }
                // Items other than home are left for their own handlers.
                return false
            }
        }, viewLifecycleOwner)
    }

    companion object {
        /**
         * Argument key under which callers put the summary string.
         */
        const val ARG_SUMMARY = "arg_summary"
    }
}
