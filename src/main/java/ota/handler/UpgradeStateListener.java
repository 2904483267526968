package ota.handler;

import ota.version.info.OtaFileInfo;
import ota.version.info.ServerVersionInfo;

/**
 * Callbacks for each stage from version check through upgrade completion.
 */
public interface UpgradeStateListener {
    void onCheckStart();
    void onUpdateAvailable(ServerVersionInfo versionInfo);
    void onFirmwareInfo(OtaFileInfo firmwareInfo);
    void onVersionFound(String version);
    void onNoUpdate();
    void onDownloadStart();
    void onUpgradeReady(ServerVersionInfo versionInfo);
    void onUpgradeDone();
}
