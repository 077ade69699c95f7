package enums

/**
 * Returns a [EnumEntries] list containing all elements of the enum [entries].
 */
public fun <E : Enum<E>> enumEntries(entries: Array<E>): EnumEntries<E> = EnumEntryList(entries)
