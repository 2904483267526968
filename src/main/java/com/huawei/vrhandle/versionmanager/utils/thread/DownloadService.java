/*
 * Runs a supervisory loop that drives the band firmware download through state shared in
 * BandVersionDownloadUtil. It first clears the cancel flag, sets the state to -1, deletes any old
 * package file and resets the retry count, then polls the state. State 1 ends the loop, state 0
 * means a download is under way and is polled every 2 s, and state 3 leads to a delayed retry
 * through disableRetry. In any other case, if the network is up, it starts a DownloadThread on the
 * shared pool under a class lock, and that thread writes the next state back.
 */
package com.huawei.vrhandle.versionmanager.utils.thread;

import android.content.Context;
import android.os.Handler;

import com.huawei.norvovel.commonutil.ConnectivityUtil;
import com.huawei.norvovel.commonutil.LogUtil;
import com.huawei.norvovel.commonutil.VrThreadPoolManager;
import com.huawei.vrhandle.versionmanager.utils.BandVersionDownloadUtil;
import com.huawei.norvovel.versionmanager.versioninfo.BandInfo;

import java.io.File;

/**
 * 下载服务线程，用于检测下载状态，重试下载
 *
 */
public class DownloadService implements Runnable {
    private static final String TAG = LogUtil.generateTag ("DownloadService");
    /**
     * Receives message 0 when retries run out, and is handed to each DownloadThread this service
     * starts.
     */
    private Handler mHandler;
    private Context mContext;

    public DownloadService (Context context, Handler handler) {
        mContext = context;
        mHandler = handler;
    }

    @Override
    public void run () {
        LogUtil.i (TAG, () -> "DownloadService, enter run");
        try {
            //检测网络是否可用，可用则下载
            Thread.sleep (200);
            // A cancel flag left true from an earlier cancel would make the new DownloadThread's
            // read loop exit before its first read, so it is cleared before any thread is started.
            DownloadThread.setCancelDownload (false);
            Thread.sleep (2200);
            // -1 matches none of the handled states, so the first pass falls through to the
            // network check and starts a download.
            BandVersionDownloadUtil.setCurrentDownloadingState (-1);
            //开始下载
            initPath ();
            while (true) {
                int downloadState = BandVersionDownloadUtil.getCurrentDownloadingState ();
                if (downloadState == 1) {
                    LogUtil.i (TAG, () -> "downloadState is DOWNLOADING_STATE_END");
                    return;
                } else if (downloadState == 0) {
                    LogUtil.i (TAG, () -> "downloadState is DOWNLOADING_STATE_START");
                    Thread.sleep (2000);
                    continue;
                } else if (downloadState == 3
                    && disableRetry ()) {
                    // A false result means disableRetry waited 5 s and counted one retry, so the
                    // loop falls through and starts a new download; true ends the service.
                    return;
                }

                // Marking state 3 sends the next pass into disableRetry, so an offline network
                // costs one retry per 5 s wait; with no chunk read in between, three such passes
                // bring the count to 3 and the download is dropped.
                if (!ConnectivityUtil.isNetworkConnected (mContext)) {//网络异常
                    //标记为失败状态，等待重试
                    BandVersionDownloadUtil.setCurrentDownloadingState (3);
                    continue;
                }

                //网络畅通，则启动下载线程。若起来发现有下载线程在运行，则等待下载线程执行失败时，再重新下载，此时downloadThreadRunning为false
                Thread.sleep (500);

                //先加类锁，再检测线程运行状态，防止多线程并发同时进入判断操作
                synchronized (DownloadService.class) {
                    if (BandVersionDownloadUtil.isDownloadThreadRunning ()) {
                        LogUtil.i (TAG, () -> "downloadThread running, do not start new download");
                        continue;
                    }

                    if (mContext != null && mHandler != null) {
                        LogUtil.i (TAG, () -> "start downloadThread");
                        // State 0 is set before the thread is queued, so the following passes wait
                        // in the 2 s poll instead of starting a second thread.
                        BandVersionDownloadUtil
                                .setCurrentDownloadingState (0);
                        DownloadThread thread = new DownloadThread (mContext, mHandler);
                        // The running flag is set here inside the lock, not by the thread, so a
                        // later check sees it even before the pool has run the task.
                        BandVersionDownloadUtil.setDownloadThreadRunningFlag (true);
                        VrThreadPoolManager.getInstance ().addNewThread (thread);
                    }
                }
            }
        } catch (InterruptedException e) {
            // An interrupt during any sleep ends the service and leaves the shared state as it
            // was.
            LogUtil.w (TAG, () -> "catch exception, message = " + e.getMessage ());
        }
    }

    /**
     * Returns true if interrupted during the wait, leaving the state untouched, or once three
     * retries are used up. In the latter case it ends the state at 1 and sends
     * message 0 so the handler learns the download was dropped. DownloadThread resets the count to
     * 0 on every chunk it reads, so a failure after progress gets three fresh retries.
     */
    private boolean disableRetry () {
        int retryNum = BandVersionDownloadUtil.getRetryNum ();
        if (retryNum < 3) {
            //重试次数小于3，则以5s为间隔进行重试
            try {
                Thread.sleep (5000);
                BandVersionDownloadUtil.setRetryNum (++retryNum);
            } catch (InterruptedException e) {
                LogUtil.w (TAG, () -> "catch InterruptedException, message = " + e.getMessage ());
                Thread.currentThread ().interrupt ();
                return true;
            }
            return false;
        } else {
            //重试次数达到3次，则撤销下载
            LogUtil.i (TAG, () -> "retry exceeds max times");
            BandVersionDownloadUtil.setCurrentDownloadingState (1);
            mHandler.sendMessage (mHandler.obtainMessage (0));
            return true;
        }
    }

    /**
     * 初始化路径，删除已存在的文件。
     */
    private void initPath () {
        BandInfo bandInfo = BandVersionDownloadUtil.getBandInfo ();
        if (bandInfo == null) {
            LogUtil.w (TAG, () -> "initPath, bandInfo is null");
            return;
        }

        // The stored path joins the app's private files directory with the source path, the same
        // location DownloadThread computes and appends to.
        String bandName = bandInfo.getSourcePath ();

        //手环固件包File路径
        bandInfo.setStoragePath (mContext.getFilesDir () + File.separator + bandName);

        //删除指定文件
        BandVersionDownloadUtil.deleteFile (bandInfo.getStoragePath ());
        //重置重试次数
        BandVersionDownloadUtil.setRetryNum (0);
    }
}
