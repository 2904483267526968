/*
 * Builds the About screen. After onCreate sets the layout, initViews sets the action bar title,
 * sizes the top container from the screen, status-bar and action-bar heights, and fills the
 * version, open-source, agreement and rights texts. The open-source and agreement texts carry
 * ColorClickableSpan links that start OpenSourceLicenseActivity, AgreementActivity or
 * PrivacyActivity through StringUtils.startActivitySafely. On Android 10 and above the base
 * context is replaced by the one from StringUtils.createDarkThemeContext. The home arrow and the
 * back key both end in StringUtils.finishActivity.
 */
package com.huawei.norvovel.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.TypedValue;
import android.view.Display;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.util.LogUtil;
import app.util.StringUtils;

import com.huawei.norvovel.R;

import java.util.Calendar;
import java.util.Locale;

/**
 * setting about layout for about norvovel(version, open source, rights)
 */
public class SettingAboutActivity extends Activity {

    public static final String LOG_TAG = LogUtil.buildTag("SettingAboutActivity");

    public final int getActionBarHeight() {
        int actionBarHeight = 0;

        TypedValue typedValue = new TypedValue();
        // resolveAttribute with true follows references to the theme's actionBarSize; if the theme
        // does not define it, the method returns 0.
        if (getTheme().resolveAttribute(android.R.attr.actionBarSize, typedValue, true)) {
            // Converts the complex dimension held in typedValue.data to whole pixels using the
            // current display metrics.
            actionBarHeight = TypedValue.complexToDimensionPixelSize(typedValue.data, getResources().getDisplayMetrics());
            LogUtil.infoMessage(LOG_TAG, "getActionBarHeight, actionBarHeight = " + actionBarHeight);
        }

        return actionBarHeight;
    }

    @Override
    public void attachBaseContext(Context newBase) {
        // When newBase is null, or the dark-theme context comes back null, super.attachBaseContext
        // is not called and no base context is attached.
        if (newBase == null) {
            LogUtil.warnMessage(LOG_TAG, "attachBaseContext, newBase is null, returns.");
            return;
        }

        // Below Android 10 the given context is attached unchanged.
        if (!StringUtils.isAndroid10OrAbove()) {
            super.attachBaseContext(newBase);
            return;
        }
        Context context = StringUtils.createDarkThemeContext(newBase);
        if (context == null) {
            LogUtil.warnMessage(LOG_TAG, "attachBaseContext, darkContext is null, returns.");
            return;
        }
        super.attachBaseContext(context);
    }

    public final int getScreenHeight(){
        Display defaultDisplay = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        // getSize fills the Point with the default display's size in pixels; only its height is
        // returned.
        defaultDisplay.getSize(size);

        int height = size.y;

        LogUtil.infoMessage(LOG_TAG, "getTotalScreenWidth, height = " + height);
        return height;
    }

    public final int getStatusBarHeight(){
        // The height is read from the platform's own "status_bar_height" dimension in the android
        // package, looked up by name.
        int statusBarHeight = getResources()
                .getDimensionPixelSize(getResources().getIdentifier("status_bar_height", "dimen", "android"));

        LogUtil.infoMessage(LOG_TAG, "getStatusBarHeight, statusBarHeight = " + statusBarHeight);
        return statusBarHeight;
    }


    public final void initActionBar(){
        ActionBar actionBar = getActionBar();
        // When getActionBar returns null, neither the title nor the up arrow is set.
        if (actionBar == null) {
            LogUtil.warnMessage(LOG_TAG, "initActionBar, actionBar is null, returns.");
            return;
        }
        actionBar.setTitle(getResources().getString(R.string.norvovel_about)) ;

        // The up arrow shown here arrives in onOptionsItemSelected as android.R.id.home.
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowTitleEnabled(true);

    }

    public final void initViews() {
        // Must run after setContentView in onCreate, because each step finds its views by id.
        initActionBar();
        setMiddleLayout();
        initVersionText();
        initOpenSourceText();
        initAgreementText();
        initRightsText();
    }

