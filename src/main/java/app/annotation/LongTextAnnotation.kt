/*
 * A centered text annotation that reports value kind 150, otherwise unchanged.
 */
package app.annotation

class LongTextAnnotation : CenteredTextAnnotation() {
    override fun getValueKind(): Int {
        return 150
    }

    override fun isPreviewMode(): Boolean {
        return true
    }
}
