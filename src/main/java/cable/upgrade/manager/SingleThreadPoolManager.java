/*
 * Runs submitted tasks one after another on a single background thread shared through a lazily
 * created instance. CableUpgradeManager queues its firmware upgrader here, so upgraders queued
 * this way run one at a time in submission order.
 */
package cable.upgrade.manager;

import app.util.LogUtil;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 单一线程池管理
 */
public class SingleThreadPoolManager {
    public static final String TAG = LogUtil.buildTag("VrSingleThreadPoolManager");

    /**
     * volatile makes the double-checked locking in getInstance publish a fully built instance to
     * other threads.
     */
    public static volatile SingleThreadPoolManager instance;

    public ExecutorService executor;

    /**
     * 构造方法
     */
    public SingleThreadPoolManager() {
        executor = Executors.newSingleThreadExecutor();
    }

    public static SingleThreadPoolManager getInstance() {
        if (instance == null) {
            synchronized (SingleThreadPoolManager.class) {
                if (instance == null) {
                    instance = new SingleThreadPoolManager();
                }
            }
        }
        return instance;
    }

    public void execute(Runnable runnable) {
        if (executor == null || runnable == null) {
            LogUtil.warn(TAG, () -> "mExecutorServiceSingle or runnable is null");
            return;
        }
        executor.execute(runnable);
    }
}
