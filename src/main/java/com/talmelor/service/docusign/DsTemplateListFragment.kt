/*
 * Shows a paged, searchable list of templates from a shared TemplateListViewModel and opens a
 * preview screen for the one the user taps. The view model's templateListState drives the progress
 * indicator, empty text and RecyclerView, and every completed page received outside search is
 * copied into the templates cache. That cache is what the list falls back to when the search
 * action collapses. Search text is debounced by one second through a main-looper Handler before
 * filterTemplates asks for page 0 with the query. Scrolling to the last row sets loadingMore and
 * requests the next offset, so REQUESTING shows a footer row instead of hiding the list.
 */
package com.talmelor.service.docusign

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.core.view.MenuProvider
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.AsyncListDiffer
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.chatdata.Resource
import app.mvp.MxFragment
import app.signing.model.TemplateListResponse
import app.signing.model.TemplateResponse
import com.google.android.material.progressindicator.CircularProgressIndicator
import com.belrazo.binder.ui.common.MXStackActivity
import com.belrazo.binder.ui.util.AndroidUtils
import com.belrazo.binder.ui.util.UIDeviceHelper
import com.belrazo.mepsdk.R
import com.belrazo.util.Log
import docusign.TemplateListViewModel

class DsTemplateListFragment : MxFragment() {

    private lateinit var progressIndicator: CircularProgressIndicator
    private lateinit var viewModel: TemplateListViewModel
    private lateinit var emptyView: TextView
    private lateinit var templateList: RecyclerView
    private lateinit var templatesAdapter: TemplateAdapter

    /**
     * True while the search action view is expanded; it decides whether results are cached in
     * templates, which empty message shows, and which size the scroll listener uses as the next
     * offset.
     */
    private var searching: Boolean = false
    /**
     * Set only by the scroll listener just before a next-page fetch and cleared by every
     * filterTemplates call, so REQUESTING shows the footer row only for page loads and never for a
     * new search.
     */
    private var loadingMore: Boolean = false
    private lateinit var searchView: SearchView

    /**
     * Unfiltered templates from the last COMPLETED state received while not searching, replaced
     * wholesale each time; restored into the view model and adapter when search collapses.
     */
    private val templates = mutableListOf<TemplateListResponse.TemplateItem>()

    // Debounced search: filters with the query currently in the search view
    private val handler = Handler(Looper.getMainLooper()) {
        // Returning true marks the message as consumed. searchView is lateinit, and messages are
        // posted only by the query listeners set up in onCreateMenu, so it is initialised by the
        // time this runs.
        filterTemplates(searchView.query.toString())
        true
    }

