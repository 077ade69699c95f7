/*
 * A search bar row for the timeline that styles its rounded background and hint, logs an analytics
 * event whenever the field gains focus, and offers a filter control. After construction,
 * setListeners wires the query listener and either attaches the filter click handler or hides the
 * filter controls. setFilterCount then switches between a plain filter icon and a button that
 * shows the active filter count. clearSearch empties the query, hides the keyboard and drops
 * focus.
 */
package com.belrazo.mepsdk.timeline

import app.analytics.AnalyticsTracker
import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import androidx.appcompat.widget.SearchView
import androidx.constraintlayout.widget.ConstraintLayout
import app.common.SearchViewStyler
import com.google.android.material.button.MaterialButton
import com.google.android.material.color.MaterialColors
import com.google.android.material.elevation.SurfaceColors
import com.belrazo.binder.ui.util.AndroidUtils
import com.belrazo.mepsdk.R
import app.meet.client.FeatureConfig

class TimelineSearchView : ConstraintLayout {

    /**
     * Only this constructor exists, and it calls initView at once, so every lateinit view is
     * assigned before any public method can run.
     */
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        initView(context)
    }

    private lateinit var searchLayout: View
    private lateinit var searchView: SearchView
    private lateinit var filterIconView: ImageView
    private lateinit var filterButton: MaterialButton

    private var query: String = ""
    private var filterCount: Int = 0

    private fun initView(context: Context) {
        //initialize view container
        LayoutInflater.from(context).inflate(R.layout.mep_timeline_item_search, this)

        //obtain the views
        searchLayout = findViewById(R.id.timeline_search_layout)
        searchView = findViewById(R.id.timeline_search_view)
        filterIconView = findViewById(R.id.timeline_search_filter_icon)
        filterButton = findViewById(R.id.timeline_search_filter_button)

        // The optional styler runs before the surface color is set below, so that color overrides
        // any background color the styler applies.
        if (FeatureConfig.isSearchViewStyleEnabled()) SearchViewStyler().apply(searchLayout)

        // The layout's background must be a GradientDrawable, or this cast throws during
        // construction.
        val drawable = (searchLayout.background as GradientDrawable)
        drawable.setColor(SurfaceColors.SURFACE_2.getColor(context))

        //update search hint and its text color
        val hint = SpannableString(context.getString(R.string.Filter_))
        // A default of 0 is used when the theme does not resolve the attribute, which gives a
        // fully transparent hint.
        val textColor = MaterialColors.getColor(context, R.attr.colorOnSurfaceVariant, 0)
        // The span covers the whole hint, from 0 to its length, so the entire string takes the
        // color.
        hint.setSpan(ForegroundColorSpan(textColor), 0, hint.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        searchView.setQueryHint(hint)

        //listen to the search view on focus change
        searchView.setOnQueryTextFocusChangeListener { _, hasFocus ->
            // track the filter event when the search view gains focus
            if (hasFocus) {
                // This fires on every focus gain, so repeated taps into the field log the event
                // repeatedly.
                AnalyticsTracker.getInstance().logEvent("timeline", "filter_conversation")
            }
        }

        searchView.isFocusableInTouchMode = true
        // FOCUSABLE_AUTO exists only from API 26, so older devices rely on focusable-in-touch-mode
        // alone.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            searchView.setFocusable(View.FOCUSABLE_AUTO)
        }
    }

    fun clearSearch() {
        // Passing false as the submit flag means the query listener gets no submit callback for
        // the cleared text.
        searchView.setQuery("", false)
        query = ""
        // The keyboard is hidden before the field loses focus.
        AndroidUtils.hideSoftKeyboard2(searchView.context, searchView)
        searchView.clearFocus()
    }

    fun setListeners(
        listener: SearchView.OnQueryTextListener? = null,
        onFilterClickedListener: OnClickListener? = null
    ) {
        //listen to the search view on query changed events
        searchView.setOnQueryTextListener(listener)

        // Both filter controls are hidden here, but a later setFilterCount call makes one of them
        // visible again.
        if (onFilterClickedListener == null) {
            //hide filter icon and filter button if the listener is null
            filterIconView.visibility = View.GONE
            filterButton.visibility = View.GONE
        } else {
            //listen the filter buttons are clicked
            filterIconView.setOnClickListener(onFilterClickedListener)
            filterButton.setOnClickListener(onFilterClickedListener)
        }
    }

    fun getQuery(): String {
        // The SearchView's text is normally returned; the field is used only if that text is null,
        // and this class only ever sets the field to "".
        return searchView.query?.toString() ?: query
    }

    fun setFilterCount(count: Int) {
        filterCount = count
        // For example, a count of 3 shows a button labelled "3" and hides the icon, while 0 or a
        // negative count shows the icon instead.
        if (count > 0) {
            //show filter button and hide filter icon
            filterButton.visibility = View.VISIBLE
            filterButton.text = "$filterCount"
            filterIconView.visibility = View.GONE
        } else {
            //hide filter button and show filter icon
            filterIconView.visibility = View.VISIBLE
            filterButton.visibility = View.GONE
        }
    }
}
