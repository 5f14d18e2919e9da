/*
 * Creates threads through the default executor factory, wrapping each task in a PriorityRunnable
 * and giving every thread the same fixed name.
 */
package app.threading;

import android.os.Process;

import com.google.android.gms.common.internal.Preconditions;

import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * ThreadFactory that creates threads with a custom name.
 */
public class NamedThreadFactory implements ThreadFactory {
    private final String threadName;
    private final ThreadFactory delegate = Executors.defaultThreadFactory();

    public NamedThreadFactory(final String name) {
        Preconditions.checkNotNull(name, "Name must not be null");
        threadName = name;
    }

    @Override
    public final Thread newThread(final Runnable r) {
        final int priority = Process.THREAD_PRIORITY_DEFAULT;
        final PriorityRunnable runnable = new PriorityRunnable(r, priority);

        final Thread result = delegate.newThread(runnable);
        // Names are not numbered, so all threads from one factory share this name.
        result.setName(threadName);

        return result;
    }
}
