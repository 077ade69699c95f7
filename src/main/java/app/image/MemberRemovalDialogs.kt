/*
 * Asks the user to confirm removing a member from a board, with a message chosen by how the member
 * belongs to it. In both dialogs the callback runs only when the positive button is tapped, and
 * the negative button just closes the dialog.
 */
package app.image

import android.content.Context
import com.belrazo.mepsdk.R
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import app.model.Board
import app.model.BoardUserGroup

object MemberRemovalDialogs {

    @JvmStatic
    fun showRemoveMemberConfirm(
        ctx: Context,
        binderObject: Board,
        member: BoardUserGroup,
        onConfirm: ((BoardUserGroup) -> Unit)?
    ) {
        // Members added directly who also belong to teams get a warning that names those teams.
        // For example, teamIds [a, c] against board teams a "Design", b, c "Ops" gives "Design,
        // Ops". Ids with no matching board team are dropped, so the list of names can be empty.
        if (!member.isFromTeam && member.teamIds.isNotEmpty()) {
            val teamIds = member.teamIds
            val allTeams = binderObject.teams
            val applicableTeams = allTeams.filter { teamIds.contains(it.id) }
            val teamNames = applicableTeams.joinToString(", ", transform = { it.name })
            MaterialAlertDialogBuilder(ctx)
                .setTitle(R.string.Remove_user)
                .setMessage(ctx.getString(R.string.Remove_user_which_from_team_alert, teamNames))
                .setPositiveButton(R.string.Confirm) { _, _ ->
                    onConfirm?.invoke(member)
                }
                .setNegativeButton(R.string.Cancel, null)
                .show()
        } else {
            MaterialAlertDialogBuilder(ctx)
                .setMessage(ctx.getString(R.string.alert_msg_remove_from_workspace, UserNames.getDisplayName(member)))
                .setPositiveButton(R.string.YES) { _, _ ->
                    onConfirm?.invoke(member)
                }
                .setNegativeButton(R.string.NO, null)
                .show()
        }
    }
}
