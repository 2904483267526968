package com.huawei.norvovel.activity;

import android.os.Bundle;

import androidx.annotation.Nullable;

import app.util.LogUtil;

import com.huawei.norvovel.R;

/**
 * Shows the open-source libraries the app uses and their licences, from a page shipped in the
 * app's assets. Started from the about page.
 */
public class OpenSourceLicenseActivity extends VrWebViewActivity {
    /**
     * Tag passed to every LogUtil call in this activity.
     */
    public static final String TAG = LogUtil.buildTag("OpenSourceLicenseActivity");

    /**
     * Address of the open-source licence page in the assets.
     */
    public static final String LICENSE_URL = "file:///android_asset/openSourceLicense/open_source_license.html";

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtil.info(TAG, () -> "onCreate");
        showPage(R.string.open_source_license, LICENSE_URL);
    }
}
