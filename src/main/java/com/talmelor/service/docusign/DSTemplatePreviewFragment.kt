/*
 * Previews the documents of a signing template and lets the user create an envelope from it. The
 * template, its document list, a destination binder id and an optional workflow step are read from
 * the fragment arguments. A horizontal document list feeds a single-selection tracker, and
 * selecting a document asks TemplateListViewModel to load it. The loaded File comes back through
 * fileState and is shown in the PDF view. The toolbar's Use button asks the view model to create
 * an envelope; when envelopeState completes, NewEnvelopeActivity is started and the host activity
 * finished.
 */
package com.talmelor.service.docusign

import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.MenuProvider
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.selection.ItemDetailsLookup
import androidx.recyclerview.selection.ItemKeyProvider
import androidx.recyclerview.selection.SelectionPredicates
import androidx.recyclerview.selection.SelectionTracker
import androidx.recyclerview.selection.StorageStrategy
import androidx.recyclerview.widget.AsyncListDiffer
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.chatdata.Resource
import app.events2.EventBus
import app.events2.Payload
import app.model.WorkflowStep
import app.mvp.MxFragment
import app.signing.model.TemplateListResponse
import app.signing.model.TemplateResponse
import com.github.barteksc.pdfviewer.PDFView
import com.google.android.material.appbar.CollapsingToolbarLayout
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.card.MaterialCardView
import com.belrazo.binder.ui.util.AndroidUtils
import com.belrazo.binder.ui.util.UIDeviceHelper
import com.belrazo.binder.ui.vo.WorkflowStepVO
import com.belrazo.mepsdk.R
import com.belrazo.util.Log
import docusign.TemplateListViewModel
import org.greenrobot.eventbus.Subscribe
import java.io.File
import parcel.ParcelUtils

class DSTemplatePreviewFragment : MxFragment() {
    companion object

    /**
     * Read from the arguments on every access; null when there are no arguments or no
     * "ds_template" entry.
     */
    private val dsTemplate: TemplateListResponse.TemplateItem?
        @Suppress("DEPRECATION")
        get() {
            val args=arguments
            return if (args!=null) {
                args.getParcelable("ds_template")
            } else {
                null
            }
        }

    /**
     * Falls back to an empty list when the arguments or the "doc_list" entry are missing, so
     * callers never handle null.
     */
    private val docList:List<TemplateResponse.DocumentItem>
        @Suppress("DEPRECATION")
        get() {
            val args=arguments
            val arrayList=args?.getParcelableArrayList<TemplateResponse.DocumentItem>("doc_list")
            return arrayList ?: emptyList()
        }

    /**
     * Gives "" when arguments exist but lack the key, and null only when there are no arguments at
     * all.
     */
    private val destBinderId: String?
        get() {
            val args=arguments
            return args?.getString("dest_binder_id", "")
        }

    /**
     * The workflow step object
     */
    private val workflowStep: WorkflowStep?
        get() {
            val args=arguments
            return if (args!=null) {
                var parcelable: Parcelable? = null
                // API 33 and later use the typed getParcelable overload, and older versions the
                // deprecated untyped one; either result is then cast and converted on each access.
                parcelable=if (Build.VERSION.SDK_INT>=33) {
                    args.getParcelable("WorkflowStepVO",Parcelable::class.java)
                } else @Suppress("DEPRECATION") {
                    args.getParcelable("WorkflowStepVO")
                }
                val stepVO:WorkflowStepVO? = ParcelUtils.cast(parcelable)
                (stepVO?.toWorkflowStep())
            } else {
                null
            }
        }

    /**
     * Falls back to 100 both when there are no arguments and when "step_position" is absent; the
     * value is only passed on to newEnvelopeIntent.
     */
    private val stepPosition:Int
        get() {
            val args=arguments
            return if (args!=null && args.containsKey("step_position")) {
                args.getInt("step_position", 100)
            } else {
                100
            }
        }

    private lateinit var pdfView:PDFView
    private lateinit var docListView:RecyclerView
    private lateinit var tvName:TextView
    private lateinit var tvPages:TextView
    private lateinit var behavior:BottomSheetBehavior<View>
    private lateinit var scrimView:View

