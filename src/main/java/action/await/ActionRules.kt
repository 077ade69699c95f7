/*
 * Renders the rule schema stored in a workflow step's custom data. parseRules reads the JSON
 * "schema" entry into a RuleSet with Gson. bindRules then clears the layout and adds one row per
 * rule, built from the reference field, formatCondition and formatExpectedValue and passed through
 * DdrUtil. Last, it sets an all-rules or any-rules summary with a styled label. The nested classes
 * are Gson targets with private setters, so only deserialization fills them.
 */
package action.await

import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.text.style.TextAppearanceSpan
import android.view.LayoutInflater
import android.widget.LinearLayout
import android.widget.TextView
import app.binder.MyProfileInteractorImpl
import app.core2.ApplicationDelegate
import app.image.DateFormatUtils
import app.model.WorkflowStep
import theme.ThemeColors
import app.ui.util.DdrUtil
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import com.belrazo.binder.ui.bbcode.FlexibleRichTextView
import com.belrazo.binder.ui.util.UIDeviceHelper
import com.belrazo.mepsdk.R
import org.json.JSONObject

class ActionRules {
    /**
     * Only "all", in any letter case, selects the all-rules summary; a null or any other logic
     * value selects any-rules.
     */
    class RuleSet {
        @SerializedName("logic")
        var logic: String? = null
            private set

        @SerializedName("rules")
        var rules: List<Rule>? = null
            private set
    }

    class CurrencyOptions {
        @SerializedName("currencyCode")
        var currencyCode: String? = null
            private set
    }

    /**
     * expectedValues is read only for MultiSelection rules, and options only for currency rules.
     */
    class Rule {
        @SerializedName("id")
        private var id: String? = null

        @SerializedName("operator")
        var operator: String? = null
            private set

        @SerializedName("expectedValue")
        var expectedValue: String? = null
            private set

        @SerializedName("expectedValues")
        var expectedValues: List<String>? = null
            private set

        @SerializedName("referenceField")
        var referenceField: String? = null
            private set

        @SerializedName("type")
        var type: String? = null
            private set

        @SerializedName("options")
        var options: CurrencyOptions? = null
            private set
    }

