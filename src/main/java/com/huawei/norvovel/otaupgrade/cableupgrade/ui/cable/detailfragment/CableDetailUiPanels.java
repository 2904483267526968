/*
 * A ConstraintLayout that inflates the cable firmware detail layout and switches which of its
 * views are visible for each upgrade phase. Callers pass a phase code, a payload and a
 * TransferCallback to setPeriod, which stores the callback and hands the payload to one show
 * method. Each show method first calls hideAllPanels and then turns on only its own views, filling
 * in the version name, the formatted package size and the change log. The size text comes from
 * getVersionSize, which turns a byte-count string into localized text. A tap on the download
 * button is reported to the stored callback as onProgress(0), so taps only log until a callback
 * has been set.
 */
package com.huawei.norvovel.otaupgrade.cableupgrade.ui.cable.detailfragment;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.text.method.ScrollingMovementMethod;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.constraintlayout.widget.ConstraintLayout;

import app.util.LogUtil;
import app.util.UiUtils;
import app.cable.callback.TransferCallback;
import app.cable.util.CableUtils;
import app.cable.util.CableUiUtils;

import com.huawei.norvovel.R;
import com.huawei.norvovel.otaupgrade.cableupgrade.bean.CableServerVersionInfo;

/**
 * ui panels for cable
 *
 */
public class CableDetailUiPanels extends ConstraintLayout implements View.OnClickListener {
    public static final String TAG = CableUtils.generateCommonTag("CableDetailUiPanels");

    /**
     * Each constructor assigns this before calling initView, which reads it; the cast to Activity
     * in initView also depends on it.
     */
    public Context context;

    public TextView statusTitle; // status title

    public TextView versionCodeText; // version code

    public TextView packageSizeText; // package size

    public TextView updateLogTitle; // update log

    public TextView updateLogDetail; // update log detail

    public TextView downloadProgressText; // update progress

    public TextView percentSymbol; // % symbol

    public ViewGroup unplugLayout;

    public ViewGroup imageBackgroundLayout;

    public ImageView backgroundImage;

    public ViewGroup titleImageLayout;

    public ViewGroup progressAreaLayout;

    public Button downloadButton;

    public ViewGroup bottomLayout;

    /**
     * Replaced on every setPeriod call, even with null or for an unknown phase code; onClick reads
     * it when the download button is tapped.
     */
    public TransferCallback uiFeedBackListener;


    /**
     * All constructors assign context before initView, because the field starts as null and
     * initView returns early on null, which would skip inflation and leave every view field null.
     */
    public CableDetailUiPanels(Context context) {
        super(context);
        this.context = context;
        initView();
    }

