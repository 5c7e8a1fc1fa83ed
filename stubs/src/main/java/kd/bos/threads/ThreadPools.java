// Stand-in for the platform's thread pools: work runs on one background thread; drain waits until it is done.
package kd.bos.threads;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;

public class ThreadPools {
    private static final ExecutorService POOL = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "pool");
        thread.setDaemon(true);
        return thread;
    });
    private static final LinkedBlockingQueue<Future<?>> PENDING = new LinkedBlockingQueue<>();

    public static void executeOnceIncludeRequestContext(String name, Runnable work) {
        PENDING.add(POOL.submit(work));
    }

    /** Waits until all the work handed in so far has run. */
    public static void drain() {
        for (Future<?> work; (work = PENDING.poll()) != null; ) {
            try {
                work.get();
            } catch (Exception e) {
                System.err.println("pooled work failed: " + e);
            }
        }
    }
}
