/*
 * Hosts the e-sign screens. Callers build an Intent with newIntent, newIntentSimple or
 * newIntentFull, which store the calling context in a shared static field and pack IDs, a wrapped
 * BinderFileVO and an "arg_type" into the extras. onCreate then picks one fragment from that type.
 * The activity listens on the event bus and finishes itself when a Payload of type 266 arrives,
 * which ESignPreviewDetailFragment posts when signing ends. The static host context is dropped
 * once the activity is finishing, in onPause or onDestroy, whichever runs first.
 */
package com.belrazo.binder.ui.pageview.sign

import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Bundle
import app.assignee.SelectSignersFragment
import events.EventBusUtil
import app.events2.Payload
import app.model.SignatureFile
import app.mvp.MxActivity
import app.mvp.MxFragment
import com.belrazo.binder.ui.vo.BinderFileVO
import com.belrazo.mepsdk.R
import com.belrazo.util.Log
import app.config.AppConfig
import org.greenrobot.eventbus.Subscribe
import org.parceler.Parcels as ParcelWrapper

class ESignActivity : MxActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_e_sign_preview)
        // The fragment is added only on a fresh start, because after recreation the
        // FragmentManager restores the existing one and adding again would stack a duplicate.
        if (null == savedInstanceState) {
            // the fragment to show is chosen by the launch type
            val type = intent.getIntExtra("arg_type", 2)
            val fragment: MxFragment? = when (type) {
                1 -> ESignStepFragment.newInstance(intent?.extras)
                2 -> ESignViewFragment.newInstance(intent?.extras)
                3 -> ESignPrepareFragment.newInstance(intent?.extras)
                4 -> {
                    // Type 4 turns off signer editing in the global AppConfig before the signer
                    // picker is created, and nothing in this class turns it back on.
                    AppConfig.getInstance().setSignerEditEnabled(false)
                    SelectSignersFragment.newInstance(intent.extras)
                }
                else -> null
            }
            if (null != fragment) {
                supportFragmentManager.beginTransaction().add(R.id.fragment_container, fragment).commit()
                // Runs the add at once, so the fragment exists when onCreate returns.
                supportFragmentManager.executePendingTransactions()
            }
        }
        // Registers on every onCreate, including after recreation, and pairs with the unregister
        // in onDestroy.
        EventBusUtil.register(this)
    }

    override fun onDestroy() {
        if (isFinishing) {
            hostContext?.let { Log.d(TAG, "onDestroy: releasing $it...") }
            hostContext = null
        }
        super.onDestroy()
        EventBusUtil.unregister(this)
    }

    override fun onPause() {
        super.onPause()
        if (isFinishing) {
            hostContext?.let { Log.d(TAG, "onPause: releasing $it...") }
            hostContext = null
        }
    }

    @Subscribe
    fun onSubscribeEvent(event: Payload) {
        if (266 == event.type) {
            Log.i(TAG, "onReceive: ACTION_CLOSE_PAGE_FROM_CONTENT_LIBRARY")
            finish()
        }
    }

    companion object {

        private const val TAG = "ESignActivity"

        /**
         * The actual context who starts this activity.
         */
        private var hostContext: Context? = null

        fun setHostContext(context: Context?) {
            hostContext = context
        }

        @JvmStatic
        fun newIntent(context: Context, binderId: String?, signatureFile: SignatureFile?, type: Int, arg: Bundle): Intent {
            setHostContext(context)
            val intent = Intent(context, ESignActivity::class.java)
            intent.putExtras(arg)
            intent.putExtra("binderId", binderId)
            if (null != signatureFile) {
                val vo = BinderFileVO().apply {
                    objectId = signatureFile.objectId
                    itemId = signatureFile.id
                }
                intent.putExtra("BinderFileVO", ParcelWrapper.wrap(vo))
            }
            intent.putExtra("arg_type", type)
            intent.putExtra("e_sign_is_edit", true)
            // An Application context has no task of its own, so starting an activity from it needs
            // FLAG_ACTIVITY_NEW_TASK.
            if (context is Application) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            return intent
        }

        /**
         * To launch E-Sign with simple arguments.
         */
        @JvmStatic
        fun newIntentSimple(context: Context, binderId: String?, signatureFile: SignatureFile?, type: Int, arg: Bundle?): Intent
                = newIntentFull(context, binderId, signatureFile, null, null, type, false, arg)

        /**
         * To launch E-Sign with all the arguments.
         */
        @JvmStatic
        fun newIntentFull(context: Context, binderId: String?, signatureFile: SignatureFile?, orgSignatureId: String?, orgBinderId: String?, type: Int, isEdit: Boolean, args: Bundle?): Intent {
            setHostContext(context)
            val intent = Intent(context, ESignActivity::class.java).apply {
                putExtra("binderId", binderId)
                if (null != signatureFile) {
                    val vo = BinderFileVO().apply {
                        objectId = signatureFile.objectId
                        itemId = signatureFile.id
                    }
                    putExtra("BinderFileVO", ParcelWrapper.wrap(vo))
                }
                putExtra("edit_org_binder_id", orgBinderId)
                putExtra("edit_org_signature_id", orgSignatureId)
                putExtra("arg_type", type)
                putExtra("e_sign_is_edit", isEdit)

                args?.let {
                    putExtras(it)
                }

                when (context) {
                    is Application -> {
                        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    }
                    else -> {
                        // nothing to do
                    }
                }
            }
            return intent
        }

    }

}
