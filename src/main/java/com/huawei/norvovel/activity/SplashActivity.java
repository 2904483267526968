/*
 * Entry screen that only hands off: onCreate sets no layout, starts MainActivity through
 * StringUtils.startActivitySafely, and then calls StringUtils.finishActivity on itself.
 */
package com.huawei.norvovel.activity;

import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import app.util.StringUtils;

import com.huawei.norvovel.MainActivity;

/**
 * first activity when start norvovel, opens the main activity and finishes itself
 */
public class SplashActivity extends AppCompatActivity {

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = new Intent(this, MainActivity.class);
        StringUtils.startActivitySafely(this, intent, false);
        StringUtils.finishActivity(this);
    }
}
