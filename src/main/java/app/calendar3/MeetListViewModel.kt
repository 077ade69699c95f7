/*
 * Loads meets for one binder and publishes them to the UI as LiveData, mostly wrapped in Resource
 * objects with REQUESTING, COMPLETED or FAILED status. The init block subscribes to meet changes
 * from a UserMeetsInteractor and creates the schedule presenter. bindBinder must run before the
 * refresh methods, because it sets the binderId that every fetchMeets call is scoped by. Each
 * refresh method builds a millisecond time window from a Calendar and sends the callback result
 * into its own LiveData. A polling Timer reruns three of these refreshes on the main thread, and
 * onCleared releases the repository, the binder manager, the presenter and the EventBus
 * registration.
 */
package app.calendar3

import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.binder.BinderInteractor
import app.binder.BinderService
import app.binder.MeetInteractor
import app.binder.MyProfileInteractorImpl
import app.binder.ResultCallback2
import app.binder.UserMeetsInteractor
import app.call.ui.CalendarPresenter
import app.call.ui.SchedulePresenter
import app.chatdata.Resource
import app.collab.MepCoreManager
import app.events2.EventBus
import app.events2.Payload
import app.image.BinderUtil
import app.model.Activity2
import app.model.Board
import app.model.BoardUserGroup
import app.model.UserBinder as Meet
import com.belrazo.util.Log
import java.util.Calendar
import java.util.Timer
import java.util.TimerTask
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.Subscribe

private const val TAG = "MeetListViewModel"

/**
 * Also acts as the listener for meet create, update and delete events, because the init block
 * passes itself to setMeetListener.
 */
class MeetListViewModel : ViewModel(), MeetInteractor.MeetChangeListener {

    /**
     * Set in init and cleared in onCleared; every fetchMeets call is skipped through ?.let once
     * this is null.
     */
    private var meetRepository: MeetInteractor? = null
    /**
     * Only exists after bindBinder; until then, fetchReply does nothing.
     */
    private var meetListManager: BinderService? = null
    /**
     * Non-null only while polling runs; startPolling uses this to avoid creating a second timer.
     */
    private var timer: Timer? = null
    private var binder: Board? = null
    /**
     * Scopes every fetch; containsBinderMeet also compares against it, and refreshTodayMeets does
     * nothing while it is null or empty.
     */
    private var binderId: String? = null
    private var binderTime: Long = 0

    /**
     * 当前会议是否发生改变：开始、结束
     */
    var isMeetChanged: Boolean = false

    /**
     * Chooses the month that refreshMonthlyMeets loads; when it is null, the current month is
     * used.
     */
    var startDate: Calendar? = null
    var endDate: Calendar? = null

    /**
     * Timer callbacks run on the Timer's own thread, so they are posted here because
     * LiveData.setValue must be called on the main thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    val createdMeets = MutableLiveData<Resource<List<Meet>>>()
    val updatedMeets = MutableLiveData<Resource<List<Meet>>>()
    val removedMeets = MutableLiveData<Resource<List<Meet>>>()
    val todayMeets = MutableLiveData<Resource<List<Meet>>>()
    val monthlyMeets = MutableLiveData<Resource<List<Meet>>>()
    /**
     * Filled by refreshMonthlyHighlights for whatever month the caller passes, separately from
     * monthlyMeets.
     */
    val highlightedMeets = MutableLiveData<Resource<List<Meet>>>()
    val badgeCount = MutableLiveData<Int>()
    val replyResult = MutableLiveData<Resource<Activity2>>()
    val members = MutableLiveData<List<BoardUserGroup>>()
    /**
     * Set to true when the binder manager reports that a sync has started.
     */
    val needsRefresh = MutableLiveData<Boolean>()
    var meetActions: SchedulePresenter? = null
        private set

    /**
     * The subscription and the listener are set up before any binder is bound, so change callbacks
     * can arrive while binderId is still null.
     */
    init {
        meetRepository = UserMeetsInteractor().apply {
            setMeetListener(this@MeetListViewModel)
            subscribeAllMeets(null)
        }
        meetActions = CalendarPresenter()
        meetActions!!.initialize(null)
    }

    /**
     * Posts the whole list unfiltered, but only when at least one meet in it came from the bound
     * binder.
     */
    override fun onMeetsUpdated(meets: List<Meet>?) {
        val notify = containsBinderMeet(meets)
        Log.d(
            TAG, "onMeetsUpdated: notify=$notify"
        )
        if (notify) {
            updatedMeets.setValue(Resource(meets, Resource.ResourceStatus.COMPLETED))
        }
    }

    override fun onMeetsCreated(meets: List<Meet>?) {
        val notify = containsBinderMeet(meets)
        Log.d(
            TAG, "onMeetsCreated: notify=$notify"
        )
        if (notify) {
            createdMeets.setValue(Resource(meets, Resource.ResourceStatus.COMPLETED))
        }
    }