    companion object {
        /**
         * Comparison operators get a localized phrase chosen by the lowercased type, so ">=" with
         * "Date" gives is_on_or_after and with "number" or "currency" gives
         * greater_than_or_equal_to. Other cases use the map ("<>" becomes "≠") or show the raw
         * operator. A null operator throws NullPointerException at the !!.
         */
        private fun formatCondition(step: WorkflowStep, rule: Rule): String {
            val map = mapOf(
                "=" to "=",
                "<>" to "≠",
                "match" to ApplicationDelegate.getString2(R.string.contain),
                "not_match" to ApplicationDelegate.getString2(R.string.not_contain)
            )
            val type = rule.type ?: "string"
            return when (rule.operator) {
                ">=" -> when (type.lowercase()) {
                    "number", "currency" -> ApplicationDelegate.getString2(R.string.greater_than_or_equal_to)
                    "date" -> ApplicationDelegate.getString2(R.string.is_on_or_after)
                    else -> map[rule.operator] ?: rule.operator!!
                }

                "<=" -> when (type.lowercase()) {
                    "number", "currency" -> ApplicationDelegate.getString2(R.string.less_than_or_equal_to)
                    "date" -> ApplicationDelegate.getString2(R.string.is_on_or_before)
                    else -> map[rule.operator] ?: rule.operator!!
                }

                ">" -> when (type.lowercase()) {
                    "number", "currency" -> ApplicationDelegate.getString2(R.string.greater_than)
                    "date" -> ApplicationDelegate.getString2(R.string.is_after)
                    else -> map[rule.operator] ?: rule.operator!!
                }

                "<" -> when (type.lowercase()) {
                    "number", "currency" -> ApplicationDelegate.getString2(R.string.less_than)
                    "date" -> ApplicationDelegate.getString2(R.string.is_before)
                    else -> map[rule.operator] ?: rule.operator!!
                }

                else -> map[rule.operator] ?: rule.operator!!
            }
        }

        private fun formatExpectedValue(step: WorkflowStep, rule: Rule): String {
            // Lowercasing lets "MultiSelection" in any letter case match the first branch; a
            // missing type acts as "string" and is returned unchanged.
            val type = rule.type?.lowercase() ?: "string"
            // A null expectedValue becomes the text "null", so a date rule without one fails the
            // toLong parse with NumberFormatException.
            var expectedValue = rule.expectedValue.toString()
            if (type == "MultiSelection".lowercase()) {
                // ["A", "B"] joins to "A, B".
                expectedValue = java.lang.String.join(", ", rule.expectedValues)
            } else if (type == "currency") {
                // "100" with code "USD" gives "100 USD"; a missing code appends the text "null".
                expectedValue += " ${rule.options?.currencyCode}"
            } else if (type == "date") {
                expectedValue = DateFormatUtils.formatFullDate(expectedValue.toLong())
            }
            return expectedValue
        }

        /**
         * Returns null for empty customData. The "schema" entry may be a nested object or a JSON
         * string, because optString yields the JSON text either way. A missing entry gives an
         * empty string, for which Gson returns null. customData that is not valid JSON throws
         * JSONException.
         */
        fun parseRules(step: WorkflowStep): RuleSet? {
            var ruleSet: RuleSet? = null
            if (step.customData.isNotEmpty()) {
                val customData = JSONObject(step.customData)
                val jsonRules = customData.optString("schema")
                ruleSet = Gson().fromJson(jsonRules, RuleSet::class.java)
            }
            return ruleSet
        }

        fun bindRules(step: WorkflowStep, ruleTv: TextView, rulesLayout: LinearLayout) {
            // Clearing first stops repeated binds from stacking duplicate rows.
            rulesLayout.removeAllViews()
            val ruleSet = parseRules(step)
            // Without a rule set, the layout stays empty and ruleTv keeps its previous text.
            if (ruleSet != null) {
                ruleSet.rules?.forEach { rule ->
                    val ruleView = LayoutInflater.from(rulesLayout.context).inflate(R.layout.layout_action_cb_rules_item, null)
                    val ruleContent = ruleView.findViewById<FlexibleRichTextView>(R.id.tv_content)
                    ruleContent.setTextColor(ThemeColors.getColor(ruleContent, R.attr.colorOnSurface))
                    ruleContent.textSize = 16f
                    // Width comes from the screen, not the layout's measured size: at 3 px per dp,
                    // a 1080 px screen gives 1080 - 228 = 852.
                    ruleContent.contentWidth = UIDeviceHelper.getScreenSize(rulesLayout.context).width.toInt() - UIDeviceHelper.dpToPx(rulesLayout.context, 76f)
                    val refFieldTitle = "\${" + rule.referenceField + "} "
                    val condition = formatCondition(step, rule)
                    val excepted = formatExpectedValue(step, rule)
                    // For field "amount", operator ">", type "number" and value "100", this builds
                    // "${amount} ", then the greater_than phrase, then " “100”". The result goes
                    // to DdrUtil with the DDR permission and three theme colors.
                    val strRuleItem = refFieldTitle + condition + " “" + excepted + "”"
                    val formattedDataContent = DdrUtil.convertContentForStep(
                        strRuleItem,
                        MyProfileInteractorImpl.getInstance().permissions.isDdrEnabled,
                        step,
                        ThemeColors.getColor(ruleContent, R.attr.colorSurfaceContainerLow),
                        ThemeColors.getColor(ruleContent, R.attr.colorOnSurface),
                        ThemeColors.getColor(ruleContent, R.attr.colorError),
                        false
                    )
                    ruleContent.text = formattedDataContent
                    rulesLayout.addView(ruleView)
                }

                val logic = ruleSet.logic?.lowercase() == "all"
                val type = if (logic) {
                    ApplicationDelegate.getString2(R.string.all_rules_match)
                } else {
                    ApplicationDelegate.getString2(R.string.any_rules_match)
                }
                val str = ApplicationDelegate.getFormattedString(R.string.Conditions_msg_1, type)
                val spannableString = SpannableString(str)
                // The label is found by text search, so it must appear verbatim in the message;
                // otherwise indexOf gives -1 and setSpan rejects the negative start.
                val startStr = str.indexOf(type)
                val endStr = startStr + type.length
                val textAppearanceSpan = TextAppearanceSpan(ruleTv.context, R.style.M3_Label_Large)
                // Both spans cover the label and are exclusive at both ends, so text inserted at
                // its edges stays unstyled.
                spannableString.setSpan(textAppearanceSpan, startStr, endStr, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                val color = ThemeColors.getColor(ruleTv, R.attr.colorOnSurface)
                val foregroundColorSpan = ForegroundColorSpan(color)
                spannableString.setSpan(foregroundColorSpan, startStr, endStr, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                ruleTv.text = spannableString
            }
        }
    }
}
