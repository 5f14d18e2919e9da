/*
 * ViewModelProvider factory that builds a ViewModel by matching the requested class against its
 * initializers. Without extras, it uses the EMPTY instance.
 */
package viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

class InitializerViewModelFactory(
    private vararg val initializers: ViewModelInitializer<*>,
) : ViewModelProvider.Factory {

    override fun <T : ViewModel> create(modelClass: Class<T>): T =
        create(modelClass, CreationExtras.EmptyCreationExtras.EMPTY)

    fun <T : ViewModel> create(modelClass: Class<T>, extras: CreationExtras): T {
        var viewModel: T? = null
        // The loop does not stop at a match. If several initializers share a class, each one is
        // invoked and the last result is kept.
        for (initializer in initializers) {
            if (initializer.clazz == modelClass) {
                viewModel = (initializer.initializer.invoke(extras) as? T)
            }
        }

        // When no initializer matches, an IllegalArgumentException naming the class is thrown.
        return viewModel
            ?: throw java.lang.IllegalArgumentException("No initializer set for given class ${modelClass.name}")
    }
}
