/*
 * Lazily builds one shared manager around a fixed pool of 20 threads and hands each submitted task
 * to it; callers reach that shared pool through getInstance, and execute drops null tasks with a
 * warning.
 */
package app.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class VrThreadPoolManager {
    public static final String logTag = LogUtil.buildTag("VrThreadPoolManager");

    public static VrThreadPoolManager instance;

    public ExecutorService executorService;

    public VrThreadPoolManager() {
        executorService = Executors.newFixedThreadPool(20);
    }

    /**
     * singleton getter method
     *
     * @return single instance
     */
    public static VrThreadPoolManager getInstance() {
        synchronized (VrThreadPoolManager.class) {
            // Checked under the class lock so concurrent first callers create only one instance.
            if (instance == null) {
                instance = new VrThreadPoolManager();
            }
        }
        return instance;
    }

    /**
     * execute a task in the thread pool
     *
     * @param runnable the task to execute
     */
    public void execute(Runnable runnable) {
        if (executorService == null || runnable == null) {
            LogUtil.warn(logTag, () -> "executorService or runnable is null");
            return;
        }
        // When all 20 threads are busy, the task waits in the pool's queue.
        executorService.execute(runnable);
    }
}
