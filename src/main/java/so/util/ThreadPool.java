package so.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Runs tasks on pooled daemon threads of a given priority.
 */
public class ThreadPool {

    private static final ExecutorService[] POOLS = new ExecutorService[Thread.MAX_PRIORITY + 1];

    private ThreadPool() {
    }

    public static void startThread(int priority, Runnable task) {
        pool(Math.max(Thread.MIN_PRIORITY, Math.min(Thread.MAX_PRIORITY, priority))).execute(task);
    }

    private static synchronized ExecutorService pool(final int priority) {
        if (POOLS[priority] == null) {
            POOLS[priority] = Executors.newCachedThreadPool(new ThreadFactory() {

                @Override
                public Thread newThread(Runnable r) {
                    Thread t = new Thread(r, "ThreadPool-" + priority);
                    t.setDaemon(true);
                    t.setPriority(priority);
                    return t;
                }
            });
        }
        return POOLS[priority];
    }
}
