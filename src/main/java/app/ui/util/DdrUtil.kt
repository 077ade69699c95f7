package app.ui.util

import android.text.Editable
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextUtils
import android.text.TextWatcher
import android.widget.TextView
import app.binder.Variables
import app.config.AppConfig
import app.model.PageDdr
import app.model.Workflow
import app.model.WorkflowStep
import app.span.SourceLabelSpan
import com.belrazo.mepsdk.R

/**
 * Dynamic data references (DDR): `${name}` references to the variables of a workflow, written in
 * titles, descriptions, rule texts and e-sign fields. A resolved variable shows its value; an
 * unresolved one is shown as a label pill (its source and label), one whose source was deleted
 * as "...". E-sign fields read the variables of the workflow the signature file being edited
 * belongs to (AppConfig), and the values stored on its pages (BinderPage ddrs).
 */
object DdrUtil {

    private val REFERENCE = Regex("\\$\\{([^}]*)\\}")

    private const val UNDEFINED = "undefined"
    private const val DELETED = "..."

    /** The variable named `name` among the variables of the step's workflow, or null. */
    @JvmStatic
    fun findVariableForStep(name: String?, step: WorkflowStep?): Variables? {
        if (name.isNullOrEmpty() || step == null || step.workflow.isEmpty()) return null
        return findVariable(Workflow(step.objectId, step.workflow).variables, name)
    }

    private fun findVariable(variables: Collection<Variables>, name: String): Variables? =
        variables.firstOrNull { it.name == name }

    private fun variablesOf(workflow: Workflow?, step: WorkflowStep?): List<Variables> {
        val wf = workflow ?: step?.takeIf { it.workflow.isNotEmpty() }?.let { Workflow(it.objectId, it.workflow) }
        return wf?.variables ?: emptyList()
    }

    /** The names referenced in the text, in order of appearance. */
    private fun referencedNames(text: CharSequence): List<String> =
        REFERENCE.findAll(text).map { it.groupValues[1] }.toList()

    private fun displayLabel(variable: Variables): String = when {
        variable.isSourceDeleted -> DELETED
        variable.label.isEmpty() -> UNDEFINED
        else -> variable.label
    }

    private fun valueOf(variable: Variables): String? =
        if (variable.resolved && variable.string_value.isNotEmpty()) variable.string_value else null

    /**
     * The text with every reference replaced: a resolved variable by its value, the others by
     * "{label}" when the user may see variables (else by nothing), a deleted source by "{...}".
     * References to no variable of the step's workflow stay as they are.
     */
    @JvmStatic
    @JvmOverloads
    fun convertContentForStep(
        content: String?, canView: Boolean, step: WorkflowStep?,
        bgColor: Int, textColor: Int, errorColor: Int, isCompose: Boolean = false
    ): String? = convert(content, canView, variablesOf(null, step), isCompose)

    @JvmStatic
    fun convertContentForStepDefaults(
        content: String?, canView: Boolean, step: WorkflowStep?,
        bgColor: Int, textColor: Int, errorColor: Int
    ): String? = convertContentForStep(content, canView, step, bgColor, textColor, errorColor, false)

    /** As convertContentForStep, with the variables of the workflow (or else of the step's). */
    @JvmStatic
    fun convertWorkflowContent(
        content: String?, canView: Boolean, workflow: Workflow, step: WorkflowStep?,
        bgColor: Int, textColor: Int, errorColor: Int
    ): String? {
        val variables = variablesOf(workflow, null).ifEmpty { variablesOf(null, step) }
        return convert(content, canView, variables, false)
    }

    /** In compose mode (a text being edited) unresolved references stay raw, for the editor. */
    private fun convert(content: String?, canView: Boolean, variables: List<Variables>, isCompose: Boolean): String? {
        if (content.isNullOrEmpty() || variables.isEmpty()) return content
        return REFERENCE.replace(content) { match ->
            val variable = findVariable(variables, match.groupValues[1]) ?: return@replace match.value
            valueOf(variable) ?: when {
                isCompose -> match.value
                variable.isSourceDeleted -> "{$DELETED}"
                canView -> "{" + displayLabel(variable) + "}"
                else -> ""
            }
        }
    }