    /**
     * Set to the document count in onViewCreated and used as the second number of the page
     * indicator; stays 0 for an empty list.
     */
    private var totalDocCount = 0

    /**
     * Assigned in onCreateMenu and null until the menu exists, which is why every use goes through
     * a safe call.
     */
    private var menuItem:MenuItem? = null

    /**
     * Copied from dsTemplate in onViewCreated; openDocument, onUseClicked and updatePageIndicator
     * do nothing while it is null.
     */
    private var template:TemplateListResponse.TemplateItem? = null

    private lateinit var viewModel:TemplateListViewModel

    private lateinit var docsAdapter:DocsAdapter

    private lateinit var selectionTracker:SelectionTracker<String>
    /**
     * Reacts only to a key becoming selected, and ignores deselection. It looks the key up in the
     * adapter's current list and opens that document, so no document is opened when no item
     * carries the key.
     */
    private val selectionObserver = object:SelectionTracker.SelectionObserver<String>() {
        override fun onItemStateChanged(key:String,selected:Boolean) {
            if (selected) {
                val docList=docsAdapter.differ.currentList
                val doc=docList.find {
                    it.id==key
                }
                if (doc!=null) {
                    openDocument(doc)
                }
            }
        }
    }

    /**
     * Added to the scrim's bottom-sheet behavior in onViewCreated and removed in onDestroyView, so
     * it does not outlive the view; its handlers are empty.
     */
    private val bottomSheetCallback = SheetCallback()

    override fun onCreate(savedInstanceState:Bundle?) {
        super.onCreate(savedInstanceState)

        // Register
        EventBus.register(this)
    }

    override fun onCreateView(inflater:LayoutInflater, container:ViewGroup?, savedInstanceState:Bundle?):View? {
        rootView = inflater.inflate(R.layout.fragment_ds_template_preview, container, false)
        return rootView
    }

    override fun onDestroy() {
        super.onDestroy()

        // Un-Register
        EventBus.unregister(this)
    }

    override fun onDestroyView() {
        super.onDestroyView()

        behavior.removeBottomSheetCallback(bottomSheetCallback)
    }

    /**
     * Stores the selected key so that onViewCreated can restore it on recreation instead of
     * selecting the first document again.
     */
    override fun onSaveInstanceState(outState:Bundle) {
        selectionTracker.onSaveInstanceState(outState)
        super.onSaveInstanceState(outState)
    }


    /**
     * Handle events
     */
    @Subscribe
    fun onSubscribeEvent(event:Payload) {
        // Finishes the host activity only for payload type 234; any other payload is ignored.
        if (event.type == 234) {
            getHostActivity()?.finish()
        }
    }

