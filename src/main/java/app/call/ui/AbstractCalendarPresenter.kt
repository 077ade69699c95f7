package app.call.ui

import android.os.Handler
import android.os.Looper
import app.binder.MeetInteractor
import app.binder.ResultCallback2
import app.binder.UserMeetsInteractor
import app.feed.model.ExpiringFlag
import app.feed.model.ScheduleInfo
import app.image.BinderUtil
import app.image.DateUtil
import app.meet.MeetInfo
import app.model.UserBinder
import com.belrazo.binder.ui.meet.LiveMeetManager
import com.belrazo.util.Log
import flow.Invitees
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * The calendar's presenter: the meets of a window of days (the first page is the 30 days before
 * today up to getDurationMillis(); older windows are paged in), turned into the day list and the
 * day strip of the screen, the selected day, and the actions on a meet (start, join a call, invite,
 * delete). Meets created, changed or deleted elsewhere are handed on as they come. A minute timer
 * refreshes the list so that meets that just started show as ongoing.
 */
abstract class AbstractCalendarPresenter : SchedulePresenter, MeetInteractor.MeetChangeListener {

    companion object {
        const val TAG = "CalendarPresenter"
        private const val DAY_MILLIS = 24L * 60 * 60 * 1000
        private const val REFRESH_MILLIS = 60_000L
        /** How far ahead the calendar shows meets. */
        private const val DURATION_DAYS = 180
    }

    @JvmField
    protected var view: ScheduleView? = null
    protected val meetApi: MeetInteractor = UserMeetsInteractor()
    protected var reqStartTime: Long = 0
    protected var reqEndTime: Long = 0
    @set:JvmName("setSelectedDateValue")
    protected var selectedDate: Date = Date()

    @Volatile
    private var syncing = false
    private val handler = Handler(Looper.getMainLooper())
    private val refreshTask = object : Runnable {
        override fun run() {
            view?.showLoading()
            handler.postDelayed(this, REFRESH_MILLIS)
        }
    }

    abstract override fun loadMeets(isFirst: Boolean)

    /** The user's scheduled boards (his meets among them) are followed while the presenter lives. */
    override fun initialize(data: Void?) {
        meetApi.subscribeAllScheduleWorkspaces(null)
    }

    override fun setData(data: Void?) {
        initialize(data)
    }

    override fun attachView(view: ScheduleView?) {
        this.view = view
        meetApi.setMeetListener(this)
        handler.removeCallbacks(refreshTask)
        handler.postDelayed(refreshTask, REFRESH_MILLIS)
    }

    override fun detachView() {
        stopRefreshTimer()
        view = null
    }

    override fun destroy() {
        stopRefreshTimer()
        view = null
        meetApi.setMeetListener(null)
        meetApi.cleanup()
    }

    override fun stopRefreshTimer() {
        handler.removeCallbacks(refreshTask)
    }

    override fun loadFirstPage() {
        selectedDate = Date()
        reqStartTime = getDaysAgoMillis(getTodayStartMillis(), 30)
        reqEndTime = getDurationMillis()
        loadMeets(true)
    }

    /** The window before the one loaded last, 30 days long. */
    override fun loadPreviousMeets(isFirst: Boolean) {
        reqEndTime = reqStartTime
        reqStartTime = getDaysAgoMillis(reqStartTime, 30)
        loadMeets(isFirst)
    }

    override fun isSyncing(): Boolean = syncing

    protected fun setSyncing(syncing: Boolean) {
        this.syncing = syncing
    }

    fun getTodayStartMillis(): Long {
        val calendar = Calendar.getInstance()
        calendar.set(Calendar.HOUR_OF_DAY, 0)
        calendar.set(Calendar.MINUTE, 0)
        calendar.set(Calendar.SECOND, 0)
        calendar.set(Calendar.MILLISECOND, 0)
        return calendar.timeInMillis
    }

    fun getDaysAgoMillis(from: Long, days: Int): Long = from - days * DAY_MILLIS

    /** The end of what the calendar shows: the start of today plus DURATION_DAYS days. */
    override fun getDurationMillis(): Long = getTodayStartMillis() + DURATION_DAYS * DAY_MILLIS

    override fun getStartDate(): Date = selectedDate

    override fun setSelectedDate(date: Date) {
        selectedDate = date
        getTitle()
    }

    override fun clearSelection() {
        selectedDate = Date()
        view?.onDateSelected(selectedDate)
        getTitle()
    }

    /** The title is the month of the selected day ("March 2025"). */
    override fun getTitle() {
        view?.showTitle(SimpleDateFormat("MMMM yyyy", Locale.getDefault()).format(selectedDate))
    }

