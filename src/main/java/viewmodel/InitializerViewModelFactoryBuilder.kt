/*
 * Collects class and lambda pairs through addInitializer and turns them into an
 * InitializerViewModelFactory. build copies the list into an array, so later additions do not
 * reach factories that were already built.
 */
package viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import kotlin.reflect.KClass

class InitializerViewModelFactoryBuilder {

    private val initializers: MutableList<ViewModelInitializer<*>> = mutableListOf()

    public fun <T : ViewModel> addInitializer(clazz: KClass<T>, initializer: CreationExtras.() -> T) {
        initializers.add(ViewModelInitializer(clazz.java, initializer))
    }
    public fun build(): ViewModelProvider.Factory = InitializerViewModelFactory(
        *(initializers.toTypedArray())
    )
}
