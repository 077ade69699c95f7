/*
 * Builds the launch intent for a workflow files screen and hosts a single WorkFlowFilesFragment
 * under a toolbar. getStartIntent packs the binder, an optional folder and an is_from_workflow
 * flag as intent extras. onCreate then hands those same extras to the fragment as its arguments,
 * so the fragment reads its binder from them.
 */
package com.belrazo.binder.ui.files

import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.FragmentTransaction
import app.image.ImePadding
import app.mvp.MxActivity
import app.model.Folder
import app.model.UserBinder
import com.belrazo.binder.ui.vo.BinderFolderVO
import com.belrazo.binder.ui.vo.UserBinderVO
import com.belrazo.mepsdk.R
import parcel.ParcelUtils

class WorkFlowFilesActivity : MxActivity() {
    companion object {
        @JvmStatic
        fun getStartIntent(context: Context, userBinder: UserBinder, folder: Folder?): Intent {
            val intent = Intent(context, WorkFlowFilesActivity::class.java)
            // Android needs NEW_TASK when an activity is started from a non-activity context such
            // as the Application.
            if (context is Application) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            // The model is copied into a value object and parcelled; the fragment reverses this
            // with ParcelUtils.fromParcel and toUserBinder.
            val binderObjectVO = UserBinderVO()
            binderObjectVO.copyFrom(userBinder)
            intent.putExtra("UserBinderVO", ParcelUtils.toParcel(binderObjectVO))
            // With a null folder no BinderFolderVO extra is written at all.
            if (folder != null) {
                val binderFolderVO = BinderFolderVO()
                binderFolderVO.copyFrom(folder)
                intent.putExtra("BinderFolderVO", ParcelUtils.toParcel(binderFolderVO))
            }
            intent.putExtra("is_from_workflow", true)
            return intent
        }
    }

    private lateinit var mToolbar: Toolbar
    private fun onNavigateUpClicked(view: View) {
        onBackPressedDispatcher.onBackPressed()
    }

    protected override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_files)

        findViewById<View>(R.id.app_bar_layout)?.let { appBar ->
            ImePadding.padTopForIme(appBar)
        }

        mToolbar = findViewById<Toolbar>(R.id.toolbar)
        super.setSupportActionBar(mToolbar)
        val supportActionBar = getSupportActionBar()
        if (supportActionBar != null) {
            supportActionBar.setDisplayHomeAsUpEnabled(true)
            supportActionBar.setDisplayShowTitleEnabled(true)
        }
        // The toolbar's up button goes through the back dispatcher, so it behaves like the system
        // back.
        mToolbar.setNavigationOnClickListener { view -> onNavigateUpClicked(view) }

        val fm = supportFragmentManager
        // On recreation the fragment manager restores the fragment itself; adding it again would
        // put a second copy in the container.
        if (savedInstanceState == null) {
            var fragment = WorkFlowFilesFragment.newInstance()
            // Replaces the empty bundle set in newInstance with the intent extras, which must hold
            // UserBinderVO for the fragment's onCreate.
            fragment.setArguments(getIntent().getExtras())
            val transaction: FragmentTransaction = fm.beginTransaction()
            transaction.add(R.id.fragment_container, fragment)
            transaction.commit()
            // Runs the add now, so the fragment is attached before onCreate returns.
            fm.executePendingTransactions()
        }
    }
}
