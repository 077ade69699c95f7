/*
 * Shows a list of bots, lets the user tick some and invites them into the binder whose id arrives
 * in the fragment arguments. onCreate reads that id and gets an activity-scoped BotsViewModel.
 * onViewCreated builds the toolbar, the Add action button and the adapter, observes the view
 * model's two LiveData streams, then starts the bot load. The view model fills loadResult from
 * botManager, drops ids passed in the arguments and sorts by lowercase display name. It fills
 * inviteResult from the BinderInteractor call. Selection lives only in the adapter, and the Add
 * button is enabled only while that selection is non-empty.
 */
package fenronor

import android.content.DialogInterface
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import androidx.core.view.MenuHost
import androidx.core.view.MenuProvider
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.binder.BinderInteractor
import app.binder.ResultCallback2
import app.chatdata.Resource
import app.collab.MepCoreManager
import com.belrazo.binder.ui.meet.EventBusHelper
import app.events2.Payload
import app.image.ImePadding
import app.image.UserNames
import app.model.GroupBase
import app.mvp.MxFragment
import com.google.android.material.button.MaterialButton
import com.google.android.material.checkbox.MaterialCheckBox
import com.google.android.material.progressindicator.CircularProgressIndicator
import com.belrazo.binder.ui.util.AndroidUtils
import com.belrazo.mepsdk.R
import com.belrazo.mepsdk.widget.CoverLoader
import com.belrazo.mepsdk.widget.MXCoverView
import com.belrazo.util.Log
import flow.Invitees
import java.util.Locale
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

class FenroNorFragment : MxFragment() {
    private lateinit var recyclerView: RecyclerView
    private lateinit var botsAdapter: BotsAdapter
    private var addButton: Button? = null
    private var menuItem: MenuItem? = null
    private var viewModel: BotsViewModel? = null
    private lateinit var progress: CircularProgressIndicator

    /**
     * Stays null when the fragment has no arguments; inviteBots treats both null and empty as "no
     * binder" and returns early.
     */
    private var binderId: String? = ""

    /**
     * Sends the adapter's live selection list, not a copy, together with the binder id read in
     * onCreate.
     */
    private fun onAddClick(view: View) {
        viewModel?.inviteBots(botsAdapter.getSelectedBots(), binderId)
    }

    /**
     * Must run again whenever the menu item's action view is replaced, because the button and its
     * click listener belong to that view. It expects the item from onCreateMenu to have an action
     * view.
     */
    private fun setupActionButton() {
        val view = menuItem?.actionView!!
        val button = view.findViewById<Button>(R.id.btn_menu)
        button.setText(R.string.Add)
        button.setOnClickListener { view -> onAddClick(view) }
        addButton = button
        updateButtonState()
    }

    /**
     * Hidden when there are no bots at all, and shown but disabled while nothing is ticked. For
     * example, with 3 bots and 0 ticked the button is visible and disabled, and after one tap it
     * is enabled.
     */
    fun updateButtonState() {
        addButton?.visibility = if (botsAdapter.getBots().isNotEmpty()) View.VISIBLE else View.GONE
        addButton?.isEnabled = botsAdapter.getSelectedBots().isNotEmpty()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Scoped to the activity, so the view model and its lists outlive this fragment's view and
        // are cleared only with the activity.
        viewModel = ViewModelProvider(requireActivity())[BotsViewModel::class.java]
        binderId = arguments?.getString(KEY_BINDER_ID, "")
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        rootView = inflater.inflate(R.layout.fragment_bots_list, container, false)

        return rootView
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Pairs with the register call in onViewCreated, so bus events reach this fragment only
        // while its view exists.
        EventBusHelper.unregister(this)
    }

    @Subscribe
    fun onSubscribeEvent(event: Payload) {
        // Only a Payload of type 243 has an effect here, and it closes the host activity.
        if (event.type == 243) {
            activity?.finish()
        }
    }

