/*
 * Contacts screen that always hides the filter container and sets supportContactType to 10 during
 * onCreate.
 */
package app.workspace

import android.os.Bundle
import android.view.View
import contacts.ContactsFragment

class ProgressHideFragment : ContactsFragment() {

    protected override fun setFilterVisibleInternal(visible: Boolean) {
        this.filterContainer?.visibility = View.GONE
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        this.supportContactType = 10
    }
}
