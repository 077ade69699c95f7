/*
 * Gates use of the app behind agreement to a privacy policy and terms of use. canShowPolicies
 * combines two checks: the "already_agreed_policy" flag stored through SharedPrefsUtil, and
 * whether both policy URL strings are non-empty. Two dialog builders inflate the same layout with
 * an HTML message whose links stay clickable but are drawn without underline. They differ in
 * theme, message string and what declining does. Agreeing in either one stores the flag, detaches
 * the client session handler if there is one, and then calls the caller's listener with a null
 * view.
 */
package app.privacy

import com.belrazo.mepsdk.R
import android.content.Context
import android.content.DialogInterface
import android.graphics.Paint
import android.text.Html
import android.text.Spannable
import android.text.TextPaint
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.text.style.URLSpan
import android.text.style.UnderlineSpan
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import androidx.appcompat.view.ContextThemeWrapper
import dialog.AlertDialogBuilder
import app.image.SharedPrefsUtil
import app.meet.client.MEPClientInternal as ClientCore
import com.belrazo.util.Log

object PrivacyPolicyDialog {

    /**
     * Check if we should show the policy modal:
     * - We have policy links configured (privacy + terms)
     * - The user has NOT already agreed
     */
    @JvmStatic
    fun canShowPolicies(context: Context): Boolean {
        val agreed = isPolicyAgreed(context)
        Log.d("PrivacyDialog", "canShowPolicies: alreadyAgreed={}", agreed)
        // The flag is read first and the links are checked only when it is false, so an agreed
        // user never triggers the resource lookup.
        return !agreed && hasPolicyLinks(context)
    }

    @JvmStatic
    fun isPolicyAgreed(context: Context): Boolean {
        // Defaults to false when nothing is stored, so a fresh install counts as not agreed.
        return SharedPrefsUtil.get(context, "already_agreed_policy", false) as Boolean
    }

    /**
     * Check if privacy policy and terms of use links are configured
     */
    @JvmStatic
    fun hasPolicyLinks(context: Context): Boolean {
        val appCtx = context.applicationContext
        val privacyUrl = appCtx.getString(R.string.str_privacy_policy_url)
        val termsUrl = appCtx.getString(R.string.str_terms_of_use_url)
        // Both links must be non-empty; one configured URL alone means no dialog is offered.
        return !TextUtils.isEmpty(privacyUrl) && !TextUtils.isEmpty(termsUrl)
    }

    /**
     * Show the privacy policy dialog. Agreeing persists the agreement and calls onAgreed,
     * declining kills the app process.
     */
    @JvmStatic
    fun showExitPolicyDialog(
        context: Context,
        onAgreed: View.OnClickListener,
    ) {
        // Wraps the context in the alert dialog theme, while showPolicyDialog uses the context as
        // given.
        val builder = AlertDialogBuilder(ContextThemeWrapper(context, R.style.AppTheme_Dialog_Alert))
        val contentView = LayoutInflater.from(context).inflate(R.layout.dlg_privacy_content, null)

        val textPolicy = contentView.findViewById<TextView>(R.id.tv_privacy_policy_content)
        if (textPolicy != null) {
            // Clears the view-wide underline flag; the spans set below handle underlining on the
            // links themselves.
            textPolicy.setPaintFlags(textPolicy.getPaintFlags() and Paint.UNDERLINE_TEXT_FLAG.inv())
            // The terms URL is passed as the first format argument and the privacy URL as the
            // second.
            val htmlSpanned = Html.fromHtml(
                context.getString(
                    R.string.str_privacy_policy_content, context.applicationContext.getString(
                        R.string.str_terms_of_use_url,
                    ), context.applicationContext.getString(R.string.str_privacy_policy_url)
                ),
            )
            // Casting to Spannable lets extra spans be added to the parsed text in place.
            val spannable = htmlSpanned as Spannable
            val urlSpans = spannable.getSpans(0, spannable.length, URLSpan::class.java)
            for (span in urlSpans) {
                // Each URLSpan range gets an UnderlineSpan subclass whose draw state turns
                // underlining off, while the URLSpan stays in place for tap handling.
                spannable.setSpan(object : UnderlineSpan() {
                    override fun updateDrawState(tp: TextPaint) {
                        tp.setUnderlineText(false)
                    }
                }, spannable.getSpanStart(span), spannable.getSpanEnd(span), 0)
            }
            textPolicy.setText(spannable)
            // LinkMovementMethod makes the URL spans respond to taps.
            textPolicy.setMovementMethod(LinkMovementMethod.getInstance())
        }
        builder.setView(contentView)
        // Not cancelable, so back presses and outside taps do not dismiss it and the user has to
        // pick a button.
        builder.setCancelable(false)
        builder.setTitle(R.string.str_disagreed_exit_message)

        builder.setPositiveButton(R.string.wn_ok) { dlg, which ->
            onExitPolicyAgreed(context, onAgreed, dlg, which)
        }
        // Cancel here ends the whole process rather than just closing the dialog.
        builder.setNegativeButton(R.string.wn_cancel) { dlg, which ->
            onExitPolicyDeclined(dlg, which)
        }
        val dialog = builder.create()
        dialog.show()
    }

