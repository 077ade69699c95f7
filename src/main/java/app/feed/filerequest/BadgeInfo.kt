package app.feed.filerequest

/**
 * Holds an item type's two icons, as drawable resource ids, under these names: the feed's icon
 * (badgeCount) and the pinned item's (maxBadgeCount).
 */
interface BadgeInfo {
    val badgeCount: Int
    val maxBadgeCount: Int
}
