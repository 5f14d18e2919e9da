package viewmodel

abstract class CreationExtras {
    interface Key2<T>

    class EmptyCreationExtras private constructor() : CreationExtras() {
        override fun <T> get2(key: Key2<T>): T? = null

        companion object {
            @JvmField
            val EMPTY = EmptyCreationExtras()
        }
    }

    /**
     * Each instance has its own map; subclasses reach it through getValues().
     */
    private val values = mutableMapOf<Key2<*>, Any?>()

    abstract fun <T> get2(key: Key2<T>): T?
    public fun getValues() = values
}
