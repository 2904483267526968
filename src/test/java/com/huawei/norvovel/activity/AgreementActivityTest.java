/*
 * Checks AgreementActivity's text and its stop-service action. The numbered sections appear as
 * TextViews in one container. The stop-service row is hidden without a stored agreement and shown
 * with one, and confirming its dialog clears the agreement and closes the page.
 */
package com.huawei.norvovel.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.util.AgreementUtils;
import app.util.SharedPreferenceUtil;

import com.huawei.norvovel.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AgreementActivityTest {
    @Test
    public void showsSectionsNumberedInOrderWithDate() {
        AgreementActivity activity = Robolectric.setupActivity(AgreementActivity.class);
        LinearLayout container = activity.findViewById(R.id.agreement_text_container);
        List<String> headings = new ArrayList<>();
        for (int i = 0; i < container.getChildCount(); i++) {
            // Every child of the container is cast to TextView, so any other kind of view there
            // fails the test.
            String text = ((TextView) container.getChildAt(i)).getText().toString();
            // Only lines that start with a number, a dot and a space count as headings, and the
            // number before the dot is kept.
            if (text.matches("\\d+\\. .*")) {
                headings.add(text.substring(0, text.indexOf('.')));
            }
        }
        List<String> expected = new ArrayList<>();
        for (int i = 1; i <= 16; i++) {
            expected.add(Integer.toString(i));
        }
        // The headings must run from 1 to 16 with none missing, repeated or out of order.
        assertEquals(expected, headings);
        assertEquals("Updated: 2021-03-05",
                ((TextView) activity.findViewById(R.id.update_date)).getText().toString());
        // Nothing was stored as agreed in this test, so the stop-service row is hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.stop_service_layout).getVisibility());
    }

    @Test
    public void stopServiceClearsTheAgreementAndLeaves() {
        Application app = RuntimeEnvironment.getApplication();
        // Storing the agree flag first is what makes the stop-service row visible.
        SharedPreferenceUtil.setSharedPreference(app, "10000", "vr_handle_user_agree", "agree");
        AgreementActivity activity = Robolectric.setupActivity(AgreementActivity.class);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.stop_service_layout).getVisibility());

        activity.findViewById(R.id.stop_service).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The latest dialog is the one the stop click opened; its positive button confirms, and
        // idling the looper runs what the confirm posts.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(AgreementUtils.isUserAgreed(app));
        assertTrue(activity.isFinishing());
    }
}
