/*
 * Runs one OTA update check, for example on a worker thread, and reports each outcome through the
 * UpgradeStateListener. run calls checkForUpdate, which returns version info only when the status
 * is "0". That info then goes to processVersionInfo, which fetches the firmware file list and, if
 * that succeeds, the change log. The context, device info and callback fields are set by the
 * constructor and read by each of these steps.
 */
package ota;

import android.content.Context;

import ota.handler.UpgradeStateListener;
import ota.version.info.OtaFileInfo;
import ota.version.info.RequestVersionInfo;
import ota.version.info.ServerVersionInfo;

import java.util.Optional;

/**
 * 检查服务器上的升级版本并通知监听者
 */
public class OtaVersionChecker implements Runnable {
    public UpgradeStateListener callback;
    public Context context;
    public RequestVersionInfo deviceInfo;

    /**
     * 构造方法
     *
     * @param context    上下文
     * @param deviceInfo 设备信息
     * @param callback   UpgradeStateListener
     */
    public OtaVersionChecker(
            Context context, RequestVersionInfo deviceInfo, UpgradeStateListener callback) {
        this.context = context;
        this.deviceInfo = deviceInfo;
        this.callback = callback;
    }

    /**
     * 升级包检测
     *
     * @return ServerVersionInfo 返回服务器的版本信息
     */
    public final Optional<ServerVersionInfo> checkForUpdate() {
        // Callback order depends on the outcome. No response or an unknown status fires
        // onCheckFailed only. Status "1" fires onServerResponse then onAlreadyLatest. Status "0"
        // fires onServerResponse then onUpdateAvailable.
        Optional<ServerVersionInfo> versionInfo =
                OtaVersionCheckUtil.requestVersionInfo(context, deviceInfo);
        if (!versionInfo.isPresent()) {
            callback.onCheckFailed();
            return Optional.empty();
        }

        ServerVersionInfo serverVersionInfo = versionInfo.get();
        if (OtaVersionCheckUtil.isStatusUnknown(serverVersionInfo)) {
            callback.onCheckFailed();
            return Optional.empty();
        }

        if (OtaVersionCheckUtil.isStatusOne(serverVersionInfo)) {
            callback.onServerResponse(serverVersionInfo);
            callback.onAlreadyLatest();
            return Optional.empty();
        }

        callback.onServerResponse(serverVersionInfo);
        callback.onUpdateAvailable(serverVersionInfo);
        return Optional.of(serverVersionInfo);
    }

    /**
     * 处理服务器返回的版本信息
     *
     * @param serverVersionInfo ServerVersionInfo
     */
    public final void processVersionInfo(ServerVersionInfo serverVersionInfo) {
        Optional<OtaFileInfo> fileInfo =
                new OtaRequestFileListHelper().requestFirmwareFileInfo(serverVersionInfo);
        // Without file info, onFileListFailed fires and the change log is never fetched.
        if (!fileInfo.isPresent()) {
            callback.onFileListFailed();
            return;
        }

        callback.onFirmwareInfo(fileInfo.get());
        ChangeLogParser changeLogParser = new ChangeLogParser();
        String changeLog = changeLogParser.fetchFeatureText(context, serverVersionInfo);
        // Only the exact text "error" is treated as a failed fetch; any other string, including an
        // empty one, is passed to onChangeLog.
        if ("error".equals(changeLog)) {
            callback.onChangeLogFailed();
        } else {
            callback.onChangeLog(changeLog);
        }
    }

    /**
     * 线程启动函数
     */
    @Override
    public void run() {
        // Without a listener there is nowhere to report results, so no request is made.
        if (callback == null) {
            return;
        }

        // Only status "0" yields a present result, so the file list and change log are requested
        // only when an update is available.
        checkForUpdate().ifPresent(this::handleVersionInfo);
    }

    private void handleVersionInfo(ServerVersionInfo serverVersionInfo) {
        processVersionInfo(serverVersionInfo);
    }
}
