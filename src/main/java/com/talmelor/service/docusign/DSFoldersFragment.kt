/*
 * Shows a DocuSign template folder screen that switches between a progress indicator, a connect
 * panel, an empty view and a fixed four-folder list, driven by LiveData states of a view model
 * shared with the host activity. Tapping connect awaits an access token, then launches the OAuth
 * screen. A DocuSign result is saved through DocuSignClient, and on success COMPLETED is posted to
 * unlinkState, whose observer refetches the templates. A COMPLETED disconnect brings back the
 * connect panel. Tapping a folder opens DSTemplateListActivity with that folder's tag, the view
 * model's keyword and this fragment's arguments.
 */
package com.talmelor.service.docusign

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.chatdata.Resource
import app.chatdata.Resource.ResourceStatus
import app.mvp.MxFragment
import com.google.android.material.progressindicator.CircularProgressIndicator
import com.talmelor.central.auth.AuthResult
import com.talmelor.central.auth.OAuthActivity
import com.talmelor.central.auth.OAuthViewModel
import com.talmelor.central.auth.registerForAuthResult
import com.belrazo.binder.ui.common.ProgressHudManager
import com.belrazo.binder.ui.util.AndroidUtils
import com.belrazo.mepsdk.R
import com.belrazo.util.Log
import docusign.DocuSignClient
import docusign.TemplateFilter
import docusign.TemplateListViewModel
import kotlinx.coroutines.launch

class DSFoldersFragment: MxFragment() {

    /**
     * Taken from the activity-scoped ViewModelProvider in onViewCreated, so every fragment of the
     * same activity that asks for TemplateListViewModel gets this instance and its states.
     */
    private lateinit var viewModel: TemplateListViewModel
    private lateinit var mEmptyView: ConstraintLayout
    private lateinit var mFoldersRecyclerView: RecyclerView
    private lateinit var connectLayout: ConstraintLayout
    private lateinit var connectButton: Button
    private lateinit var progress: CircularProgressIndicator

    /**
     * Built as a property initializer, so it exists before the connect button can call launch. A
     * null result does nothing, and no dialog is shown. A result for any service other than
     * DocuSign is treated like a failure.
     */
    private val authLauncher: ActivityResultLauncher<Intent> = registerForAuthResult(this, { result ->
        Log.d(TAG, "auth success: $result")
        result?.let {
            if (it.service == OAuthViewModel.SERVICE_DOCUSIGN) {
                doDocusignAuth(result)
            } else {
                AndroidUtils.showDsErrorDialog(requireContext())
            }
        }
    }, { errorCode, message ->
        Log.e(TAG, "auth failed: errorCode=$errorCode, message=$message")
        AndroidUtils.showDsErrorDialog(requireContext())
    })

    /**
     * Only caller is the unlinkState observer, which refetches after a new DocuSign authorization
     * is saved.
     */
    private fun reloadTemplates() {
        viewModel.fetchTemplates()
    }

    /**
     * The spinner is shown before saving, and both callbacks dismiss it. The error values passed
     * to the failure callback are ignored, and a generic dialog is shown. postValue is used, so
     * the success callback may run off the main thread.
     */
    private fun doDocusignAuth(result: AuthResult) {
        Log.d(TAG, "doDocusignAuth: ")
        ProgressHudManager.showSpinner(requireContext())

        DocuSignClient.saveAuthResult(
            lifecycleScope,
            result,
            {
                ProgressHudManager.dismiss2()
                viewModel.unlinkState.postValue(Resource(ResourceStatus.COMPLETED))
            },
            { _, _ ->
                ProgressHudManager.dismiss2()
                AndroidUtils.showDsErrorDialog(requireContext())
            })
    }

    /**
     * The Bundle stored here is later copied into every template list Intent that a folder tap
     * starts.
     */
    companion object Factory {
        private const val TAG = "DSFoldersFragment"
        fun newInstance(args:Bundle): DSFoldersFragment {
            val fragment = DSFoldersFragment()
            fragment.arguments = args
            return fragment
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_ds_folders, container, false)
    }