    public CableDetailUiPanels(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initView();
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public CableDetailUiPanels(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        initView();
    }

    /**
     * format version size
     *
     * @param size version size
     * @return formatted version size text
     */
    public static String getVersionSize(Context context, String size) {
        // A null argument gives an empty string, not the size resource with an empty argument.
        if (context == null || size == null) {
            LogUtil.warn(TAG, () -> "getVersionSize params is null");
            return "";
        }
        // If the text is not a whole number, such as "abc", size keeps its raw text and is still
        // inserted into the resource string. A value such as "12345" becomes a unit-scaled text in
        // kB.
        try {
            size = Formatter.formatFileSize(context, Long.parseLong(size));
        } catch (NumberFormatException e) {
            LogUtil.warnMessage(TAG, "getVersionSize NumberFormatException");
        }
        return context.getString(R.string.cable_firmware_size, size);
    }

    /**
     * Hides every panel so that each show method only has to make its own views visible; this
     * prevents views from an earlier phase staying on screen.
     */
    public final void hideAllPanels() {
        CableUiUtils.setGroupVisibility(unplugLayout, View.GONE);
        CableUiUtils.setTextVisibility(downloadProgressText, View.GONE);
        CableUiUtils.setTextVisibility(percentSymbol, View.GONE);
        CableUiUtils.setGroupVisibility(imageBackgroundLayout, View.GONE);
        CableUiUtils.setGroupVisibility(titleImageLayout, View.GONE);
        CableUiUtils.setGroupVisibility(progressAreaLayout, View.GONE);
        CableUiUtils.setTextVisibility(statusTitle, View.GONE);
        CableUiUtils.setTextVisibility(versionCodeText, View.GONE);
        CableUiUtils.setTextVisibility(packageSizeText, View.GONE);
        CableUiUtils.setTextVisibility(updateLogTitle, View.GONE);
        CableUiUtils.setTextVisibility(updateLogDetail, View.GONE);
        CableUiUtils.setTextVisibility(versionCodeText, View.GONE);
        CableUiUtils.setGroupVisibility(bottomLayout, View.GONE);
    }

    public final void initView() {
        if (context == null) {
            LogUtil.warn(TAG, () -> "initView, mContext is null");
            return;
        }
        // Inflation attaches the layout to this view, so the findViewById lookups below must come
        // after it or they return null.
        ViewGroup.inflate(context, R.layout.fragment_ui_cable_detail_panels, this);
        unplugLayout = findViewById(R.id.unplug_layout);
        downloadProgressText = findViewById(R.id.download_progress_text);
        percentSymbol = findViewById(R.id.percentSymbolEnd);
        imageBackgroundLayout = findViewById(R.id.image_background_layout);
        backgroundImage = findViewById(R.id.image_background);
        titleImageLayout = findViewById(R.id.cable_detail_title_image_layout);
        progressAreaLayout = findViewById(R.id.progress_area_layout_detail);
        statusTitle = findViewById(R.id.text_status_title);
        versionCodeText = findViewById(R.id.text_version_code);
        packageSizeText = findViewById(R.id.text_package_full_size);
        updateLogTitle = findViewById(R.id.text_update_log_title);
        updateLogDetail = findViewById(R.id.text_update_log_detail);
        // Lets long change-log text scroll inside its TextView instead of being cut off.
        updateLogTitle.setMovementMethod(ScrollingMovementMethod.getInstance());
        updateLogDetail.setMovementMethod(ScrollingMovementMethod.getInstance());
        downloadButton = findViewById(R.id.button_download_update);
        bottomLayout = findViewById(R.id.bottom_layout_button);
        // This view is the button's only registered listener, so onClick receives its taps.
        downloadButton.setOnClickListener(this);

        // The context must be an Activity, because the cast fails for any other context. A result
        // of -1 means the screen height could not be read.
        double halfHeight = UiUtils.getHalfScreenHeight((Activity) context);
        if (halfHeight == -1) {
            LogUtil.warnMessage(TAG, "get value exception");
            // On failure the title image keeps the size set in the layout XML.
            return;
        }
        // Derives both sizes from the half screen height. For example, 1000 gives a ratio value of
        // 800 and a second size of (int)(800 * 0.66f) = 528, passed to setViewSize in that order.
        int ratioValue = (int) (halfHeight * 0.8f);
        UiUtils.setViewSize(titleImageLayout, ratioValue, (int) (ratioValue * 0.66f));
    }

    /**
     * set period
     *
     * @param period period
     * @param data   data
     */
    public void setPeriod(int period, @Nullable Object data, TransferCallback uiFeedBackListener) {
        // The callback is stored before the switch, so a later button tap goes to the most recent
        // callback whatever the phase.
        this.uiFeedBackListener = uiFeedBackListener;
        switch (period) {
            case 4200: // before update
                LogUtil.infoMessage(TAG, "DETAILED_BEFORE_UPDATE");
                // If the payload is not of the expected type, only the log line runs and the
                // screen stays as it was.
                if (data instanceof CableServerVersionInfo) {
                    showBeforeUpdate((CableServerVersionInfo) data);
                }
                break;
            case 5100: // updating
                LogUtil.infoMessage(TAG, "DETAILED_UPDATING");
                if (data instanceof CableServerVersionInfo) {
                    showUpdating((CableServerVersionInfo) data);
                }
                break;
            case 5200: // local version is already latest
                LogUtil.infoMessage(TAG, "DETAILED_LOCAL_LATEST");
                // Unlike the other phases, this one expects the version name as a String, not a
                // CableServerVersionInfo.
                if (data instanceof String) {
                    showLocalAlreadyLatest((String) data);
                }
                break;
            case 4300: // update success
                LogUtil.infoMessage(TAG, "DETAILED_UPDATE_SUCCESS");
                if (data instanceof CableServerVersionInfo) {
                    showUpdateSuccess((CableServerVersionInfo) data);
                }
                break;
            // Only logs: the panels stay as the last show method left them.
            case 600: // firmware upgrade final fail
                LogUtil.infoMessage(TAG, "CABLE_FIRMWARE_UPGRADE_FINAL_FAIL");
                break;
            default:
                LogUtil.warn(TAG, () -> "setPeriod, switch default case");
                break;
        }
    }

    /**
     * The only phase that makes bottomLayout visible, and it takes the version name from the
     * firmware info rather than from versionInfo itself.
     */
    public final void showBeforeUpdate(CableServerVersionInfo versionInfo) {
        LogUtil.infoMessage(TAG, "showBeforeUpdate");
        hideAllPanels();
        CableUiUtils.setGroupVisibility(titleImageLayout, View.VISIBLE);
        CableUiUtils.setImageViewResource(backgroundImage, R.drawable.img_check_update);
        // Clears and hides the status title, so this phase shows no status text.
        CableUiUtils.setTextAndVisibility("", statusTitle, View.GONE);
        CableUiUtils.showText(versionCodeText, versionInfo.getFirmwareInfo().getVersionName());
        try {
            CableUiUtils.showText(
                    packageSizeText, getVersionSize(context, versionInfo.getFirmwareInfo().getSize()));
        } catch (NumberFormatException e) {
            LogUtil.warnMessage(TAG, "parse int exception, message : " + e.getMessage());
            CableUiUtils.showText(packageSizeText, "");
        }
        CableUiUtils.showText(
                updateLogTitle, getResources().getString(R.string.cable_ui_detail_log));
        CableUiUtils.showText(updateLogDetail, versionInfo.getChangeLogFeature());
        // With a null context the method stops here, so the 24dp margin is not applied and
        // bottomLayout stays hidden.
        if (context == null) {
            return;
        }
        int topMargin = (int) context.getResources().getDimension(R.dimen.dimen_24dp);
        CableUiUtils.setTopMargin(versionCodeText, topMargin);
        CableUiUtils.setGroupVisibility(bottomLayout, View.VISIBLE);
    }

    /**
     * Shows unplugLayout, the progress area, the progress text and the percent sign. The progress
     * number itself is set by code outside this file.
     */
    public final void showUpdating(CableServerVersionInfo versionInfo) {
        LogUtil.infoMessage(TAG, "showUpdating");
        hideAllPanels();
        CableUiUtils.setGroupVisibility(unplugLayout, View.VISIBLE);
        CableUiUtils.setGroupVisibility(progressAreaLayout, View.VISIBLE);
        CableUiUtils.setTextAndVisibility(
                getResources().getString(R.string.cable_ui_detail_updating), statusTitle, View.VISIBLE);
        CableUiUtils.setTextVisibility(downloadProgressText, View.VISIBLE);
        CableUiUtils.setTextVisibility(percentSymbol, View.VISIBLE);
        // Takes the version name from versionInfo directly, not from its firmware info as
        // showBeforeUpdate does.
        CableUiUtils.showText(versionCodeText, versionInfo.getVersionName());
        try {
            CableUiUtils.showText(
                    packageSizeText, getVersionSize(context, versionInfo.getFirmwareInfo().getSize()));
        } catch (NumberFormatException e) {
            LogUtil.warnMessage(TAG, "parse int exception, message : " + e.getMessage());
            CableUiUtils.showText(packageSizeText, "");
        }
        CableUiUtils.showText(
                updateLogTitle, getResources().getString(R.string.cable_ui_detail_log));
        CableUiUtils.showText(updateLogDetail, versionInfo.getChangeLogFeature());
        CableUiUtils.setGroupVisibility(bottomLayout, View.GONE);
        // Removes the bottom gap under the change log, since the button area is hidden in this
        // phase.
        CableUiUtils.setBottomMargin(updateLogDetail, 0);
        if (context == null) {
            return;
        }
        // Uses a 12dp top margin here against 24dp before the update, so the version text sits
        // closer to the status title.
        int topMargin = (int) context.getResources().getDimension(R.dimen.dimen_12dp);
        CableUiUtils.setTopMargin(versionCodeText, topMargin);
    }

    /**
     * Shows cached details for a version the device already has, reading the size and the log from
     * the private "version_info" SharedPreferences.
     */
    public final void showLocalAlreadyLatest(String versionCode) {
        LogUtil.infoMessage(TAG, "showLocalAlreadyLatest");
        if (context == null) {
            LogUtil.warnMessage(TAG, "showLocalAlreadyLatest, mContext is null");
            return;
        }
        String versionCodeNew = versionCode;
        // A null or empty version name becomes "", which is then used as the key prefix below.
        if (versionCode == null || TextUtils.isEmpty(versionCode)) {
            versionCodeNew = "";
            LogUtil.warnMessage(TAG, "showLocalAlreadyLatest, versionCode is null");
        }
        hideAllPanels();
        CableUiUtils.setGroupVisibility(titleImageLayout, View.VISIBLE);

        // read the stored size and change log of this version
        SharedPreferences sp = context.getSharedPreferences("version_info", Context.MODE_PRIVATE);
        // Keys are the version name with a suffix, so version "1.0.2" reads "1.0.2size" and
        // "1.0.2log".
        String size = sp.getString(versionCodeNew + "size", "");
        String log = sp.getString(versionCodeNew + "log", "");
        // When no log is stored, a fixed tip string is shown in its place.
        if (TextUtils.isEmpty(log)) {
            log = context.getResources().getString(R.string.no_version_info_tips);
        }
        try {
            // An empty stored size hides the size line instead of showing the resource text with
            // an empty value.
            if (TextUtils.isEmpty(size)) {
                CableUiUtils.setTextVisibility(packageSizeText, View.GONE);
            } else {
                CableUiUtils.showText(packageSizeText, getVersionSize(context, size));
            }
        } catch (NumberFormatException e) {
            LogUtil.warnMessage(
                    TAG,
                    "parse int exception : " + e.getMessage() + ", Firmware info get size : "
                            + packageSizeText);
            CableUiUtils.setTextVisibility(packageSizeText, View.GONE);
        }

        CableUiUtils.setImageViewResource(backgroundImage, R.drawable.img_check_update);
        // Shows the version name as passed in, with null turned into "". The status title stays
        // hidden from hideAllPanels.
        CableUiUtils.showText(
                versionCodeText, versionCode == null ? "" : versionCode);
        CableUiUtils.showText(
                updateLogTitle, getResources().getString(R.string.cable_ui_detail_log));
        CableUiUtils.showText(updateLogDetail, log);
        CableUiUtils.setGroupVisibility(bottomLayout, View.GONE);
    }

    /**
     * Shows the success title with the progress text and percent sign visible, while
     * progressAreaLayout stays hidden from hideAllPanels.
     */
    public final void showUpdateSuccess(CableServerVersionInfo versionInfo) {
        LogUtil.infoMessage(TAG, "showUpdateSuccess");
        hideAllPanels();
        CableUiUtils.setGroupVisibility(titleImageLayout, View.VISIBLE);
        CableUiUtils.setImageViewResource(backgroundImage, R.drawable.img_check_update);
        CableUiUtils.setTextAndVisibility(
                getResources().getString(R.string.cable_ui_detail_success), statusTitle, View.VISIBLE);
        CableUiUtils.setTextVisibility(downloadProgressText, View.VISIBLE);
        CableUiUtils.setTextVisibility(percentSymbol, View.VISIBLE);
        CableUiUtils.showText(versionCodeText, versionInfo.getVersionName());
        try {
            CableUiUtils.showText(
                    packageSizeText, getVersionSize(context, versionInfo.getFirmwareInfo().getSize()));
        } catch (NumberFormatException e) {
            // The log message includes the raw size string that failed to parse.
            LogUtil.warnMessage(
                    TAG,
                    "parse int exception : " + e.getMessage() + ", Firmware info get size : "
                            + versionInfo.getFirmwareInfo().getSize());
            CableUiUtils.showText(packageSizeText, "");
        }
        CableUiUtils.showText(
                updateLogTitle, getResources().getString(R.string.cable_ui_detail_log));
        CableUiUtils.showText(updateLogDetail, versionInfo.getChangeLogFeature());
        // No download button after success, and the bottom margin under the log is removed as in
        // showUpdating.
        CableUiUtils.setGroupVisibility(bottomLayout, View.GONE);
        CableUiUtils.setBottomMargin(updateLogDetail, 0);
    }

    /**
     * On click method for button onClick action
     *
     * @param view current view
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            LogUtil.warn(TAG, () -> "onClick, view is null");
            return;
        }
        // Only the download button is handled; any other id only logs a warning.
        if (view.getId() == R.id.button_download_update) {
            LogUtil.info(TAG, () -> "button_download_update onClick");
            if (uiFeedBackListener == null) {
                LogUtil.info(TAG, () -> "onClick mUiFeedBackListener is null");
                return;
            }
            // The download tap is reported through onProgress with 0, the only signal this view
            // sends back to its callback.
            uiFeedBackListener.onProgress(0);
        } else {
            LogUtil.warn(TAG, () -> "onClick, switch default case");
        }
    }
}
