/*
 * Enumerates access modes, from standard through password to two waiting-room variants.
 */
package app.feed.model

enum class AccessMode {
    STANDARD,
    PRIVATE,
    PASSWORD,
    WAITING_ROOM_FOR_GUESTS,
    WAITING_ROOM_FOR_ALL
}
