package viewmodel.core

/**
 * Abstract contract for passing data to [ViewModelProvider.Factory].
 */
abstract class CreationExtras {

	interface Key<T>

	/**
	 * Answers null for every key, whatever its values map holds.
	 */
	object EmptyCreationExtras : CreationExtras() {
		override fun <T> get2(key: Key<T>) = null
	}


	abstract fun <T> get2(key: Key<T>): T?

	val values: MutableMap<Key<*>, Any?> = mutableMapOf()
}
