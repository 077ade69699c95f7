/*
 * Hosts a DsIntegrationFragment under a toolbar and passes it the intent's extras as arguments.
 * The optional destination binder id from the intent is copied into the activity-scoped
 * TemplateListViewModel as its keyword. Two companion builders create the launch intent, one from
 * a raw id and one from a UserBinder. While alive, the activity is registered on EventBus and
 * finishes itself when it receives a Payload of type 234.
 */
package com.talmelor.service.docusign

import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProvider
import app.events2.EventBus
import app.events2.Payload
import app.model.UserBinder
import app.mvp.MxActivity
import com.belrazo.mepsdk.R
import docusign.TemplateListViewModel

class DSActivity : MxActivity() {
  private lateinit var mToolbar: Toolbar

  private lateinit var viewModel: TemplateListViewModel

  /**
   * This is read from the intent on each access and is null when the activity was launched without
   * a binder.
   */
  private val destBinderId: String?
    get() = intent.getStringExtra(EXTRA_DEST_BINDER_ID)

  private fun onNavigationClick(view: View) {
    super.onBackPressed()
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    setContentView(R.layout.activity_docusign)

    // This is paired with unregister in onDestroy, and onSubscribeEvent can only be delivered
    // between the two calls.
    EventBus.register(this)

    viewModel = ViewModelProvider(this).get(TemplateListViewModel::class.java)
    // This is written on every create, including recreation, because the value comes from the
    // intent and not from saved state.
    viewModel.keyword = destBinderId

    mToolbar = findViewById(R.id.toolbar)
    setSupportActionBar(mToolbar)
    supportActionBar?.apply {
      setDisplayHomeAsUpEnabled(true)
      setDisplayShowTitleEnabled(true)
    }
    mToolbar.setNavigationOnClickListener {
      onNavigationClick(it)
    }

    val fragmentManager = supportFragmentManager
    // This runs only on a fresh start; after recreation the fragment manager restores the existing
    // fragment, so adding again would stack a second copy.
    if (savedInstanceState == null) {
      val fragment = DsIntegrationFragment.newInstance()
      fragment.arguments = intent?.extras
      fragmentManager.beginTransaction().add(
        R.id.fragment_container,
        fragment
      ).commit()
      // This runs the add synchronously, so the fragment is attached before onCreate returns.
      fragmentManager.executePendingTransactions()
    }
  }

  override fun onDestroy() {
    super.onDestroy()

    EventBus.unregister(this)
  }

  @org.greenrobot.eventbus.Subscribe
  fun onSubscribeEvent(event: Payload) {
    when (event.type) {
      // Any Payload of type 234 closes this screen, and all other types are ignored.
      234 -> {
        finish()
      }
    }
  }

  companion object {
    private const val EXTRA_DEST_BINDER_ID = "dest_binder_id"

    fun createIntent(context: Context, args: Bundle, destBinderId: String?): Intent {
      val intent = Intent(context, DSActivity::class.java)
      // Starting an activity from an Application context requires FLAG_ACTIVITY_NEW_TASK because
      // that context has no task.
      if (context is Application) {
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
      }
      if (destBinderId != null) {
        intent.putExtra(EXTRA_DEST_BINDER_ID, destBinderId)
      }
      // The args are merged after the binder id, so a "dest_binder_id" key inside args overwrites
      // the destBinderId parameter.
      intent.putExtras(args)
      return intent
    }

    fun createIntentForBinder(context: Context, destBinder: UserBinder?): Intent {
      val intent = Intent(context, DSActivity::class.java)
      if (context is Application) {
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
      }
      // Unlike createIntent, no other extras are added, so the fragment's arguments hold only the
      // binder id.
      if (destBinder != null) {
        intent.putExtra(EXTRA_DEST_BINDER_ID, destBinder.boardId)
      }
      return intent
    }
  }
}
