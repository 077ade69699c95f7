/*
 * Plays a recorded meeting with its transcript in a list below the player, keeping the two in step
 * in both directions. The view model supplies the media and caption paths, the transcript items
 * and the search results, and this activity reacts to each through LiveData observers registered
 * in onCreate. When the player's captions change, the matching transcript row is selected and
 * scrolled into view. When the user selects a row, the player seeks to that row's start time, and
 * a shared seeking flag keeps the two paths from feeding each other. Typed search text is
 * debounced before it reaches the adapter, and the results panel and its counter update as matches
 * arrive.
 */
package com.belrazo.binder.ui.player.meet

import android.content.Context
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.Parcelable
import android.text.TextUtils
import android.util.DisplayMetrics
import android.view.Menu
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.inputmethod.InputMethodManager
import android.content.res.Configuration
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.ViewModelProvider
import androidx.media3.ui.PlayerView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.button.MaterialButton
import com.belrazo.binder.ui.common.ProgressHudManager
import com.belrazo.binder.ui.vo.UserBinderVO
import com.belrazo.mepsdk.R
import com.belrazo.util.Log
import parcel.ParcelUtils
import app.mvp.BaseActivity
import app.model.Resource as BinderFile
import app.model.UserBinder
import app.chatdata.Resource
import meet.MeetTranscript
import meet.SearchMatch
import meet.TranscriptKeyProvider
import meet.TranscriptViewModel
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.recyclerview.selection.SelectionPredicates
import androidx.recyclerview.selection.SelectionTracker
import androidx.recyclerview.selection.StorageStrategy

class MeetRecordPlayerActivity : BaseActivity(), TranscriptAdapter.SearchModerListener {
    private lateinit var viewModel: TranscriptViewModel
    private lateinit var playerView: PlayerView
    private lateinit var transcriptAdapter: TranscriptAdapter
    private lateinit var rvTranscript: RecyclerView
    /**
     * Set by scrollTo just before it selects a row on the player's behalf, and cleared by the
     * selection observer so that selection does not seek the player back to the row start.
     */
    private var seeking = false
    private lateinit var transcriptContainer: ViewGroup
    private lateinit var collapsingToolbar: ViewGroup
    private lateinit var searchLayout: ConstraintLayout
    private lateinit var btnSearchBack: MaterialButton
    private lateinit var tvResults: TextView
    private lateinit var searchResultsView: View
    private lateinit var tvIndex: TextView
    private lateinit var indexGroup: View
    private lateinit var btnForward: Button
    private lateinit var btnBackward: Button
    private lateinit var searchView: SearchView
    private lateinit var toolbar: MaterialToolbar
    /**
     * Holds the latest text from the search box, and the results observer reads it. If it is null
     * or empty, the search was closed and the results panel stays hidden.
     */
    private var queryText: String? = null
    private lateinit var appBarLayout: AppBarLayout
    private lateinit var scrollDetector: ScrollStopDetector

