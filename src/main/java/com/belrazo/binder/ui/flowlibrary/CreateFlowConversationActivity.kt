/*
 * Hosts the steps for starting a conversation from a workflow template, with one fragment at a
 * time in fragment_container and a toolbar that follows the current fragment. getStartIntent
 * carries the template and a blank workspace id as extras. onCreate passes both to an
 * activity-scoped CreateFlowViewModel, picks the first fragment and listens for back stack
 * changes. refreshToolbar runs at start and after each back stack change, setting the navigation
 * icon, the title and whether the tab stub is hidden.
 */
package com.belrazo.binder.ui.flowlibrary

import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.text.TextUtils
import android.view.View
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction
import androidx.lifecycle.ViewModelProvider
import app.flow.CreateFlowViewModel
import app.image.ImePadding
import app.model.UserBinder
import app.mvp.MxActivity
import com.belrazo.binder.ui.properties.EditPropsFragment
import com.belrazo.binder.ui.vo.UserBinderVO
import com.belrazo.binder.ui.wsvariables.SetVariablesFragment
import com.belrazo.mepsdk.R
import com.belrazo.util.capitalizeWords
import parcel.ParcelUtils

class CreateFlowConversationActivity : MxActivity(),
    FragmentManager.OnBackStackChangedListener {
    companion object {
        /**
         * Extra key for the blank workspace id, read back by getBlankWorkspaceId.
         */
        private const val BLANK_WORKSPACE_ID = "blank_workspace_id"

        fun getStartIntent(
            context: Context,
            template: UserBinder?,
            blankWorkspaceId: String?
        ): Intent {
            val intent = Intent(context, CreateFlowConversationActivity::class.java)
            if (context is Application) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            if (template != null) {
                // Only a group board is packed. Any other template is logged and dropped, so the
                // activity starts as if no template were given.
                if (!template.isGroupBoard) {
                    com.belrazo.util.Log.w(
                        "CreateFlowConversation", "getStartIntent: not a workflow template!"
                    )
                } else {
                    val vo = UserBinderVO()
                    vo.copyFrom(template)
                    intent.putExtra("UserBinderVO", ParcelUtils.toParcel(vo))
                }
            }
            // Null or empty ids are left out, and getBlankWorkspaceId then returns null.
            if (!TextUtils.isEmpty(blankWorkspaceId)) {
                intent.putExtra(BLANK_WORKSPACE_ID, blankWorkspaceId)
            }
            return intent
        }
    }

    private lateinit var mToolbar // 导航工具栏
            : Toolbar
    private lateinit var mToolbarTitle // 导航工具栏标题
            : AppCompatTextView
    private fun getBlankWorkspaceId(): String? {
        return intent?.getStringExtra(BLANK_WORKSPACE_ID)
    }

    private fun getUserBinderExtra(): UserBinder? {
        val parcel =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                intent?.getParcelableExtra("UserBinderVO", Parcelable::class.java)
            else
                intent?.getParcelableExtra<Parcelable>("UserBinderVO")
        // The nullable cast lets a null result through, which then gives a null binder for the
        // view model.
        val vo: UserBinderVO? = ParcelUtils.fromParcel(parcel) as UserBinderVO?
        return vo?.toUserBinder()
    }

    private fun onNavigateUpClicked(view: View) {
        onBackPressed()
    }

    private fun refreshToolbar() {
        // The first fragment is added without the back stack, so the count is 0 at the root and
        // the close icon shows. Each pushed screen raises the count; one pushed fragment gives
        // count 1 and the back arrow.
        val count: Int = supportFragmentManager.backStackEntryCount
        com.belrazo.util.Log.d("CreateFlowConversation", "refreshToolbar: count=$count")
        if (count > 0) {
            mToolbar.setNavigationIcon(R.drawable.mep_btn_back)
        } else {
            mToolbar.setNavigationIcon(R.drawable.ic_close)
        }
        val fragment: Fragment? = supportFragmentManager.findFragmentById(R.id.fragment_container)
        com.belrazo.util.Log.d("CreateFlowConversation", "refreshToolbar: current=$fragment")
        // The tab stub is hidden on every screen except FlowPreviewFragment.
        val tabVisible = fragment is FlowPreviewFragment
        if (!tabVisible) {
            stubView.visibility = View.GONE
        }

        // Both role-assignment fragments share one title. A fragment that matches no case leaves
        // the current title unchanged.
        when (fragment) {
            is SetVariablesFragment -> {
                mToolbarTitle.text = getString(R.string.Set_Variables)
            }
            is AssignRolesFragment -> {
                mToolbarTitle.text = capitalizeWords(getString(R.string.assign_roles))
            }
            is AssignSFRolesFragment -> {
                mToolbarTitle.text = capitalizeWords(getString(R.string.assign_roles))
            }
            is AddDetailsFragment -> {
                mToolbarTitle.text = capitalizeWords(getString(R.string.add_details))
            }
            else -> {
                // The preview is checked first, then edit properties, then the integration review.
                if (tabVisible) {
                    mToolbarTitle.text = capitalizeWords(getString(R.string.flow_preview_create))
                } else if (fragment is EditPropsFragment) {
                    mToolbarTitle.text = getString(R.string.title_edit_properties)
                } else if (fragment is ConnectIntegrationAccountFragment) {
                    mToolbarTitle.text = getString(R.string.Review_and_Confirm)
                }
            }
        }
    }

    override fun onBackStackChanged() {
        refreshToolbar()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        super.setContentView(R.layout.activity_create_flow_conversation)

        val appBar = findViewById<View>(R.id.appBar)
        ImePadding.padTopForIme(appBar)

        mToolbar = findViewById<Toolbar>(R.id.toolbar)
        mToolbarTitle = mToolbar.findViewById<AppCompatTextView>(R.id.toolbar_title)

        super.setSupportActionBar(mToolbar)

        val supportActionBar = getSupportActionBar()
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowTitleEnabled(true)
        mToolbar.setNavigationOnClickListener { view -> onNavigateUpClicked(view) }

        stubView = findViewById(R.id.stub_tabs)

        // Scoped to this activity, so fragments in the container can get the same instance and it
        // outlives configuration changes. The binder and workspace id are set again from the
        // intent on each onCreate.
        val viewModel = ViewModelProvider(this).get(CreateFlowViewModel::class.java)
        viewModel.setBinder(getUserBinderExtra() )
        viewModel.setBlankWorkspaceId(getBlankWorkspaceId())

        val fm: FragmentManager = supportFragmentManager
        if (savedInstanceState == null) {
            // Starts at variables when assignees are already selected, otherwise at role
            // assignment.
            val fragment: Fragment = if (viewModel.hasSelectedAssignees()) {
                SetVariablesFragment.newInstance()
            } else {
                AssignRolesFragment.newInstance()
            }
            val transaction: FragmentTransaction = fm.beginTransaction()
            transaction.add(R.id.fragment_container, fragment)
            transaction.commit()
            // Commits the first fragment at once, so findFragmentById in refreshToolbar below
            // finds it.
            fm.executePendingTransactions()
        }
        // Registered after the initial add, which is not on the back stack anyway. The explicit
        // refreshToolbar call below is what sets the toolbar for the first screen.
        fm.addOnBackStackChangedListener(this)

        refreshToolbar()
    }
}
