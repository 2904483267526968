/*
 * Maps a type name to one of three shared managers, one each for version check, upgrade and
 * download. Each method returns the manager's getInstance result only for its exact,
 * case-sensitive name. It returns null for any other string, including null, so callers must check
 * the result.
 */
package ota.handler;

import app.valrovia.ota.FirmwareDownloadManager;
import app.valrovia.ota.FirmwareUpgradeManager;
import app.valrovia.ota.VersionCheckManager;

public class HandlerFactory {
    private static final String VR_HANDLER_DOWNLOAD = "ValroViaDownloadManager";
    private static final String VR_HANDLER_UPGRADE = "ValroViaUpgradeManager";
    private static final String VR_HANDLER_VERSION_CHECK = "ValroViaVersionCheckManager";

    public static VersionCheckHandler createVersionCheckHandler(String type) {
        if (VR_HANDLER_VERSION_CHECK.equals(type)) {
            return VersionCheckManager.getInstance();
        }
        return null;
    }

    public static UpgradeHandler createUpgradeHandler(String type) {
        if (VR_HANDLER_UPGRADE.equals(type)) {
            return FirmwareUpgradeManager.getInstance();
        }
        return null;
    }

    public static DownloadHandler createDownloadHandler(String type) {
        if (VR_HANDLER_DOWNLOAD.equals(type)) {
            return FirmwareDownloadManager.getInstance();
        }
        return null;
    }
}
