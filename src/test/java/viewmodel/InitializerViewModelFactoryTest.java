/*
 * Checks that a factory built from one initializer creates its ViewModel through that lambda, and
 * that the provider returns the same instance on a second get. Asking for a class with no
 * initializer throws IllegalArgumentException with the exact message.
 */
package viewmodel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.ViewModelStore;

import kotlin.jvm.JvmClassMappingKt;

import org.junit.Test;

public class InitializerViewModelFactoryTest {
    /**
     * Its only constructor takes an argument, so the default factory couldn't build it; origin
     * shows which path did.
     */
    public static class CounterViewModel extends ViewModel {
        final String origin;

        CounterViewModel(final String origin) {
            this.origin = origin;
        }
    }

    public static class OtherViewModel extends ViewModel {
    }

    @Test
    public void providerBuildsTheViewModelFromItsInitializer() {
        final InitializerViewModelFactoryBuilder builder = new InitializerViewModelFactoryBuilder();
        // The builder is keyed by KClass, so the Java class is mapped with getKotlinClass.
        builder.addInitializer(JvmClassMappingKt.getKotlinClass(CounterViewModel.class),
                extras -> new CounterViewModel("initializer"));
        final ViewModelProvider provider = new ViewModelProvider(new ViewModelStore(), builder.build());

        final CounterViewModel model = provider.get(CounterViewModel.class);
        assertEquals("initializer", model.origin);
        // The provider keeps the model in its ViewModelStore, so the second get returns the cached
        // instance.
        assertSame(model, provider.get(CounterViewModel.class));
        try {
            provider.get(OtherViewModel.class);
            fail();
        } catch (IllegalArgumentException e) {
            assertEquals("No initializer set for given class " + OtherViewModel.class.getName(), e.getMessage());
        }
    }
}
