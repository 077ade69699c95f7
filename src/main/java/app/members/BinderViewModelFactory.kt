/*
 * Builds a BinderViewModel for the binder id it was given, whatever model class is requested, and
 * casts it to that class.
 */
package app.members

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

class BinderViewModelFactory(private val binderId: String) : ViewModelProvider.Factory {

    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        return BinderViewModel(binderId) as T
    }
}
