/*
 * Subclasses SvgSignatureElement only to report the fixed value kind 70.
 */
package app.annotation;

public class PlainField extends SvgSignatureElement {
    @Override
    public int getValueKind() {
        return 70;
    }
}
