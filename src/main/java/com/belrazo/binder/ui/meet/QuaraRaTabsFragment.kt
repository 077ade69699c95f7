/*
 * Shows the meeting's co-browse tabs in a two-column grid and lets the user switch, close, add or
 * stop them. onCreate builds a QuaraRaTabsPresenter, which registers on the event bus.
 * onViewCreated loads the first tab list into the adapter and then attaches this fragment as the
 * presenter's callback. Tab taps go from the adapter listener to the presenter. The presenter
 * answers through onQuaraRaStarted, which refreshes the grid, or onQuaraRaStopped, which finishes
 * the host activity. Adding a tab opens StartQuaraRaFragment in a stacked activity with request
 * code 219, and a successful result closes this screen.
 */
package com.belrazo.binder.ui.meet

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.core2.ApplicationDelegate
import app.mvp.MxFragment
import com.belrazo.binder.ui.common.MXStackActivity
import com.belrazo.binder.ui.common.MxDialogFragment
import com.belrazo.binder.ui.util.UIDeviceHelper
import com.belrazo.binder.ui.widget.ActionButtonView
import com.belrazo.confbridge.ConfInfo
import com.belrazo.mepsdk.R

/**
 * A simple [Fragment] subclass.
 */
class QuaraRaTabsFragment : MxFragment(), QuaraRaTabsCallback {

    private lateinit var presenter: QuaraRaTabsView
    private lateinit var adapter: QuaraRaTabAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        // The provider is force-unwrapped below, so creating this fragment throws a
        // NullPointerException when LiveMeetManager has no co-browse provider.
        super.onCreate(savedInstanceState)

        // Init presenter
        presenter = QuaraRaTabsPresenter(LiveMeetManager.getInstance().quaraRaProvider!!)
        // setData registers the presenter on the event bus. Events can therefore arrive before
        // attachView, and until then the presenter has no view, so its callbacks do nothing.
        presenter.setData(null)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_quarara_tabs, container, false)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)

        inflater.inflate(R.menu.menu_quarara_tabs, menu)

        // The button is only installed when the menu has the add item. Clicks are routed to
        // openUrlPage because a custom action view does not reach onOptionsItemSelected.
        val itemAdd = menu.findItem(R.id.menu_item_add)
        if (itemAdd != null) {
            val actionButtonView = ActionButtonView(requireContext())
            actionButtonView.text = getString(R.string.Add)
            actionButtonView.setOnClickListener { openUrlPage() }
            itemAdd.actionView = actionButtonView
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val toolbar: Toolbar = view.findViewById(R.id.quarara_tabs_toolbar)
        (getHostActivity() as AppCompatActivity?)?.setSupportActionBar(toolbar)
        // The support action bar is set first, so the options menu is built into this fragment's
        // toolbar.
        setHasOptionsMenu(true)

        val quararaTabsRecyclerView: RecyclerView = view.findViewById(R.id.quarara_tabs_recycler_view)
        quararaTabsRecyclerView.layoutManager = GridLayoutManager(context, 2)
        adapter = QuaraRaTabAdapter(object : TabSelectionListener {
            override fun onTabSelected(tab: ConfInfo) {
                // The presenter switches the provider to this tab and then finishes the host
                // activity through onQuaraRaStopped.
                presenter.onTabClosed(tab)
            }

            override fun onTabReselected(tab: ConfInfo) {
                // When only one tab remains, reselecting it asks whether to stop co-browsing
                // instead of going to the presenter.
                if (adapter.tabs.size == 1) {
                    showStopQuaraRaDialog()
                } else {
                    presenter.onTabSelected(tab)
                }
            }
        })

        quararaTabsRecyclerView.adapter = adapter
        // Tabs are read once here; later changes arrive through onQuaraRaStarted.
        adapter.tabs = presenter.tabs
        // Attaching happens after the adapter exists, because onQuaraRaStarted writes to the
        // lateinit adapter.
        presenter.attachView(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        presenter.detachView()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // onDestroyView already clears the presenter's view, but it stays on the event bus until
        // onDestroy, so events in between are dropped.
        presenter.destroy()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        if (android.R.id.home == id) {
            getHostActivity()?.finish()
            return true
        }
        if (R.id.menu_item_add == id) {
            openUrlPage()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    private fun openUrlPage() {
        val arguments = Bundle()
        arguments.putBoolean("open_url", true)
        // Opens StartQuaraRaFragment with open_url set to true and request code 219. The result
        // comes back in onActivityResult.
        UIDeviceHelper.startStackActivityFromFragment(
            getHostActivity(),
            this,
            219,
            MXStackActivity::class.java,
            StartQuaraRaFragment::class.java.name,
            arguments
        )
    }

    private fun showStopQuaraRaDialog() {
        // Without a host activity, no dialog is built.
        if (getHostActivity() == null) return

        val builder = MxDialogFragment.AlertDialogBuilder(getHostActivity())
        builder.setTitle(R.string.Stop_cobrowsing).setMessage(R.string.Any_unsaved_changes_on_the_webpage_will_be_lost)
            .setPositiveButton(R.string.Stop, this, ApplicationDelegate.getColor2(R.color.warning_red))
            .setNegativeButton(R.string.Cancel, this)

        // The tag lets onDialogDismissed recognise this dialog among others.
        showDialog2(builder.create(), STOP_CO_BROWSE_DIALOG_TAG)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // 219 is the request code used by openUrlPage()
        if (requestCode == 219) {
            if (resultCode == Activity.RESULT_OK) {
                // A successful start page also closes this tabs screen.
                getHostActivity()?.finish()
            }
        }
    }

    override fun onDialogDismissed(dialog: MxDialogFragment?) {
        // When the stop dialog is dismissed, presenter.onNoTabs quits co-browsing. Any other
        // dialog goes to the base class.
        if (STOP_CO_BROWSE_DIALOG_TAG == dialog?.tag) {
            presenter.onNoTabs()
        } else {
            super.onDialogDismissed(dialog)
        }
    }

    @SuppressLint("NotifyDataSetChanged")
    override fun onQuaraRaStarted() {
        adapter.tabs = presenter.tabs
        // The whole list is replaced, so the grid is refreshed in full rather than item by item.
        adapter.notifyDataSetChanged()
    }

    override fun onQuaraRaStopped() {
        getHostActivity()?.finish()
    }
    companion object {
        private const val STOP_CO_BROWSE_DIALOG_TAG = "stop_co-browse_dialog"
    }
}
