/*
 * Maps check-new-version messages onto success or failure callbacks that a subclass implements.
 * For a what 2 message, the decision comes from the status read through
 * BandVersionDownloadUtil.getBandInfo(), not from the payload. Only status 0 hands the message's
 * BandInfo to handleCheckSuccess, while what 0 and every other status become handleCheckFailed
 * codes.
 */
package com.huawei.vrhandle.versionmanager.utils.handler;

import android.os.Handler;
import android.os.Message;

import com.huawei.norvovel.commonutil.LogUtil;
import com.huawei.vrhandle.versionmanager.utils.BandVersionDownloadUtil;
import com.huawei.norvovel.versionmanager.versioninfo.BandInfo;

/**
 * 检查版本号更新处理
 */
public abstract class BandCheckNewVersionHandler extends Handler {
    private static final String TAG = LogUtil.generateTag("BandCheckNewVersionHandler");

    @Override
    public void handleMessage(Message msg) {
        int msgWhat = msg.what;
        LogUtil.i(TAG, () -> "enter handleMessage, messageWhat = " + msgWhat);
        switch (msgWhat) {
            case 2:
                checkBandStatusSuccess(msg.obj);
                break;
            case 0:
                // Failure code 1 comes only from a what 0 message, because the status mapping
                // below yields only 0, 2 or 3.
                handleCheckFailed(1);
                break;
            default:
                LogUtil.w(TAG, () -> "handleMessage, switch default");
                break;
        }
    }

    private void checkBandStatusSuccess(Object msgObj) {
        BandInfo bandInfo = BandVersionDownloadUtil.getBandInfo();
        // With no stored band info, neither callback runs, so the subclass gets no answer for this
        // check.
        if (bandInfo == null) {
            LogUtil.w(TAG, () -> "checkBandStatusSuccess, bandInfo is null");
            return;
        }
        int status = bandInfo.getStatus();
        LogUtil.i(TAG, () -> "checkBandStatusSuccess, status = " + status);
        // For example, status 0 with a BandInfo obj calls handleCheckSuccess, but status 0 with
        // any other obj calls nothing. Status -1 gives failure code 2, status 1 gives code 0, and
        // any other status gives code 3.
        switch (status) {
            case 0 :
                if (msgObj instanceof BandInfo) {
                    handleCheckSuccess((BandInfo) msgObj);
                }
                break;
            case -1 :
                handleCheckFailed(2);
                break;
            case 1 :
                handleCheckFailed(0);
                break;
            default:
                handleCheckFailed(3);
                break;
        }
    }

    /**
     * 检查成功回调
     *
     * @param bandInfo 版本信息
     */
    public abstract void handleCheckSuccess(BandInfo bandInfo);

    /**
     * 检查失败回调
     *
     * @param failedCode 失败原因
     */
    public abstract void handleCheckFailed(int failedCode);
}
