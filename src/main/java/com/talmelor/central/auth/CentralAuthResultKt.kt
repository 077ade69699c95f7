/*
 * Turns the activity result of OAuthActivity into one of three optional callbacks for a Fragment.
 * getCentralAuthResult registers a StartActivityForResult launcher, and both registerForAuthResult
 * functions only pass their arguments on to it: one as a plain function that Java calls as a
 * static method of CentralAuthResultKt, the other as an extension. The returned launcher is then
 * used to start the intent built by OAuthActivity.createIntent. Registration goes through
 * Fragment.registerForActivityResult, so androidx requires these functions to run while the
 * fragment is being initialised or created.
 */
@file:JvmName("CentralAuthResultKt")

package com.talmelor.central.auth

import android.app.Activity
import android.content.Intent
import android.os.Build
import android.os.Parcelable
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.Fragment
import com.belrazo.util.Log

fun Fragment.getCentralAuthResult(
    success: ((AuthResult?) -> Unit)?,
    failed: ((Int, String?) -> Unit)?,
    canceled: (() -> Unit)? = null,
): ActivityResultLauncher<Intent> {
    return registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { it ->
        Log.d("OAuthViewModel", "getCentralAuthResult: result=$it")
        // Only RESULT_OK reaches success or failed. Any other code goes to canceled, including the
        // RESULT_CANCELED that OAuthActivity sets for a rejected reply or that toolbar navigation
        // leaves.
        if (it.resultCode == Activity.RESULT_OK) {
            // An OK result without an intent counts as failure. An OK result with an intent always
            // calls success, even when the extra is absent and result stays null.
            if (it.data != null) {
                var result: AuthResult? = null
                // From API 33 the typed getParcelableExtra is used. Older releases use the untyped
                // form and keep the value only if it is an AuthResult.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    result = it.data!!.getParcelableExtra(
                        OAuthActivity.EXTRA_AUTH_RESULT,
                        AuthResult::class.java
                    )
                } else {
                    val parcelable =
                        it.data!!.getParcelableExtra<Parcelable>(OAuthActivity.EXTRA_AUTH_RESULT)
                    if (parcelable is AuthResult) {
                        result = parcelable
                    }
                }
                success?.invoke(result)
            } else {
                failed?.invoke(2083, "Authentication failed")
            }
        } else {
            Log.w("OAuthViewModel", "getCentralAuthResult: canceled")
            canceled?.invoke()
        }
    }

}

/** The launcher that Fragments and Java callers register by name; hands on to getCentralAuthResult. */
@JvmOverloads
fun registerForAuthResult(
    fragment: Fragment,
    success: ((AuthResult?) -> Unit)?,
    failure: ((Int, String?) -> Unit)?,
    canceled: (() -> Unit)? = null,
): ActivityResultLauncher<Intent> = fragment.getCentralAuthResult(success, failure, canceled)

/** The same launcher registered from inside a Fragment (its callers pass no fragment). */
@JvmName("registerForAuthResultOf")
fun Fragment.registerForAuthResult(
    callback: ((AuthResult?) -> Unit)?,
    error: ((Int, String?) -> Unit)?,
    canceled: (() -> Unit)? = null,
): ActivityResultLauncher<Intent> = getCentralAuthResult(callback, error, canceled)
