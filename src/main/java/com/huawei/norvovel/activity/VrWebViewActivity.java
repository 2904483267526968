package com.huawei.norvovel.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.webkit.WebSettingsCompat;
import androidx.webkit.WebViewFeature;

import app.util.LogUtil;
import app.util.StringUtils;

import com.huawei.norvovel.R;

/**
 * open url webpage
 */
public class VrWebViewActivity extends Activity {

    public static final String LOG_TAG = LogUtil.buildTag("VrWebViewActivity");

    public WebView webView;

    /**
     * Shows a page under the given title, with an up arrow, in the activity's web view layout.
     *
     * @param titleId title of the page
     * @param url address of the page
     */
    public final void showPage(int titleId, String url) {
        setContentView(R.layout.layout_vr_webview);
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setTitle(titleId);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        loadWebView((WebView) findViewById(R.id.vr_webview), url);
    }

    /**
     * The view is stored even when url is empty, so releaseWebView can still destroy it. All
     * settings are applied before loadUrl so they govern the first page.
     */
    public void loadWebView(WebView webView, String url) {
        if (webView == null) {
            LogUtil.warnMessage(LOG_TAG, "loadWebView, webView is null");
            return;
        }
        this.webView = webView;
        if (TextUtils.isEmpty(url)) {
            LogUtil.warnMessage(LOG_TAG, "loadWebView, url is null");
            return;
        }
        WebSettings webSettings = this.webView.getSettings();
        if (webSettings == null) {
            LogUtil.warnMessage(LOG_TAG, "loadWebView, webSettings is null");
            return;
        }
        // Force dark is applied only when the installed WebView implementation supports the
        // feature.
        if (WebViewFeature.isFeatureSupported("FORCE_DARK")) {
            WebSettingsCompat.setForceDark(webSettings, WebSettingsCompat.FORCE_DARK_ON);
        }
        // Do not use wide view port
        webSettings.setUseWideViewPort(false);
        // Set javaScript cannot support
        webSettings.setJavaScriptEnabled(false);
        // The app cache is gone from the platform (API 33), so there is nothing to switch off.

        // Block network images, load other images automatically
        webSettings.setBlockNetworkImage(true);
        // With network images blocked, automatic loading applies only to images from non-network
        // sources.
        webSettings.setLoadsImagesAutomatically(true);

        // Set geo location cannot support
        webSettings.setGeolocationEnabled(false);

        // Set no need for initial focus
        webSettings.setNeedInitialFocus(false);
        // Set geo location cannot support
        webSettings.setGeolocationEnabled(false);

        // Set invalid content access
        webSettings.setAllowContentAccess(false);

        // Set DOM storage cannot support
        webSettings.setDomStorageEnabled(false);

        // Set do not save password
        webSettings.setSavePassword(false);

        // Set do not save form data
        webSettings.setSaveFormData(false);

        // Set invalid file access
        webSettings.setAllowFileAccess(false);
        webSettings.setAllowFileAccessFromFileURLs(false);

        // Set no debugger
        WebView.setWebContentsDebuggingEnabled(false);

        this.webView.loadUrl(url);
    }

    @Override
    public void attachBaseContext(Context newBase) {
        if (newBase == null) {
            LogUtil.warnMessage(LOG_TAG, "attachBaseContext, baseContext is null");
            return;
        }
        if (!StringUtils.isAndroid10OrAbove()) {
            super.attachBaseContext(newBase);
            return;
        }
        Context context = StringUtils.createDarkThemeContext(newBase);
        if (context == null) {
            LogUtil.warnMessage(LOG_TAG, "attachBaseContext, darkContext is null");
            return;
        }
        super.attachBaseContext(context);
    }

    public final void releaseWebView() {
        if (webView == null) {
            return;
        }
        // Loading an empty page stops the current content before the view is torn down.
        webView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
        webView.clearHistory();
        webView.removeAllViews();
        // The view is detached from its parent before destroy(), which should not be called while
        // it is still attached.
        ViewParent viewParent = webView.getParent();
        if (viewParent instanceof ViewGroup) {
            ((ViewGroup) viewParent).removeView(webView);
        }
        webView.destroy();
        // Clearing the field makes repeated calls no-ops.
        webView = null;
    }

    @Override
    public void onBackPressed() {
        /* if click the activity back button, here will exit activity */
        super.onBackPressed();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Runs after super.onDestroy, so the view is released whenever the activity is destroyed.
        releaseWebView();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item == null) {
            LogUtil.warnMessage(LOG_TAG, "onOptionsItemSelected, item is null");
            return false;
        }
        // home is the up arrow and is handled like the back key. The return value still comes from
        // super.
        if (item.getItemId() == android.R.id.home) {
            LogUtil.infoMessage(LOG_TAG, "user click back button to exit");
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

}
