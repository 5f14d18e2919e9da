/*
 * Checks that threads made by NamedThreadFactory carry exactly the given name and run submitted
 * tasks.
 */
package app.threading;

import static org.junit.Assert.assertEquals;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NamedThreadFactoryTest {
    @Test
    public void executorThreadsCarryTheNameAndRunTheTask() throws Exception {
        final ExecutorService executor = Executors.newSingleThreadExecutor(new NamedThreadFactory("uploader"));
        // The task reports its own thread's name. The 5-second timeout keeps a stalled executor
        // from hanging the test.
        final String name = executor.submit(() -> Thread.currentThread().getName()).get(5, TimeUnit.SECONDS);
        executor.shutdown();
        assertEquals("uploader", name);
    }
}
