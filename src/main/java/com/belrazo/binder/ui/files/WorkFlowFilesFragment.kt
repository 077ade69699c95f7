/*
 * Files screen for a workflow binder: an AddFileFragment that restores its binder from its
 * arguments, drives a DataPresenter and nests a FilesFragment that shows the files. onCreate must
 * run first to set mUserBinder and create the presenter. onViewCreated then adds or finds the
 * child and attaches the presenter. Calls for add-button visibility and folder creation reach the
 * child only once it exists.
 */
package com.belrazo.binder.ui.files

import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import app.addfile.AddFileFragment
import app.files.DataPresenter
import app.files.FilesFragment
import com.belrazo.binder.ui.vo.UserBinderVO
import com.belrazo.mepsdk.R
import parcel.ParcelUtils

class WorkFlowFilesFragment : AddFileFragment<DataPresenter>() {
    companion object {
        fun newInstance(): WorkFlowFilesFragment {
            val args = Bundle()
            val fragment = WorkFlowFilesFragment()
            fragment.setArguments(args)
            return fragment
        }
    }

    private var filesFragment: FilesFragment? = null

    /**
     * Visibility requests go to the child's actions. For a user-board SR binder whose
     * getAcdSrStatus is 30 or 40, the actions are hidden whatever show asks; status 40 with
     * show=true still hides them. Before the child exists the call does nothing.
     */
    override fun setAddFileButtonVisible(module: String?, show: Boolean) {
        if (mUserBinder != null && mUserBinder.isSr() && mUserBinder.isUserBoard()) {
            val status = mUserBinder.getAcdSrStatus().toInt()
            if (status == 30 || status == 40) {
                filesFragment?.setShowActions(false)
                return
            }
        }
        filesFragment?.setShowActions(show)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val arguments = requireArguments()
        // API 33 added the typed getParcelable; older versions use the untyped form.
        val userBinderVOParcel = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) arguments.getParcelable("UserBinderVO", Parcelable::class.java) else arguments.getParcelable<Parcelable>("UserBinderVO")
        // The non-null cast throws if the arguments carry no UserBinderVO.
        val userBinderVO = ParcelUtils.fromParcel(userBinderVOParcel) as UserBinderVO
        mUserBinder = userBinderVO.toUserBinder()
        presenter = DataPresenter()
        (presenter as DataPresenter).initialize(mUserBinder)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_work_flow_files, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (savedInstanceState == null) {
            filesFragment = FilesFragment.newInstance()
            // The child gets the same arguments, so it sees the same UserBinderVO and any
            // BinderFolderVO.
            filesFragment?.setArguments(getArguments())
            filesFragment?.let { fragment ->
                val childFragmentManager = getChildFragmentManager()
                childFragmentManager.beginTransaction().add(R.id.fragment_container, fragment).commit()
                childFragmentManager.executePendingTransactions()
            }
        } else {
            // After recreation the child manager has already restored the FilesFragment, so it is
            // looked up by its container instead of being created again.
            filesFragment = getChildFragmentManager().findFragmentById(R.id.fragment_container) as? FilesFragment
        }
        (presenter as DataPresenter).attachView(this)
    }

    /**
     * Opening the binder source here means showing the child's create-folder dialog.
     */
    override fun openBinderSource() {
        filesFragment?.showCreateFolderDialog()
    }
}