    override fun onViewCreated(view:View, savedInstanceState:Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The view model is scoped to this fragment, and its keyword later travels into
        // createTemplateIntent.
        viewModel = ViewModelProvider(this).get(TemplateListViewModel::class.java)
        viewModel.keyword = destBinderId

        val fileState=viewModel.fileState
        // REQUESTING shows the floating view. COMPLETED hides it and renders the file if one came
        // back. FAILED hides it and shows an alert. Any other status is only logged.
        fileState.observe(viewLifecycleOwner) { resource ->
            when {
                resource.getStatus()==Resource.ResourceStatus.REQUESTING -> {
                    ensureFloatView()
                }

                resource.getStatus()==Resource.ResourceStatus.COMPLETED -> {
                    // Once we got response, hide the loading indicator
                    hideFloatingView()

                    // Complete to fetch current document
                    val file:File?=resource.getData()
                    if (file!=null) {
                        showDocument(file)
                    }
                }

                resource.getStatus()==Resource.ResourceStatus.FAILED -> {
                    hideFloatingView()
                    AndroidUtils.showErrorAlert(requireContext())
                }

                else -> {
                    Log.d("DSTemplatePreview", "onViewCreated: handle ${resource.getStatus()}")
                }
            }
        }

        val envelopeState=viewModel.envelopeState
        // REQUESTING swaps the Use button for a progress action view. COMPLETED starts the next
        // activity. Every other status restores the Use button and shows an alert.
        envelopeState.observe(viewLifecycleOwner) { resource ->
            when {
                resource.getStatus()==Resource.ResourceStatus.REQUESTING -> {
                    menuItem?.setActionView(R.layout.toolbar_item_progress)
                }

                resource.getStatus()==Resource.ResourceStatus.COMPLETED -> {
                    resource.getData()!!.apply {
                        // The envelope id falls back to an empty string when either the data or
                        // its envelopeId is missing.
                        val eid=data?.envelopeId?:""

                        // Without a workflow step, the template intent carries the keyword. With a
                        // step, its objectId, the step itself and stepPosition are passed instead.
                        if (workflowStep==null) {
                            val intent=NewEnvelopeActivity.factory.createTemplateIntent(
                                requireContext(),
                                templateId,
                                eid,
                                viewModel.keyword,
                                viewModel.items,
                                viewModel.documents,
                                dsTemplate?.name,
                                dsTemplate?.description)
                            startActivity(intent)

                            // Close this
                            getHostActivity()?.finish()
                        } else {
                            val intent=NewEnvelopeActivity.factory.newEnvelopeIntent(
                                requireContext(),
                                workflowStep!!.objectId,
                                70,
                                workflowStep!!,
                                stepPosition,
                                templateId,
                                eid,
                                viewModel.items,
                                viewModel.documents,
                                dsTemplate?.name,
                                dsTemplate?.description)
                            startActivity(intent)

                            // Close this
                            getHostActivity()?.finish()
                        }
                    }
                }

                else -> {
                    setupUseButton()
                    // Reached for every status other than REQUESTING and COMPLETED. Only FAILED
                    // with code 400 gets showErrorAlert; other failures and any unexpected status
                    // get the general alert.
                    if (resource.getStatus()==Resource.ResourceStatus.FAILED && resource.getCode()==400) {
                        AndroidUtils.showErrorAlert(requireContext())
                    } else {
                        AndroidUtils.showGeneralErrorAlert(requireContext())
                    }
                }
            }
        }

        val topAppBar=view.findViewById<CollapsingToolbarLayout>(R.id.topAppBar)
        val toolbar=view.findViewById<MaterialToolbar>(R.id.toolbar)
        // The toolbar becomes the support action bar only when the host is an AppCompatActivity,
        // and the up arrow is shown there.
        requireActivity().also {
            if (it is AppCompatActivity) {
                it.setSupportActionBar(toolbar)
                it.supportActionBar?.also { ab ->
                    ab.setDisplayHomeAsUpEnabled(true)
                }
            }
        }

        toolbar.setNavigationOnClickListener {
            requireActivity().finish()
        }

        scrimView=view.findViewById(R.id.scrim)
        // The sheet behavior is attached to the scrim view, which is shown below only when there
        // is more than one document.
        behavior=BottomSheetBehavior.from(scrimView)
        behavior.addBottomSheetCallback(bottomSheetCallback)

        pdfView=view.findViewById(R.id.pdf_view)
        docListView=view.findViewById(R.id.docList)
        tvName=view.findViewById(R.id.tv_name)
        tvPages=view.findViewById(R.id.tv_pages)

        // Documents scroll horizontally as a strip of cards.
        docListView.layoutManager=LinearLayoutManager(requireContext(),LinearLayoutManager.HORIZONTAL,false)
        docsAdapter = DocsAdapter()
        docListView.setAdapter(docsAdapter)

        // Selection is keyed by document id and limited to one item at a time. DocKeyProvider maps
        // ids to positions, and DocItemDetailsLookup maps touches to items. String storage lets
        // the key be saved into the Bundle in onSaveInstanceState.
        selectionTracker = SelectionTracker.Builder("doc-id-selection", docListView, DocKeyProvider(docsAdapter), DocItemDetailsLookup(docListView), StorageStrategy.createStringStorage())
            .withSelectionPredicate(SelectionPredicates.createSelectSingleAnything())
            .build()
        selectionTracker.addObserver(selectionObserver)

        // Registered on the activity with the view's lifecycle owner, so it is removed when this
        // view is destroyed. Click handling comes from the action view's button, not
        // onMenuItemSelected.
        requireActivity().addMenuProvider(object:MenuProvider {
            override fun onCreateMenu(menu:Menu,menuInflater:MenuInflater) {
                menuInflater.inflate(R.menu.menu_filled_button,menu)
                // onCreateMenu can run again when the menu is rebuilt; each run rebinds menuItem
                // and rebuilds the Use button.
                menuItem=menu.findItem(R.id.menu_item_btn)
                setupUseButton()
            }

            override fun onMenuItemSelected(menuItem:MenuItem):Boolean {
                return false
            }
        }, viewLifecycleOwner)

        template=dsTemplate
        topAppBar.setTitle(template?.name?:"")

        val docList=docList
        // The first submission to an empty AsyncListDiffer is applied at once, so getPageNumber in
        // openDocument below already sees this list.
        docsAdapter.differ.submitList(docList)
        if (docList.isNotEmpty()) {
            totalDocCount=docList.size
            Log.d("DSTemplatePreview", "onViewCreated: totalDocCount=$totalDocCount")
            // For example, three documents make the scrim visible, while a single document hides
            // it.
            scrimView.setVisibility(if (totalDocCount>1) View.VISIBLE else View.GONE)
            val first=docList[0]
            // A fresh start selects and opens the first document. A recreated view restores the
            // saved selection instead.
            if (savedInstanceState==null) {
                selectionTracker.select(first.id?:"")
                openDocument(first)
            } else {
                selectionTracker.onRestoreInstanceState(savedInstanceState)
            }
        }
    }


