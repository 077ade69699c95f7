/*
 * Immutable bundle of page id, sequence, optional UUID and value.
 */
package app.model

data class ReplaceDdrData(val pageId  :String,
                          val ddrSequence : Long,
                          val ddrUUId : String?,
                          val ddrValue : String)
