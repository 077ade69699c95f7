/*
 * Base screen that shows and removes a linked meeting-service account. onCreate reads the edit
 * flag and service type from the arguments, and onViewCreated then finds the views, wires the
 * toolbar and disconnect button, and calls the subclass hooks initViews and loadData in that
 * order. Subclasses supply the label, load the account and pass it to bindAccount, which stores
 * the token and shows the login name. The disconnect button reaches disconnect through a
 * confirmation dialog, and createFragment picks the subclass from a type string.
 */
package app.meeting.connection

import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import app.mvp.MxFragment
import app.signing.model.ConnectionApi.AccountToken
import app.zoom.ZoomFragment
import com.belrazo.binder.ui.common.ProgressHudManager
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.button.MaterialButton
import com.belrazo.mepsdk.R
import dialog.AlertDialogBuilder

abstract class AccountConnectionFragment  : MxFragment() {
    companion object {
        /** The companion itself, under the name Java and Kotlin callers use. */
        @JvmField
        val factory = this

        private const val ARG_IS_EDIT_MEET = "isEditMeet"
        private const val ARG_IS_SHOW_TOOLBAR = "is_show_toolbar"

        /**
         * For example, "SERVICE_MSTEAM" gives IxlaLiaMeetFragment, while "SERVICE_DEFAULT" or an
         * empty string gives ZoomFragment. The result has no arguments set, so unless the caller
         * adds some, editMeet stays false and the toolbar is shown.
         */
        fun createFragment(type: String): Fragment {
            return when (type) {
                "SERVICE_ZOOM" -> ZoomFragment()
                "SERVICE_MSTEAM" -> IxlaLiaMeetFragment()
                // Default to ZOOM if service type is not recognized
                else -> ZoomFragment()
            }
        }

        /**
         * Both newInstance and create just delegate to createFragment.
         */
        fun newInstance(type: String): Fragment = createFragment(type)

        fun create(type: String): Fragment = createFragment(type)
    }

    private lateinit var accountTv: TextView
    private lateinit var  typeTv: TextView
    private lateinit var  errorView: View
    private lateinit var  errorTv: TextView
    /**
     * Reading this through getClientToken before bindAccount or setClientToken has run throws,
     * because the property is lateinit.
     */
    private lateinit var clientToken: AccountToken
    private var editMeet: Boolean = false
    private var serviceType: String = "SERVICE_DEFAULT"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing bundle or key yields false, which keeps the disconnect button visible.
        editMeet = arguments?.getBoolean(ARG_IS_EDIT_MEET) ?: false
        serviceType = arguments?.getString("arg_meet_service_type") ?: "SERVICE_DEFAULT"
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_zm_account_connection, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Needed so onCreateOptionsMenu is called for this fragment.
        setHasOptionsMenu(true)
        super.onViewCreated(view, savedInstanceState)
        val toolbar = view.findViewById<MaterialToolbar>(R.id.toolbar)
        toolbar.setNavigationOnClickListener {
            requireActivity().onBackPressed()
        }
        // Hidden only when the arguments explicitly hold false for the toolbar key; otherwise the
        // default is true.
        toolbar.visibility = if (shouldShowToolbar())  View.VISIBLE else View.GONE
        accountTv = view.findViewById<TextView>(R.id.tv_account)
        typeTv = view.findViewById<TextView>(R.id.tv_meet_type)
        // The label is requested before initViews runs, so a subclass's getServiceTypeLabel cannot
        // rely on anything set up there.
        typeTv.text = getServiceTypeLabel()
        errorView = view.findViewById<View>(R.id.layout_error)
        errorTv = view.findViewById<TextView>(R.id.tv_error_msg)
        view.findViewById<MaterialButton>(R.id.btn_disconnect).apply {
            visibility = if (editMeet) View.GONE else View.VISIBLE
            setOnClickListener {
                showDisconnectDialog()
            }
        }
        // All views are assigned first, so initViews, loadData and bindAccount can use them
        // safely.
        initViews()
        loadData()
    }

    fun getClientToken(): AccountToken {
        return clientToken
    }

    fun setClientToken(clientToken: AccountToken) {
        this.clientToken = clientToken
    }

    protected fun getErrorTv(): TextView {
        return errorTv
    }

    protected fun setErrorTv(errorTv: TextView) {
        this.errorTv = errorTv
    }

    protected fun getErrorView(): View {
        return errorView
    }

    protected fun setErrorView(errorView: View) {
        this.errorView = errorView
    }

    /**
     * A null account is ignored, leaving the previous token and account text in place.
     */
    fun bindAccount(account: AccountToken?) {
        account?.let {
            setClientToken(it)
            accountTv.text = it.loginAccount
        }
    }

    private fun shouldShowToolbar(): Boolean {
        return arguments?.getBoolean(ARG_IS_SHOW_TOOLBAR, true) ?: true
    }

    /**
     * The subclass's disconnect runs only when the positive button is tapped; Cancel has no
     * listener and just closes the dialog.
     */
    private fun showDisconnectDialog() {
        AlertDialogBuilder(requireContext())
            .withTitle(R.string.Confirm_to_disconnect)
            .withMessage(getString(R.string.Confirm_to_disconnect_msg_2, getServiceTypeLabel()))
            .setPositiveButton(R.string.Disconnect) { _, _ ->
                disconnect()
            }.setNegativeButton(R.string.Cancel, null)
            .showDialog()
    }

    /** The spinner shown while the connection is being read or removed. */
    protected fun showProgress() {
        ProgressHudManager.showSpinner(requireContext())
    }

    protected fun hideProgress() {
        // Counterpart of showProgress; subclasses are expected to call it once their load or
        // disconnect finishes.
        ProgressHudManager.dismiss2()
    }

    abstract fun getServiceTypeLabel(): String

    abstract fun initViews()

    abstract fun loadData()

    abstract fun disconnect()

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // Removes any items already in the menu before the superclass adds its own.
        menu.clear()
        super.onCreateOptionsMenu(menu, inflater)
    }
}
