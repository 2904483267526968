/*
 * Dispatches download messages to subclass callbacks: what 1 reports a finished download and what
 * 2 reports a progress update, each only when obj is a BandDownloadInfo.
 */
package com.huawei.vrhandle.versionmanager.utils.handler;

import android.os.Handler;
import android.os.Message;

import com.huawei.norvovel.versionmanager.versioninfo.BandDownloadInfo;

/**
 * 定义处理下载的handler
 */
public abstract class BandDownloadHandler extends Handler {
    @Override
    public void handleMessage(Message msg) {
        int msgWhat = msg.what;
        switch (msgWhat) {
            case 1 :
                // A what 1 or 2 message with a null or non-BandDownloadInfo obj is dropped without
                // calling any callback, including the failure one.
                if (msg.obj instanceof BandDownloadInfo) {
                    doDownloadSuccess((BandDownloadInfo) msg.obj);
                }
                break;
            case 2 :
                if (msg.obj instanceof BandDownloadInfo) {
                    doInDownloadProgress((BandDownloadInfo) msg.obj);
                }
                break;
            // Any other what value, including 0, counts as a failure and is passed on unchanged as
            // the error code; for example, what 5 calls doDownloadFailed(5).
            default :
                doDownloadFailed(msgWhat);
                break;
        }
    }

    /**
     * 下载成功的回调方法
     *
     * @param bandDownloadInfo 下载信息
     */
    public abstract void doDownloadSuccess(BandDownloadInfo bandDownloadInfo);

    /**
     * 下载中断的方法
     *
     * @param errorCode 错误码
     */
    public abstract void doDownloadFailed(int errorCode);

    /**
     * 下载过程中的方法
     *
     * @param progInfo 进度信息
     */
    public abstract void doInDownloadProgress(BandDownloadInfo progInfo);
}
