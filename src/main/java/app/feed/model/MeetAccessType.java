package app.feed.model;

/**
 * Who may enter a meeting without being let in (MeetUtil.getMeetingType): anyone with the link
 * (standard), only invited members (private), anyone with the password, or after a wait in the
 * waiting room (for guests only, or for everyone).
 */
public enum MeetAccessType {
    STANDARD,
    PRIVATE,
    PASSWORD,
    WAITING_ROOM_FOR_GUESTS,
    WAITING_ROOM_FOR_ALL
}