    /**
     * Shows `text` in `targetView` with each reference drawn as a pill (SourceLabelSpan: the
     * variable's source path and label in a rounded box of `defaultBgColor`, outlined with
     * `outlineColor`, text in `defaultTextColor`, `defaultHighlightColor` for a deleted source or
     * an unknown name, lines `emptyText` px high, at most `targetWidth` wide). Resolved variables
     * show their value instead, unless `forceSpans`. Without `canViewDdr` the pills show the label
     * alone. In compose mode (`allowUnavailableBlocks`, an editable field) the text keeps its raw
     * `${name}` characters under the pills, so what the view holds stays the template, and the
     * pills are drawn again as the text changes.
     */
    @JvmStatic
    @JvmOverloads
    fun applyVariableSpans(
        text: String?, canViewDdr: Boolean, workflow: Workflow, step: WorkflowStep?,
        defaultBgColor: Int, defaultTextColor: Int, defaultHighlightColor: Int,
        isCompose: Boolean, texEditor: TextView, targetWidth: Int, outlineColor: Int, emptyText: Float,
        forceSpans: Boolean = false
    ) {
        val variables = variablesOf(workflow, null).ifEmpty { variablesOf(null, step) }
        show(text, canViewDdr, variables.associateBy { it.name }, defaultBgColor, defaultTextColor,
            defaultHighlightColor, isCompose, texEditor, targetWidth, outlineColor, emptyText, forceSpans)
    }

    @JvmStatic
    fun applyVariableSpansDefaults(
        text: String?, canViewDdr: Boolean, workflow: Workflow, forgeValues: WorkflowStep?,
        defaultBgColor: Int, defaultTextColor: Int, defaultHighlightColor: Int,
        allowUnavailableBlocks: Boolean, targetView: TextView, targetWidth: Int, outlineColor: Int,
        emptyText: Float
    ) = applyVariableSpans(text, canViewDdr, workflow, forgeValues, defaultBgColor, defaultTextColor,
        defaultHighlightColor, allowUnavailableBlocks, targetView, targetWidth, outlineColor, emptyText, false)

    /** As applyVariableSpans, with the variables given by name (a picker's own list). */
    @JvmStatic
    fun applyVariableSpansWithMap(
        text: String?, canViewDdr: Boolean, workflow: Workflow, step: WorkflowStep?,
        defaultBgColor: Int, defaultTextColor: Int, defaultHighlightColor: Int,
        isCompose: Boolean, targetView: TextView, targetWidth: Int, outlineColor: Int, emptyText: Float,
        variables: Map<String, Variables>
    ) = show(text, canViewDdr, variables, defaultBgColor, defaultTextColor, defaultHighlightColor,
        isCompose, targetView, targetWidth, outlineColor, emptyText, false)

