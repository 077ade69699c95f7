/*
 * Pairs a ViewModel class with the function that creates it.
 */
package viewmodel.core

import androidx.lifecycle.ViewModel

class ViewModelInitializer<T: ViewModel>(
	val clazz: Class<T>,
	val initializer: (CreationExtras) -> T)