    /**
     * Unlike create and update, deletions are posted without checking which binder the meets came
     * from.
     */
    override fun onMeetsDeleted(meets: List<Meet>?) {
        removedMeets.setValue(Resource(meets, Resource.ResourceStatus.COMPLETED))
    }

    /**
     * 初始化Binder ID
     *
     * @param binder 将要绑定的Binder
     */
    fun bindBinder(binder: Board?) {
        // Repeated calls replace the binder, its id and the manager; the earlier manager is not
        // disconnected here.
        Log.d(TAG, "init: ")
        this@MeetListViewModel.binder = binder
        binderId = binder?.objectId
        binderTime = binder?.createdTime?:0
        // The manager is built from a fresh Board that holds only the id, not from the Board that
        // was passed in.
        val manager = BinderInteractor(
            Board(binderId)
        )
        meetListManager = manager
        manager.setBinderCallbacks(object : BinderService.BinderEventListener {

            // Every up-to-date signal triggers a fetch of recent members, whose results arrive
            // through the member callbacks below.
            override fun onUpToDate(upToDate: Boolean) {
                meetListManager?.fetchRecentMembers(null)
            }

            override fun onItemsAdded(members: List<BoardUserGroup>) {
                this@MeetListViewModel.members.setValue(members)
            }

            override fun onItemsRemoved(members: List<BoardUserGroup>) {
                this@MeetListViewModel.members.setValue(members)
            }

            override fun onSyncStarted() {
                needsRefresh.setValue(true)
            }

            override fun onBinderLoaded() {
                Log.d(TAG, "onBinderSessionsUpdated: ")
            }

            override fun onMembersCreated(members: List<BoardUserGroup>) {
                this@MeetListViewModel.members.setValue(members)
            }
        })
        // With a null binder, nothing is fetched, but the EventBus registration below still
        // happens.
        binderId?.let { manager.fetchBinderById(it, null) }
        EventBus.register(this)
    }

    /**
     * 刷新会议红点计数
     */
    fun refreshBadgeCount() {
        Log.d(
            TAG, "refreshMeetBadgeCount: "
        )
        // Anonymous users get no badge update at all, so badgeCount keeps its previous value.
        if (MyProfileInteractorImpl.getInstance().getPermissions().isAnonymous()) {
            Log.d(
                TAG, "refreshMeetBadgeCount: meet disabled for anonymous"
            )
            return
        }
        // Builds today's window. At 14:37:12.345 it runs from 00:00:00.000 to 23:59:59.000 on the
        // same date.
        viewModelScope.launch {
            val startTime = Calendar.getInstance()
            val cal1 = startTime.clone() as Calendar
            cal1[Calendar.HOUR_OF_DAY] = 0
            cal1.clear(Calendar.MINUTE)
            cal1.clear(Calendar.SECOND)
            cal1.clear(Calendar.MILLISECOND)
            val pastMeetTime = cal1.timeInMillis
            val toDayEndTime = startTime.clone() as Calendar
            toDayEndTime.set(Calendar.HOUR_OF_DAY, 23)
            toDayEndTime[Calendar.MINUTE] = 59
            toDayEndTime[Calendar.SECOND] = 59
            toDayEndTime.clear(Calendar.MILLISECOND)
            val futureMeetTime = toDayEndTime.timeInMillis
            meetRepository?.let {
                it.fetchMeets(
                    pastMeetTime, futureMeetTime, binderId,
                    object : ResultCallback2<Collection<Meet>> {
                        override fun onResult(meets: Collection<Meet>?) {
                            // A meet qualifies for restart when BinderUtil judges it together with
                            // every fetched meet that shares its meetSessionKey, including the
                            // meet itself. This compares all pairs of meets, so it costs quadratic
                            // time in the number fetched.
                            val eligibleForRestart = ArrayList<Meet>()
                            eligibleForRestart.addAll(meets?.filter {
                                //与同一会话的全部会议一起判断是否可重新开始
                                BinderUtil.isEligibleForRestart(it, meets.filter { m -> it.meetSessionKey == m.meetSessionKey })
                            } ?: emptyList())
                            // Example: for three meets, one not expired, one expired but eligible
                            // for restart, and one not expired whose rsvpStatus is 20, the count
                            // is 2. A null collection gives 0.
                            badgeCount.setValue(meets?.filter {meet ->
                                //未过期或可重新开始的会议，排除 RSVP 状态为 20 的
                                (BinderUtil.isMeetNotExpired(meet) || eligibleForRestart.contains(meet)) && meet.rsvpStatus != 20
                            }?.size ?: 0)
                        }

                        // On an error the badge is reset to 0, not left at its last value.
                        override fun onError(errorCode: Int, errorMessage: String?) {
                            badgeCount.setValue(0)
                        }
                    })
            }
        }
    }

