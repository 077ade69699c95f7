package app.savedstate

import android.view.View
import androidx.savedstate.R

/**
 * Stores [owner] as this view's saved-state registry owner tag.
 */
fun View.setViewTreeOwner(owner: SavedStateOwner) {
    // Uses the library's tag id so code that looks up the view tree saved-state owner finds this
    // one.
    setTag(R.id.view_tree_saved_state_registry_owner, owner)
}
