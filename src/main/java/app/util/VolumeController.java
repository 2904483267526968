package app.util;

import android.content.Context;
import android.media.AudioManager;
import android.view.KeyEvent;

/**
 * Turns the controller's volume keys into a change of the phone's media volume, as the phone's own
 * volume keys would.
 */
public class VolumeController {
    public static final String TAG = LogUtil.buildTag("VolumeController");

    private VolumeController() {
    }

    /**
     * Raises or lowers the media volume by one step for a volume key and shows the system volume
     * panel. Other key codes, or a missing context, change nothing.
     *
     * @param context any context of the app
     * @param keyCode {@link KeyEvent#KEYCODE_VOLUME_UP} or {@link KeyEvent#KEYCODE_VOLUME_DOWN}
     */
    public static void sendKeyEvent(Context context, int keyCode) {
        int direction;
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            direction = AudioManager.ADJUST_RAISE;
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            direction = AudioManager.ADJUST_LOWER;
        } else {
            LogUtil.warn(TAG, () -> "sendKeyEvent, not a volume key: " + keyCode);
            return;
        }
        if (context == null) {
            LogUtil.warn(TAG, () -> "sendKeyEvent, context is null");
            return;
        }
        Object service = context.getSystemService(Context.AUDIO_SERVICE);
        if (!(service instanceof AudioManager)) {
            LogUtil.warn(TAG, () -> "sendKeyEvent, no audio service");
            return;
        }
        ((AudioManager) service).adjustStreamVolume(AudioManager.STREAM_MUSIC, direction, AudioManager.FLAG_SHOW_UI);
        LogUtil.info(TAG, () -> "sendKeyEvent, keyCode = " + keyCode);
    }
}
