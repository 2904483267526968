/*
 * Shows the service-terms page. onCreate sets the layout, gives the action bar an up button, and
 * sets up a WebView with zoom on and JavaScript, geolocation, file and content access off. The
 * page is not loaded there: initView posts a runnable that runs 100 ms later, picks a bundled HTML
 * asset by theme and system language, and loads it. Tapping the up button finishes the activity.
 */
package com.huawei.norvovel.activity;

import android.app.ActionBar;
import android.os.Bundle;
import android.os.Handler;
import androidx.fragment.app.FragmentActivity;
import android.view.MenuItem;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.huawei.norvovel.R;
import com.huawei.norvovel.commonutil.CommonUtil;
import com.huawei.norvovel.commonutil.LogUtil;

import java.util.Locale;

/**
 * 服务条款 Activity
 *
 */
public class ServiceItemActivity extends FragmentActivity {
    private static final String TAG = LogUtil.generateTag("ServiceItemActivity");

    private WebView mUserAgreement;

    /**
     * Bound to the looper of the thread that constructs the activity; initView posts the page
     * loader on it.
     */
    private Handler mHandler = new Handler();

    private Runnable mRunnableForLoading = new Runnable() {
        @Override
        public void run() {
            String language = Locale.getDefault().getLanguage();
            String themeDir;
            if (CommonUtil.isDarkThemeMode(getApplicationContext())) {
                themeDir = "darkTheme/";
            } else {
                themeDir = "normalTheme/";
            }
            final String filePath;
            // Only the language code is compared: "zh" selects zh-CN.html, "ug" selects ug.html,
            // and every other language falls back to en-US.html. For example, French in dark mode
            // loads the asset legalInformation/darkTheme/en-US.html.
            if ("zh".equals(language)) {
                filePath = "file:///android_asset/legalInformation/" + themeDir + "zh-CN.html";
            } else if ("ug".equals(language)) {
                filePath = "file:///android_asset/legalInformation/" + themeDir + "ug.html";
            } else {
                filePath = "file:///android_asset/legalInformation/" + themeDir + "en-US.html";
            }
            LogUtil.i(TAG, () -> "Local language = " + language + ", service term filePath = " + filePath);
            // Skips loading if the WebView lookup in initView found nothing.
            if (mUserAgreement != null) {
                mUserAgreement.loadUrl(filePath);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.layout_service_term);
        initActionBar();
        initView();
    }

    private void initActionBar() {
        ActionBar actionBar = getActionBar();
        if (actionBar == null) {
            LogUtil.w(TAG, () -> "initActionBar, actionBar is null");
            return;
        }

        actionBar.setTitle(R.string.user_agreement_service_terms);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // A null item is reported as handled without calling super. The home item finishes the
        // activity and still passes through to super, whose return value is returned.
        if (item != null) {
            if (item.getItemId() == android.R.id.home) {
                LogUtil.i(TAG, () -> "user click back button to exit ServiceItemActivity");
                finish();
            }
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    private void initView() {
        mUserAgreement = (WebView) findViewById(R.id.hw_health_user_agreement_webview);
        if (mUserAgreement != null) {
            // Color value 0 is fully transparent, so the window background shows behind the page.
            mUserAgreement.setBackgroundColor(0);
            WebSettings webSettings = mUserAgreement.getSettings();
            if (webSettings != null) {
                webSettings.setSupportZoom(true);
                webSettings.setGeolocationEnabled(false);
                webSettings.setJavaScriptEnabled(false);
                webSettings.setAllowFileAccess(false);
                webSettings.setAllowContentAccess(false);
                webSettings.setAllowUniversalAccessFromFileURLs(false);
                webSettings.setAllowFileAccessFromFileURLs(false);
                webSettings.setTextSize(WebSettings.TextSize.SMALLER);
            }
            // Loading happens 100 ms later through mRunnableForLoading rather than here; nothing
            // is posted if the WebView was not found.
            mHandler.postDelayed(mRunnableForLoading, 100L);
        }
    }
}
