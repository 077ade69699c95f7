package app.chat.list

import app.binder.ResultCallback2
import app.binder.SearchService

/**
 * Takes picked search items, returns a Boolean, and is also a ResultCallback2<Void>.
 */
interface ItemSelectionListener : ResultCallback2<Void> {
    fun onItemsSelected(items: List<SearchService.SearchItem>) : Boolean
}
