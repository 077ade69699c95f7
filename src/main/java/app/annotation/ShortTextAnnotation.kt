/*
 * A centered text annotation reporting value kind 130; its other overrides repeat the parent's
 * values.
 */
package app.annotation

class ShortTextAnnotation : CenteredTextAnnotation() {
    override fun getValueKind(): Int {
        return 130
    }

    override fun isPreviewMode(): Boolean {
        return true
    }

    override fun isMultiSelectable(): Boolean {
        return false
    }
}
