/*
 * Wraps the default thread factory and renames each thread it creates. The counter starts at 1, so
 * the first thread gets number 1, and getAndIncrement keeps the numbers distinct even across
 * threads.
 */
package b.a.a.a;

import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/** Creates threads named "PlayBillingLibrary-" followed by a running number. */
public final class z implements ThreadFactory {
    public final ThreadFactory a = Executors.defaultThreadFactory();
    public final AtomicInteger b = new AtomicInteger(1);

    public z(b_2 owner) {}

    @Override
    public final Thread newThread(Runnable runnable) {
        Thread thread = a.newThread(runnable);
        int count = b.getAndIncrement();
        thread.setName(new StringBuilder(30).append("PlayBillingLibrary-").append(count).toString());
        return thread;
    }
}
