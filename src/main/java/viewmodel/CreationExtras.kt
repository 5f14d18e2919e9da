/*
 * Typed key-value holder passed to ViewModel initializers. Subclasses define get, EMPTY always
 * returns null, and getValues exposes the backing map.
 */
package viewmodel

abstract class CreationExtras {
    interface Key<T>

    class EmptyCreationExtras private constructor() : CreationExtras() {
        override fun <T> get(key: Key<T>): T? = null

        companion object {
            @JvmField
            val EMPTY = EmptyCreationExtras()
        }
    }

    private val values = mutableMapOf<Key<*>, Any?>()

    abstract fun <T> get(key: Key<T>): T?
    public fun getValues() = values
}