    private fun onCloseClick(view: View) {
        activity?.finish()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        ImePadding.padBottomForIme(rootView)
        EventBusHelper.register(this)

        val toolbar = view.findViewById<Toolbar>(R.id.toolbar_bots_list)
        toolbar.title = getString(R.string.Add_Bot)
        if (activity is AppCompatActivity) {
            (activity as AppCompatActivity).setSupportActionBar(toolbar)
            (activity as AppCompatActivity).supportActionBar?.apply {
                setDisplayHomeAsUpEnabled(true)
                setDisplayShowHomeEnabled(true)
            }
        }
        toolbar.setNavigationIcon(R.drawable.ic_close)
        toolbar.setNavigationOnClickListener { onCloseClick(it) }

        (requireActivity() as MenuHost).addMenuProvider(object : MenuProvider {
            override fun onMenuItemSelected(menuItem: MenuItem): Boolean {
                return false
            }

            // The action view is looked up again each time the menu is built, so the Add button
            // always belongs to the current menu.
            override fun onCreateMenu(menu: Menu, menuInflater: MenuInflater) {
                menuInflater.inflate(R.menu.menu_tonal_button, menu)
                this@FenroNorFragment.menuItem = menu.findItem(R.id.menu_item_btn)
                setupActionButton()
            }
        }, viewLifecycleOwner)
        progress = view.findViewById<CircularProgressIndicator>(R.id.progressbar_bots_list)

        recyclerView = view.findViewById(R.id.recyclerview_bots_list)
        recyclerView.layoutManager = LinearLayoutManager(context)

        botsAdapter = BotsAdapter()
        recyclerView.adapter = botsAdapter

        // The observer is tied to the view lifecycle, and LiveData hands the latest value to a new
        // observer, so a recreated view first shows the last result before the reload at the end
        // of this method.
        viewModel?.loadResult?.let {
            it.observe(viewLifecycleOwner) { resource ->
                    when (resource.status) {
                        Resource.ResourceStatus.REQUESTING -> {
                            progress.visibility = View.VISIBLE
                            botsAdapter.getBots()
                        }

                        Resource.ResourceStatus.COMPLETED -> {
                            progress.visibility = View.GONE
                            // The adapter copies into its own list, so later changes to the view
                            // model's list show only after the next COMPLETED value.
                            botsAdapter.setBots(resource.data)
                            updateButtonState()
                        }

                        Resource.ResourceStatus.FAILED -> {
                            progress.visibility = View.GONE
                            // Retry repeats the load with the same excluded ids from the
                            // arguments. Whether the dialog gets true depends on the error code
                            // being 3000.
                            AndroidUtils.showRetryDialog(
                                requireContext(),
                                resource.code == 3000,
                                DialogInterface.OnClickListener { dialogInterface, i ->
                                    viewModel?.loadBots(arguments?.getStringArrayList(KEY_ARG_BOT_USER_IDS))
                                },
                                null
                            )
                        }
                        else -> {}
                    }
            }
        }

        // Invite progress swaps the action view, so the Add button does not exist while a request
        // is running.
        viewModel!!.inviteResult.observe(viewLifecycleOwner) { resource ->
            when (resource.status) {
                Resource.ResourceStatus.REQUESTING -> {
                    // Rebinding with inviting set clears every row's click listener, which freezes
                    // the selection during the request.
                    botsAdapter.setInviting(true)
                    menuItem?.setActionView(R.layout.toolbar_item_progress)
                }

                Resource.ResourceStatus.COMPLETED -> {
                    // Posts a Payload of type 241 on the default bus before closing.
                    EventBus.getDefault().post(Payload(241))
                    activity?.finish()
                }

                Resource.ResourceStatus.FAILED -> {
                    // Puts the tonal button layout back and re-wires it, because the progress
                    // layout replaced the old button view.
                    menuItem?.setActionView(R.layout.action_item_tonal_button)
                    setupActionButton()
                    botsAdapter.setInviting(false)
                    AndroidUtils.showRetryDialog(
                        requireContext(),
                        resource.code == 3000,
                        DialogInterface.OnClickListener { dialogInterface, i ->
                            viewModel?.inviteBots(botsAdapter.getSelectedBots(), binderId)
                        },
                        null
                    )
                }
                else -> {}
            }
        }

        // Starts the load only after both observers are attached, so the REQUESTING value reaches
        // the UI.
        viewModel?.loadBots(arguments?.getStringArrayList(KEY_ARG_BOT_USER_IDS))
    }

