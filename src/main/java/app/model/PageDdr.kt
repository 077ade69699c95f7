/*
 * Holds one page value with its id and a fixed sequence.
 */
package app.model

data class PageDdr(
    var id : String,
    var value : String,
    val sequence : Long
)
