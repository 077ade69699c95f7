/*
 * Wires the learn-more link inside a given root view. The init block colours it with the theme's
 * primary colour, underlines its whole label, and makes a tap start FlowIllustrationActivity from
 * the context passed in.
 */
package app.image

import android.content.Context
import android.text.SpannableString
import android.text.style.UnderlineSpan
import android.view.View
import android.widget.TextView
import theme.ThemeColors
import com.belrazo.binder.ui.flowlibrary.FlowIllustrationActivity
import com.belrazo.mepsdk.R

class LearnMoreView(private val context: Context, root: View) {

    init {
        val learnMoreBtn = root.findViewById<TextView>(R.id.btn_learn)
        learnMoreBtn.setTextColor(ThemeColors.resolveColor(learnMoreBtn, R.attr.colorPrimary))
        learnMoreBtn.setOnClickListener(this::onLearnMoreClick)

        val learnMoreText = SpannableString(context.getString(R.string.learn_more))
        // The span runs from index 0 to the full length, so every character is underlined.
        learnMoreText.setSpan(UnderlineSpan(), 0, learnMoreText.length, 0)
        learnMoreBtn.text = learnMoreText
    }

    private fun onLearnMoreClick(v: View?) {
        val intent = FlowIllustrationActivity.getStartIntent(context)
        context.startActivity(intent)
    }
}
