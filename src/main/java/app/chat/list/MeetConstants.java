/*
 * Declares an empty final class with no fields or methods.
 */
package app.chat.list;

public final class MeetConstants {
}
