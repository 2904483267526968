package com.huawei.norvovel.activity;

import android.os.Bundle;

import androidx.annotation.Nullable;

import app.util.LogUtil;

import com.huawei.norvovel.R;

/**
 * Shows the privacy statement shipped in the app's assets. Started from the about page.
 */
public class PrivacyActivity extends VrWebViewActivity {
    /**
     * Tag passed to every LogUtil call in this activity.
     */
    public static final String TAG = LogUtil.buildTag("PrivacyActivity");

    /**
     * Address of the privacy statement page in the assets.
     */
    public static final String PRIVACY_URL = "file:///android_asset/privacy/privacy_statement.html";

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtil.info(TAG, () -> "onCreate");
        showPage(R.string.norvovel_user_privacy, PRIVACY_URL);
    }
}
