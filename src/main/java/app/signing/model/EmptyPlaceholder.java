/*
 * Declares an empty final class with no members or behavior.
 */
package app.signing.model;

public final class EmptyPlaceholder {
}
