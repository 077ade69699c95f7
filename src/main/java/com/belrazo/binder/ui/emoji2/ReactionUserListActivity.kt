/*
 * Lists the users who reacted with one emoji, using a binder id, the emoji and user ids passed in
 * the launch intent that createIntent builds. onCreate reads those extras, asks ReactionViewModel
 * to load the users, and puts the emoji in the toolbar title. Each emission of the view model's
 * users LiveData replaces the activity's list and redraws the adapter. Its update-count LiveData
 * only redraws, so row data can change without a new list. MyAdapter binds each BoardUserGroup
 * into a UserViewHolder row.
 */
package com.belrazo.binder.ui.emoji2

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.belrazo.binder.ui.common.MXStackActivity
import com.belrazo.mepsdk.R
import com.belrazo.mepsdk.widget.CoverLoader
import com.belrazo.mepsdk.widget.MXCoverView
import app.meet.client.FeatureConfig
import app.common.MeetUiUtil
import app.model.BoardUserGroup
import reaction.ReactionViewModel
import app.image.ImePadding
import app.image.UserNames

class ReactionUserListActivity : MXStackActivity() {
    private lateinit var viewModel: ReactionViewModel
    /**
     * Null until the first users emission arrives; until then the adapter reports zero rows.
     */
    private var users: List<BoardUserGroup>? = null
    private lateinit var mRecyclerView: RecyclerView
    private lateinit var mMyAdapter: MyAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_reaction_user_list)

        viewModel = ViewModelProvider(this).get(ReactionViewModel::class.java)

        val toolbar = findViewById<View>(R.id.toolbar) as Toolbar
        setSupportActionBar(toolbar)
        // Back Click
        toolbar.setNavigationOnClickListener {
            setResult(Activity.RESULT_CANCELED)
            finish()
        }
        ImePadding.padTopForIme(toolbar)

        val root = findViewById<View>(R.id.main)
        ImePadding.padBottomForIme(root)

        val bundle = intent.extras
        // Stays empty when the intent has no extras, so the title is then formatted with an empty
        // emoji.
        var emoji = ""
        if (bundle != null) {
            emoji = bundle.getString(ARG_EMOJI, "")
            val binderId = bundle.getString(ARGS_BINDER_ID, "")
            val userIds = bundle.getStringArrayList(ARGS_USERS)
            // No load is requested when the binder id is empty or the user id list is missing.
            if (binderId != null && binderId.isNotEmpty() && userIds != null) {
                viewModel.loadUsers(binderId, userIds)
            }
        }
        toolbar.title = getString(R.string.Reaction_, emoji)

        mRecyclerView = findViewById(R.id.recyclerView)
        mRecyclerView.layoutManager = LinearLayoutManager(this)

        mMyAdapter = MyAdapter()
        mRecyclerView.adapter = mMyAdapter
        // The observers are registered after loadUsers is called, but LiveData still delivers its
        // latest value to a newly active observer, so an early result is not lost.
        viewModel.getUsers().observe(this) {
            users = it
            mMyAdapter.notifyDataSetChanged()
        }
        // A new count signals that already loaded users changed in place, so every row is rebound
        // while the list reference is kept.
        viewModel.getUpdateCount().observe(this) {
            mMyAdapter.notifyDataSetChanged()
        }
    }

    inner class MyAdapter : RecyclerView.Adapter<UserViewHolder>() {

        override fun getItemCount(): Int {
            return if (users == null) 0 else users!!.size
        }

        override fun onBindViewHolder(holder: UserViewHolder, position: Int) {
            val user = users?.get(position)
            if (user != null) {
                holder.titleView.text = UserNames.getContactName(user)
                // The external indicator is shown only while MeetUiUtil.isPresenting reports the
                // user as presenting; otherwise it is GONE and takes no space.
                holder.externalIndicator.setVisibility(
                    if (MeetUiUtil.isPresenting(user)) View.VISIBLE else View.GONE
                )
                holder.labelMe.setVisibility(if (user.isMyself()) View.VISIBLE else View.GONE)
                val isUserPresenceEnabled = FeatureConfig.isUserPresenceEnabled()
                val isShowOOOOnly = FeatureConfig.isShowOOOOnly()
                // The third argument enables presence on the avatar only if presence is on,
                // OOO-only display is off, and the user is not a customer user. For example,
                // presence on, OOO-only off and an internal user gives true, while the same flags
                // with a customer user give false.
                CoverLoader.showUserAvatarFor(
                    holder.avatarView,
                    user,
                    isUserPresenceEnabled && !isShowOOOOnly && !user.isCustomerUser()
                )
                holder.subtitleView.text = MeetUiUtil.getDisplayId(user)
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): UserViewHolder {
            // Passing the parent with attachToRoot false applies the parent's layout params and
            // leaves attaching the row to RecyclerView.
            val view: View = LayoutInflater.from(this@ReactionUserListActivity)
                .inflate(R.layout.layout_feed_reation_user_list_item, parent, false)
            return UserViewHolder(view)
        }
    }

    inner class UserViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        private val layoutRoot: View = itemView.findViewById(R.id.layout_root)

        val titleView: TextView = itemView.findViewById(R.id.tv_title)
        val subtitleView: TextView = itemView.findViewById(R.id.tv_subtitle)
        val externalIndicator: ImageView = itemView.findViewById(R.id.external_indicator)
        val avatarView: MXCoverView = itemView.findViewById(R.id.user_avatar)
        val labelMe = itemView.findViewById<TextView>(R.id.label_me)
    }

    companion object {
        private const val ARG_EMOJI = "args_emoji"
        private const val ARGS_BINDER_ID = "args_binder_id"
        private const val ARGS_USERS = "args_users"

        /**
         * Builds the launch intent. userIds is copied into an ArrayList (see the copy below).
         */
        @JvmStatic
        fun createIntent(
            context: Context?,
            binderId: String,
            emoji: String,
            userIds: List<String>
        ): Intent {
            // The ids are sent as a string array list under ARGS_USERS and read back with
            // getStringArrayList in onCreate.
            val intent = Intent(context, ReactionUserListActivity::class.java)
            val args = Bundle()
            args.putString(ARGS_BINDER_ID, binderId)
            args.putString(ARG_EMOJI, emoji)
            // The ids are copied into an ArrayList, so any List implementation is accepted
            // here.
            args.putStringArrayList(ARGS_USERS, ArrayList(userIds))
            intent.putExtras(args)
            // An Application context has no task of its own, so starting an activity from it needs
            // FLAG_ACTIVITY_NEW_TASK. An activity context launches into its own task without it.
            if (context is Application) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            return intent
        }
    }
}
