/*
 * Shows the binders of a board as a tappable list, and opens the chat of whichever row is tapped.
 * createIntent wraps the board in a BinderObjectVO extra, and onCreate unwraps it and asks
 * BoardViewModel for its binders. The LiveData result drives a floating progress view and, once
 * the request is COMPLETED, replaces the adapter's rows. Each view holder draws a cover and a
 * title, and starts OpenChat for its binder on click.
 */
package com.belrazo.binder.ui.freemium.shadowflows

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.chatdata.Resource
import app.image.BinderUtil
import app.model.Board
import app.model.UserBinder
import app.mvp.MxActivity
import board.BoardViewModel
import com.belrazo.binder.ui.vo.BinderObjectVO
import parcel.ParcelUtils
import com.belrazo.mepsdk.R
import com.belrazo.mepsdk.domain.OpenChat
import com.belrazo.mepsdk.widget.CoverLoader
import com.belrazo.mepsdk.widget.MXCoverView

class ShadowFlowListActivity : MxActivity() {

    protected lateinit var viewModel: BoardViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_shadow_flow_list)

        // The view model is scoped to this activity, so it survives configuration changes and is
        // shared by every observer registered here.
        viewModel = ViewModelProvider(this).get(BoardViewModel::class.java)

        // Set Toolbar
        val topAppBar: Toolbar = findViewById(R.id.topAppBar)
        setSupportActionBar(topAppBar)
        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
            setDisplayShowHomeEnabled(true)
            setHomeButtonEnabled(true)
            title = getString(R.string.Shadow_Flow_Workspaces)
        }

        // The navigation icon closes the screen directly instead of going through the action bar's
        // home handling.
        topAppBar.setNavigationOnClickListener { finish() }

        // Set RecyclerView
        val recyclerView: RecyclerView = findViewById(R.id.recyclerView)
        recyclerView.layoutManager = LinearLayoutManager(this)
        ShadowFlowAdapter().apply {
            recyclerView.adapter = this

            val decoration = DividerItemDecoration(this@ShadowFlowListActivity, DividerItemDecoration.VERTICAL)
            decoration.setDrawable(resources.getDrawable(R.drawable.reaction_vertical_divider))
            recyclerView.addItemDecoration(decoration)

            // The observer is attached before requestBinders is called below, so status changes
            // from that request reach it. REQUESTING shows the floating view; every other status
            // hides it, and only COMPLETED touches the list.
            viewModel.getBinders().observe(this@ShadowFlowListActivity, Observer { resource ->
                when (resource.status) {
                    Resource.ResourceStatus.REQUESTING -> {
                        this@ShadowFlowListActivity.ensureFloatView()
                    }
                    Resource.ResourceStatus.COMPLETED -> {
                        this@ShadowFlowListActivity.hideFloatingView()

                        replaceItems(resource.data)
                    }
                    else -> {
                        this@ShadowFlowListActivity.hideFloatingView()
                    }
                }
            })
        }

        // Show data from parameter
        val bundle = intent.extras
        // The activity expects the extra that createIntent puts under the same "BinderObjectVO"
        // key. The cast assumes the unwrapped value is that type.
        val parcelableVO = ParcelUtils.unwrap(bundle?.getParcelable("BinderObjectVO")) as BinderObjectVO
        val binder = parcelableVO.toBinderObject()

        viewModel.requestBinders(binder)
    }

    /**
     * Holds its own copy of the rows. The list is changed only through replaceItems, so the counts
     * RecyclerView reads stay consistent with what is bound.
     */
    inner class ShadowFlowAdapter() : RecyclerView.Adapter<ShadowFlowViewHolder>() {

        private val items = mutableListOf<UserBinder>()

        override fun getItemCount(): Int {
            return items.size
        }

        override fun onBindViewHolder(holder: ShadowFlowViewHolder, position: Int) {
            holder.bind(items[position])
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ShadowFlowViewHolder {
            val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.mep_shadow_flow_item, parent, false)
            return ShadowFlowViewHolder(view)
        }

        /**
         * Clears the list before adding, so a second COMPLETED result replaces the rows instead of
         * appending to them. An empty list leaves the screen blank.
         */
        fun replaceItems(data: List<UserBinder>) {
            items.clear()
            items.addAll(data)
            // Redraws every row, because the old and new lists are not compared.
            notifyDataSetChanged()
        }
    }

    inner class ShadowFlowViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val coverView: MXCoverView = itemView.findViewById(R.id.iv_chat_cover)
        private val titleView: TextView = itemView.findViewById(R.id.tv_chat_title)

        fun bind(userBinder: UserBinder) {
            CoverLoader.showFlowCoverAuto(coverView, userBinder)

            titleView.text = BinderUtil.getMeetDisplayName(userBinder)

            // Holders are recycled across positions, so the binder is stored on the view at bind
            // time. The click handler reads it from the tag, which keeps clicks matched to the row
            // now shown.
            itemView.tag = userBinder
            itemView.setOnClickListener { view ->
                val clickedBinder = view.tag as UserBinder
                OpenChat(this@ShadowFlowListActivity, null).execute(clickedBinder)
            }
        }
    }

    companion object {

        /**
         * The Board is copied into a parcelable BinderObjectVO and wrapped by ParcelUtils;
         * onCreate reverses these steps.
         */
        fun createIntent(context: Context, binderObject: Board): Intent {
            val intent = Intent(context, ShadowFlowListActivity::class.java)

            val paramVO = BinderObjectVO()
            paramVO.copyFrom(binderObject)
            val out = ParcelUtils.wrap(paramVO)
            intent.putExtra("BinderObjectVO", out)

            return intent
        }
    }
}
