/*
 * Contract for a firmware download worker that reports through a caller's Handler and can be
 * stopped and checked for activity.
 */
package ota.handler;

import android.content.Context;
import android.os.Handler;

import ota.version.info.ServerVersionInfo;

public abstract class DownloadHandler extends HandlerMessenger {
    public abstract void start(Context context, Handler callbackHandler, ServerVersionInfo versionInfo);

    public abstract void stop();

    public abstract boolean isRunning();
}
