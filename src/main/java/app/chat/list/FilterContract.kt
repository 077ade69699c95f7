/*
 * Activity-result contract that opens MXStackActivity hosting TimelineFilterFragment and hands it
 * the current FilterData. When that screen finishes, the contract reads back the edited FilterData
 * from the returned intent. The extra key "filter_data" is used both in the fragment arguments and
 * in the result intent.
 */
package app.chat.list

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Parcelable
import androidx.activity.result.contract.ActivityResultContract
import androidx.core.os.bundleOf
import com.belrazo.binder.ui.common.MXStackActivity

class FilterContract : ActivityResultContract<FilterData, FilterData?>() {
    override fun createIntent(context: Context, input: FilterData): Intent {
        return Intent(context, MXStackActivity::class.java).apply {
            // The fragment is named by class name, and its arguments travel as a Bundle under a
            // second extra.
            putExtra("primary_fragment_clazz", TimelineFilterFragment::class.java.name)
            putExtra("primary_fragment_args", bundleOf("filter_data" to input))
        }
    }

    /**
     * Returns null when the result code is not RESULT_OK, when the intent is null, or when the
     * extra is absent.
     */
    override fun parseResult(resultCode: Int, intent: Intent?): FilterData? {
        var filterData: FilterData? = null
        if (resultCode == Activity.RESULT_OK) {
            if (intent != null) {
                // From API 33 the typed getter is used; older releases read an untyped Parcelable
                // and safe-cast it, so a value of another type gives null.
                filterData = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    intent.getParcelableExtra("filter_data", FilterData::class.java)
                } else {
                    intent.getParcelableExtra<Parcelable>("filter_data") as? FilterData
                }
            }
        }
        return filterData
    }
}
