/*
 * Builds the presenter's contact and team lists from several sources. searchAvailableClients takes
 * the presence list and resolves each user through the local relation lookup, then the entity
 * lookup. Users unknown to both are fetched in batches inside a coroutine. The results are
 * filtered by keyword, sorted by name and shown. onTeamsLoaded merges cached channels and managed
 * teams for non-admins, dropping repeated team ids and preferring entries from the supplied
 * clients group. The managed-teams listener only logs, except that removed teams are marked
 * loaded.
 */
package contacts

import android.text.TextUtils
import androidx.lifecycle.LifecycleCoroutineScope
import app.binder.ChannelInteractor
import app.binder.MyProfileInteractorImpl
import app.binder.PresenceInteractor.PresenceData
import app.binder.ResultCallback2
import app.binder.UserTeamsInteractorImpl
import app.collab.MepCoreManager
import app.model.BizGroupMember
import app.model.User
import app.model.UserTeam
import com.belrazo.util.Log
import kotlin.coroutines.resume
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.flow.flow

class ContactListPresenter (val lifecycleScope: LifecycleCoroutineScope?) : ContactsPresenter() {

    /**
     * Registered through subscribeManagedTeams in onTeamsLoaded. Added and updated teams are only
     * logged; removal is the only event that changes state.
     */
    private val manageTeamsCallback: ChannelInteractor.ChannelListener = object : ChannelInteractor.ChannelListener {
        override fun onChannelsAdded(teams: Collection<UserTeam>) {
            Log.d(TAG, "onTeamsCreated, size=" + teams.size)
        }

        override fun onChannelsUpdated(teams: Collection<UserTeam>) {
            Log.d(TAG, "onTeamsUpdated, size=" + teams.size)
        }

        override fun onChannelsRemoved(teams: Collection<UserTeam>) {
            Log.d(TAG, "onTeamsDeleted, size=" + teams.size)
            for (team in teams) {
                team.isLoaded = true
            }
        }
    }

    /**
     * Turns the callback-based fetchUsersByIds into a suspend call. An error resumes with null
     * instead of an exception, so the batch loop below keeps going and simply skips that batch.
     */
    private suspend fun queryUsers(subList: List<String>) = suspendCancellableCoroutine<List<BizGroupMember>?> { continueation ->
        val callback = object : ResultCallback2<List<BizGroupMember>> {
            override fun onResult(response: List<BizGroupMember>) {
                continueation.resume(response)
            }

            override fun onError(errorCode: Int, message: String?) {
                continueation.resume(null)
            }
        }

        contactDataSource.fetchUsersByIds(subList, callback)
    }

