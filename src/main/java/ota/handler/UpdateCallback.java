package ota.handler;

import ota.version.info.ServerVersionInfo;

/**
 * Callbacks for firmware info, progress, completion and error codes.
 */
public interface UpdateCallback {
    void onFirmware(ServerVersionInfo versionInfo);

    void onProgress(int progress);

    void onFinish();

    void onError(int errorCode);
}
