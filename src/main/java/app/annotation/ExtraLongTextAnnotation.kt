/*
 * A centered text annotation that reports value kind 160, otherwise unchanged.
 */
package app.annotation

class ExtraLongTextAnnotation : CenteredTextAnnotation() {
    override fun getValueKind(): Int {
        return 160
    }

    override fun isPreviewMode(): Boolean {
        return true
    }
}