    private fun show(
        text: String?, canView: Boolean, variables: Map<String, Variables>,
        bgColor: Int, textColor: Int, errorColor: Int, isCompose: Boolean,
        view: TextView, maxWidth: Int, outlineColor: Int, lineHeight: Float, forceSpans: Boolean
    ) {
        if (text == null) {
            view.text = null
            return
        }
        val decorate = { sb: Editable ->
            decorate(sb, canView, variables, bgColor, textColor, errorColor, isCompose, view, maxWidth,
                outlineColor, lineHeight, forceSpans)
        }
        val sb = SpannableStringBuilder(text)
        decorate(sb)
        (view.getTag(R.id.ddr_span_watcher) as? TextWatcher)?.let { view.removeTextChangedListener(it) }
        view.text = sb
        if (isCompose) {
            // An edited field gets its pills drawn again after each change of its text
            val watcher = object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
                override fun afterTextChanged(s: Editable?) {
                    if (s != null) decorate(s)
                }
            }
            view.setTag(R.id.ddr_span_watcher, watcher)
            view.addTextChangedListener(watcher)
        }
    }

    private fun decorate(
        sb: Editable, canView: Boolean, variables: Map<String, Variables>,
        bgColor: Int, textColor: Int, errorColor: Int, isCompose: Boolean,
        view: TextView, maxWidth: Int, outlineColor: Int, lineHeight: Float, forceSpans: Boolean
    ) {
        sb.getSpans(0, sb.length, SourceLabelSpan::class.java).forEach { sb.removeSpan(it) }
        // From the end, so that replacing a value keeps the earlier ranges where they are
        for (match in REFERENCE.findAll(sb.toString()).toList().asReversed()) {
            val start = match.range.first
            val end = match.range.last + 1
            val variable = variables[match.groupValues[1]]
            val value = variable?.let { valueOf(it) }
            if (value != null && !forceSpans && !isCompose) {
                sb.replace(start, end, value)
                continue
            }
            val span = if (variable == null || variable.isSourceDeleted) {
                SourceLabelSpan(bgColor.takeIf { it != 0 }, errorColor, maxWidth, "", "",
                    if (variable == null) UNDEFINED else DELETED, outlineColor.takeIf { it != 0 },
                    lineHeight, view.context)
            } else {
                SourceLabelSpan(bgColor.takeIf { it != 0 }, textColor, maxWidth,
                    if (canView) variable.sourceName else "", if (canView) variable.parentSourceName else "",
                    value ?: displayLabel(variable), outlineColor.takeIf { it != 0 }, lineHeight, view.context)
            }
            sb.setSpan(span, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
    }

    private fun fieldVariables(): List<Variables> {
        val step = AppConfig.getInstance().signatureFile?.workflowStep
        return variablesOf(null, step)
    }

    private fun pageDdrs(): List<PageDdr> {
        val file = AppConfig.getInstance().signatureFile ?: return emptyList()
        return file.pages.flatMap { it.ddrs ?: emptyList() }
    }

    private fun pageDdr(elementId: String?): PageDdr? =
        if (elementId.isNullOrEmpty()) null else pageDdrs().firstOrNull { it.id == elementId }

    /** Whether the field is bound to data: a value stored for it on its page, or a variable of its name. */
    @JvmStatic
    fun hasVariableMapping(fieldName: String?, elementId: String?): Boolean {
        if (pageDdr(elementId) != null) return true
        return !fieldName.isNullOrEmpty() && findVariable(fieldVariables(), fieldName) != null
    }

    @JvmStatic
    fun isVariableInElement(fieldName: String?, elementId: String?): Boolean =
        hasVariableMapping(fieldName, elementId)

    /**
     * The value a data field shows: the value stored for it on its page, else the resolved value
     * of the variable of its name, else its own text ("" for none).
     */
    @JvmStatic
    fun resolveDdrValue(fieldName: String?, text: String?, elementId: String?): String {
        pageDdr(elementId)?.value?.takeIf { it.isNotEmpty() }?.let { return it }
        if (!fieldName.isNullOrEmpty()) {
            findVariable(fieldVariables(), fieldName)?.let { valueOf(it) }?.let { return it }
        }
        return if (text.isNullOrEmpty() || text == "null") "" else text
    }

    /**
     * The label of a data field, as one entry: the text to draw and the variables whose
     * `${name}` references in it are to be drawn as pills. A field with a value gives that value
     * and no variables; else its content with the variables it references (a content with no
     * reference stands for the variable of the field's name); else the draft or the content.
     */
    @JvmStatic
    fun getVariableMap(
        fieldName: String?, content: String?, elementId: String?, text: String?, draftValue: String?
    ): Map<String, List<Variables>> {
        val map = LinkedHashMap<String, List<Variables>>()
        val value = resolveDdrValue(fieldName, text, elementId)
        if (value.isNotEmpty()) {
            map[value] = emptyList()
            return map
        }
        val variables = fieldVariables()
        val label = content ?: ""
        val referenced = referencedNames(label).mapNotNull { findVariable(variables, it) }.distinct()
        if (referenced.isNotEmpty()) {
            map[label] = referenced
        } else if (!fieldName.isNullOrEmpty() && findVariable(variables, fieldName) != null) {
            map["\${$fieldName}"] = listOf(findVariable(variables, fieldName)!!)
        } else {
            map[if (!TextUtils.isEmpty(draftValue)) draftValue!! else label] = emptyList()
        }
        return map
    }

    /**
     * Whether the link id a field carries is out of date: it is neither the link recorded for the
     * field in this editing session nor the id of a value stored on the pages.
     */
    @JvmStatic
    fun isStale(linkId: String?, elementId: String?): Boolean {
        if (linkId.isNullOrEmpty()) return false
        if (linkId == AppConfig.getInstance().getLinkId(elementId)) return false
        return pageDdrs().none { it.id == linkId }
    }
}
