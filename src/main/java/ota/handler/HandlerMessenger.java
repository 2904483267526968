/*
 * Base for handlers that post Message objects to a callback Handler. Each send is skipped when the
 * handler is null, and sendObject also skips a null payload, so receivers never get a null obj
 * from it.
 */
package ota.handler;

import android.os.Handler;

public abstract class HandlerMessenger {
    public void sendEmpty(Handler handler, int what) {
        if (handler != null) {
            handler.sendMessage(handler.obtainMessage(what));
        }
    }

    public void sendIntArgs(Handler handler, int what, int value1, int value2) {
        if (handler != null) {
            handler.sendMessage(handler.obtainMessage(what, value1, value2));
        }
    }

    public void sendObject(Handler handler, int what, Object payload) {
        if (handler != null && payload != null) {
            handler.sendMessage(handler.obtainMessage(what, payload));
        }
    }
}
