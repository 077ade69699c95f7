/*
 * Shows a DsTemplateListFragment for one template category under a toolbar whose title depends on
 * that category. The category and the optional destination binder id arrive as intent extras and
 * are copied into the activity-scoped TemplateListViewModel, and the fragment also receives all
 * extras as arguments. The toolbar is refreshed once at creation and again on every back-stack
 * change. A Payload of type 234 from EventBus finishes the activity.
 */
package com.talmelor.service.docusign

import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import androidx.lifecycle.ViewModelProvider
import app.events2.EventBus
import app.events2.Payload
import app.mvp.MxActivity
import com.google.android.material.appbar.MaterialToolbar
import com.belrazo.mepsdk.R
import com.belrazo.util.Log
import docusign.TemplateListViewModel
import androidx.fragment.app.FragmentManager

class DSTemplateListActivity : MxActivity(), FragmentManager.OnBackStackChangedListener {
  private lateinit var mToolbar: MaterialToolbar

  private lateinit var viewModel: TemplateListViewModel

  /**
   * This is null when the extra is absent, and in that case refreshToolbar sets no title.
   */
  private val category: String?
    get() = intent?.getStringExtra(EXTRA_CATEGORY)

  private val destBinderId: String?
    get() = intent.getStringExtra(EXTRA_DEST_BINDER_ID)

  private fun onNavigationClick(view: View) {
    onBackPressed()
  }

  private fun refreshToolbar() {
    Log.d("DocuSignTemplateListActivity", "refreshToolbar: ")
    mToolbar.setNavigationIcon(R.drawable.mep_btn_back)

    // Only these four keys change the title; any other value, such as "recent", or a null category
    // leaves the current title unchanged.
    when (category) {
      "my" -> setTitle(R.string.my_templates_folder)
      "all" -> setTitle(R.string.all_templates_folder)
      "shared" -> setTitle(R.string.shared_with_me_folder)
      "favorite" -> setTitle(R.string.favourites_folder)
    }
  }

  /**
   * This fires after pushes and pops on the support fragment manager; because the category never
   * changes, each refresh reapplies the same icon and title.
   */
  override fun onBackStackChanged() {
    refreshToolbar()
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    // This is paired with unregister in onDestroy.
    EventBus.register(this)
    setContentView(R.layout.activity_flow_template_lib)

    mToolbar = findViewById(R.id.toolbar)
    setSupportActionBar(mToolbar)
    supportActionBar?.apply {
      setDisplayHomeAsUpEnabled(true)
      setDisplayShowTitleEnabled(true)
    }
    mToolbar.setNavigationOnClickListener {
      onNavigationClick(it)
    }

    viewModel = ViewModelProvider(this).get(TemplateListViewModel::class.java)
    // Both values are written on every create from the intent, so they are restored after
    // recreation as well.
    viewModel.category = category
    viewModel.keyword = destBinderId

    val fragmentManager = supportFragmentManager
    // This runs only on a fresh start, because after recreation the restored fragment is already
    // present.
    if (null == savedInstanceState) {
      val fragment = DsTemplateListFragment.newInstance()
      fragment.arguments = intent.extras
      fragmentManager.beginTransaction().add(
        R.id.fragment_container,
        fragment
      ).commit()
      // This runs the add immediately, so the fragment exists before the listener is registered.
      supportFragmentManager.executePendingTransactions()
    }

    // The initial add is not placed on the back stack, so the first title comes from the direct
    // refreshToolbar call that follows.
    supportFragmentManager.addOnBackStackChangedListener(this)
    refreshToolbar()
  }

  override fun onDestroy() {
    super.onDestroy()

    EventBus.unregister(this)
  }

  @org.greenrobot.eventbus.Subscribe
  fun onSubscribeEvent(event: Payload) {
    when (event.type) {
      // Any Payload of type 234 closes this screen, and other types are ignored.
      234 -> {
        finish()
      }
    }
  }

  companion object {
    private const val EXTRA_DEST_BINDER_ID = "dest_binder_id"

    private const val EXTRA_CATEGORY = "category"

    /**
     * The category is always written, but the binder id is written only when it is non-empty; an
     * empty string therefore leaves the extra absent, and destBinderId reads null.
     */
    fun createIntent(context: Context, category: String, destBinderId: String?): Intent {
      val intent = Intent(context, DSTemplateListActivity::class.java)
      intent.putExtra(EXTRA_CATEGORY, category)
      // An Application context has no task, so FLAG_ACTIVITY_NEW_TASK is needed to start the
      // activity from it.
      if (context is Application) {
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
      }
      if (!TextUtils.isEmpty(destBinderId)) {
        intent.putExtra(EXTRA_DEST_BINDER_ID, destBinderId)
      }
      return intent
    }
  }
}
