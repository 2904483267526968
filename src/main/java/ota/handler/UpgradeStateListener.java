/*
 * Receives each outcome of a version check and the data fetched for it. The check, the change log
 * and the file list each have their own failure callback.
 */
package ota.handler;

import ota.version.info.OtaFileInfo;
import ota.version.info.ServerVersionInfo;

public interface UpgradeStateListener {
    void onCheckFailed();
    void onUpdateAvailable(ServerVersionInfo versionInfo);
    void onFirmwareInfo(OtaFileInfo firmwareInfo);
    void onChangeLog(String changeLog);
    void onChangeLogFailed();
    void onAlreadyLatest();
    void onServerResponse(ServerVersionInfo versionInfo);
    void onFileListFailed();
}
