/*
 * Declares an empty final class with no members or behaviour.
 */
package com.belrazo.binder.ui.page.image;

public final class ImagePageStub {
}
