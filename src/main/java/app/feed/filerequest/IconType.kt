/*
 * Names five kinds of icon as plain constants with no data attached.
 */
package app.feed.filerequest

enum class IconType {
    ICON_2PX,
    FILE_FORMAT_BADGE,
    TEMPLATE_ICON,
    ACTION_ICON,
    PIN_ICON
}
