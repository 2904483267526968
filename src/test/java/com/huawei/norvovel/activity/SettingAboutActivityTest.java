/*
 * Drives the about screen under Robolectric: it gives the package a version name, starts the
 * activity, and checks the version and rights lines. It then taps each link span and reads which
 * activity was started. The helper open finds the single clickable span covering a word and
 * returns the started component's class name, so each link check depends on its title word
 * appearing in that view's text.
 */
package com.huawei.norvovel.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.TextView;

import com.huawei.norvovel.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class SettingAboutActivityTest {
    @Test
    public void showsVersionAndLinksOpenTheLegalPages() {
        Application app = RuntimeEnvironment.getApplication();
        // Set on Robolectric's package info before setupActivity creates the page, so the version
        // line can show it; the check below expects "Version 2.1.0".
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "2.1.0";
        // Captured before the activity starts, so the check below can show that the page left the
        // application's own configuration unchanged.
        int uiMode = app.getResources().getConfiguration().uiMode;
        SettingAboutActivity activity = Robolectric.setupActivity(SettingAboutActivity.class);
        // the page's dark theme is its own; the app keeps its configuration
        assertEquals(uiMode, app.getResources().getConfiguration().uiMode);

        assertEquals("Version 2.1.0", ((TextView) activity.findViewById(R.id.about_version)).getText().toString());
        String rights = ((TextView) activity.findViewById(R.id.about_rights)).getText().toString();
        // The expected text is rebuilt from the same string resource with 2017 and the current
        // calendar year, so the test holds in any year.
        assertEquals(activity.getString(R.string.norvovel_about_rights, 2017, Calendar.getInstance().get(Calendar.YEAR)),
                rights);

        // Both legal links share one view and are told apart by their title words;
        // getNextStartedActivity takes intents from a queue, so each call reads the intent
        // produced by its own tap.
        assertEquals(AgreementActivity.class.getName(), open(activity, R.id.about_agreement_textview,
                activity.getString(R.string.norvovel_user_agreement_title)));
        assertEquals(PrivacyActivity.class.getName(), open(activity, R.id.about_agreement_textview,
                activity.getString(R.string.norvovel_user_privacy)));
        assertEquals(OpenSourceLicenseActivity.class.getName(), open(activity, R.id.about_open_source,
                activity.getString(R.string.open_source_license)));
    }

    /** Taps the link over {@code word} and returns the class of the activity it started. */
    private static String open(SettingAboutActivity activity, int viewId, String word) {
        TextView view = activity.findViewById(viewId);
        Spanned text = (Spanned) view.getText();
        int at = text.toString().indexOf(word);
        ClickableSpan[] spans = text.getSpans(at, at + word.length(), ClickableSpan.class);
        // Exactly one span must cover the word: zero means the word is not a link, and two would
        // make the tap ambiguous.
        assertEquals(1, spans.length);
        // Calls the span's click action directly, without layout or touch events.
        spans[0].onClick(view);
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }
}
