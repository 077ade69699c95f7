/*
 * Drives the timeline. It holds the current mode, its filter and a mode-specific
 * AbstractTimelinePresenter, which is wired as the listener of one shared ChatSearchController,
 * and keeps today's meets in an ordered map that it publishes to the attached TimelineHost.
 * setVisible starts and stops the data: start acquires TimelineSubscription, attaches the mode
 * presenter, registers the controller on the source, fetches if needed and loads meets, while stop
 * undoes the first three. Meet changes arrive through the MeetChangeListener methods while a view
 * is attached; the remaining overrides pass user actions to the interactors and log the results.
 */
package com.belrazo.mepsdk.timeline

import app.binder.GlobalSearchInteractorImpl
import app.binder.MeetInteractor
import app.binder.ResultCallback2
import app.binder.TransactionManager
import app.binder.UserMeetsInteractor
import app.chat.list.FilterData
import app.chat.list.FilterPrefs
import app.chat.list.SearchFilter
import app.chat.list.SectionNames
import app.chat.list.TimelineHost
import app.chat.list.TimelineModes
import app.chat.list.TimelineView
import app.image.BinderUtil
import app.image.DateFormatUtils
import app.model.UserBinder
import com.belrazo.binder.ui.meet.LiveMeetManager
import com.belrazo.util.Log

/**
 * Drives the timeline screen: the conversation list of the current mode (a plain list in home mode
 * 100, sections in the summary modes), the search and filter over it, and the meets shown on top.
 * Data flows only while the screen is visible.
 */
