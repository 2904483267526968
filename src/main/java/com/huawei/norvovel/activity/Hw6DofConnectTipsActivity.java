/*
 * Shows a tips page with an image area sized to half the screen and a next control. Tapping next
 * starts a fixed activity in another package and then closes this page. attachBaseContext attaches
 * a dark-theme context on Android 10 and above. onCreate then hides the action bar, inflates the
 * layout and calls initViews, which must run after setContentView so the view lookups succeed.
 */
package com.huawei.norvovel.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.Nullable;

import app.util.LogUtil;
import app.util.StringUtils;

import com.huawei.norvovel.R;

import java.util.Objects;

public class Hw6DofConnectTipsActivity extends Activity {
    public static final String TAG = LogUtil.buildTag("Vr6DofConnectTipsActivity");
    public FrameLayout imageLayout;

    public View nextLayout;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtil.info(TAG, () -> "onCreate");

        ActionBar actionBar = getActionBar();
        // requireNonNull throws a NullPointerException if the theme provides no action bar,
        // instead of silently skipping the hide.
        Objects.requireNonNull(actionBar).hide();
        setContentView(R.layout.layout_vr6dof_connect_tips);
        initViews();
    }

    @Override
    public void attachBaseContext(Context newBase) {
        if (newBase == null) {
            LogUtil.warn(TAG, () -> "attachBaseContext, newBase is null");
            return;
        }
        if (!StringUtils.isAndroid10OrAbove()) {
            super.attachBaseContext(newBase);
            return;
        }

        Context darkContext = StringUtils.createDarkThemeContext(newBase);
        if (darkContext == null) {
            LogUtil.warn(TAG, () -> "attachBaseContext, darkContext is null");
            return;
        }

        super.attachBaseContext(darkContext);
    }

    public final void initViews() {
        imageLayout = (FrameLayout) findViewById(R.id.img_layout);
        // StringUtils.setViewHalfOfScreen sizes the image area relative to the screen.
        StringUtils.setViewHalfOfScreen(this, imageLayout);
        nextLayout = findViewById(R.id.next_layout);
        nextLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                // The target is given by explicit package and class names, so only that component
                // is started.
                ComponentName componentName = new ComponentName("com.huawei.vrservice",
                    "com.huawei.vrinstaller.activity.GlassesDegreeAdjustmentActivity");
                intent.setComponent(componentName);
                StringUtils.startActivitySafely(Hw6DofConnectTipsActivity.this, intent, true);
                // This page is closed through StringUtils.finishActivity right after the start
                // request is made.
                StringUtils.finishActivity(Hw6DofConnectTipsActivity.this);
            }
        });
    }
}
