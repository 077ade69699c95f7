/*
 * An action view holder whose performAction ignores every tap, so its buttons can be shown but
 * never start an action.
 */
package app.binder.holder

import android.content.Context
import android.view.View
import android.widget.Button
import app.model.Transaction
import com.belrazo.binder.ui.action.BaseActionViewHolder

class ReadOnlyActionViewHolder(context: Context?, itemView: View?) : BaseActionViewHolder(context, itemView) {
    override fun performAction(
        button: Button,
        transaction: Transaction,
        step: Transaction.Step,
        action: Transaction.StepAction
    ) {
        //do nothing
    }
}