    // Runs the transcript search once the query text has stopped changing for a short delay
    private val seekHandler = object : Handler(Looper.getMainLooper()) {
        // Only SEEK_SEARCH messages do anything, and each one carries the query text in obj.
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            when (msg.what) {
                SEEK_SEARCH -> {
                    transcriptAdapter.search(msg.obj as String)
                }
            }
        }
    }

    /**
     * Selects the transcript row whose time covers the given playback position. It scrolls the
     * list to that row only if the user has not scrolled the list by hand.
     */
    private fun scrollTo(presentationTimeInMs: Long, keyProvider: TranscriptKeyProvider) {
        Log.d(
            TAG,
            "scrollTo: searchMode=${searchLayout.visibility == View.VISIBLE}",
        )
        // While search is open, the list shows search results, so playback does not move the
        // selection or the scroll position.
        if (searchLayout.visibility == View.VISIBLE) {
            Log.d(TAG, "scrollTo: ignored")
            return
        }

        val item = transcriptAdapter.findItemAt(presentationTimeInMs)
        if (item == null) return
        // This is true only when the row is not already selected, because select then fires the
        // observer once, and the observer must skip that call. If the row is already selected,
        // nothing fires, so the flag stays false.
        seeking = transcriptAdapter.selection?.isSelected(item.id) == false
        transcriptAdapter.selection?.select(item.id)
        if (!scrollDetector.isScrolled) {
            val position = keyProvider.getPosition(item.id)
            rvTranscript.scrollToPosition(position)
            // Clears the user-scroll flag after a scroll made by the code, so auto-follow
            // continues.
            scrollDetector.reset()
        }
    }

    private fun updateNavigationButtons() {
        btnForward.isEnabled = transcriptAdapter.hasNext()
        btnBackward.isEnabled = transcriptAdapter.hasPrevious()
    }

    /**
     * Rebuilds the list as the view model summary followed by every transcript. Adapter position 0
     * is therefore always the summary row with id "MOCK", and transcript n sits at position n+1.
     */
    private fun resetTranscripts() {
        val items = mutableListOf(viewModel.summary.run {
            MeetTranscript(
                id = "MOCK",
                text = this,
            )
        })
        items.addAll(viewModel.transcripts)
        transcriptAdapter.differ.submitList(items)
    }

    private fun setLandscapeOrientation() {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE)
    }

    /**
     * Shows a 1-based counter. For example, searchIndex 2 with 5 matches is formatted as 3 and 5,
     * and a negative index or zero matches hides the counter.
     */
    private fun updateSearchIndex() {
        val searchIndex = transcriptAdapter.searchIndex
        val count = transcriptAdapter.matches.size
        if (searchIndex < 0 || count <= 0) {
            indexGroup.visibility = View.GONE
        } else {
            indexGroup.visibility = View.VISIBLE
            tvIndex.text = getString(R.string.signed_count_format, searchIndex + 1, count)
        }
    }

    private fun setPortraitOrientation() {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT)
    }

    /**
     * Waits for the next layout pass, then sets the player height to the screen width times a
     * fixed factor. For example, a width of 1080 px gives (1080 × 0.5641…).toInt() = 609 px.
     */
    private fun updatePlayerHeight() {
        collapsingToolbar.getViewTreeObserver().addOnGlobalLayoutListener(
            object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    val metrics = DisplayMetrics()
                    windowManager.getDefaultDisplay().getMetrics(metrics)
                    val width = metrics.widthPixels
                    val lp = playerView.getLayoutParams()
                    lp.height = (width * 0.5641025641025641).toInt()
                    playerView.layoutParams = lp
                    // The listener removes itself, so each call resizes the player once rather
                    // than on every later layout.
                    collapsingToolbar.getViewTreeObserver()
                        .removeOnGlobalLayoutListener(this)
                }
            }
        )
    }

    /**
     * Reads the parcel wrapped under the "UserBinderVO" extra. If the extra is absent, this
     * returns null.
     */
    private fun getUserBinder(): UserBinder? {
        val vo = ParcelUtils.unwrap(
            intent?.getParcelableExtra<Parcelable>("UserBinderVO")
        ) as UserBinderVO?
        return vo?.toUserBinder()
    }

    private fun initSearchView() {
        searchLayout = findViewById(R.id.search_layout)
        btnSearchBack = findViewById(R.id.btn_search_back)
        // Clearing the query first fires onQueryTextChange with empty text. The results observer
        // then sees an empty queryText and hides the panel.
        btnSearchBack.setOnClickListener {
            searchView.setQuery("", false)
            onEnabledChanged(false)
        }
        searchView = findViewById(R.id.search_view)
        // Hide search icon in searchview
        val icon = searchView.findViewById<ImageView>(androidx.appcompat.R.id.search_mag_icon)
        // Shrinks the icon to 0×0 as well as hiding it, so it takes no room in the search bar.
        icon?.run {
            visibility = View.GONE
            val layoutParams = layoutParams
            layoutParams.width = 0
            layoutParams.height = 0
            setLayoutParams(layoutParams)
        }
        val plateView = searchView.findViewById<View>(androidx.appcompat.R.id.search_plate)
        plateView?.setBackgroundColor(Color.TRANSPARENT)
        plateView?.setPadding(0, 0, 0, 0)
        val submitView =
            searchView.findViewById<View>(androidx.appcompat.R.id.submit_area)
        submitView?.setBackgroundColor(Color.TRANSPARENT)
        // Focus changes can show the magnifier icon again, so it is hidden on every change.
        searchView.setOnFocusChangeListener { _, _ -> icon?.visibility = View.GONE }
        searchView.setOnQueryTextListener(object : androidx.appcompat.widget.SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String?): Boolean = false

            override fun onQueryTextChange(newText: String?): Boolean {
                queryText = newText
                // Dropping the pending message and sending a new one means only the last text,
                // after 800 ms without further typing, reaches transcriptAdapter.search.
                seekHandler.removeMessages(SEEK_SEARCH)
                seekHandler.sendMessageDelayed(
                    Message.obtain(seekHandler, SEEK_SEARCH, newText),
                    800
                )
                return true
            }
        })
    }

    /**
     * Focus must be on the SearchView before showSoftInput, so this is posted from
     * onEnabledChanged to run after the search layout becomes visible.
     */
    private fun showSearchKeyboard() {
        searchView.requestFocus()
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.showSoftInput(searchView.findFocus(), InputMethodManager.SHOW_IMPLICIT)
    }

    /**
     * Called by the adapter when search mode turns on or off. Turning it off restores the full
     * list and jumps back to the top.
     */
    override fun onEnabledChanged(enabled: Boolean) {
        if (enabled) {
            searchLayout.visibility = View.VISIBLE
            searchView.post { showSearchKeyboard() }
        } else {
            searchLayout.visibility = View.GONE
            resetTranscripts()
            rvTranscript.post { rvTranscript.scrollToPosition(0) }
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        val playerLayoutParams = playerView.layoutParams
        val appBarLayoutParams = appBarLayout.layoutParams
        // Landscape hides the transcript, and the player and app bar fill the screen. Portrait
        // shows the transcript again and recomputes the width-based player height.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            transcriptContainer.visibility = View.GONE
            playerLayoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT
            playerView.setLayoutParams(playerLayoutParams)
            appBarLayoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT
            appBarLayout.setLayoutParams(appBarLayoutParams)
        } else {
            transcriptContainer.visibility = View.VISIBLE
            updatePlayerHeight()
            appBarLayoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
            appBarLayout.setLayoutParams(appBarLayoutParams)
        }
    }

    // Configures the player with the media and transcript paths once they are ready
    private fun onSessionReady() {
        // Both paths come from the view model once the files load finishes, and Uri.parse turns
        // each string into a Uri.
        val videoUri = Uri.parse(viewModel.getAudioPath())
        Log.d(TAG, "onSessionReady: videoUri=$videoUri")
        val subtitleUri = Uri.parse(viewModel.getTranscriptPath())
        Log.d(TAG, "onSessionReady: vttUri=$subtitleUri")
        val mediaItem = MediaItem.Builder()
            .setUri(videoUri)
            .setMimeType("video/mp4")
            .setSubtitleConfigurations(
                listOf(
                    MediaItem.SubtitleConfiguration.Builder(subtitleUri)
                        .setMimeType("text/vtt")
                        .setRoleFlags(64)
                        .setSelectionFlags(1)
                        .build()
                )
            )
            .build()

        // The player is attached in onCreate before the files observer can deliver, so both calls
        // are no-ops only if the player was already released.
        playerView.getPlayer()?.setMediaItem(mediaItem)
        playerView.getPlayer()?.prepare()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_meet_record_player)
        // The board must be set before loadTranscript runs at the end of onCreate.
        viewModel = ViewModelProvider(this@MeetRecordPlayerActivity)[TranscriptViewModel::class.java]
        viewModel.meetBoard = getUserBinder()

        val toolbar = findViewById<MaterialToolbar>(R.id.toolbar)
        // The top toolbar closes the screen, while the search toolbar below becomes the action bar
        // with the title Transcript and no home button.
        toolbar.setNavigationOnClickListener { view -> finish() }
        this.toolbar = findViewById<MaterialToolbar>(R.id.search_toolbar)
        this.setSupportActionBar(this.toolbar)
        val actionBar = this.getSupportActionBar()
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(false)
            actionBar.setDisplayShowHomeEnabled(false)
            actionBar.setTitle(getString(R.string.Transcript))
        }
        this.toolbar.setNavigationOnClickListener { view ->
        }
        transcriptContainer = findViewById<ViewGroup>(R.id.transcript_container)

        val rootView = findViewById<ViewGroup>(R.id.rootView)

        appBarLayout = findViewById<AppBarLayout>(R.id.appBar)

        // The top inset becomes app bar padding so the player sits below the status bar or cutout.
        // The side and bottom insets pad the root, and the insets are consumed so child views do
        // not apply them again.
        ViewCompat.setOnApplyWindowInsetsListener(rootView) { v: View?, windowInsets: WindowInsetsCompat ->
            val insets = windowInsets.getInsets(
                WindowInsetsCompat.Type.systemBars()
                        or WindowInsetsCompat.Type.displayCutout()
            )

            appBarLayout.setPadding(
                appBarLayout.paddingStart,
                insets.top,
                appBarLayout.paddingEnd, appBarLayout.paddingBottom
            )
            rootView.setPadding(
                insets.left, rootView.paddingTop, insets.right,
                insets.bottom
            )
            WindowInsetsCompat.CONSUMED
        }

        val controller = WindowCompat.getInsetsController(window, window.decorView)
        controller.isAppearanceLightStatusBars = false

        this@MeetRecordPlayerActivity.getWindow().setStatusBarColor(Color.BLACK)

        playerView = findViewById(R.id.player_view)
        collapsingToolbar = findViewById<ViewGroup>(R.id.toolbar_layout)
        // Adjust player height by screen real size
        updatePlayerHeight()
        // The fullscreen button only requests a sensor orientation. The layout change itself
        // happens in onConfigurationChanged.
        playerView.setFullscreenButtonClickListener { isFullscreen: Boolean ->
            if (isFullscreen) {
                setLandscapeOrientation()
            } else {
                setPortraitOrientation()
            }
        }
        initSearchView()
        searchResultsView = findViewById(R.id.search_results_layout)
        searchResultsView.visibility = View.GONE
        tvResults = findViewById(R.id.tv_results)
        tvIndex = findViewById(R.id.tv_index)
        indexGroup = findViewById(R.id.index_group)
        btnForward = findViewById(R.id.btn_forward)
        // After each step through the matches, the buttons are re-enabled from hasNext and
        // hasPrevious.
        btnForward.setOnClickListener {
            transcriptAdapter.searchForward()
            updateNavigationButtons()
        }
        btnBackward = findViewById(R.id.btn_backward)
        btnBackward.setOnClickListener {
            transcriptAdapter.searchBackward()
            updateNavigationButtons()
        }

        // Setup subtitle
        transcriptAdapter = TranscriptAdapter(this, viewModel, this)
        rvTranscript = findViewById(R.id.rv_transcript)

        // The key provider maps row ids to adapter positions for both the tracker and scrollTo.
        val keyProvider = TranscriptKeyProvider(transcriptAdapter)
        val scrollStopCallback = ScrollStopCallbackImpl()
        scrollDetector = ScrollStopDetector(scrollStopCallback)

        rvTranscript.setLayoutManager(LinearLayoutManager(this))
        rvTranscript.setAdapter(transcriptAdapter)

        // Setup selection
        val itemDetails = TranscriptItemDetailsLookup(
            rvTranscript
        )
        // Keys are the string ids of the transcript items, and at most one row can be selected at
        // a time.
        val storageStrategy = StorageStrategy.createStringStorage()
        val builder = SelectionTracker.Builder(
            "subtitle-selection",
            rvTranscript,
            keyProvider,
            itemDetails,
            storageStrategy
        )
            .withSelectionPredicate(SelectionPredicates.createSelectSingleAnything())
        transcriptAdapter.selection = builder.build()
        val tracker = transcriptAdapter.selection
        if (tracker != null) {
            tracker.addObserver(object : SelectionTracker.SelectionObserver<String>() {
                override fun onSelectionChanged() {
                    // Avoid seekTo action triggered by selection
                    // when seeking progress not complete
                    if (seeking) {
                        super.onSelectionChanged()
                        seeking = false
                        return
                    }
                    val ids = tracker.selection
                    val itemId = ids.firstOrNull()
                    // An empty selection, such as after a clear, does nothing.
                    if (itemId.isNullOrEmpty()) {
                        return
                    }
                    val position = keyProvider.getPosition(itemId)
                    if (position == RecyclerView.NO_POSITION) {
                        return
                    }
                    val item =
                        transcriptAdapter.differ.currentList[position] as MeetTranscript?
                    item?.let {
                        // Seeking moves the playback position, which later changes the cues and
                        // calls scrollTo. That call finds the row already selected, so seeking
                        // stays false.
                        playerView.player?.seekTo(it.startTime)
                    }
                }
            })
        }
        // Detect scroll stopped
        rvTranscript.addOnScrollListener(scrollDetector)

        // ExoPlayer setup
        val player: Player = ExoPlayer.Builder(this)
            .build()
        // Setup playback events
        player.addListener(object : Player.Listener {
            override fun onEvents(player: Player, events: Player.Events) {
                // Sync transcript with the current cues
                if (events.contains(27)) { // 27: cues changed
                    val cueGroup = player.getCurrentCues()
                    val currentCues = cueGroup.cues
                    if (currentCues.isEmpty()) {
                        return
                    }
                    // Converts microseconds to milliseconds. For example, 12,345,000 µs becomes
                    // 12,345 ms before the row lookup.
                    val presentationTimeInMs = cueGroup.presentationTimeUs / 1000
                    Log.d(TAG, "onEvents: presentationTimeInMs=$presentationTimeInMs")
                    scrollTo(presentationTimeInMs, keyProvider)
                }
            }
        })
        playerView.player = player

        // Only COMPLETED results update the panel, and other states are ignored.
        viewModel.searchResults.observe(this) { b: Resource<List<SearchMatch>> ->
            if (b.status == Resource.ResourceStatus.COMPLETED) {
                Log.d(TAG, "searchResultsState: queryText=$queryText")
                // Do not refresh search results if search view closed
                if (TextUtils.isEmpty(queryText)) {
                    rvTranscript.post { rvTranscript.setPadding(0, 0, 0, 0) }
                    searchResultsView.setVisibility(View.GONE)
                } else {
                    searchResultsView.setVisibility(View.VISIBLE)
                    if (b.data.isNotEmpty()) {
                        btnForward.setVisibility(View.VISIBLE)
                        btnBackward.setVisibility(View.VISIBLE)
                        tvResults.text = resources.getQuantityString(
                            R.plurals.x_results,
                            b.data.size,
                            b.data.size
                        )
                        // With at least one match, the list jumps to the item index of the first
                        // match and shows the plural count.
                        rvTranscript.post {
                            rvTranscript.scrollToPosition(b.data.first().itemIndex)
                        }
                    } else {
                        tvResults.text = getString(R.string.no_results)
                        btnForward.setVisibility(View.GONE)
                        btnBackward.setVisibility(View.GONE)
                    }
                    // Pads the list bottom by the panel height so the last rows can scroll above
                    // the results panel. This is posted so the height is read after the panel has
                    // been laid out.
                    rvTranscript.post {
                        rvTranscript.setPadding(
                            0,
                            0,
                            0,
                            searchResultsView.getHeight()
                        )
                    }
                    updateNavigationButtons()
                    updateSearchIndex()
                }
            }
        }

        // Update session
        viewModel.files.observe(this) { b: Resource<BinderFile> ->
            if (b.status == Resource.ResourceStatus.COMPLETED) {
                // Runs each time the files load completes, so the media item is set and prepared
                // again.
                onSessionReady()
            }
        }

        // Scroll RecyclerView to specific index
        viewModel.searchMatch.observe(this) { b: Resource<SearchMatch> ->
            if (b.status == Resource.ResourceStatus.COMPLETED) {
                // Scrolls to the chosen match and refreshes the counter. This is posted so both
                // happen after pending list updates.
                rvTranscript.post {
                    rvTranscript.scrollToPosition(b.data.itemIndex)
                    updateSearchIndex()
                }
            }
        }

        // Transcript download status
        viewModel.status.observe(this) { b: Resource<Void> ->
            when (b.status) {
                // REQUESTING shows the spinner, and every other state dismisses it. Only COMPLETED
                // refreshes the list.
                Resource.ResourceStatus.REQUESTING -> {
                    ProgressHudManager.showSpinner(this@MeetRecordPlayerActivity)
                }

                Resource.ResourceStatus.COMPLETED -> {
                    Log.d(TAG, "onCreate: items are ready")
                    ProgressHudManager.dismiss2()

                    // Refresh data set
                    resetTranscripts()
                }

                else -> {
                    ProgressHudManager.dismiss2()
                    Log.d(TAG, "onCreate: unknown transcript ui state!")
                }
            }
        }

        // Trigger download and refresh data set
        viewModel.loadTranscript()
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        return true
    }

    /**
     * Releasing and detaching the player frees it once, and cancelling the pending runnable keeps
     * the scroll-stop check from running after the screen is gone.
     */
    override fun onDestroy() {
        super.onDestroy()
        playerView.player?.release()
        playerView.player = null
        scrollDetector.cancelPending()
    }

    /**
     * Pause and resume are forwarded to the PlayerView along with the activity lifecycle.
     */
    override fun onPause() {
        super.onPause()
        playerView.onPause()
    }

    /**
     * Restores the selected row id saved by onSaveInstanceState into the tracker built in
     * onCreate.
     */
    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        transcriptAdapter.selection?.onRestoreInstanceState(savedInstanceState)
    }

    override fun onResume() {
        super.onResume()
        playerView.onResume()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        transcriptAdapter.selection?.onSaveInstanceState(outState)
    }

    // Tracks user scrolling on the transcript list; the list goes back to
    // automatic scrolling 5s after the user stopped scrolling
    class ScrollStopDetector(private val callback: Callback) : RecyclerView.OnScrollListener() {

        /**
         * True once the list has moved since the last reset or stop callback. While it is set,
         * scrollTo selects rows without scrolling the list.
         */
        private var scrolled: Boolean = false
        /**
         * The at most one scheduled stop check. Each new state change replaces it.
         */
        private var pending: Runnable? = null
        private val handler = Handler(Looper.getMainLooper())

        /**
         * Removes any scheduled stop check, and onDestroy calls this.
         */
        fun cancelPending() {
            pending?.let { handler.removeCallbacks(it) }
        }

        override fun onScrollStateChanged(rv: RecyclerView, newState: Int) {
            // State changes matter only after a movement or at the start of a drag. Settling or
            // idle states with no prior movement are ignored.
            if (!scrolled && newState != RecyclerView.SCROLL_STATE_DRAGGING) {
                return
            }
            // Any further state change cancels the countdown, so dragging again within 5 s
            // restarts it.
            pending?.let { handler.removeCallbacks(it) }

            if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                pending = Runnable {
                    // Rechecks idle when the runnable fires, and only then reports the stop and
                    // hands scrolling back to scrollTo.
                    if (rv.getScrollState() == RecyclerView.SCROLL_STATE_IDLE) {
                        callback.onScrollStopped()
                        scrolled = false
                    }
                }
                handler.postDelayed(pending!!, 5000)
            }
        }

        override fun onScrolled(rv: RecyclerView, dx: Int, dy: Int): Unit {
            // Any nonzero movement, horizontal or vertical, marks the list as scrolled.
            if (dx != 0 || dy != 0) {
                scrolled = true
            }
        }

        val isScrolled: Boolean
            get() = scrolled

        /**
         * Clears the flag without cancelling a pending stop check.
         */
        fun reset() {
            scrolled = false
        }

        interface Callback {
            fun onScrollStopped()
        }
    }

    /**
     * Receives the scroll-stop notice and only logs it. The state change that restores
     * auto-scrolling happens inside ScrollStopDetector itself.
     */
    class ScrollStopCallbackImpl : ScrollStopDetector.Callback {
        override fun onScrollStopped() {
            Log.d(TAG, "onScrollStopped: ")
        }
    }

    companion object {
        /**
         * The message code for debounced searches on seekHandler.
         */
        private const val SEEK_SEARCH = 100
        private const val TAG = "MeetRecordPlayerActivity"
    }
}