    /**
     * Shows the name and the document's position, then requests the file; the PDF is rendered
     * later, when fileState completes.
     */
    private fun openDocument(doc:TemplateResponse.DocumentItem) {
        Log.d("DSTemplatePreview", "openDocument: ")
        showDocumentName(doc)

        // Equals the list index plus one, so the second document gives 2. A document missing from
        // the current list gives 0.
        val currentPage=docsAdapter.getPageNumber(doc)
        Log.d("DSTemplatePreview", "openDocument: currentPage=$currentPage")
        updatePageIndicator(currentPage)

        template?.apply {
            viewModel.loadDocument(this,doc)
        }
    }

    /**
     * Inflates a fresh action view on each call, which replaces the progress view set while an
     * envelope is being requested.
     */
    private fun setupUseButton() {
        menuItem?.setActionView(R.layout.action_item_filled_button)
        menuItem?.actionView?.also {
            it.findViewById<Button>(R.id.btn_menu).also { btnUse ->
                btnUse.setText(R.string.Use)
                btnUse.setOnClickListener {
                    onUseClicked()
                }
            }
        }
    }

    /**
     * The result of the request arrives through envelopeState in onViewCreated.
     */
    private fun onUseClicked() {
        template?.also {
            viewModel.createEnvelope(it)
        }
    }

    private fun showDocumentName(doc:TemplateResponse.DocumentItem) {
        tvName.setText(doc.name?:"")
    }

    private fun showDocument(file:File) {
        Log.d("DSTemplatePreview", "showDocument: ")
        // Annotations are rendered. Load and page errors are only printed, so the previous content
        // stays in place.
        pdfView.fromFile(file)
            .enableAnnotationRendering(true)
            .onError { t:Throwable ->
                onPdfError(t)
            }
            .onPageError { page, t:Throwable ->
                onPdfPageError(page,t)
            }
            .load()
    }

    private fun onPdfPageError(page:Int,t:Throwable) {
        t.printStackTrace()
    }

    private fun onPdfError(t:Throwable) {
        t.printStackTrace()
    }

    /**
     * The indicator counts documents, not PDF pages. With the second of three documents it formats
     * 2 and 3 into page_index_of_page_number.
     */
    private fun updatePageIndicator(currentPage:Int) {
        if (template!=null) {
            tvPages.setText(getString(R.string.page_index_of_page_number,currentPage,totalDocCount))
        }
    }

    class SheetCallback : BottomSheetBehavior.BottomSheetCallback() {

        override fun onSlide(bottomSheet:View, slideOffset:Float) {}

        override fun onStateChanged(bottomSheet:View, newState:Int) {}
    }

