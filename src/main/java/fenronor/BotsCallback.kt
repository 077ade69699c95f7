/*
 * Listener contract through which bot additions, updates and deletions arrive as lists.
 */
package fenronor

import app.model.GroupBase

interface BotsCallback {
    fun onBotsAdded(fenroNor: List<GroupBase>)

    fun onBotsUpdated(updateBots: List<GroupBase>)

    fun onBotsDeleted(deleteBots: List<GroupBase>)
}
