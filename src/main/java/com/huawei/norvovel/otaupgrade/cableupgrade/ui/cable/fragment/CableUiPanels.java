/*
 * Swaps one inflated panel between the screens of a cable upgrade flow. setCableUiByStepAndPage
 * maps an integer step to one process method. Each of those shows one of four image areas
 * (imageLayout, progressAreaLayout, titleImageLayout, failedLayout), hides the others, and sets
 * the title, description, version list and both buttons. initView, which every constructor runs,
 * looks up the child views once, and all process methods share them. The listener stored by the
 * step dispatcher and the checkStep value left by the last screen decide what a button click
 * reports through TransferCallback.onProgress.
 */
package com.huawei.norvovel.otaupgrade.cableupgrade.ui.cable.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.text.method.ScrollingMovementMethod;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.constraintlayout.widget.ConstraintLayout;

import app.util.LogUtil;
import app.util.SharedPrefUtil;
import app.util.UiUtils;
import app.cable.callback.TransferCallback;
import app.cable.util.CableUtils;
import app.cable.util.CableUiUtils;

import com.huawei.norvovel.R;

import java.util.Locale;

/**
 * cable ui panels
 *
 */
public class CableUiPanels extends ConstraintLayout
        implements View.OnClickListener {
    public static final String LOG_TAG = CableUtils.generateCommonTag("CableUiPanels");

    public ImageView mainImage;

    public ListView listView;

    // head title
    public TextView titleView;

    public TextView versionView;

    // head tips
    public TextView descriptionView;

    public ViewGroup titleImageLayout;

    public ViewGroup failedLayout;

    public TextView failedTextView;

    public Button startCheckButton;

    public Button retryButton;

    public ViewGroup progressAreaLayout;

    public ViewGroup imageLayout;

    /**
     * Receives button clicks and is replaced on every setCableUiByStepAndPage call, so
     * setCableUiByStep, which passes null, makes onClick ignore clicks until a later call supplies
     * a listener.
     */
    public TransferCallback feedbackListener;

    /**
     * Value reported when the start button is clicked. It starts at 3, processAlreadyLatest sets
     * it to 6 and processNewVersionFound sets it back to 3; other screens leave whatever the last
     * of those set.
     */
    public int checkStep = 3;

    /**
     * Used for inflation, resources and shared preferences; initView casts it to Activity to read
     * the screen height, so an Activity context is required.
     */
    public Context context;

    /**
     * Each constructor stores the context before calling initView, because initView reads the
     * field rather than the parameter.
     */
    public CableUiPanels(Context context) {
        super(context);
        this.context = context;
        initView();
    }

    public CableUiPanels(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initView();
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public CableUiPanels(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        initView();
    }

    /**
     * True when the default locale language is Arabic ("ar") or Uyghur ("ug"), the two cases in
     * which processWaitCablePlugged puts the percent sign before the number.
     */
    private boolean getLanguageWhere() {
        Locale defLocale = Locale.getDefault();
        String currentLanguage = defLocale.getLanguage();
        return ("ar".equals(currentLanguage) || "ug".equals(currentLanguage));
    }

    /**
     * Inflates the panel layout into this view, caches its children and registers this view as the
     * click listener of both buttons.
     */
    public final void initView() {
        if (context == null) {
            LogUtil.warn(LOG_TAG, () ->
                "initView, mContext is null");
            return;
        }
        inflate(context, R.layout.fragment_ui_cable_panels, this);

        mainImage = findViewById(R.id.image_main);
        imageLayout = findViewById(R.id.image_layout);
        titleImageLayout = findViewById(R.id.title_image_layout);
        failedLayout = findViewById(R.id.failed_layout);
        failedTextView = findViewById(R.id.failed_text_view);
        progressAreaLayout = findViewById(R.id.progress_area_layout);

        titleView = findViewById(R.id.text_title);
        descriptionView = findViewById(R.id.text_description);
        // Lets a long description scroll inside its TextView instead of being cut off.
        descriptionView.setMovementMethod(ScrollingMovementMethod.getInstance());

        listView = findViewById(R.id.list_view);
        versionView = findViewById(R.id.firmwarepage_emui_version_number);
        startCheckButton = findViewById(R.id.start_to_check_button);
        startCheckButton.setOnClickListener(this);
        retryButton = findViewById(R.id.retry_button);
        retryButton.setOnClickListener(this);
        double halfScreenHeight = UiUtils.getHalfScreenHeight((Activity) context);
        // When the half screen height can't be read (-1), the image areas keep the sizes given in
        // the layout XML.
        if (halfScreenHeight == -1) {
            LogUtil.warnMessage(LOG_TAG, "get value exception");
            return;
        }
        // The four image areas become squares whose side is 80% of half the screen height; a half
        // height of 1000 px gives 800 x 800 px.
        int imageHeight = (int) (halfScreenHeight * 0.8f);
        UiUtils.setViewSize(titleImageLayout, imageHeight, imageHeight);
        UiUtils.setViewSize(failedLayout, imageHeight, imageHeight);
        UiUtils.setViewSize(progressAreaLayout, imageHeight, imageHeight);
        UiUtils.setViewSize(imageLayout, imageHeight, imageHeight);
    }

    /**
     * Failure screen: only the failed area shows, with the failure title inside it. The same title
     * also goes into titleView, which is then hidden. The start button is removed and the retry
     * button is shown with its label, so a click reports 5.
     */
    public final void processFailed() {
        LogUtil.info(LOG_TAG, () ->
            "processFailed");
        CableUiUtils.setGroupVisibility(imageLayout, GONE);
        CableUiUtils.setGroupVisibility(progressAreaLayout, GONE);
        CableUiUtils.setGroupVisibility(titleImageLayout, GONE);
        CableUiUtils.setGroupVisibility(failedLayout, View.VISIBLE);
        CableUiUtils.setVersionTextVisibility(versionView, GONE);
        CableUiUtils.setListVisibility(listView, GONE);

        CableUiUtils
            .showText(failedTextView, getResources().getString(R.string.cable_ui_failure_title));
        CableUiUtils.showText(titleView, getResources().getString(R.string.cable_ui_failure_title));
        titleView.setVisibility(GONE);

        // Each screen sets the description alignment itself: this one centres it, while
        // processWaitCablePlugged switches back to start alignment.
        descriptionView.setTextAlignment(TEXT_ALIGNMENT_CENTER);
        CableUiUtils
            .showText(descriptionView,
                getResources().getString(R.string.cable_ui_failure_description));
        if (context == null) {
            LogUtil.warn(LOG_TAG, () ->
                "processFailed, mContext is null");
            return;
        }
        // The dimension is converted to pixels and truncated to int before it is used as the
        // description's top margin.
        int marginTop = (int) context.getResources().getDimension(R.dimen.dimen_24dp);
        CableUiUtils.setTopMargin(descriptionView, marginTop);

        CableUiUtils.setButtonVisibility(startCheckButton, GONE);
        CableUiUtils
            .setButtonText(retryButton, View.VISIBLE,
                getResources().getString(R.string.cable_btn_retry));
    }

    /**
     * Same layout as processFailed but with the checked-device texts. Only the retry button's
     * visibility is set, so it keeps whatever label it had.
     */
    public final void processErrorDevices() {
        LogUtil.info(LOG_TAG, () ->
            "processErrorDevices");
        CableUiUtils.setGroupVisibility(imageLayout, GONE);
        CableUiUtils.setGroupVisibility(progressAreaLayout, GONE);
        CableUiUtils.setGroupVisibility(titleImageLayout, GONE);
        CableUiUtils.setGroupVisibility(failedLayout, View.VISIBLE);
        CableUiUtils.setVersionTextVisibility(versionView, GONE);
        CableUiUtils.setListVisibility(listView, GONE);

        CableUiUtils.showText(failedTextView, getResources().getString(R.string.cable_ui_checked_title));
        CableUiUtils.showText(titleView, getResources().getString(R.string.cable_ui_checked_title));
        titleView.setVisibility(GONE);

        descriptionView.setTextAlignment(TEXT_ALIGNMENT_CENTER);
        CableUiUtils.showText(descriptionView,
            getResources().getString(R.string.cable_ui_checked_description));
        if (context == null) {
            LogUtil.warn(LOG_TAG, () ->
                "processErrorDevices, mContext is null");
            return;
        }
        int marginTop = (int) context.getResources().getDimension(R.dimen.dimen_24dp);
        CableUiUtils.setTopMargin(descriptionView, marginTop);

        CableUiUtils.setButtonVisibility(startCheckButton, GONE);
        CableUiUtils.setButtonVisibility(retryButton, View.VISIBLE);
    }

    // Check update
    public final void processChecking() {
        // Shows the progress area and the local version list without a listener. The start button
        // becomes INVISIBLE rather than GONE, so it still takes its place in the layout.
        CableUiUtils.setGroupVisibility(imageLayout, GONE);
        CableUiUtils.setGroupVisibility(progressAreaLayout, View.VISIBLE);
        CableUiUtils.setGroupVisibility(titleImageLayout, GONE);
        CableUiUtils.setGroupVisibility(failedLayout, GONE);

        CableUiUtils.setImageViewResource(mainImage, R.drawable.img_check_update);
        CableUiUtils
            .showText(titleView, getResources().getString(R.string.cable_ui_checking_title));
        CableUiUtils.setTextAndVisibility("", descriptionView, GONE);
        CableUiUtils.showOnlyLocalVersionList(this, View.VISIBLE, context, null);

        CableUiUtils
            .setButtonState(startCheckButton, INVISIBLE,
                getResources().getString(R.string.cable_btn_download), false);
        CableUiUtils.setButtonVisibility(retryButton, GONE);
    }

    /**
     * Already-latest screen: shows the title image area and the local version list with the
     * listener, and labels the start button for checking. checkStep 6 makes the next start click
     * report 6.
     */
    public final void processAlreadyLatest(TransferCallback feedbackListener) {
        CableUiUtils.setGroupVisibility(imageLayout, GONE);
        CableUiUtils.setGroupVisibility(progressAreaLayout, GONE);
        CableUiUtils.setGroupVisibility(titleImageLayout, View.VISIBLE);
        CableUiUtils.setGroupVisibility(failedLayout, GONE);

        CableUiUtils.setImageViewResource(mainImage, R.drawable.img_check_update);
        CableUiUtils
            .showText(titleView, getResources().getString(R.string.cable_ui_newalready_title));
        CableUiUtils.setTextAndVisibility("", descriptionView, GONE);
        CableUiUtils.showOnlyLocalVersionList(this, View.VISIBLE, context, feedbackListener);
        CableUiUtils
            .setButtonText(startCheckButton, View.VISIBLE,
                getResources().getString(R.string.cable_btn_check));
        checkStep = 6;
        CableUiUtils.setButtonVisibility(retryButton, GONE);
    }

    public final void processWaitCablePlugged() {
        CableUiUtils.setGroupVisibility(imageLayout, View.VISIBLE);
        CableUiUtils.setGroupVisibility(progressAreaLayout, GONE);
        CableUiUtils.setGroupVisibility(titleImageLayout, GONE);
        CableUiUtils.setGroupVisibility(failedLayout, GONE);

        CableUiUtils.setImageViewResource(mainImage, R.drawable.img_check_update);
        CableUiUtils.showText(titleView, getResources().getString(R.string.cable_ui_check_title));

        descriptionView.setTextAlignment(TEXT_ALIGNMENT_VIEW_START);

        // Fills the fourth placeholder of the description resource after 1, 2 and 3: "%30" for
        // Arabic and Uyghur locales, "30%" otherwise.
        String contentDes = getLanguageWhere() ? "%30" : "30%";
        CableUiUtils.showText(descriptionView, getResources().getString(
            R.string.cable_ui_check_description, 1, 2, 3, contentDes));
        if (context == null) {
            LogUtil.warn(LOG_TAG, () ->
                "processWaitCablePlugged, mContext is null");
            return;
        }
        int marginTop = (int) context.getResources().getDimension(R.dimen.dimen_8dp);
        CableUiUtils.setTopMargin(descriptionView, marginTop);
        // The list is hidden and the start button stays INVISIBLE, so nothing is clickable on this
        // screen except through a later step.
        CableUiUtils.setListVisibility(listView, GONE);
        CableUiUtils
            .setButtonText(startCheckButton, INVISIBLE,
                getResources().getString(R.string.cable_btn_download));
        CableUiUtils.setButtonVisibility(retryButton, GONE);
    }

    /**
     * New-version screen. The title is set and the description hidden first; if argsObj or the
     * listener is null the method returns there, so the version list, buttons and checkStep stay
     * as the previous screen left them.
     */
    public final void processNewVersionFound(@Nullable Object argsObj, TransferCallback feedbackListener) {
        CableUiUtils.setGroupVisibility(imageLayout, GONE);
        CableUiUtils.setGroupVisibility(progressAreaLayout, GONE);
        CableUiUtils.setGroupVisibility(titleImageLayout, View.VISIBLE);
        CableUiUtils.setGroupVisibility(failedLayout, GONE);

        CableUiUtils.setImageViewResource(mainImage, R.drawable.img_check_update);
        CableUiUtils
            .showText(titleView, getResources().getString(R.string.cable_ui_newfound_title));
        CableUiUtils.setTextAndVisibility("", descriptionView, GONE);
        if (argsObj == null || feedbackListener == null) {
            LogUtil.warnMessage(LOG_TAG, "processCablePlugCheckStartUi5 param null");
            return;
        }
        CableUiUtils.showLocalAndServerVersionList(this, argsObj, feedbackListener, context);
        CableUiUtils.setButtonText(startCheckButton, View.VISIBLE,
            getResources().getString(R.string.cable_btn_download));
        checkStep = 3;
        CableUiUtils.setButtonVisibility(retryButton, GONE);
    }

    /**
     * setCableUiByStep
     * @param step
     *            int
     */
    public void setCableUiByStep(int step) {
        setCableUiByStepAndPage(step, null, null);
    }

    /**
     * setCableUiByStepAndPage
     * @param step
     *            int
     * @param argsObj
     *            Object
     * @param feedbackListener
     *            TransferCallback
     */
    public void setCableUiByStepAndPage(int step, @Nullable Object argsObj,
        TransferCallback feedbackListener) {
        // Stored before dispatch, so onClick always uses the listener of the latest call, even
        // when the chosen step does not use it.
        this.feedbackListener = feedbackListener;
        LogUtil.info(LOG_TAG, () ->
            "setCableUiByStepAndPage");
        // Steps 0 and 10 share the waiting screen. Unknown steps only log and leave the current
        // screen in place, although the listener has already been replaced.
        switch (step) {
            case 0:
            case 10:
                processWaitCablePlugged();
                break;
            case 210:
                processNewVersionFound(argsObj, feedbackListener);
                break;
            case 220:
                processAlreadyLatest(feedbackListener);
                break;
            case 20:
                processChecking();
                break;
            case 600:
                processFailed();
                break;
            case 11:
                processErrorDevices();
                break;
            default:
                LogUtil.warn(LOG_TAG, () ->
                    "setPeriod, switch default case");
                break;
        }
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            LogUtil.warn(LOG_TAG, () ->
                "onClick, view is null");
            return;
        }
        // Without a listener there is nowhere to report, so every click is dropped.
        if (feedbackListener == null) {
            LogUtil.warn(LOG_TAG, () ->
                "onClick, mUiFeedBackListener is null");
            return;
        }
        int id = view.getId();
        if (id == R.id.start_to_check_button) {
            LogUtil.info(LOG_TAG, () ->
                "start to check button clicked");
            // Both keys default to an empty string, so when both are missing they compare equal
            // and nothing is written; otherwise check_new_version is copied into
            // check_version_tips before the check is reported.
            String currentNewVersion = SharedPrefUtil
                .getString(context, "shared_pref_name", "check_new_version", "");
            String updatedNewVersion = SharedPrefUtil
                .getString(context, "shared_pref_name", "check_version_tips", "");
            if (!updatedNewVersion.equals(currentNewVersion)) {
                SharedPrefUtil.putString(context, "shared_pref_name", "check_version_tips", currentNewVersion);
            }
            // Reports checkStep as left by the last screen: 3 by default or after a new version
            // was found, 6 after the already-latest screen.
            feedbackListener.onProgress(checkStep);
        } else if (id == R.id.retry_button) {
            LogUtil.info(LOG_TAG, () ->
                "retry button clicked");
            // Retry always reports 5, whatever screen is showing.
            feedbackListener.onProgress(5);
        } else {
            LogUtil.warn(LOG_TAG, () ->
                "onClick, switch default case");
        }
    }

}
