/*
 * Lists anchor tags that arrive as fragment arguments, with a toolbar whose title shows their
 * count and whose back arrow finishes the activity. onViewCreated copies the "tags" array into the
 * list that TagAdapter reads, and each row shows a tag's text and the display name of its type,
 * looked up against the optional supported types.
 */
package com.talmelor.service.docusign

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import app.mvp.MxFragment
import app.signing.model.AnchorTag as DSAnchorTag
import app.signing.model.FilesLimit
import com.belrazo.mepsdk.R

class AnchorTagListFragment : MxFragment() {
    private lateinit var tagList: androidx.recyclerview.widget.RecyclerView
    private lateinit var mToolbar: androidx.appcompat.widget.Toolbar
    /**
     * Taken from "arg_anchor_tag_support_types" and may be null. Every row passes it to
     * DocuSignUtil.getDisplayText.
     */
    private var supportTypes: MutableList<FilesLimit.AnchorTagType>? = null
    /**
     * Cleared and refilled on each onViewCreated, so a recreated view doesn't repeat tags.
     */
    private val tags: MutableList<DSAnchorTag> = mutableListOf()

    companion object {

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        setHasOptionsMenu(true)
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        rootView = inflater.inflate(R.layout.fragment_user_anchor_tag_list, container, false)
        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        tags.clear()
        // The "tags" argument is required, because a missing array reaches the non-null list cast
        // and throws.
        tags.addAll(arguments?.getParcelableArray("tags")?.toList() as List<DSAnchorTag>)
        supportTypes = arguments?.getParcelableArrayList("arg_anchor_tag_support_types")

        mToolbar = view.findViewById(R.id.toolbar)
        // The count is taken once, after the list is filled.
        mToolbar.setTitle(getString(R.string.Tags_x, tags.size))
        setupToolbar()
        mToolbar.setNavigationOnClickListener { onBackClicked(it) }
        tagList = view.findViewById(R.id.rv_anchor_tags_list)
        tagList.layoutManager = androidx.recyclerview.widget.LinearLayoutManager(requireContext())
        tagList.adapter = TagAdapter()
    }

    private fun setupToolbar() {
        activity?.let {
            val appCompatActivity = (it as androidx.appcompat.app.AppCompatActivity)
            appCompatActivity.setSupportActionBar(mToolbar)
            // setSupportActionBar comes first, so the !! relies on the action bar it just
            // installed.
            appCompatActivity.supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        }
    }

    private fun onBackClicked(view: View) {
        activity?.finish()
    }


    inner class TagAdapter : androidx.recyclerview.widget.RecyclerView.Adapter<TagViewHolder>() {

        override fun getItemCount(): Int {
            return tags.size
        }

        override fun onBindViewHolder(holder: TagViewHolder, position: Int) {
            holder.bind(tags[position])
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TagViewHolder {
            return TagViewHolder(
                LayoutInflater.from(parent.context)
                    .inflate(R.layout.layout_item_user_tag, parent, false)
            )
        }
    }

    inner class TagViewHolder(itemView: View) : androidx.recyclerview.widget.RecyclerView.ViewHolder(itemView) {
        private val tagText = itemView.findViewById<androidx.appcompat.widget.AppCompatTextView>(R.id.tv_tag_string)
        private val tagType = itemView.findViewById<androidx.appcompat.widget.AppCompatTextView>(R.id.tv_tag_type)

        fun bind(tag: DSAnchorTag) {
            tagText.text = tag.anchorText
            // Turns the tag's anchorType into a label, using the supported types read in
            // onViewCreated.
            tagType.text = DocuSignUtil.getDisplayText(requireContext(), tag.anchorType, supportTypes)
        }
    }
}
