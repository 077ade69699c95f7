package viewmodel.core

/**
 * Implementation of [CreationExtras] that allows adding external data [put2]
 * before it's passed to [ViewModelProvider.Factory.create].
 */
class MutableCreationExtras(initialExtras: CreationExtras = EmptyCreationExtras) : CreationExtras() {

	init {
		// Copies the entries once, so later changes to initialExtras are not seen here.
		values.putAll(initialExtras.values)
	}

	/**
	 * Associates the specified [t] with the specified [key] in the extras.
	 */
	fun <T> put2(key: Key<T>, t: T) {
		// Replaces any earlier value for key. A stored null reads back the same as an absent key.
		values[key] = t
	}

	@Suppress("UNCHECKED_CAST")
	override fun <T> get2(key: Key<T>): T? {
		return values[key] as T?
	}
}
