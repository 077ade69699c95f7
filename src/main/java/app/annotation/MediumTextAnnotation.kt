/*
 * A centered text annotation that reports value kind 140, otherwise unchanged.
 */
package app.annotation

class MediumTextAnnotation : CenteredTextAnnotation() {
    override fun getValueKind(): Int {
        return 140
    }

    override fun isPreviewMode(): Boolean {
        return true
    }
}
