/*
 * Contract for an upgrade worker that is started with version info and reports through the given
 * Handler.
 */
package ota.handler;

import android.content.Context;
import android.os.Handler;

import ota.version.info.ServerVersionInfo;

public abstract class UpgradeHandler extends HandlerMessenger {
    public abstract void start(Context context, Handler callbackHandler, ServerVersionInfo versionInfo);
}
