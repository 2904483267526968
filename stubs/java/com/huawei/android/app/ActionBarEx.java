// Stand-in for the phone maker's framework extras (com.huawei.android.app.ActionBarEx): styling
// of the platform android.app.ActionBar.
package com.huawei.android.app;

import android.app.ActionBar;
import android.graphics.drawable.Drawable;

/**
 * Extra ActionBar settings.
 */
public class ActionBarEx {
    private ActionBarEx() {
    }

    /**
     * Sets the background of the app bar.
     *
     * @param actionBar the action bar
     * @param background the drawable to show behind it
     */
    public static void setAppbarBackground(ActionBar actionBar, Drawable background) {
        if (actionBar == null) {
            return;
        }
        actionBar.setBackgroundDrawable(background);
    }
}