    override fun searchAvailableClients(keyword: String?, excludeBots: Boolean) {
        presenceManager.fetchAllPresence(object : ResultCallback2<MutableList<PresenceData>> {
            override fun onResult(response: MutableList<PresenceData>) {
                // Drops the response when the keyword's emptiness does not fit the mode. An empty
                // keyword while isSearchMode is true returns early, and so does a non-empty
                // keyword while it is false.
                if (TextUtils.isEmpty(keyword) == isSearchMode) {
                    return
                }

                // Only the EXTERNAL scope builds and shows a list; for any other scope the
                // presence response is ignored.
                if (contactType == ContactScope.EXTERNAL) {
                    // Users found only through findEntity are listed only when the group is not
                    // restricted. Users found through findRelation are listed regardless.
                    val hasExtPrivilege = !MepCoreManager.getInstance().userManager.group.isRestricted
                    val contacts: MutableList<User> = ArrayList()
                    val localUsers: MutableMap<String, PresenceData> = LinkedHashMap()

                    val unknownUserIds = mutableListOf<String>()

                    response.forEach {
                        var contact: User? = contactDataSource.findRelation(it.userId)
                        if(contact === null){
                            contact = contactDataSource.findEntity(it.userId)
                            if(null !== contact){
                                if(hasExtPrivilege){
                                    if (TextUtils.isEmpty(keyword)) {
                                        // Each listed contact takes its presence status as its
                                        // sort order before the list is sorted by name.
                                        contact?.setSortOrder(it.status)
                                        contacts.add(contact as User)
                                    } else if (matchesKeyword(keyword, contact)) {
                                        contact?.setSortOrder(it.status)
                                        contacts.add(contact as User)
                                    }
                                }
                            }else{
                                // Users unknown to both lookups are kept with their presence data
                                // so they can be matched after the remote fetch.
                                localUsers[it.userId] = it
                                unknownUserIds.add(it.userId)
                            }
                        } else {
                            if (TextUtils.isEmpty(keyword)) {
                                contact?.setSortOrder(it.status)
                                contacts.add(contact as User)
                            } else if (matchesKeyword(keyword, contact)) {
                                contact?.setSortOrder(it.status)
                                contacts.add(contact as User)
                            }
                        }
                    }

                    val user: User = MyProfileInteractorImpl.getInstance().currentUser
                    // A guest current user is added when clients are included, with the same
                    // keyword filter as other contacts.
                    if(includeClients && user.isGuest){
                        if(!TextUtils.isEmpty(keyword)){
                            if(matchesKeyword(keyword, user)){
                                contacts.add(user)
                            }
                        }else{
                            contacts.add(user)
                        }
                    }

                    // With no unknown users the list is shown right away. Otherwise it is shown
                    // only after the coroutine finishes, and nothing is shown if lifecycleScope is
                    // null.
                    if(localUsers.isNullOrEmpty()){
                        val sorted = sortByName(contacts)
                        showContacts(sorted, excludeBots)
                    }else{
                        lifecycleScope?.launch {
                            val members: MutableList<User> = ArrayList()
                            // Unknown users are fetched in batches of 200
                            flow {
                                // Batches are fetched one after another, each awaited before the
                                // next. For example, 450 unknown ids give requests of 200, 200 and
                                // 50.
                                for (ids in unknownUserIds.chunked(200)) {
                                    emit(queryUsers(ids))
                                }
                            }.collect{
                                // A failed batch yields null, so its users are missing from the
                                // final list.
                                if(null !== it) {
                                    members.addAll(it)
                                }
                            }

                            // Fetched members are matched back to their presence entries by
                            // userId. Ids the server did not return are dropped, and the
                            // restriction check used for entity lookups is not applied here.
                            localUsers.values.forEach {
                                val member=members.find { member ->
                                    member.userId == it.userId
                                }
                                if(null != member){
                                    if (TextUtils.isEmpty(keyword)) {
                                        member.setSortOrder(it.status)
                                        contacts.add(member)
                                    } else if (matchesKeyword(keyword, member)) {
                                        member.setSortOrder(it.status)
                                        contacts.add(member)
                                    }
                                }
                            }

                            val sorted = sortByName(contacts)
                            showContacts(sorted, excludeBots)
                        }
                    }
                }
            }

            // On error the view is not updated; the failure is only logged.
            override fun onError(errorCode: Int, message: String?) {
                Log.e(
                    TAG,
                    "queryOnlineContacts errorCode={},message={}",
                    errorCode,
                    message
                )
            }
        })
    }

    override fun onTeamsLoaded(teams: List<UserTeam>, clientsGroup: List<UserTeam>) {
        Log.d(TAG, "handlerClientsGroup:$clientsGroup")
        // Org admins see the supplied clients group unchanged. Other users get a list merged from
        // cached channels and managed teams.
        if (!MyProfileInteractorImpl.getInstance()
                .currentUser.isOrgAdmin
        ) {
            // The team loader is created lazily on first use.
            if (teamLoader == null) {
                teamLoader = UserTeamsInteractorImpl()
            }
            val groups: MutableList<UserTeam> = ArrayList()
            val teamIds: MutableList<String> = ArrayList()

            // teamIds keeps each team id once, and cached channels come first. If the clients
            // group holds a team with the same id, that entry replaces the cached one. For
            // example, cached team A plus clients-group entry A' with A's id adds only A'.
            teamLoader.getCachedChannels().forEach { team ->
                if(!teamIds.contains(team.teamId)){
                    teamIds.add(team.teamId)
                    clientsGroup.find {
                        team.teamId == it.teamId
                    }?.let {
                        groups.add(it)
                    } ?: groups.add(team)
                }
            }

            // Subscribing registers manageTeamsCallback and also returns the current managed
            // teams. Those whose id already came from the cache are skipped.
            val managedTeams: Collection<UserTeam> = teamLoader.subscribeManagedTeams(manageTeamsCallback)
            Log.d(TAG, "retrieveManagedTeams response:$managedTeams")
            managedTeams.forEach {  team ->
                if(!teamIds.contains(team.teamId)){
                    teamIds.add(team.teamId)
                    clientsGroup.find {
                        team.teamId == it.teamId
                    }?.let {
                        groups.add(it)
                    } ?: groups.add(team)
                }
            }

            Log.d(TAG, "teamIds:$teamIds")
            // Without a view the merged list is built but not delivered.
            if(null != view){
                Log.d(TAG, "groups:$groups")
                view.setTeamListItems(teams, groups)
            }
        } else {
            view?.setTeamListItems(teams, clientsGroup)
        }
    }
}
