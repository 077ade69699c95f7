/*
 * Hosts the availability fragments in one container, adding FenvaRiaAvailabilityFragment on first
 * creation. It keeps the toolbar title and navigation icon in step with whatever fragment fills
 * the container by recomputing them once after setup and again on every back stack change. An
 * activity-scoped AvailabilityViewModel supplies the calendar type that picks the disconnect
 * screen's title. Because the window draws behind the system bars, an insets listener pads the app
 * bar and the root view. The toolbar and the view model must be assigned before the first toolbar
 * update reads them.
 */
package com.belrazo.mepsdk.profile.fenvaria

import android.os.Bundle
import android.util.TypedValue
import android.view.View
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.widget.TextViewCompat
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.ViewModelProvider
import app.mvp.MxActivity
import availability2.AvailabilityViewModel
import com.google.android.material.appbar.AppBarLayout
import com.belrazo.mepsdk.R

/**
 * Activity shell for meeting request availability screens.
 * Hosts all availability-related fragments in a container.
 */
class FenvaRiaAvailabilityActivity : MxActivity(), FragmentManager.OnBackStackChangedListener {

    /**
     * These are assigned in onCreate before updateToolbarForFragment first runs; reading them
     * earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var mToolbar: Toolbar
    private lateinit var mToolbarTitle: AppCompatTextView
    private lateinit var viewModel: AvailabilityViewModel


    /**
     * The toolbar arrow takes the same path as the system back button; the clicked view is not
     * used.
     */
    private fun navigateBack(
        toolbarBack: View,
    ) {
        onBackPressed()
    }

    private fun applyWindowInsets(
        appBarLayout: AppBarLayout,
        layoutRoot: View, view: View,
        insets: WindowInsetsCompat,
    ): WindowInsetsCompat {
        // IME insets are merged in, so the bottom padding grows while the keyboard is open and
        // content stays above it.
        val systemBarsInsets =
            insets.getInsets(WindowInsetsCompat.Type.systemBars() or WindowInsetsCompat.Type.ime())
        // Only the top inset goes to the app bar, so the toolbar sits below the status bar and its
        // own side and bottom padding are kept.
        appBarLayout.setPadding(
            appBarLayout.paddingLeft, systemBarsInsets.top,
            appBarLayout.paddingRight, appBarLayout.paddingBottom
        )
        layoutRoot.setPadding(
            systemBarsInsets.left,
            layoutRoot.paddingTop,
            systemBarsInsets.right,
            systemBarsInsets.bottom
        )
        // Returning CONSUMED stops child views from also applying these insets.
        return WindowInsetsCompat.CONSUMED
    }

    private fun updateToolbarForFragment() {
        supportFragmentManager.backStackEntryCount
        // Set default navigation icon (back arrow)
        mToolbar.setNavigationIcon(R.drawable.mep_btn_back)

        // The back arrow set above stays unless a branch replaces it. An unknown fragment keeps
        // the old title, and the disconnect branch leaves the auto-size setting as the previous
        // screen left it.
        val currentFragment = supportFragmentManager.findFragmentById(R.id.fragment_container)
        if (currentFragment is FenvaRiaAvailabilityFragment) {
            setTitleAutoSize(true)
            mToolbarTitle.text = getString(R.string.Meeting_Request_Availability)
        } else if (currentFragment is EditGeneralAvailabilityFragment) {
            setTitleAutoSize(true)
            mToolbarTitle.text = getString(R.string.Edit_General_Availability)
            mToolbar.setNavigationIcon(R.drawable.ic_close)
        } else if (currentFragment is SpecialHoursFragment) {
            setTitleAutoSize(true)
            mToolbarTitle.text = getString(R.string.Special_Hours)
            mToolbar.setNavigationIcon(R.drawable.ic_close)
        } else if (currentFragment is AddCalendarFragment) {
            setTitleAutoSize(true)
            mToolbarTitle.text = getString(R.string.Add_Calendar)
        } else if (currentFragment is DisconnectCalendarFragment) {
            // Only this exact value gives the Google title; any other value, null included, shows
            // Outlook.
            if (viewModel.getCalendarType() == "calendar_type_google") {
                mToolbarTitle.text = getString(R.string.Google_Calendar)
            } else {
                mToolbarTitle.text = getString(R.string.Outlook)
            }
        }
    }

    private fun setTitleAutoSize(canAutoSize: Boolean) {
        if (canAutoSize) {
            // The title shrinks from 20sp to as small as 12sp in 1sp steps to fit the toolbar;
            // only true is passed in this class.
            TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(
                mToolbarTitle,
                12,
                20,
                1,
                TypedValue.COMPLEX_UNIT_SP
            )
        } else {
            TextViewCompat.setAutoSizeTextTypeWithDefaults(
                mToolbarTitle,
                TextViewCompat.AUTO_SIZE_TEXT_TYPE_NONE
            )
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The window draws behind the system bars, so the insets listener below must supply the
        // padding.
        WindowCompat.setDecorFitsSystemWindows(window, false)

        setContentView(R.layout.activity_meet_request_availability)

        // Scoped to the activity, the view model survives configuration changes and is the one
        // read when titling the disconnect screen.
        viewModel = ViewModelProvider(this)[AvailabilityViewModel::class.java]

        mToolbar = findViewById(R.id.toolbar)
        mToolbarTitle = mToolbar.findViewById(R.id.toolbar_title)
        setSupportActionBar(mToolbar)

        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
            setHomeButtonEnabled(true)
        }

        mToolbar.setNavigationOnClickListener { navigateBack(it) }

        // After recreation the fragment manager restores the fragments itself.
        // executePendingTransactions applies the add at once so that findFragmentById in
        // updateToolbarForFragment finds it.
        if (savedInstanceState == null) {
            val fm = supportFragmentManager
            val initialFragment = FenvaRiaAvailabilityFragment.createInstance()
            fm.beginTransaction()
                .add(R.id.fragment_container, initialFragment)
                .commit()
            fm.executePendingTransactions()
        }
        updateToolbarForFragment()
        // The listener is registered after the first update, so only later pushes and pops trigger
        // it.
        supportFragmentManager.addOnBackStackChangedListener(this)

        val layoutRoot = findViewById<View>(R.id.layout_root)
        val appBarLayout = findViewById<AppBarLayout>(R.id.app_bar_layout)
        ViewCompat.setOnApplyWindowInsetsListener(layoutRoot) { view, insets ->
            applyWindowInsets(appBarLayout, layoutRoot, view, insets)
        }
    }

    /**
     * This runs after each push and pop, so the title always matches the fragment now in the
     * container.
     */
    override fun onBackStackChanged() {
        updateToolbarForFragment()
    }
}
