/*
 * Contract for a version check worker that can run with or without a callback Handler. It reports
 * readiness for a Context and can be stopped and checked for activity.
 */
package ota.handler;

import android.content.Context;
import android.os.Handler;

public abstract class VersionCheckHandler extends HandlerMessenger {
    public abstract boolean isReady(Context context);

    public abstract void check(Context context);

    public abstract void checkWithHandler(Context context, Handler callbackHandler);

    public abstract void stop();

    public abstract boolean isRunning();
}