    /**
     * Shows the meets of the window loaded: one row per meet under its day, and one day in the
     * strip for every day of the window (active when it has meets). The first page replaces what
     * is shown and points at today; older pages are put in front.
     */
    protected fun showMeets(meets: Collection<UserBinder>?, isFirst: Boolean) {
        val schedules = ArrayList<ScheduleInfo>()
        val activeDays = HashSet<String>()
        meets?.sortedBy { BinderUtil.getSortTime(it) }?.forEach { meet ->
            val ts = BinderUtil.getSortTime(meet)
            if (ts in reqStartTime..(if (isFirst) getDurationMillis() else reqEndTime - 1)) {
                val header = DateUtil.formatDate(ts)
                activeDays.add(header)
                schedules.add(ScheduleInfo(DateUtil.parseDate(header), header, meet))
            }
        }
        val days = ArrayList<ExpiringFlag>()
        var day = reqStartTime
        val end = if (isFirst) getDurationMillis() else reqEndTime
        var todayPosition = 0
        val today = DateUtil.formatDate(System.currentTimeMillis())
        val cal = Calendar.getInstance()
        cal.timeInMillis = reqStartTime
        while (day < end) {
            val header = DateUtil.formatDate(day)
            if (header == today) {
                todayPosition = days.size
            }
            days.add(ExpiringFlag(DateUtil.parseDate(header), activeDays.contains(header)))
            cal.add(Calendar.DAY_OF_MONTH, 1)
            day = cal.timeInMillis
        }
        Log.d(TAG, "showMeets: meets={}, days={}, first={}", schedules.size, days.size, isFirst)
        syncing = false
        handler.post {
            val v = view ?: return@post
            if (isFirst) {
                v.onMeetsLoaded(schedules, todayPosition)
                v.onDaysLoaded(days, todayPosition)
                v.onDateSelected(selectedDate)
            } else {
                v.onMeetsInserted(schedules, 0)
                v.onDaysInserted(days, 0)
            }
            if (schedules.isEmpty() && isFirst) {
                v.showRetry()
            }
        }
    }

    /** Starts a scheduled meet now (or again, isRestart); the screen shows "Starting" meanwhile. */
    override fun startScheduledMeet3(meet: UserBinder, isRestart: Boolean) {
        view?.hideLoading()
        LiveMeetManager.getInstance().startScheduledMeetInternal(meet, null, isRestart, object : LiveMeetManager.StartCallback {
            override fun onStarted(meetId: String?) {
                // As ScheduledMeetStarter: the audio joins on entry, the video too for its owner and host.
                LiveMeetManager.getInstance().setMeetFlagsFrom(true, MeetInfo(meet).owner.isMyself && meet.isHost)
                view?.hideFloatingView()
                view?.navigateToMeet(meetId)
            }

            override fun onError(errorCode: Int, message: String?) {
                Log.e(TAG, "startScheduledMeet: errorCode={}, message={}", errorCode, message)
                view?.hideFloatingView()
                view?.showToast(message)
            }
        })
    }

    /** Starts or joins the call of a call meet: the call screen does it. */
    override fun updateMeetInfo(meet: UserBinder) {
        view?.navigateToAudioCall(meet)
    }

    override fun saveMeetDetails(meet: UserBinder, invitees: Invitees?) {
        if (invitees == null) {
            view?.showMeetDetail(meet)
            return
        }
        view?.ensureFloatView()
        meetApi.inviteToMeet4(meet, null, invitees, object : ResultCallback2<Void> {
            override fun onResult(result: Void?) {
                view?.hideFloatingView()
                view?.showInvitees(invitees)
            }

            override fun onError(errorCode: Int, message: String?) {
                view?.hideFloatingView()
                view?.showToast(message)
            }
        })
    }

    override fun removeMeet(meet: UserBinder) {
        view?.ensureFloatView()
        meetApi.deleteMeet2(meet, object : ResultCallback2<UserBinder> {
            override fun onResult(result: UserBinder?) {
                view?.hideFloatingView()
                view?.onItemsRemoved(listOf(meet))
            }

            override fun onError(errorCode: Int, message: String?) {
                view?.hideFloatingView()
                if (errorCode == 404) {
                    view?.showEmpty()
                } else {
                    view?.showToast(message)
                }
            }
        })
    }

    // Meets created, changed or deleted elsewhere

    override fun onMeetsCreated(meets: List<UserBinder>?) {
        meets?.let { view?.showMeetList(it) }
    }

    override fun onMeetsUpdated(meets: List<UserBinder>?) {
        meets?.let { view?.onItemsChanged(it) }
    }

    override fun onMeetsDeleted(meets: List<UserBinder>?) {
        meets?.let { view?.onItemsRemoved(it) }
    }
}