    public final void initAgreementText() {
        String userAgreement = getString(R.string.norvovel_user_agreement_title);
        String userAgreementProtocol = getString(R.string.norvovel_user_privacy);
        // The format string supplies the surrounding wording around the two titles; Locale.ROOT
        // keeps formatting independent of the device locale.
        String text = String.format(
                Locale.ROOT, getString(R.string.privacy_statement_content), userAgreement, userAgreementProtocol);
        SpannableString ss = new SpannableString(text);

        int color = StringUtils.getSpecificColor(this, android.R.attr.textColorLink);
        ColorClickableSpan clickableSpanAgreement = new ColorClickableSpan(color) {
            @Override
            public void onClick(@NonNull View widget) {
                Intent intent = new Intent(SettingAboutActivity.this, AgreementActivity.class);
                StringUtils.startActivitySafely(SettingAboutActivity.this, intent, true);
            }
        };
        // This span covers the first userAgreement.length() characters, which matches the
        // agreement title only when the format string places its first argument at the very start.
        ss.setSpan(clickableSpanAgreement, 0, userAgreement.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        // indexOf finds the first occurrence of the privacy title in the formatted text, and the
        // second span starts there.
        int position = text.indexOf(userAgreementProtocol);
        ColorClickableSpan clickableSpanUserProtocol = new ColorClickableSpan(color) {
            @Override
            public void onClick(@NonNull View widget) {
                Intent intent = new Intent(SettingAboutActivity.this, PrivacyActivity.class);
                StringUtils.startActivitySafely(SettingAboutActivity.this, intent, true);
            }
        };
        ss.setSpan(clickableSpanUserProtocol, position, position + userAgreementProtocol.length(),
                Spannable.SPAN_INCLUSIVE_INCLUSIVE);

        TextView agreementText = findViewById(R.id.about_agreement_textview);
        agreementText.setText(ss);
        // LinkMovementMethod lets taps on the text reach the spans' onClick methods.
        agreementText.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * clickable span drawn in the given color and without underline
     */
    public abstract static class ColorClickableSpan extends ClickableSpan {

        /**
         * Resolved link color, applied every time the span is drawn.
         */
        public int color;

        public ColorClickableSpan(int color) {
            this.color = color;
        }

        @Override
        public void updateDrawState(@NonNull TextPaint ds) {
            // The base class sets link color and underline first; the two lines after it then
            // replace both, so the text shows in the given color with no underline.
            super.updateDrawState(ds);
            ds.setUnderlineText(false);
            ds.setColor(color);
        }
    }


    /**
     * init the text view for rights, with the years from 2017 to the current year
     */
    public final void initRightsText() {
        // The rights string receives two integers: the fixed start year 2017 and the year read
        // from the device calendar in the default time zone.
        TextView aboutRights = findViewById(R.id.about_rights);
        aboutRights.setMovementMethod(LinkMovementMethod.getInstance());
        Calendar calendar = Calendar.getInstance();
        int currentYear = calendar.get(Calendar.YEAR);
        aboutRights.setText(getString(R.string.norvovel_about_rights, 2017, currentYear));
    }

    /**
     * init the text view for open source, and set a clickable spannable span
     */
    public final void initOpenSourceText() {
        String openSourceInfo = getString(R.string.open_source_license);
        SpannableString ss = new SpannableString(openSourceInfo);

        int color = StringUtils.getSpecificColor(this, android.R.attr.textColorLink);
        ColorClickableSpan clickableSpan = new ColorClickableSpan(color) {
            @Override
            public void onClick(@NonNull View widget) {
                Intent intent = new Intent(SettingAboutActivity.this, OpenSourceLicenseActivity.class);
                StringUtils.startActivitySafely(SettingAboutActivity.this, intent, true);
            }
        };

        // One span covers the whole string, so tapping anywhere in it opens the license screen.
        ss.setSpan(clickableSpan, 0, ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        TextView openSource = findViewById(R.id.about_open_source);
        openSource.setText(ss);
        openSource.setMovementMethod(LinkMovementMethod.getInstance());
    }

    public final void setMiddleLayout(){
        RelativeLayout middleLayout = findViewById(R.id.about_top_layout_container);

        int screenHeight = getScreenHeight();
        // Example: a 2000-pixel screen gives 800.0; with a 168-pixel action bar and a 96-pixel
        // status bar the container gets 800.0 - 264 = 536.0, stored as 536.
        double middleLayoutHeight = screenHeight * 0.4d;
        int actionBarHeight = getActionBarHeight();
        int statusBarHeight = getStatusBarHeight();

        // Action bar and status bar heights are subtracted from 40 percent of the screen height;
        // the int cast on assignment truncates any fraction.
        float relativeLayoutHeight = (float)middleLayoutHeight - (actionBarHeight + statusBarHeight);

        ViewGroup.LayoutParams params = middleLayout.getLayoutParams();
        // The height is changed only when the container's params are RelativeLayout params;
        // otherwise the layout's own height stays.
        if (!(params instanceof RelativeLayout.LayoutParams)) {
            LogUtil.warnMessage(LOG_TAG, "setRelativeLayoutForMiddle, getLayoutParams is not instanceof LayoutParams, returns.");
            return;
        }
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)params;
        layoutParams.height = (int)relativeLayoutHeight;
        LogUtil.infoMessage(LOG_TAG, "screenHeight : " + screenHeight + ", screenHeight * 0.4 \uff1a" + middleLayoutHeight +
                ", actionBarHeight : " + actionBarHeight + ", statusBarHeight : " + statusBarHeight +
                "\uff0crelativeLayoutHeight \uff1a" + relativeLayoutHeight + ", layoutParams.height : " + layoutParams.height);

        // Setting the params again makes the view request a new layout with the changed height.
        middleLayout.setLayoutParams(layoutParams);
    }

    /**
     * init the text view for version text, using app version name
     */
    public final void initVersionText() {
        TextView aboutVersion = findViewById(R.id.about_version);
        String appVersion = StringUtils.getVersionName(this, this.getPackageName());
        // When the view is missing or the version name is empty, the text keeps whatever the
        // layout defines.
        if (aboutVersion != null && !TextUtils.isEmpty(appVersion)) {
            aboutVersion.setText(getString(R.string.norvovel_about_version, appVersion));
        }
    }

    @Override
    public void onBackPressed() {
        /* if click the activity back button, here will exit the activity */
        super.onBackPressed();
        // Runs after super.onBackPressed, which by default already finishes the activity.
        StringUtils.finishActivity(this);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_about_layout);

        initViews();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // A null item is reported as not handled.
        if (item == null) {
            LogUtil.warnMessage(LOG_TAG, "onOptionsItemSelected, item is null, returns.");
            return false;
        }
        // The home arrow goes through onBackPressed so it ends the same way as the back key;
        // super's result is still returned afterward.
        if (item.getItemId() == android.R.id.home) {
            LogUtil.infoMessage(LOG_TAG, "onOptionsItemSelected, back button pressed");
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

}