    /**
     * Items are diffed off the main thread by AsyncListDiffer, and every read in this class goes
     * through differ.currentList.
     */
    inner class DocsAdapter : RecyclerView.Adapter<DocViewHolder>() {

        private val diffCallback = DiffCallback()

        val differ=AsyncListDiffer<TemplateResponse.DocumentItem>(this, diffCallback)

        override fun getItemCount():Int {
            return differ.currentList.size
        }

        override fun onBindViewHolder(holder:DocViewHolder,position:Int) {
            val doc=differ.currentList[position]
            holder.bind(doc)
        }

        override fun onCreateViewHolder(parent:ViewGroup,viewType:Int):DocViewHolder {
            val view=LayoutInflater.from(requireContext()).inflate(R.layout.list_item_ds_doc, parent, false)
            return DocViewHolder(view)
        }

        fun getPageNumber(doc:TemplateResponse.DocumentItem):Int {
            // indexOf compares with equals, the same test that areContentsTheSame uses.
            val index=differ.currentList.indexOf(doc)
            return index+1
        }

        inner class DiffCallback : DiffUtil.ItemCallback<TemplateResponse.DocumentItem>() {

            override fun areItemsTheSame(oldItem:TemplateResponse.DocumentItem,newItem:TemplateResponse.DocumentItem):Boolean {
                // Items count as the same when their ids match, and as unchanged only when equals
                // holds.
                return oldItem.id==newItem.id
            }

            override fun areContentsTheSame(oldItem:TemplateResponse.DocumentItem,newItem:TemplateResponse.DocumentItem):Boolean {
                return oldItem==newItem
            }
        }
    }

    inner class DocViewHolder(itemView:View) : RecyclerView.ViewHolder(itemView) {

        private val titleView=itemView.findViewById<TextView>(R.id.title)
        private var doc:TemplateResponse.DocumentItem? = null

        init {
            itemView.setOnClickListener { onItemClick() }
        }

        /**
         * Selecting through the tracker fires selectionObserver, which opens the document.
         * notifyItemChanged then rebinds this card so its stroke reflects the new state.
         */
        private fun onItemClick() {
            val current=doc
            if (current!=null) {
                selectionTracker.select(current.id?:"")
                docsAdapter.notifyItemChanged(bindingAdapterPosition)
            }
        }

        fun bind(doc:TemplateResponse.DocumentItem) {
            this.doc=doc

            titleView.setText(doc.name)

            // The item layout's root must be a MaterialCardView. A selected card gets a 2dp
            // stroke, and every other card gets a stroke width of 0.
            val card=itemView as MaterialCardView
            if (selectionTracker.isSelected(doc.id)) {
                card.setStrokeColor(Color.parseColor("#74777F"))
                card.setStrokeWidth(UIDeviceHelper.dpToPx(requireContext(), 2.0f))
            } else {
                card.setStrokeWidth(0)
            }
        }

        /**
         * Gives the selection library this holder's adapter position and the bound document's id;
         * the key is null until bind has run.
         */
        fun getItemDetails():ItemDetailsLookup.ItemDetails<String> {
            return object:ItemDetailsLookup.ItemDetails<String>() {
                override fun getPosition():Int {
                    return bindingAdapterPosition
                }

                override fun getSelectionKey():String? {
                    return doc?.id
                }
            }
        }
    }

    inner class DocItemDetailsLookup(private val recyclerView:RecyclerView) : ItemDetailsLookup<String>() {

        /**
         * Returns null when the touch is not over a child, and the library treats that as no item.
         * The cast holds because DocsAdapter creates only DocViewHolder instances.
         */
        override fun getItemDetails(event:MotionEvent):ItemDetailsLookup.ItemDetails<String>? {
            val view=recyclerView.findChildViewUnder(event.getX(), event.getY())
            if (view!=null) {
                val holder=recyclerView.getChildViewHolder(view)
                return (holder as DocViewHolder).getItemDetails()
            }
            return null
        }
    }

    inner class DocKeyProvider(private val adapter:DocsAdapter) : ItemKeyProvider<String>(1) {

        override fun getKey(position:Int):String? {
            // Returns the id of the document at that position, which may be null.
            val id=adapter.differ.currentList[position]?.id
            return id
        }

        /**
         * Scans the current list in order and returns the first index whose id matches. It returns
         * -1, the value of RecyclerView.NO_POSITION, when no document has that key.
         */
        override fun getPosition(key:String):Int {
            val docList=adapter.differ.currentList
            docList.forEachIndexed { index, doc ->
                if (doc.id==key) {
                    return index
                }
            }
            return -1
        }
    }
}