class TimelinePresenter(
    private val bindersInteractor: TransactionManager,
    private val source: ChatListSource,
    private val searchInteractor: GlobalSearchInteractorImpl,
    private val meetsInteractor: UserMeetsInteractor,
) : TimelineView, TimelineListener, MeetInteractor.MeetChangeListener {

    private var host: TimelineHost? = null
    /**
     * Lives as long as the presenter; mode presenters are replaced, but each is attached to this
     * same controller.
     */
    private val provider = ChatSearchController(source)
    private var modePresenter: AbstractTimelinePresenter? = null
    private var modePrefs: FilterPrefs? = null
    private var sectionNames: SectionNames? = null
    private var filter = FilterData()
    /**
     * setMode and createModePresenter choose behaviour by these numbers.
     */
    private var mode = 100
    private var visible = false
    /**
     * Caps how many meets publishMeets passes to the host; until setItemLimit is called there is
     * no cap.
     */
    private var itemLimit = Int.MAX_VALUE
    /**
     * Keyed by boardId, so the same board appears once; insertion order is the start-time order
     * set by loadMeets.
     */
    private val meets = LinkedHashMap<String, MeetWrapper>()
    /**
     * A set, so selecting the same id twice counts once.
     */
    private val selectedIds = LinkedHashSet<String>()

    override fun setData(data: Void?) {
    }

    override fun attachView(view: TimelineHost) {
        host = view
        // The meet listener follows attachment, not visibility, so meet changes reload even while
        // the screen is hidden.
        meetsInteractor.setMeetListener(this)
    }

    override fun detachView() {
        host = null
        meetsInteractor.setMeetListener(null)
    }

    override fun destroy() {
        stop()
        modePresenter?.detach()
        modePresenter = null
        searchInteractor.reset()
        meetsInteractor.cleanup()
    }

    override fun setVisible(visible: Boolean) {
        // Repeated calls with the same value return early, so start does not run twice and the
        // subscription is acquired once per visible period.
        if (this.visible == visible) {
            return
        }
        this.visible = visible
        if (visible) {
            start()
        } else {
            stop()
        }
    }

    private fun start() {
        Log.d(TAG, "start: mode={}", mode)
        TimelineSubscription.acquire(this)
        // Kept across stop and start; a new one is built only when none exists or when setMode or
        // setSectionNames replaces it.
        if (modePresenter == null) {
            modePresenter = createModePresenter(mode)
        }
        // The listener is set before the controller is added to the source, so the first data it
        // receives already has a consumer.
        provider.setListener(modePresenter, true)
        source.addListener(provider)
        // Only a source that is also a TimelineSubscription and reports itself unavailable is
        // fetched; both outcomes call the host's showProgress.
        if (source is TimelineSubscription && !source.isAvailable()) {
            source.fetch(object : ResultCallback2<Void> {
                override fun onResult(result: Void?) {
                    host?.showProgress()
                }

                override fun onError(errorCode: Int, message: String?) {
                    Log.e(TAG, "fetch timeline: errorCode={}, message={}", errorCode, message)
                    host?.showProgress()
                }
            })
        }
        loadMeets()
    }

    private fun stop() {
        // Undoes start in reverse: detach the consumer, unregister from the source, then release
        // the subscription.
        provider.setListener(null, false)
        source.removeListener(provider)
        TimelineSubscription.release(this)
    }

    /**
     * Meets of today that are not over yet are shown above the conversations, in the order of their
     * start. After a change the same meets are fetched again (subscribe false), so Home holds what
     * its loading holds; the subscription answers with every meet cached, so those starting after
     * today are left out.
     */
    private fun loadMeets(subscribe: Boolean = true) {
        val now = System.currentTimeMillis()
        // Example: at 14:00 the range runs from 14:00 the day before to the end of the current day
        // as given by startOfDay plus one day.
        val endOfDay = DateFormatUtils.startOfDay(now) + DAY_MILLIS
        val loaded = object : ResultCallback2<Collection<UserBinder>> {
            override fun onResult(result: Collection<UserBinder>?) {
                meets.clear()
                // Filtering uses the meet start time and sorting uses BinderUtil.getSortStartTime;
                // a null result leaves the map empty and an empty list is published.
                result?.filter { BinderUtil.getMeetStartTime(it) <= endOfDay }
                    ?.sortedBy { BinderUtil.getSortStartTime(it) }?.forEach { addMeet(it) }
                publishMeets()
            }

            // On error the map was not cleared, so the host keeps its last list.
            override fun onError(errorCode: Int, message: String?) {
                Log.e(TAG, "loadMeets: errorCode={}, message={}", errorCode, message)
            }
        }
        if (subscribe) meetsInteractor.subscribeMeets2(now - DAY_MILLIS, endOfDay, loaded)
        else meetsInteractor.fetchMeetsInRange(now - DAY_MILLIS, endOfDay, loaded)
    }

    private fun addMeet(binder: UserBinder) {
        // Ended meets and meets with a positive dismissedTime stay out of the map; others are
        // wrapped by MeetWrapper.create.
        if (binder.isMeetEnded || binder.dismissedTime > 0) meets.remove(binder.boardId) else meets[binder.boardId] = MeetWrapper.create(binder)
    }

    private fun publishMeets() {
        // take keeps the first meets in map order, the earliest by sort start time; the host gets
        // a fresh list each time.
        host?.setItems(ArrayList(meets.values.take(itemLimit)))
    }

    override fun onMeetsCreated(meets: List<UserBinder>) {
        // Created and updated meets reload the whole range through fetchMeetsInRange rather than
        // subscribing again.
        loadMeets(false)
    }

    override fun onMeetsUpdated(meets: List<UserBinder>) {
        loadMeets(false)
    }

    override fun onMeetsDeleted(meets: List<UserBinder>) {
        // Deletions need no fetch: the boards are removed by boardId, and the parameter shadows
        // the field, hence this.meets.
        meets.forEach { this.meets.remove(it.boardId) }
        publishMeets()
    }

    private fun createModePresenter(mode: Int): AbstractTimelinePresenter {
        val names = sectionNames
        return when {
            // The section modes need sectionNames; before they arrive, 500 and 400 fall back to
            // TimelineSearchController2, and setSectionNames later rebuilds them.
            mode == 500 && names != null -> DueStatusPresenter(this, provider, names, filter)
            mode == 400 && names != null -> FlowTemplatePresenter(this, provider, names, filter)
            mode == 200 -> ClientGroupLoader(this, provider, filter)
            mode == 300 -> TeamGroupLoader(this, provider, filter)
            mode == 150 -> ChatSectionPresenter(this, provider, filter)
            else -> TimelineSearchController2(this, provider, filter)
        }
    }

    override fun onDataUpdated(data: SearchFilter, baseData: Boolean) {
        host?.onDataUpdated(data, baseData)
    }

    override fun getMode(): Int = mode

    override fun setMode(mode: Int) {
        if (this.mode == mode) {
            return
        }
        // isDefaultMode selects one of two stored filters, which is swapped only when the mode
        // moves between the two kinds; a move between modes of the same kind keeps the current
        // filter.
        val wasChatMode = TimelineModes.isDefaultMode(this.mode)
        this.mode = mode
        modePrefs?.setTimelineMode(mode)
        // The chat list and the summary modes keep their own filter.
        if (wasChatMode != TimelineModes.isDefaultMode(mode)) {
            // Without prefs the filter stays as it is.
            modePrefs?.let { filter = it.getFilterData(TimelineModes.isDefaultMode(mode)) }
        }
        modePresenter?.detach()
        // The new presenter gets the updated filter and is attached only while visible; a hidden
        // screen attaches it later in start.
        modePresenter = createModePresenter(mode)
        if (visible) {
            provider.setListener(modePresenter, true)
        }
    }

    override fun setModePrefs(prefs: FilterPrefs) {
        modePrefs = prefs
        // The filter is replaced, not merged, and the current mode presenter receives it without
        // being rebuilt.
        filter = prefs.getFilterData(TimelineModes.isDefaultMode(mode))
        modePresenter?.updateFilter(filter)
    }

    override fun setSectionNames(group: SectionNames) {
        sectionNames = group
        // The section modes cannot be built before their titles are known.
        if (mode == 500 || mode == 400) {
            modePresenter?.detach()
            modePresenter = createModePresenter(mode)
            if (visible) {
                provider.setListener(modePresenter, true)
            }
        }
    }

    override fun setFilter(filter: FilterData) {
        this.filter = filter
        // Saved under the current mode's kind, so setModePrefs or a later setMode into that kind
        // restores it.
        modePrefs?.saveFilterData(filter, TimelineModes.isDefaultMode(mode))
        modePresenter?.updateFilter(filter)
    }

    override fun getFilter(): FilterData = filter

    override fun search(keyword: String, loadMore: Boolean) {
        // An empty keyword clears the search instead of searching.
        if (keyword.isEmpty()) {
            provider.clearSearch()
        } else {
            provider.searchState.search(keyword, TimelineModes.isDefaultMode(mode))
        }
    }

    override fun loadMore() {
        // Paging is asked of the source directly; both outcomes call the host's showProgress.
        source.loadMore(object : ResultCallback2<Void> {
            override fun onResult(result: Void?) {
                host?.showProgress()
            }

            override fun onError(errorCode: Int, message: String?) {
                Log.e(TAG, "loadMore: errorCode={}, message={}", errorCode, message)
                host?.showProgress()
            }
        })
    }

    override fun loadMoreTitleMatches() {
        provider.searchState.loadMoreTitles()
    }

    override fun loadMoreMemberMatches() {
        provider.searchState.loadMoreMembers()
    }

    /**
     * The sections depend on the date (due today, overdue...), so they are rebuilt when the day
     * may have changed.
     */
    override fun refreshSummary() {
        modePresenter?.reload()
    }

    override fun refreshList() {
        // Has the same effect as refreshSummary and does nothing while no mode presenter exists.
        modePresenter?.reload()
    }

    /**
     * Marks the conversation read.
     */
    override fun showHeader(caller: ChatWrapper) {
        // Success does nothing and a failure is only logged.
        bindersInteractor.markBinderAsRead(caller.binder, object : ResultCallback2<Void> {
            override fun onResult(result: Void?) {
            }

            override fun onError(errorCode: Int, message: String?) {
                Log.e(TAG, "markAsRead: errorCode={}, message={}", errorCode, message)
            }
        })
    }

    /**
     * Accepts the meet invitation.
     */
    override fun insertItem(item: MeetWrapper) {
        meetsInteractor.setRsvpAccepted(item.binder, logResult("acceptMeet"))
    }

    /**
     * Declines the meet invitation.
     */
    override fun updateItem(item: MeetWrapper) {
        meetsInteractor.setRsvpDeclined(item.binder, logResult("declineMeet"))
    }

    /**
     * Reminds the user of the meet after the given time.
     */
    override fun setItemTimestamp(item: MeetWrapper, timestamp: Long) {
        meetsInteractor.createMeetReminder2(item.binder, timestamp, logResult("remindMeet"))
    }

    /**
     * Dismisses the meet from the timeline.
     */
    override fun deleteItem(item: MeetWrapper) {
        // The meet leaves the list before the server call; a failed dismiss is only logged and
        // does not bring it back.
        meets.remove(item.boardId)
        publishMeets()
        meetsInteractor.dismissMeet(item.binder, logResult("dismissMeet"))
    }

    override fun removeItem(item: MeetWrapper) {
        // Local only: the meet stays hidden until the next loadMeets rebuilds the map.
        meets.remove(item.boardId)
        publishMeets()
    }

    override fun startMeet(item: MeetWrapper) {
        // Only a failure reaches the user, as its message or as an empty string when the message
        // is null.
        LiveMeetManager.getInstance().startScheduledMeet4(item.binder, null, object : LiveMeetManager.StartCallback {
            override fun onStarted(meetId: String?) {
                Log.d(TAG, "startMeet: started {}", meetId)
            }

            override fun onStartFailed(errorCode: Int, message: String?) {
                Log.e(TAG, "startMeet: errorCode={}, message={}", errorCode, message)
                host?.showMessage(message ?: "")
            }
        })
    }

    override fun setItemLimit(limit: Int) {
        // Republished at once, so a lower limit trims the visible meets right away.
        itemLimit = limit
        publishMeets()
    }

    override fun clearItems() {
        meets.clear()
        publishMeets()
    }

    override fun getSelectedCount(): Int = selectedIds.size

    override fun updateItemState(id: String, selected: Boolean) {
        if (selected) {
            selectedIds.add(id)
        } else {
            selectedIds.remove(id)
        }
        // The host receives the new selected count after every change.
        host?.setTotalCount(selectedIds.size)
    }

    override fun hideEmptyView() {
        host?.hideFloatingView()
    }

    override fun showEmptyView() {
        host?.showProgress()
    }

    /**
     * Shared callback whose action name is the only context in each log line.
     */
    private fun logResult(action: String) = object : ResultCallback2<Void> {
        override fun onResult(result: Void?) {
            Log.d(TAG, "{}: done", action)
        }

        override fun onError(errorCode: Int, message: String?) {
            Log.e(TAG, "{}: errorCode={}, message={}", action, errorCode, message)
        }
    }

    companion object {
        private const val TAG = "TimelinePresenter"
        /**
         * 86,400,000 ms; the trailing L makes the final multiplication Long.
         */
        private const val DAY_MILLIS = 24 * 60 * 60 * 1000L
    }
}
