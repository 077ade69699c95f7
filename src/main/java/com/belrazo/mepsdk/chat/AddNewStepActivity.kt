/*
 * Hosts AddStepFragment in add-step mode under a toolbar and closes itself on a bus event. Extras
 * passed through getStartIntent are copied into the fragment's arguments with arg_add_step_mode
 * forced to true. The activity is registered with EventBusUtil from onCreate until onDestroy, and
 * a Payload of type 228 arriving in that window finishes it.
 */
package com.belrazo.mepsdk.chat

import app.mvp.MxActivity

import app.conversation.AddStepFragment

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View

import androidx.fragment.app.Fragment

import com.google.android.material.appbar.MaterialToolbar
import com.belrazo.mepsdk.R

import events.EventBusUtil
import app.events2.Payload

import org.greenrobot.eventbus.Subscribe

class AddNewStepActivity : MxActivity() {

    companion object {
        fun getStartIntent(context: Context, args: Bundle): Intent {
            val intent = Intent(context, AddNewStepActivity::class.java)
            intent.putExtras(args)
            return intent
        }
    }

    private fun onNavigationClick(view: View) {
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        super.setContentView(R.layout.activity_add_new_step)

        EventBusUtil.register(this)

        val toolbar: MaterialToolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        toolbar.setNavigationOnClickListener { view: View -> onNavigationClick(view) }

        // The container is empty only on first creation; after a configuration change the fragment
        // manager restores the existing fragment, and adding another would stack a duplicate.
        if (supportFragmentManager.findFragmentById(R.id.fragment_container) == null) {
            val fragment: Fragment = AddStepFragment()
            val arg = Bundle()
            arg.putAll(intent.extras)
            // Put after the copy so it overrides any arg_add_step_mode value carried in the
            // extras.
            arg.putBoolean("arg_add_step_mode", true)
            fragment.arguments = arg
            supportFragmentManager.beginTransaction()
                .add(R.id.fragment_container, fragment)
                .commit()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBusUtil.unregister(this)
    }

    @Subscribe
    fun onSubscribeEvent(event: Payload) {
        if (event.type == 228) {
            finish()
        }
    }
}
