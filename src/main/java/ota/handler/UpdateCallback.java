package ota.handler;

import ota.version.info.ServerVersionInfo;

/**
 * Callbacks for firmware info, progress, a cancel and error codes.
 */
public interface UpdateCallback {
    void onFirmware(ServerVersionInfo versionInfo);

    void onProgress(int progress);

    void onCancelled();

    void onError(int errorCode);
}
