/*
 * Tells the user why a tapped group row cannot be selected. onInterceptTouchEvent claims events
 * that land on a row failing either selectability check, so the RecyclerView sends that gesture to
 * onTouchEvent and the gesture detector instead of the selection library. On a confirmed single
 * tap, a row missing from the selectable list gets the manager-permission alert. A row that fails
 * only the member limit gets the maximum-size alert.
 */
package app.clientgroups

import android.content.Context
import android.view.GestureDetector
import android.view.MotionEvent
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.belrazo.mepsdk.R
import com.belrazo.util.Log

class ClientGroupsTouchListener(
    private val context: Context,
    private val recyclerView: RecyclerView
) : RecyclerView.SimpleOnItemTouchListener() {
    private val gestureDetector: GestureDetector

    init {
        gestureDetector = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
            // A tap on a fully selectable row shows nothing; isSelectable is checked first, so a
            // row that fails both rules gets the manager-permission alert.
            override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
                val view = recyclerView.findChildViewUnder(e.x, e.y)
                if (view != null) {
                    val holder = recyclerView.getChildViewHolder(view) as ClientGroupsAdapter.ClientGroupViewHolder
                    val key = holder.createItemDetails().selectionKey ?: ""
                    val adapter = recyclerView.adapter as ClientGroupsAdapter
                    if (!adapter.isSelectable(key)) {
                        showManagerPermissionAlert()
                    } else if (!adapter.canSelectKey(key)) {
                        showUnableToSelectAlert()
                    }
                }
                // Consumes every confirmed single tap, whether or not an alert was shown.
                return true
            }
        })
    }

    private fun showManagerPermissionAlert() {
        MaterialAlertDialogBuilder(context)
            .setTitle(R.string.Unable_to_select).setMessage(R.string.This_group_needs_manager_permission_to_edit)
            .setNegativeButton(R.string.Dismiss, null).show()
    }

    private fun showUnableToSelectAlert() {
        Log.d("ClientGroupsAdapter", "showUnableToSelectAlert: ")
        // The message fills both placeholders with 40, the same limit the adapter's checks use.
        MaterialAlertDialogBuilder(
            context
        ).setTitle(R.string.Unable_to_select).setMessage(
            context.getString(
                R.string.group_member_maximum_message,
                40,
                40
            )
        )
            .setNegativeButton(R.string.Dismiss, null).show()
    }

    override fun onTouchEvent(rv: RecyclerView, e: MotionEvent) {
        gestureDetector.onTouchEvent(e)
    }

    /**
     * Intercepts every event over a blocked row, including the down event, so the whole gesture
     * reaches the detector.
     */
    override fun onInterceptTouchEvent(rv: RecyclerView, e: MotionEvent): kotlin.Boolean {
        val view = rv.findChildViewUnder(e.x, e.y)
        if (view != null) {
            val holder = rv.getChildViewHolder(view) as ClientGroupsAdapter.ClientGroupViewHolder
            val key = holder.createItemDetails().selectionKey ?: ""
            val adapter = recyclerView.adapter as ClientGroupsAdapter
            // Taps on items that cannot be selected are kept here so the alert is shown
            if (!adapter.canSelectKey(key) || !adapter.isSelectable(key)) {
                return true
            }
        }
        // Rows that can be selected fall through to the default, which does not intercept.
        return super.onInterceptTouchEvent(rv, e)
    }
}
