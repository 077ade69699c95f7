/*
 * Declares an empty final class; it has no members at all.
 */
package app.chat.list;

public final class MeetDefaults {
}
