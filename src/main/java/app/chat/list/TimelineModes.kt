/*
 * Mode checks and labels for the timeline: 100 counts as the default mode, and the five labeled
 * modes are the only valid ones.
 */
package app.chat.list

import com.belrazo.mepsdk.R

object TimelineModes {
    // Each selectable mode paired with its label string resource
    @JvmField
    val modeLabels = arrayOf(
        500 to R.string.Status,
        400 to R.string.Flow_Templates,
        200 to R.string.Clients,
        300 to R.string.Client_Groups,
        150 to R.string.Owner
    )

    @JvmStatic
    fun isValidMode(mode: Int) =
        mode == 500 ||
            mode == 400 ||
            mode == 200 ||
            mode == 300 ||
            mode == 150

    @JvmStatic
    fun isStatusMode(mode: Int) = mode == 500

    @JvmStatic
    fun isDefaultMode(mode: Int) = mode == 100

    /**
     * True only when both modes are valid, so 100 paired with 500 gives false.
     */
    @JvmStatic
    fun isSameKind(oldMode: Int, newMode: Int) =
        isValidMode(oldMode) && isValidMode(newMode)

    @JvmStatic
    fun indexOfMode(mode: Int): Int {
        // Gives -1 for 100 or any unlisted mode.
        return modeLabels.indexOfFirst { it.first == mode }
    }
}
