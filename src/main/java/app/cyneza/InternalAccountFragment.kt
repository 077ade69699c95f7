/*
 * Shows the profile screen with its own layout and its own toolbar, which is installed as the
 * support action bar so the up arrow appears. Tapping up finishes the whole host activity instead
 * of stepping back within it.
 */
package app.cyneza

import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.belrazo.mepsdk.R
import com.belrazo.mepsdk.profile.ProfileFragment

class InternalAccountFragment : ProfileFragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.mep_fragment_internal_account, container, false)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            requireActivity().finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Opting into the options menu is what routes the home tap to onOptionsItemSelected.
        setHasOptionsMenu(true)

        (activity as? AppCompatActivity)?.let { activity ->
            activity.setSupportActionBar(view.findViewById<Toolbar>(R.id.ext_profile_toolbar))
            activity.supportActionBar?.setDisplayHomeAsUpEnabled(true)
        }
    }
}