    companion object {
        fun newInstance(): Fragment = DsTemplateListFragment()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Passing this fragment as the lifecycle owner ties the menu provider's registration to
        // the fragment's lifecycle.
        activity?.addMenuProvider(object : MenuProvider {

            override fun onCreateMenu(menu: Menu, menuInflater: MenuInflater) {
                menuInflater.inflate(R.menu.menu_search, menu)
                val item = menu.findItem(R.id.menu_item_search)
                searchView = item.actionView as SearchView
                searchView.isFocusableInTouchMode = true
                // Opened and not iconified by default, so the query field shows at once without a
                // tap on a search icon.
                searchView.setIconified(false)
                searchView.setIconifiedByDefault(false)
                searchView.queryHint = getString(R.string.Search)
                // This is the magnifier icon, which is hidden and cleared.
                val searchMagIcon: ImageView =
                    searchView.findViewById(R.id.search_mag_icon)
                searchMagIcon.setVisibility(View.GONE)
                searchMagIcon.setImageDrawable(null)
                // Clearing the search plate's background removes the default decoration drawn
                // behind the query text.
                searchView.findViewById<View>(androidx.appcompat.R.id.search_plate)
                    .background = null
                item.setOnActionExpandListener(object : MenuItem.OnActionExpandListener {
                    override fun onMenuItemActionExpand(item: MenuItem): Boolean {
                        // Entering search with an empty query takes the first branch of
                        // filterTemplates, so the list is cleared and nothing shows until text is
                        // typed; pending debounced messages are dropped first so an old query
                        // cannot fire afterwards.
                        searching = true
                        handler.removeCallbacksAndMessages(null)
                        filterTemplates("")
                        return true
                    }

                    override fun onMenuItemActionCollapse(item: MenuItem): Boolean {
                        // Order matters: searching is reset before filterTemplates so it takes the
                        // non-search branch, and the view model's list is refilled from the cache
                        // so it again matches what the adapter shows.
                        handler.removeCallbacksAndMessages(null)
                        searching = false
                        viewModel.templates.clear()
                        viewModel.templates.addAll(templates)
                        filterTemplates("")
                        return true
                    }
                })
                searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {

                    override fun onQueryTextSubmit(s: String): Boolean {
                        // Submitting does not search at once; it restarts the same one-second
                        // delay as typing. Returning false leaves the SearchView's default
                        // handling in place.
                        handler.removeCallbacksAndMessages(null)
                        handler.sendEmptyMessageDelayed(0, 1000)
                        return false
                    }

                    override fun onQueryTextChange(s: String): Boolean {
                        handler.removeCallbacksAndMessages(null)
                        // An empty query filters immediately, which in search mode clears the
                        // list; any other text restarts the 1000 ms timer, so typing "abc" quickly
                        // produces one search for "abc" rather than three.
                        if (s.isEmpty()) {
                            filterTemplates("")
                        } else {
                            handler.sendEmptyMessageDelayed(0, 1000)
                        }
                        return false
                    }
                })
            }

            override fun onMenuItemSelected(menuItem: MenuItem): Boolean {
                // Returning false leaves item selections to other handlers; opening and closing
                // search is handled by the expand listener instead.
                return false
            }
        }, this)
    }

    /**
     * Picks one of three outcomes: searching with an empty query clears and hides the list;
     * searching with text fetches page 0 and leaves the views to the templateListState observer;
     * not searching shows the cached templates or the empty message. loadingMore is reset so the
     * next REQUESTING state shows the full-screen progress indicator.
     */
    private fun filterTemplates(keyWords: String) {
        loadingMore = false
        when {
            (searching && keyWords.isEmpty()) -> {
                if (emptyView.visibility == View.VISIBLE) {
                    emptyView.visibility = View.GONE
                }
                // Submitting null empties the differ, so getItemCount drops to zero, or one if the
                // footer is still shown.
                templatesAdapter.differ.submitList(null)
                templateList.visibility = View.GONE
            }
            searching -> {
                viewModel.fetchTemplates(nextPageNum = 0, keyWords = keyWords)
            }
            else -> {
                if (templates.isEmpty()) {
                    emptyView.visibility = View.VISIBLE
                    emptyView.text = getString(R.string.This_folder_is_emoty)
                    templateList.visibility = View.GONE
                } else {
                    emptyView.visibility = View.GONE
                    templateList.visibility = View.VISIBLE
                }
                templatesAdapter.differ.submitList(templates)
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        rootView = inflater.inflate(R.layout.fragment_ds_template_list, container, false)
        return rootView
    }

    override fun onDestroy() {
        super.onDestroy()
        // Drops any pending debounced search so it cannot call filterTemplates after the fragment
        // is destroyed.
        handler.removeCallbacksAndMessages(null)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Scoped to the activity, so the template list and the selected template are shared with
        // that activity's other fragments and outlive this fragment's view.
        viewModel = ViewModelProvider(requireActivity())[TemplateListViewModel::class.java]

        emptyView = view.findViewById(R.id.empty)
        templateList = view.findViewById(R.id.rv_templates)
        templateList.layoutManager = LinearLayoutManager(requireContext())
        templatesAdapter = TemplateAdapter()
        templateList.adapter = templatesAdapter

        progressIndicator = view.findViewById(R.id.progress)
        // Observed with viewLifecycleOwner so updates stop when this view is destroyed and restart
        // with a new one.
        viewModel.templateListState.observe(viewLifecycleOwner) {
            when (it.status) {
                Resource.ResourceStatus.REQUESTING -> {
                    // A page load keeps the current rows visible and only adds the footer row; a
                    // fresh load hides both the list and the empty text behind the progress
                    // indicator.
                    if (loadingMore) {
                        templatesAdapter.setShowLoadMore(true)
                        progressIndicator.visibility = View.GONE
                    } else {
                        progressIndicator.visibility = View.VISIBLE
                        emptyView.visibility = View.GONE
                        templateList.visibility = View.GONE
                    }
                }
                Resource.ResourceStatus.COMPLETED -> {
                    templatesAdapter.setShowLoadMore(false)
                    progressIndicator.visibility = View.GONE
                    // The delivered list replaces what the adapter shows and, outside search, the
                    // cache, so the code treats it as the whole list so far rather than one page;
                    // its size is the next offset the scroll listener requests.
                    if (it.data.isEmpty()) {
                        if (searching) {
                            emptyView.visibility = View.VISIBLE
                            emptyView.text = getString(R.string.No_Matches_Found)
                            templateList.visibility = View.GONE
                        } else {
                            emptyView.visibility = View.VISIBLE
                            emptyView.text = getString(R.string.This_folder_is_emoty)
                            templateList.visibility = View.GONE
                        }
                    } else {
                        emptyView.visibility = View.GONE
                        templateList.visibility = View.VISIBLE
                    }
                    templatesAdapter.differ.submitList(it.data)
                    // Search results are never cached, so collapsing search can bring back the
                    // unfiltered list.
                    if (!searching) {
                        templates.clear()
                        templates.addAll(it.data)
                    }
                }
                else -> {
                    Log.d("DocuSignTemplateList", "onViewCreated: handle ${it.status}")
                    // Other statuses only hide the progress indicator. FAILED with code 110001
                    // shows the authentication-expired dialog, and any other FAILED code shows the
                    // generic error dialog.
                    progressIndicator.visibility = View.GONE
                    if (it.status == Resource.ResourceStatus.FAILED) {
                        if (it.code == 110001) {
                            AndroidUtils.showTitleMessageButtonsDialog(
                                requireContext(),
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

        // Follows selectTemplate from a row tap: REQUESTING shows the floating progress view and
        // COMPLETED builds the preview arguments and opens the preview.
        viewModel.templateState.observe(viewLifecycleOwner) {
            when (it.status) {
                Resource.ResourceStatus.REQUESTING -> ensureFloatView()
                Resource.ResourceStatus.COMPLETED -> {
                    hideFloatingView()
                    val bundle = Bundle()
                    // Starts from this fragment's own arguments so whatever its caller passed is
                    // forwarded to the preview.
                    bundle.putAll(arguments)
                    bundle.putParcelable("ds_template", viewModel.selectedTemplate)
                    val documents: List<TemplateResponse.DocumentItem> = it.data?.data?.documents ?: emptyList()
                    // Signers and carbon copies are merged only to check that the template has at
                    // least one recipient; this list is not put into the bundle.
                    val participants = arrayListOf<Any>()
                    val recipients = it.data?.data?.recipients
                    if (recipients != null) {
                        recipients.signers?.let { signers -> participants.addAll(signers) }
                        recipients.carbonCopies?.let { cc -> participants.addAll(cc) }
                    }
                    // A template with no documents or no recipients is not previewed: the error
                    // dialog shows and the observer returns without navigating.
                    if (documents.isEmpty() || participants.isEmpty()) {
                        AndroidUtils.showDsErrorDialog(requireContext())
                        return@observe
                    }
                    if (documents.isNotEmpty()) {
                        bundle.putParcelableArrayList("doc_list", documents as ArrayList<out Parcelable>)
                    }
                    // Opens DSTemplatePreviewFragment inside MXStackActivity with the forwarded
                    // arguments, the selected template under "ds_template" and the documents under
                    // "doc_list".
                    UIDeviceHelper.startFragmentActivity(activity, MXStackActivity::class.java, DSTemplatePreviewFragment::class.java, bundle)
                }
                Resource.ResourceStatus.FAILED -> {
                    AndroidUtils.showDsErrorDialog(requireContext())
                }
                else -> {
                    Log.d("DocuSignTemplateList", "onViewCreated: handle ${it.status}")
                }
            }
        }

        templateList.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    val lastVisibleItemIndex = when(val layoutManager = recyclerView.layoutManager) {
                        is LinearLayoutManager -> layoutManager.findLastVisibleItemPosition()
                        else -> RecyclerView.NO_POSITION
                    }
                    // Only loads more when scrolling stops with the last adapter row visible. The
                    // page offset is the row count already held: in search mode that is the
                    // adapter's list without the footer, otherwise the cached full list size. For
                    // example, 20 cached templates request the page starting at 20.
                    if (lastVisibleItemIndex == recyclerView.layoutManager!!.itemCount - 1) {
                        loadingMore = true
                        if (searching) {
                            viewModel.fetchTemplates(nextPageNum = templatesAdapter.differ.currentList.size, keyWords = searchView.query.toString())
                        } else {
                            viewModel.fetchTemplates(nextPageNum = templates.size)
                        }
                    }
                }
            }
        })

        // Initial load with the view model's default arguments; searching and loadingMore are both
        // false, so the full-screen progress indicator shows.
        viewModel.fetchTemplates()
    }

    /**
     * Renders differ.currentList plus, while a next page loads, one trailing footer row at index
     * currentList.size.
     */
    inner class TemplateAdapter : RecyclerView.Adapter<TemplateViewHolder>() {

        private var showLoadMore: Boolean = false

        /**
         * Any position other than the footer falls back to the default view type from super.
         */
        private val loadMoreViewType = 1

        private val diffCallback = object : DiffUtil.ItemCallback<TemplateListResponse.TemplateItem>() {
            override fun areItemsTheSame(
                oldItem: TemplateListResponse.TemplateItem,
                newItem: TemplateListResponse.TemplateItem
            ): Boolean {
                return oldItem == newItem
            }

            override fun areContentsTheSame(
                oldItem: TemplateListResponse.TemplateItem,
                newItem: TemplateListResponse.TemplateItem
            ): Boolean {
                return oldItem.id == newItem.id
            }
        }

        /**
         * Diffs each submitted list in the background and dispatches the changes to this adapter;
         * currentList is what every count, type check and bind reads.
         */
        val differ = AsyncListDiffer(this, diffCallback)

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TemplateViewHolder {
            val itemView = if (viewType == loadMoreViewType) {
                LayoutInflater.from(requireContext()).inflate(R.layout.mep_timeline_filter_load_more, parent, false)
            } else {
                LayoutInflater.from(requireContext()).inflate(R.layout.list_item_ds_template, parent, false)
            }
            return TemplateViewHolder(itemView)
        }

        override fun onBindViewHolder(holder: TemplateViewHolder, position: Int) {
            // The footer row has no data to bind. For example, 20 templates with the footer give
            // 21 rows, and position 20 returns here.
            if (showLoadMore && position == differ.currentList.size) {
                return
            }
            val item = differ.currentList[position]
            holder.bind(item)
        }

        override fun getItemViewType(position: Int): Int {
            return if (showLoadMore && position == differ.currentList.size) {
                loadMoreViewType
            } else {
                super.getItemViewType(position)
            }
        }

        override fun getItemCount(): Int {
            return if (showLoadMore) differ.currentList.size + 1 else differ.currentList.size
        }

        fun setShowLoadMore(isShow: Boolean) {
            showLoadMore = isShow
            // A full refresh is used because showing or hiding the footer changes the row count by
            // one.
            this.notifyDataSetChanged()
        }
    }

    inner class TemplateViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        /**
         * Looked up as nullable because the footer layout also uses this holder; bind uses safe
         * calls, so a view the layout lacks is skipped.
         */
        private val titleView: TextView? = itemView.findViewById(R.id.title)
        private val iconView: ImageView? = itemView.findViewById(R.id.icon)

        init {
            // One listener per holder reads the template from the tag set in bind, so a recycled
            // view reports the item last bound to it.
            itemView.setOnClickListener(this::onItemClicked)
        }

        private fun onItemClicked(view: View) {
            // Footer rows are never bound and so never get a tag, which makes a tap on the footer
            // do nothing.
            val template = itemView.tag as? TemplateListResponse.TemplateItem
            if (template != null) {
                viewModel.selectTemplate(template)
            }
        }

        fun bind(template: TemplateListResponse.TemplateItem) {
            // The tag is what onItemClicked reads, so it is set on every bind, before the title
            // and the fixed icon.
            itemView.tag = template
            titleView?.text = template.name
            iconView?.setImageResource(R.drawable.ic_template_list)
        }
    }

}
