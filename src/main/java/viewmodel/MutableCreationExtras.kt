package viewmodel

class MutableCreationExtras(
    initialExtras: CreationExtras = CreationExtras.EmptyCreationExtras.EMPTY,
) : CreationExtras() {

    init {
        // Copies entries once; later changes to initialExtras aren't seen here.
        getValues().putAll(initialExtras.getValues())
    }

    override fun <T> get2(key: Key2<T>): T? = getValues()[key] as? T

    public operator fun <T> set(key: Key2<T>, t: T) {
        getValues()[key] = t
    }
}
