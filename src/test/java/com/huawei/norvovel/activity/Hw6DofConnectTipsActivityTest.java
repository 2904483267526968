/*
 * Checks that the next button of Hw6DofConnectTipsActivity starts the glasses degree adjustment
 * activity of another package by its explicit component and then finishes the tips page.
 */
package com.huawei.norvovel.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;

import com.huawei.norvovel.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Hw6DofConnectTipsActivityTest {
    @Test
    public void nextOpensTheGlassesAdjustmentAndCloses() {
        Hw6DofConnectTipsActivity activity = Robolectric.setupActivity(Hw6DofConnectTipsActivity.class);
        // Robolectric records the started intent instead of opening it, so the test can read it
        // back.
        activity.findViewById(R.id.next_layout).performClick();

        assertEquals(new ComponentName("com.huawei.vrservice",
                        "com.huawei.vrinstaller.activity.GlassesDegreeAdjustmentActivity"),
                shadowOf(activity).getNextStartedActivity().getComponent());
        assertTrue(activity.isFinishing());
    }
}