    /**
     * 拉取指定月份的会议数据
     *
     * @param day 指定年月的日期，只精确到月，用于获算Monthly meet list的起止日期。
     */
    fun refreshMonthlyHighlights(day: Calendar) {
        Log.d(
            TAG, "refreshMonthlyHighlightedMeets: "
        )
        // Posted synchronously before the fetch starts, so observers see the loading state first.
        highlightedMeets.setValue(Resource(Resource.ResourceStatus.REQUESTING))
        viewModelScope.launch {
            meetRepository?.let {
                it.fetchMeets(
                    computeMonthStart(day), computeMonthEnd(day), binderId
                    ,
                    object : ResultCallback2<Collection<Meet>> {
                        override fun onResult(meets: Collection<Meet>?) {
                            highlightedMeets.setValue(
                                Resource(
                                    meets?.toList(),
                                    Resource.ResourceStatus.COMPLETED
                                )
                            )
                        }

                        override fun onError(errorCode: Int, errorMessage: String?) {
                            highlightedMeets.setValue(Resource(Resource.ResourceStatus.FAILED))
                        }
                    })
            }
        }
    }

    /**
     * Keeps the year and month of day and moves to its last day at 23:59:59.000. For a 30-day
     * month that is day 30, and getActualMaximum accounts for leap-year February.
     */
    private fun computeMonthEnd(day: Calendar): Long {
        val monthEnd = day.clone() as Calendar
        monthEnd.set(Calendar.DAY_OF_MONTH, day.getActualMaximum(Calendar.DAY_OF_MONTH))
        monthEnd.set(Calendar.HOUR_OF_DAY, 23)
        monthEnd.set(Calendar.MINUTE, 59)
        monthEnd.set(Calendar.SECOND, 59)
        monthEnd.clear(Calendar.MILLISECOND)
        return monthEnd.timeInMillis
    }


    /**
     * Moves to the first day of day's month at 00:00:00.000; day itself is cloned and never
     * changed.
     */
    private fun computeMonthStart(day: Calendar): Long {
        val monthStart = day.clone() as Calendar
        monthStart.set(Calendar.DAY_OF_MONTH, day.getActualMinimum(Calendar.DAY_OF_MONTH))
        monthStart.set(Calendar.HOUR_OF_DAY, 0)
        monthStart.clear(Calendar.MINUTE)
        monthStart.clear(Calendar.SECOND)
        monthStart.clear(Calendar.MILLISECOND)
        return monthStart.timeInMillis
    }

    /**
     * 拉取 startDate 所在月份的会议数据，未设置时使用当前月份
     *
     */
    fun refreshMonthlyMeets() {
        Log.d(
            TAG, "refreshMonthlyMeetList: "
        )
        monthlyMeets.setValue(Resource(Resource.ResourceStatus.REQUESTING))
        viewModelScope.launch {
            // startDate is read when the coroutine runs, not when this method is called.
            val month = startDate
                ?: Calendar.getInstance()
            meetRepository?.let {
                it.fetchMeets(
                    computeMonthStart(month), computeMonthEnd(month), binderId
                    ,
                    object : ResultCallback2<Collection<Meet>> {
                        override fun onResult(meets: Collection<Meet>?) {
                            monthlyMeets.setValue(
                                Resource(
                                    meets?.toList(),
                                    Resource.ResourceStatus.COMPLETED
                                )
                            )
                        }

                        override fun onError(errorCode: Int, errorMessage: String?) {
                            monthlyMeets.setValue(Resource(Resource.ResourceStatus.FAILED))
                        }
                    })
            }
        }
    }

    /**
     * 拉取今日会议数据
     *
     */
    fun refreshTodayMeets() {
        Log.d(
            TAG, "refreshTodaysMeetList: "
        )
        // Unlike refreshBadgeCount, this method needs a bound binder first, and when it returns
        // early todayMeets gets no new value.
        if (TextUtils.isEmpty(binderId)) {
            Log.w(
                TAG, "refreshTodaysMeetList: no original binderId, ignore it!"
            )
            return
        }
        viewModelScope.launch {
            val startTime = Calendar.getInstance()
            val cal1 = startTime.clone() as Calendar
            cal1[Calendar.HOUR_OF_DAY] = 0
            cal1.clear(Calendar.MINUTE)
            cal1.clear(Calendar.SECOND)
            cal1.clear(Calendar.MILLISECOND)
            val pastMeetTime = cal1.timeInMillis

            val toDayEndTime = startTime.clone() as Calendar
            toDayEndTime[Calendar.HOUR_OF_DAY] = 23
            toDayEndTime[Calendar.MINUTE] = 59
            toDayEndTime[Calendar.SECOND] = 59
            toDayEndTime.clear(Calendar.MILLISECOND)
            val futureMeetTime = toDayEndTime.timeInMillis

            meetRepository?.let {
                it.fetchMeets(
                    pastMeetTime, futureMeetTime,
                    binderId, object : ResultCallback2<Collection<Meet>> {
                        override fun onResult(meets: Collection<Meet>?) {
                            todayMeets.setValue(
                                Resource(
                                    meets?.toList(),
                                    Resource.ResourceStatus.COMPLETED
                                )
                            )
                        }

                        override fun onError(errorCode: Int, errorMessage: String?) {
                            todayMeets.setValue(Resource(Resource.ResourceStatus.FAILED))
                        }
                    })
            }
        }
    }

