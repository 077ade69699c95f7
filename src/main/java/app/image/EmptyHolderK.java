/*
 * Declares a final class with no fields, methods or behavior.
 */
package app.image;

public final class EmptyHolderK {}
