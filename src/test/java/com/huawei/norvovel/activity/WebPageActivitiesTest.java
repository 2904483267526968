/*
 * Checks that the two web-page activities load their fixed asset URL into the WebView and that the
 * bundled page contains an expected word. assertPage reads the last loaded URL from Robolectric's
 * WebView shadow, strips the asset prefix to get the asset path, and decodes the file as UTF-8.
 */
package com.huawei.norvovel.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;

import com.huawei.norvovel.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class WebPageActivitiesTest {
    @Test
    public void privacyPageShowsTheShippedStatement() throws IOException {
        assertPage(Robolectric.setupActivity(PrivacyActivity.class), PrivacyActivity.PRIVACY_URL, "Privacy Statement");
    }

    @Test
    public void openSourcePageNamesTheLibraries() throws IOException {
        assertPage(Robolectric.setupActivity(OpenSourceLicenseActivity.class), OpenSourceLicenseActivity.LICENSE_URL,
                "Gson");
    }

    private static void assertPage(Activity activity, String url, String word) throws IOException {
        WebView webView = activity.findViewById(R.id.vr_webview);
        assertEquals(url, shadowOf(webView).getLastLoadedUrl());
        try (InputStream page = activity.getAssets().open(url.substring("file:///android_asset/".length()))) {
            assertTrue(new String(page.readAllBytes(), StandardCharsets.UTF_8).contains(word));
        }
    }
}
