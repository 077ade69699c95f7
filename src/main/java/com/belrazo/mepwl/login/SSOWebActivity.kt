/*
 * Shows an SsoWebFragment for one SSO URI inside the activity_login layout. start puts the URI in
 * the intent under arg_uri, and onCreate reads it back under the same key to build the fragment.
 */
package com.belrazo.mepwl.login

import com.belrazo.mepwl.R
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle

import app.mvp.BaseActivity

class SSOWebActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        val fragmentManager = supportFragmentManager
        var f = fragmentManager.findFragmentByTag("SSOWebActivity")
        // After recreation, the fragment manager restores the tagged fragment, so the lookup finds
        // it and no second copy is added; the URI is read only on first creation and may be null
        // if the extra is missing.
        if (f == null) {
            val transaction = fragmentManager.beginTransaction()
            val uri: Uri? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                intent.getParcelableExtra("arg_uri", Uri::class.java)
            } else {
                intent.getParcelableExtra("arg_uri")
            }
            f = SsoWebFragment.newInstance(uri)
            transaction.add(R.id.container, f, "SSOWebActivity").commit()
        }
    }

    companion object SSOWebActivityLauncher {
        @JvmStatic
        fun start(context: Context, uri: Uri) {
            val intent = Intent(context, SSOWebActivity::class.java)
            intent.putExtra("arg_uri", uri)
            context.startActivity(intent)
        }
    }
}
