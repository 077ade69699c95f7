/*
 * One search hit; itemIndex defaults to -1, the span to empty.
 */
package meet

data class SearchMatch(val itemIndex: Int = -1, val matchStart: Int = 0, val matchEnd: Int = 0)