    /**
     * Empty and non-empty states share one adapter: with no bots it reports a single placeholder
     * row.
     */
    private inner class BotsAdapter : RecyclerView.Adapter<BotsAdapter.BotViewHolder>() {
        private val bots = mutableListOf<GroupBase>()
        private val selectedBots = mutableListOf<GroupBase>()
        private var inviting = false

        override fun getItemViewType(position: Int): Int {
            return if (bots.isNotEmpty()) 1 else 0
        }

        /**
         * For example, 0 bots gives a count of 1 and view type 0, so the empty layout appears. 4
         * bots gives a count of 4, all of type 1.
         */
        override fun getItemCount() = if (bots.isEmpty()) 1 else bots.size

        fun getBots() = bots

        /**
         * Replaces the whole list, and selectedBots is left as it is.
         */
        fun setBots(data: List<GroupBase>) {
            bots.clear()
            bots.addAll(data)
            notifyDataSetChanged()
        }

        fun setInviting(isInviting: Boolean) {
            inviting = isInviting
            notifyDataSetChanged()
        }

        fun getSelectedBots() = selectedBots

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BotViewHolder {
            val view = if (viewType == 0) {
                LayoutInflater.from(parent.context).inflate(R.layout.item_add_bots_empty, parent, false)
            } else {
                LayoutInflater.from(parent.context).inflate(R.layout.item_bots_list, parent, false)
            }
            return BotViewHolder(view)
        }

        override fun onBindViewHolder(holder: BotViewHolder, position: Int) {
            // The placeholder row has nothing to bind.
            if (bots.isEmpty()) {
                return
            }
            holder.bind(bots[position])
        }

        inner class BotViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            private var avatarView: MXCoverView? = itemView.findViewById(R.id.avatar_bots_list)
            private var nameView: AppCompatTextView? = itemView.findViewById(R.id.tv_bot_name)
            private var checkBox: MaterialCheckBox? = itemView.findViewById(R.id.checkbox_bot)

            /**
             * The same row layout is used elsewhere; here the checkbox is shown and the more
             * button hidden.
             */
            init {
                checkBox?.visibility = View.VISIBLE
                val moreButton = itemView.findViewById<MaterialButton>(R.id.bots_more_button)
                moreButton?.visibility = View.GONE
            }

            fun bind(botUser: GroupBase) {
                avatarView?.let {
                    CoverLoader.showUserAvatarStyled(it, botUser)
                }
                nameView?.text = UserNames.getDisplayName(botUser)
                // Selection is matched by GroupBase equality, so a recycled row shows the right
                // tick for whichever bot it is bound to.
                checkBox?.isChecked = selectedBots.contains(botUser)
                // Taps go to the row listener, which is the only place selection changes.
                checkBox?.isClickable = false
                // While an invite is in progress, binding clears the click listener.
                if (!inviting) {
                    itemView.setOnClickListener { view ->
                        if (selectedBots.contains(botUser)) {
                            selectedBots.remove(botUser)
                        } else {
                            selectedBots.add(botUser)
                        }
                        // Rebinds every row so checkboxes match selectedBots, then refreshes the
                        // Add button.
                        notifyDataSetChanged()
                        updateButtonState()
                    }
                } else {
                    itemView.setOnClickListener(null)
                }
            }
        }
    }

    /**
     * Owns the bot list and both result streams for the activity. Callbacks write LiveData with
     * value, so they are assumed to arrive on the main thread.
     */
    class BotsViewModel() : ViewModel() {
        private val repository: BinderInteractor = BinderInteractor()
        val loadResult: MutableLiveData<Resource<List<GroupBase>>> = MutableLiveData()
        val inviteResult: MutableLiveData<Resource<Void>> = MutableLiveData()

        /**
         * The same list instance is published in every COMPLETED value, and loadBots, onBotsAdded
         * and onBotsDeleted change it in place.
         */
        private val bots = mutableListOf<GroupBase>()
        private val botManager: BotsRepository =
            BotsRepository(MepCoreManager.getInstance().groupManager.groupObject.groupId,
                object : BotsCallback {
                    // Appends the pushed bots, re-sorts and republishes. Unlike loadBots, no
                    // argument ids are filtered out here.
                    override fun onBotsAdded(fenroNor: List<GroupBase>) {
                        bots.addAll(fenroNor)
                        if(bots.size > 1) {
                            // Sorts by lowercased display name with Locale.ROOT, so the order does
                            // not depend on the device locale. For example, "bob" and "Alice"
                            // become "alice" and "bob", so Alice comes first.
                            bots.sortWith(Comparator { first, second ->
                                val name1 = UserNames.getDisplayName(first).lowercase(Locale.ROOT)
                                val name2 = UserNames.getDisplayName(second).lowercase(Locale.ROOT)
                                compareValues(name1, name2)
                            })
                        }
                        loadResult.value = Resource(bots, Resource.ResourceStatus.COMPLETED)
                    }

                    override fun onBotsDeleted(deleteBots: List<GroupBase>) {
                        bots.removeAll(deleteBots)
                        loadResult.value = Resource(bots, Resource.ResourceStatus.COMPLETED)
                    }

                    // Republishes the unchanged list so observers rebind rows and pick up changed
                    // names or avatars.
                    override fun onBotsUpdated(updateBots: List<GroupBase>) {
                        loadResult.value = Resource(bots, Resource.ResourceStatus.COMPLETED)
                    }
                })

        /**
         * On the empty-id path inviteResult is left untouched, so the UI stays in its current
         * state.
         */
        fun inviteBots(invitedBots: List<GroupBase>, workspaceId: String?) {
            // With an empty id, nothing is posted.
            if (TextUtils.isEmpty(workspaceId)) {
                Log.d("FenroNorFragment", "workspaceId is empty")
                return
            }
            inviteResult.value = Resource(Resource.ResourceStatus.REQUESTING)

            // The same repository instance is loaded with the binder first, and the item-state
            // update below runs on it afterwards.
            repository.setBinderCallbacks(null)
            repository.fetchBinderById(workspaceId!!, null)

            // Only user ids are sent; the GroupBase objects are not.
            val list = ArrayList<String>(invitedBots.size)
            invitedBots.forEach { bot ->
                list.add(bot.getUserId())
            }

            val invitees: Invitees = Invitees()
            invitees.setUserIds(list)
            repository.updateItemState(
                invitees,
                200,
                null,
                false,
                true,
                object : ResultCallback2<Void> {
                    override fun onResult(data: Void?) {
                        inviteResult.value = Resource(Resource.ResourceStatus.COMPLETED)
                    }

                    // The error code is passed on so the fragment can choose the retry dialog
                    // variant.
                    override fun onError(code: Int, message: String?) {
                        inviteResult.value = Resource(Resource.ResourceStatus.FAILED, code)
                    }
                })
        }

        /**
         * botUserIds lists users to leave out, for example those already in the binder.
         */
        fun loadBots(botUserIds: MutableList<String>?) {
            loadResult.value = Resource(Resource.ResourceStatus.REQUESTING)
            botManager.subscribeBots(object : ResultCallback2<List<GroupBase>> {
                override fun onResult(data: List<GroupBase>?) {
                    bots.clear()

                    // For example, ids ["u1"] with data [u1, u2] leaves bots as [u2]. A null or
                    // empty id list keeps everything, and null data leaves bots empty.
                    if(!botUserIds.isNullOrEmpty()) {
                        data?.let{ list->
                            bots.addAll(list.filter { user -> !botUserIds.contains(user.userId) })
                        }
                    } else {
                        data?.let {
                            bots.addAll(it)
                        }
                    }
                    if (bots.size > 1) {
                        bots.sortWith(Comparator { first, second ->
                            val name1 = UserNames.getDisplayName(first).lowercase(Locale.ROOT)
                            val name2 = UserNames.getDisplayName(second).lowercase(Locale.ROOT)
                            compareValues(name1, name2)
                        })
                    }
                    // A zero or one-element list skips sorting but is still published as
                    // COMPLETED.
                    loadResult.value = Resource(bots, Resource.ResourceStatus.COMPLETED)
                }

                override fun onError(code: Int, message: String?) {
                    loadResult.value = Resource(Resource.ResourceStatus.FAILED, code)
                }
            })
        }

        /**
         * Runs when the activity's view model store is cleared. Both backends are released
         * together.
         */
        override fun onCleared() {
            super.onCleared()
            repository.disconnect()
            botManager.reset()
        }
    }

    /**
     * Argument keys: callers put the excluded bot user id list and the binder id string under
     * these.
     */
    companion object {
        private const val KEY_ARG_BOT_USER_IDS = "extra_arg_bot_user_ids"
        private const val KEY_BINDER_ID = "key_binder_id"
    }
}
