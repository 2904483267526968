/*
 * Checks which legal-information page ServiceItemActivity loads into its WebView. In the default
 * locale's language it loads the normal theme; with French and night mode it loads the dark
 * theme's English page. The default locale is JVM-wide, so it is saved when the test object is
 * made and put back after each test.
 */
package com.huawei.norvovel.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.UiModeManager;
import android.os.Looper;
import android.webkit.WebView;

import com.huawei.norvovel.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.InputStream;
import java.time.Duration;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class ServiceItemActivityTest {
    private final Locale savedLocale = Locale.getDefault();

    @After
    public void restoreLocale() {
        Locale.setDefault(savedLocale);
    }

    @Test
    public void loadsThePageOfTheCurrentLanguage() throws IOException {
        Locale.setDefault(Locale.SIMPLIFIED_CHINESE);
        assertEquals("file:///android_asset/legalInformation/normalTheme/zh-CN.html", loadedPage());
    }

    @Test
    public void darkModeAndOtherLanguagesGetTheEnglishDarkPage() throws IOException {
        Locale.setDefault(Locale.FRANCE);
        RuntimeEnvironment.getApplication().getSystemService(UiModeManager.class)
                .setNightMode(UiModeManager.MODE_NIGHT_YES);
        assertEquals("file:///android_asset/legalInformation/darkTheme/en-US.html", loadedPage());
    }

    /** Starts the page, waits for its delayed load and checks the loaded asset is shipped. */
    private static String loadedPage() throws IOException {
        Activity activity = Robolectric.setupActivity(ServiceItemActivity.class);
        // The page loads after a delay, so 100 ms of looper time pass before the WebView's last
        // URL is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        WebView webView = activity.findViewById(R.id.hw_health_user_agreement_webview);
        String url = shadowOf(webView).getLastLoadedUrl();
        // Stripping the asset URL prefix gives the asset path, and a first byte of '<' shows the
        // file is shipped and starts like HTML.
        try (InputStream page = activity.getAssets().open(url.substring("file:///android_asset/".length()))) {
            assertEquals('<', page.read());
        }
        return url;
    }
}