    /**
     * Observers are registered before the views are looked up. LiveData delivers values only once
     * the view lifecycle is started, which happens after this method returns, so the lateinit
     * views are assigned by then.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        viewModel =
            ViewModelProvider(requireActivity())[TemplateListViewModel::class.java]

        // COMPLETED hides the list and the empty view and shows the connect panel. It does not
        // touch the progress indicator. Other statuses besides REQUESTING are ignored.
        viewModel.disconnectState.observe(viewLifecycleOwner) { resource ->
            when (resource.status) {
                ResourceStatus.COMPLETED -> {
                    hideFloatingView()
                    connectLayout.visibility = View.VISIBLE
                    mFoldersRecyclerView.visibility = View.GONE
                    mEmptyView.visibility = View.GONE
                }

                ResourceStatus.REQUESTING -> {
                    ensureFloatView()
                }

                else -> {}
            }
        }

        // Any status other than COMPLETED is ignored here, so a failed or pending unlink never
        // triggers a reload.
        viewModel.unlinkState.observe(viewLifecycleOwner) { resource ->
            if (resource.status == ResourceStatus.COMPLETED) {
                reloadTemplates()
            }
        }

        mFoldersRecyclerView = view.findViewById(R.id.docusign_templates_recyclerview)
        mEmptyView = view.findViewById(R.id.docusign_no_templates)
        connectLayout = view.findViewById(R.id.ds_account_connect_layout)
        connectButton = view.findViewById(R.id.ds_connect_button)
        connectButton.setOnClickListener {
            // getAccessToken is awaited inside lifecycleScope, so the OAuth screen opens only
            // after the token is returned. It opens not at all if the fragment is destroyed first.
            lifecycleScope.launch {
                val accessToken = DocuSignClient.getAccessToken()
                Log.d(TAG, "onViewCreated: connecting...")
                authLauncher.launch(
                    OAuthActivity.createIntent(
                        requireActivity(),
                        OAuthViewModel.SERVICE_DOCUSIGN,
                        accessToken,
                        DocuSignClient.getAuthId()
                    )
                )
            }
        }
        progress = view.findViewById(R.id.progress)
        // REQUESTING leaves only the progress indicator visible. Every other status hides the
        // indicator and picks exactly one of connect panel, list or empty view to show.
        viewModel.templateListState.observe(viewLifecycleOwner) { resource ->
            when (resource.status) {
                ResourceStatus.REQUESTING -> {
                    progress.visibility = View.VISIBLE
                    connectLayout.visibility = View.GONE
                    mFoldersRecyclerView.visibility = View.GONE
                    mEmptyView.visibility = View.GONE
                }

                ResourceStatus.COMPLETED -> {
                    progress.visibility = View.GONE
                    // The fetched data decides only between the empty view and the list. The list
                    // itself always shows the same four folders from FoldersAdapter.
                    if (resource.data.isEmpty()) {
                        connectLayout.visibility = View.GONE
                        mFoldersRecyclerView.visibility = View.GONE
                        mEmptyView.visibility = View.VISIBLE
                    } else {
                        connectLayout.visibility = View.GONE
                        mFoldersRecyclerView.visibility = View.VISIBLE
                        mEmptyView.visibility = View.GONE
                    }
                }

                else -> {
                    // Any status other than REQUESTING or COMPLETED still shows the folder list.
                    // Only FAILED adds a dialog, and the dialog depends on the error code.
                    progress.visibility = View.GONE
                    connectLayout.visibility = View.GONE
                    mFoldersRecyclerView.visibility = View.VISIBLE
                    mEmptyView.visibility = View.GONE
                    if (resource.status == ResourceStatus.FAILED) {
                        if (resource.errorCode == 110001) {
                            // auth expired
                            AndroidUtils.showTitleMessageButtonsDialog(requireContext(),
                                getString(R.string.Authentication_Expired),
                                getString(R.string.Authentication_Expired_msg_creator),
                                getString(R.string.Dismiss),
                                null,
                                null,
                                null,
                                true
                            )
                        } else {
                            AndroidUtils.showDsErrorDialog(requireContext())
                        }
                    }
                }
            }
        }

        // Runs on every view creation, so returning to this fragment from the back stack fetches
        // again.
        viewModel.fetchTemplates()
        mFoldersRecyclerView.layoutManager = LinearLayoutManager(requireActivity())
        mFoldersRecyclerView.adapter = FoldersAdapter()
    }

    inner class FoldersAdapter : RecyclerView.Adapter<FolderViewHolder>() {
        /**
         * Fixed order gives positions 0 to 3. For example, position 1 binds SHARED_WITH_ME.
         */
        private val folders = listOf(
            TemplateFilter.MY_TEMPLATES,
            TemplateFilter.SHARED_WITH_ME,
            TemplateFilter.FAVOURITES,
            TemplateFilter.ALL_TEMPLATES
        )

        override fun getItemCount(): Int {
            return folders.size
        }

        override fun onBindViewHolder(holder: FolderViewHolder, position: Int) {
            holder.bind(folders.get(position))
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FolderViewHolder {
            val view =
                LayoutInflater.from(parent.context)
                    .inflate(R.layout.layout_ds_templates_folder_item, parent, false)
            return FolderViewHolder(view)
        }
    }

    inner class FolderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val icon: ImageView
        private val title: TextView

        init {
            icon = itemView.findViewById(R.id.docusign_templates_folder)
            title = itemView.findViewById(R.id.docu_sign_title)

            // Set once per holder. The tag is read at click time, so a recycled holder opens
            // whichever folder it was last bound to.
            itemView.setOnClickListener { v ->
                val folder = v.tag as String
                val intent = DSTemplateListActivity.createIntent(requireContext(), folder, viewModel.keyword)
                // putExtras merges the fragment arguments into the Intent, so any argument key
                // that matches an extra set by createIntent replaces it.
                arguments?.let { extra ->
                    intent.putExtras(extra)
                }
                startActivity(intent)
            }
        }

        /**
         * Maps each filter to the tag string the click listener sends and to its localized title.
         * For example, FAVOURITES gives the tag "favorite" and the favourites_folder title, while
         * the icon is left as inflated.
         */
        fun bind(folder: TemplateFilter) {
            when (folder) {
                TemplateFilter.MY_TEMPLATES -> {
                    itemView.tag = "my"
                    title.setText(getString(R.string.my_templates_folder))
                }

                TemplateFilter.SHARED_WITH_ME -> {
                    itemView.tag = "shared"
                    title.setText(getString(R.string.shared_with_me_folder))
                }

                TemplateFilter.FAVOURITES -> {
                    itemView.tag = "favorite"
                    title.setText(getString(R.string.favourites_folder))
                }

                TemplateFilter.ALL_TEMPLATES -> {
                    itemView.tag = "all"
                    title.setText(getString(R.string.all_templates_folder))
                }

                else -> {}
            }
        }
    }
}
