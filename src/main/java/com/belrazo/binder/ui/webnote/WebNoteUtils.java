/*
 * An empty final class with no members.
 */
package com.belrazo.binder.ui.webnote;

public final class WebNoteUtils {
}