    fun startMoxoMeet(meet: Meet, isRestart: Boolean) {
        Log.d(
            TAG, "startMoxoMeet: "
        )
        meetActions?.startScheduledMeet3(meet, isRestart)
    }

    /**
     * The first run has zero delay, so starting the polling refreshes everything at once. Because
     * of the null check, repeated calls do not stack timers.
     */
    fun startPolling() {
        Log.d(
            TAG, "startTimer: "
        )
        if (timer == null) {
            Log.d(
                TAG, "startTimer: create timer"
            )
            // 每5分钟刷新一次
            Timer().also { timer = it }.scheduleAtFixedRate(object : TimerTask() {
                override fun run() {
                    // The three refreshes run in this order on each tick, and each one launches
                    // its own fetch.
                    mainHandler.post {
                        refreshMonthlyMeets()
                        refreshBadgeCount()
                        refreshTodayMeets()
                    }
                }
            }, 0, 300000L)
        }
    }

    /**
     * The reference is nulled because a cancelled java.util.Timer cannot schedule new tasks, so
     * startPolling has to build a new one.
     */
    fun stopPolling() {
        Log.d(
            TAG, "stopTimer: "
        )
        timer?.cancel()
        timer?.purge()
        timer = null
    }

    fun acceptMeet(meet: Meet) {
        Log.d(
            TAG, "acceptMeet: "
        )
        meetActions?.removeMeet(meet)
    }

    fun declineMeet(meet: Meet) {
        Log.d(
            TAG, "declineMeet: "
        )
        meetActions?.saveMeetDetails(meet, null)
    }

    fun fetchReply(entity: Meet) {
        replyResult.setValue(Resource(Resource.ResourceStatus.REQUESTING))
        // On failure, FAILED is posted together with the error code and message, so observers can
        // show them.
        meetListManager?.openBinder(entity, 60, object : ResultCallback2<Activity2?> {
            override fun onResult(response: Activity2?) {
                replyResult.setValue(
                    Resource(
                        response,
                        Resource.ResourceStatus.COMPLETED
                    )
                )
            }

            override fun onError(errorCode: Int, errorMessage: String?) {
                Log.e(
                    TAG, "fetchReplyFlow: code=$errorCode, message=$errorMessage"
                )
                replyResult.setValue(Resource(Resource.ResourceStatus.FAILED, errorCode, errorMessage))
            }
        })
    }

    /**
     * 是否包含从当前Binder创建的会议
     */
    private fun containsBinderMeet(meets: List<Meet>?): Boolean {
        // A null list returns false. When binderId is null, any meet whose meetOriginalBoardId is
        // also null counts as a match.
        return meets?.find { meet: Meet ->
            meet.meetOriginalBoardId == binderId
        } != null
    }

    fun isBinderValid(): Boolean {
        // Returns false when no binder has been bound.
        return binder?.let { BinderUtil.canEditBoard(it) } == true
    }

    /**
     * Unregisters from the EventBus to balance the register call in bindBinder, and resets
     * isMeetChanged.
     */
    override fun onCleared() {
        meetRepository?.cleanup()
        meetRepository = null
        meetListManager?.disconnect()
        meetListManager = null
        meetActions?.detachView()
        EventBus.unregister(this@MeetListViewModel)
        isMeetChanged = false
        super.onCleared()
    }

    @Subscribe
    fun onSubscribeEvent(event: Payload) {
        // Payload types other than these two are ignored. In this class the flag is set back to
        // false only in onCleared.
        when (event.type) {
            // 会议开始、会议结束
            146, 147 -> {
                Log.d(TAG, "onSubscribeEvent: ACTION_MEET_STARTED or ACTION_MEET_ENDED")
                isMeetChanged = true
            }
        }
    }

    fun canStartMeet(): Boolean {
        // Asks the shared boardManager, not the bound binder, so the result does not depend on
        // bindBinder.
        val manager = MepCoreManager.getInstance().boardManager
        return manager.canRename() || manager.canCreateBoard()
    }

    fun hasMeets(): Boolean {
        // False when there is no binder or its sessions are null or empty.
        return binder?.sessions?.isNotEmpty() == true
    }
}
