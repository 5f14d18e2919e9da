/*
 * Writable CreationExtras. init copies the entries of initialExtras into its own map, and get
 * returns null for an absent key.
 */
package viewmodel

class MutableCreationExtras(
    initialExtras: CreationExtras = CreationExtras.EmptyCreationExtras.EMPTY,
) : CreationExtras() {

    init {
        getValues().putAll(initialExtras.getValues())
    }

    override fun <T> get(key: Key<T>): T? = getValues()[key] as? T

    public operator fun <T> set(key: Key<T>, t: T) {
        getValues()[key] = t
    }
}
