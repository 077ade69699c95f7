/*
 * Collects initializers one at a time and then packs them into a ViewModelFactory.
 */
package viewmodel.core

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import kotlin.reflect.KClass

class ViewModelFactoryBuilder {

	private val initializers = mutableListOf<ViewModelInitializer<*>>()

	fun <T: ViewModel> addInitializer(clazz: KClass<T>, initializer: (CreationExtras) -> T) {
		initializers.add(ViewModelInitializer(clazz.java, initializer))
	}

	fun build(): ViewModelProvider.Factory {
		// The factory gets a snapshot array, so adding initializers after build does not change
		// it.
		return ViewModelFactory(*initializers.toTypedArray())
	}

}
