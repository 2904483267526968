/*
 * Gives the app one shared fixed pool of 20 worker threads, created lazily by getInstance under
 * the class lock. addNewThread hands tasks to that pool, and tasks beyond 20 wait in the pool's
 * queue.
 */
package com.huawei.norvovel.commonutil;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * VrThreadPoolManager
 */
public class VrThreadPoolManager {
    private static final String TAG = LogUtil.generateTag("VrThreadPoolManager");

    private static VrThreadPoolManager sInstance;

    private ExecutorService mExecutorService;

    private VrThreadPoolManager() {
        // 20个
        int threadPoolExecutorNum = 20;
        mExecutorService = Executors.newFixedThreadPool(threadPoolExecutorNum);
    }

    /**
     * getInstance
     *
     * @return VrThreadPoolManager
     */
    public static VrThreadPoolManager getInstance() {
        // Locking on every call makes the lazy creation happen once, even with concurrent first
        // callers.
        synchronized (VrThreadPoolManager.class) {
            if (sInstance == null) {
                sInstance = new VrThreadPoolManager();
            }
            return sInstance;
        }
    }

    /**
     * 添加一个线程到线程池
     *
     * @param runnable 调用端任务
     */
    public void addNewThread(Runnable runnable) {
        // A null task is logged and dropped rather than passed on.
        if (mExecutorService != null && runnable != null) {
            mExecutorService.execute(runnable);
        } else {
            LogUtil.w(TAG, () -> "executorService or runnable is null");
        }
    }
}
