/*
 * Declares an empty final class with no members or behavior.
 */
package app.media2;

public final class EmptyStub {
}
