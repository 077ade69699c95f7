package app.feed.filerequest

/**
 * Holds a count shown on a badge together with its upper limit.
 */
interface BadgeInfo {
    val badgeCount: Int
    val maxBadgeCount: Int
}
