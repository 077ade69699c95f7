/*
 * The single read-only text property that each builder's result exposes.
 */
package app.feed.filerequest

interface FeedText {
    val text: String
}
