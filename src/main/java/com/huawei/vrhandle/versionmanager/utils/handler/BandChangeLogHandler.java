/*
 * Turns pull-changelog result messages into calls on two abstract callbacks that a subclass
 * supplies: a message with what 1 and a List payload goes to pullChangeLogSuccess, and what 0 goes
 * to pullChangeLogFailed.
 */
package com.huawei.vrhandle.versionmanager.utils.handler;

import android.os.Handler;
import android.os.Message;

import com.huawei.norvovel.commonutil.LogUtil;
import com.huawei.vrhandle.versionmanager.versioninfo.BandUpgradeDetailItem;

import java.util.List;

/**
 * 拉取升级日志的处理函数
 */
public abstract class BandChangeLogHandler extends Handler {
    private static final String TAG = LogUtil.generateTag("BandChangeLogHandler");

    @Override
    public void handleMessage(Message msg) {
        int what = msg.what;
        switch (what) {
            case 1:
                // A what 1 message whose obj is null or not a List is dropped with no callback.
                // The cast is unchecked, so list elements are not verified as
                // BandUpgradeDetailItem.
                if (msg.obj instanceof List<?>) {
                    pullChangeLogSuccess((List<BandUpgradeDetailItem>) msg.obj);
                }
                break;
            case 0:
                pullChangeLogFailed();
                break;
            default : LogUtil.w(TAG, () -> "handleMessage, switch default");
                break;
        }
    }

    /**
     * 拉取changelog成功
     *
     * @param changeLogItems 升级信息
     */
    public abstract void pullChangeLogSuccess(List<BandUpgradeDetailItem> changeLogItems);

    /**
     * 拉取changelog失败
     */
    public abstract void pullChangeLogFailed();
}