    private fun onExitPolicyAgreed(
        context: Context,
        onAgreed: View.OnClickListener,
        dialog: DialogInterface,
        which: Int,
    ) {
        // Stored before the callback runs, so any canShowPolicies check the listener makes already
        // returns false.
        SharedPrefsUtil.put(context, "already_agreed_policy", true)
        val handler = ClientCore.getSessionHandler()
        // With no session handler only the flag and the callback take effect.
        if (handler != null) {
            handler.detach()
        }
        // The listener receives null instead of a view, so its code must not rely on that
        // argument.
        onAgreed.onClick(null)
    }

    private fun onExitPolicyDeclined(dialog: DialogInterface, which: Int) {
        // Terminates the app's own process at once, so nothing is saved and the user is asked
        // again on the next launch.
        android.os.Process.killProcess(android.os.Process.myPid())
    }

    /**
     * Show privacy policy dialog.
     * If user clicks Agree, persist policy and callback onAgreed
     */
    @JvmStatic
    fun showPolicyDialog(
        context: Context,
        onAgreed: View.OnClickListener,
    ) {
        // Uses the caller's context without the alert theme wrapper.
        val builder = AlertDialogBuilder(context)
        val contentView = LayoutInflater.from(context).inflate(R.layout.dlg_privacy_content, null)

        val textPolicy = contentView.findViewById<TextView>(R.id.tv_privacy_policy_content)
        if (textPolicy != null) {
            textPolicy.setPaintFlags(textPolicy.getPaintFlags() and Paint.UNDERLINE_TEXT_FLAG.inv())
            // Same formatting as the exit dialog, but built from a different content string
            // resource.
            val htmlSpanned = Html.fromHtml(
                context.getString(
                    R.string.str_curser_privacy_policy_content, context.applicationContext.getString(
                        R.string.str_terms_of_use_url,
                    ), context.applicationContext.getString(R.string.str_privacy_policy_url)
                ),
            )
            val spannable = htmlSpanned as Spannable
            val urlSpans = spannable.getSpans(0, spannable.length, URLSpan::class.java)
            for (span in urlSpans) {
                spannable.setSpan(object : UnderlineSpan() {
                    override fun updateDrawState(tp: TextPaint) {
                        tp.setUnderlineText(false)
                    }
                }, spannable.getSpanStart(span), spannable.getSpanEnd(span), 0)
            }
            textPolicy.setText(spannable)
            textPolicy.setMovementMethod(LinkMovementMethod.getInstance())
        }
        builder.setView(contentView)
        builder.setCancelable(false)
        builder.setTitle(R.string.str_disagreed_exit_message)

        builder.setPositiveButton(R.string.wn_ok) { dialog, which ->
            onPolicyAgreed(context, onAgreed, dialog, which)
        }
        // Disagree has no listener and saves nothing, so the flag stays unset and canShowPolicies
        // keeps returning true while the links exist.
        builder.setNegativeButton(R.string.wn_disagree, null)
        val dialog = builder.create()
        dialog.show()
    }

    private fun onPolicyAgreed(
        context: Context,
        onAgreed: View.OnClickListener,
        dialog: DialogInterface,
        which: Int,
    ) {
        // Same steps as onExitPolicyAgreed: store the flag, detach the session handler, then call
        // back.
        SharedPrefsUtil.put(context, "already_agreed_policy", true)
        val handler = ClientCore.getSessionHandler()
        if (handler != null) {
            handler.detach()
        }
        onAgreed.onClick(null)
    }
}
