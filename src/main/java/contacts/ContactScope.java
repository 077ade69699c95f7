/*
 * Declares three constants, ALL, EXTERNAL and INTERNAL, with no fields or methods of their own.
 */
package contacts;

public enum ContactScope {
    ALL,
    EXTERNAL,
    INTERNAL
}
