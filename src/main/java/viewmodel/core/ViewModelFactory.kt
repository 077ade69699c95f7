/*
 * Creates a ViewModel by finding the initializer registered for the requested class and passing it
 * the extras.
 */
package viewmodel.core

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

class ViewModelFactory(
	private vararg val initializers: ViewModelInitializer<*>
): ViewModelProvider.Factory {

	override fun <T: ViewModel> create(modelClass: Class<T>, extras: CreationExtras): T {
		var viewModel: ViewModel? = null
		// Every initializer is checked, so when two match the class, the last one wins.
		initializers.forEach {
			if (it.clazz == modelClass) {
				viewModel = (it as ViewModelInitializer<T>).initializer.invoke(extras) as? ViewModel
			}
		}

		return if (viewModel != null) {
			viewModel as T
		} else {
			throw IllegalArgumentException("No initializer set for given class ${modelClass.name}")
		}
	}

}
