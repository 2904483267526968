/*
 * Builds a user agreement screen at runtime by adding one styled TextView per heading or paragraph
 * to a LinearLayout, then fills in an update-date line, and shows a stop-service panel only to
 * users who have already agreed. onCreate stores the container and the language value in fields
 * that every adder reads, so both must be set before addAllSections and addUpdateDate run.
 * addAllSections passes a running section number through four section builders; each numbers its
 * headings and returns the next free number. Confirming the stop dialog runs exitApp, which writes
 * a preference, disconnects the VR device and finishes the activity with finishAffinity.
 */
package com.huawei.norvovel.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.BadParcelableException;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.vr.VrDeviceManager;
import app.util.AgreementUtils;
import app.util.LanguagePatternUtils;
import app.util.LogUtil;
import app.util.SharedPreferenceUtil;
import app.util.StringUtils;

import com.huawei.norvovel.R;

import java.util.Locale;

/**
 * AgreementActivity
 *
 */
public class AgreementActivity extends Activity {
    /**
     * TAG
     */
    public static final String TAG = LogUtil.buildTag("AgreementActivity");
    /**
     * Parent of all generated text views. If the layout has no view with this id, it is null and
     * each adder logs and returns without adding anything.
     */
    public LinearLayout container;
    /**
     * Holds the value from LanguagePatternUtils.getCurrentLanguage. It is used to adapt heading
     * symbols and to produce the date in addUpdateDate.
     */
    public String version;

    /**
     * Below Android 10 the base context is attached unchanged. On 10 and above the context from
     * StringUtils.createDarkThemeContext is attached instead, so the theme and resource lookups
     * made later in onCreate resolve against it.
     */
    @Override
    public void attachBaseContext(Context baseContext) {
        if (baseContext == null) {
            LogUtil.warnMessage(TAG, "attachBaseContext, baseContext is null, returns.");
            return;
        }
        if (!StringUtils.isAndroid10OrAbove()) {
            super.attachBaseContext(baseContext);
            return;
        }

        Context darkContext = StringUtils.createDarkThemeContext(baseContext);
        if (darkContext == null) {
            LogUtil.warnMessage(TAG, "attachBaseContext, darkContext is null, returns.");
            return;
        }

        super.attachBaseContext(darkContext);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be inflated before the findViewById calls, and the container and version
        // fields must be set before the section builders read them.
        setContentView(R.layout.user_agreement_layout);
        container = (LinearLayout) findViewById(R.id.agreement_text_container);
        version = LanguagePatternUtils.getCurrentLanguage(this);

        // Section views are appended to the container in call order. The update date goes into a
        // separate view from the layout, not into the container.
        addAllSections();
        addUpdateDate();
        initActionBar();
        updateStopServiceVisibility();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // After super handles the default back action, StringUtils.finishActivity is also called
        // on this activity.
        StringUtils.finishActivity(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item == null) {
            LogUtil.warnMessage(TAG, "onOptionsItemSelected, item is null, returns.");
            return false;
        }

        int id = item.getItemId();
        // The up arrow enabled in initActionBar reports android.R.id.home. It is routed to the
        // same path as the back key, and the super result is still returned.
        if (id == android.R.id.home) {
            LogUtil.infoMessage(TAG, "onOptionsItemSelected, press the back button, returns.");
            AgreementActivity.this.onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    // The int arguments passed as margins and sizes are theme attribute ids of the system framework
    public final int addIntroSection(int startIndex) {
        // Each heading takes the current number, and the counter then moves one step. Starting at
        // 1, the five headings get 1 to 5 and the method returns 6.
        int currentIdx = startIndex + 1;
        addSubHead(R.string.norvovel_user_agreement_text_1, startIndex);
        // The first paragraph carries the bold spans built by buildIntroSpannable. The second uses
        // the bolded tail from buildIntroLinkText.
        addParagraph(buildIntroSpannable(), 33620180);

        int currentIdx2 = currentIdx + 1;
        addSubHead(R.string.norvovel_user_agreement_text_2, currentIdx);
        addParagraph(buildIntroLinkText(), 33620180);

        int currentIdx3 = currentIdx2 + 1;
        addSubHead(R.string.norvovel_user_agreement_text_3, currentIdx2);
        // The two ints are passed as the format arguments of text_3_1.
        CharSequence versionIntroText = formatVersionText(18, 18);
        addParagraph(versionIntroText, 33620180);

        int currentIdx4 = currentIdx3 + 1;
        addSubHead(R.string.norvovel_user_agreement_text_4, currentIdx3);
        addParagraphFromResource(R.string.norvovel_user_agreement_text_4_1, 33620180);

        addSubHead(R.string.norvovel_user_agreement_text_5, currentIdx4);
        addParagraphFromResource(R.string.norvovel_user_agreement_text_5_1, 33620180);

        return currentIdx4 + 1;
    }

    public final int addTermsSection(int startIndex) {
        // Adds two numbered headings. Starting at 6, they get 6 and 7 and the method returns 8.
        // The sub-paragraphs all sit under the first heading and are styled by addSubParagraph.
        int currentIdx = startIndex + 1;

        addSubHead(R.string.norvovel_user_agreement_text_7, startIndex);
        addParagraphFromResource(R.string.norvovel_user_agreement_text_7_1, 33620182);
        addParagraphFromResource(R.string.norvovel_user_agreement_text_7_2, 33620181);
        addSubParagraphFromResource(R.string.norvovel_user_agreement_text_7_3, 33620182);
        addSubParagraphFromResource(R.string.norvovel_user_agreement_text_7_4, 33620182);
        addSubParagraphFromResource(R.string.norvovel_user_agreement_text_7_5, 33620182);
        addSubParagraphFromResource(R.string.norvovel_user_agreement_text_7_6, 33620182);
        addSubParagraphFromResource(R.string.norvovel_user_agreement_text_7_7, 33620182);
        addSubParagraphFromResource(R.string.norvovel_user_agreement_text_7_8, 33620182);
        addSubParagraphFromResource(R.string.norvovel_user_agreement_text_7_9, 33620182);
        addSubParagraphFromResource(R.string.norvovel_user_agreement_text_7_10, 33620182);
        addSubParagraphFromResource(R.string.norvovel_user_agreement_text_7_11, 33620182);
        addSubParagraphFromResource(R.string.norvovel_user_agreement_text_7_12, 33620182);
        addSubParagraphFromResource(R.string.norvovel_user_agreement_text_7_13, 33620182);
        addSubParagraphFromResource(R.string.norvovel_user_agreement_text_7_14, 33620182);
        addSubParagraphFromResource(R.string.norvovel_user_agreement_text_7_15, 33620182);
        addSubParagraphFromResource(R.string.norvovel_user_agreement_text_7_16, 33620182);
        addSubParagraphFromResource(R.string.norvovel_user_agreement_text_7_17, 33620182);
        addSubParagraphFromResource(R.string.norvovel_user_agreement_text_7_18, 33620182);
        addSubParagraphFromResource(R.string.norvovel_user_agreement_text_7_19, 33620180);

        addSubHead(R.string.norvovel_user_agreement_text_8, currentIdx);
        // The content string is inserted into the format and then bolded at its first occurrence.
        // If it is not found, the unbolded text is kept; a null or empty content string makes
        // makeBold return an empty paragraph.
        CharSequence independentTermsText = formatText(
                R.string.norvovel_user_agreement_text_8_1,
                R.string.norvovel_user_agreement_text_8_1_content
        );
        CharSequence independentTermsSpan = makeBold(independentTermsText,
                getResourceString(R.string.norvovel_user_agreement_text_8_1_content)
        );

        addParagraph(independentTermsSpan, 33620182);
        addParagraphFromResource(R.string.norvovel_user_agreement_text_8_2, 33620182);
        addParagraphFromResource(R.string.norvovel_user_agreement_text_8_3, 33620180);

        return currentIdx + 1;
    }

    public final int addPrivacySection(int startIndex) {
        // Adds four numbered headings. Starting at 8, they get 8 to 11 and the method returns 12.
        int currentIdx = startIndex + 1;
        addSubHead(R.string.norvovel_user_agreement_text_9, startIndex);

        CharSequence privacyPolicyText = formatText(
                R.string.norvovel_user_agreement_text_9_1,
                R.string.norvovel_user_agreement_text_9_1_content
        );

        CharSequence privacyPolicySpan = makeBold(
                privacyPolicyText,
                getResourceString(R.string.norvovel_user_agreement_text_9_1_content)
        );

        addParagraph(privacyPolicySpan, 33620180);

        int currentIdx2 = currentIdx + 1;
        addSubHead(R.string.norvovel_user_agreement_text_10, currentIdx);

        addParagraphFromResource(R.string.norvovel_user_agreement_text_10_1, 33620180);

        int currentIdx3 = currentIdx2 + 1;

        addSubHead(R.string.norvovel_user_agreement_text_12, currentIdx2);

        // Formats text_12_1 with the same content string used under the text_8 heading and bolds
        // it in the same way.
        CharSequence dataCollectionText = formatText(
                R.string.norvovel_user_agreement_text_12_1,
                R.string.norvovel_user_agreement_text_8_1_content
        );
        CharSequence dataCollectionSpan = makeBold(
                dataCollectionText,
                getResourceString(R.string.norvovel_user_agreement_text_8_1_content)
        );
        addParagraph(dataCollectionSpan, 33620182);

        addParagraphFromResource(R.string.norvovel_user_agreement_text_12_2, 33620182);
        addParagraphFromResource(R.string.norvovel_user_agreement_text_12_3, 33620181);

        addSubParagraphFromResource(R.string.norvovel_user_agreement_text_12_4, 33620182);
        addSubParagraphFromResource(R.string.norvovel_user_agreement_text_12_5, 33620182);
        addSubParagraphFromResource(R.string.norvovel_user_agreement_text_12_6, 33620182);
        addSubParagraphFromResource(R.string.norvovel_user_agreement_text_12_7, 33620182);
        addSubParagraphFromResource(R.string.norvovel_user_agreement_text_12_8, 33620181);

        addParagraphFromResource(R.string.norvovel_user_agreement_text_12_9, 33620182);
        addParagraphFromResource(R.string.norvovel_user_agreement_text_12_10, 33620180);

        addSubHead(R.string.norvovel_user_agreement_text_13, currentIdx3);

        addParagraphFromResource(R.string.norvovel_user_agreement_text_13_1, 33620180);

        return currentIdx3 + 1;
    }

    public final void addContactSection(int startIndex) {
        // Adds the last five headings and returns nothing, since no section follows. Starting at
        // 12, they get 12 to 16.
        int currentIdx = startIndex + 1;

        addSubHead(R.string.norvovel_user_agreement_text_14, startIndex);
        addParagraphFromResource(R.string.norvovel_user_agreement_text_14_1, 33620181);

        addSubParagraphFromResource(R.string.norvovel_user_agreement_text_14_2, 33620182);
        addSubParagraphFromResource(R.string.norvovel_user_agreement_text_14_3, 33620182);
        addSubParagraphFromResource(R.string.norvovel_user_agreement_text_14_4, 33620182);
        addSubParagraphFromResource(R.string.norvovel_user_agreement_text_14_5, 33620182);
        addSubParagraphFromResource(R.string.norvovel_user_agreement_text_14_6, 33620181);

        addParagraphFromResource(R.string.norvovel_user_agreement_text_14_7, 33620182);
        addParagraphFromResource(R.string.norvovel_user_agreement_text_14_8, 33620180);

        int currentIdx2 = currentIdx + 1;
        addSubHead(R.string.norvovel_user_agreement_text_15, currentIdx);
        addParagraphFromResource(R.string.norvovel_user_agreement_text_15_1, 33620182);
        addParagraphFromResource(R.string.norvovel_user_agreement_text_15_2, 33620180);

        int currentIdx3 = currentIdx2 + 1;
        addSubHead(R.string.norvovel_user_agreement_text_16, currentIdx2);
        addParagraphFromResource(R.string.norvovel_user_agreement_text_16_1, 33620180);

        addSubHead(R.string.norvovel_user_agreement_text_17, currentIdx3);
        addParagraphFromResource(R.string.norvovel_user_agreement_text_17_1, 33620182);
        addParagraphFromResource(R.string.norvovel_user_agreement_text_17_2, 33620182);
        addParagraphFromResource(R.string.norvovel_user_agreement_text_17_3, 33620182);
        addParagraphFromResource(R.string.norvovel_user_agreement_text_17_4, 33620182);
        addParagraphFromResource(R.string.norvovel_user_agreement_text_17_5, 33620180);

        int currentIdx4 = currentIdx3 + 1;
        addSubHead(R.string.norvovel_user_agreement_text_18, currentIdx4);
        // This fixed string is the single format argument of text_18_1, formatted under
        // Locale.ROOT.
        String customerServicePhone = "555010";
        addParagraph(
                String.format(
                        Locale.ROOT,
                        getString(R.string.norvovel_user_agreement_text_18_1),
                        customerServicePhone
                ),
                33620180
        );
    }


    /**
     * Appends a paragraph in the primary text color. addView must come before styling:
     * addAttribute sets the bottom margin only when the view already holds
     * LinearLayout.LayoutParams, and the container supplies those during addView.
     */
    public final void addParagraph(CharSequence text, int marginAttr) {
        if (container == null) {
            LogUtil.warnMessage(TAG, "addParagraph, mContainer is null, returns.");
            return;
        }

        TextView textView = new TextView(this);
        container.addView(textView);
        textView.setText(text);

        addPrimaryAttribute(textView, 33620196, marginAttr);
    }

    /**
     * Works like addParagraph, but styles the text with the secondary text color and its own size
     * attribute.
     */
    public final void addSubParagraph(CharSequence text, int marginAttr) {
        if (container == null) {
            LogUtil.warnMessage(TAG, "addSubParagraph, mContainer is null, returns.");
            return;
        }

        TextView textView = new TextView(this);
        container.addView(textView);
        textView.setText(text);

        addAttribute(textView, 33620201, marginAttr, android.R.attr.textColorSecondary);
    }

    public final void addParagraphFromResource(int resString, int marginAttr) {
        // The string is resolved before delegating, so an unknown id throws
        // Resources.NotFoundException here.
        addParagraph(this.getString(resString), marginAttr);
    }

    public final void addSubParagraphFromResource(int resString, int marginAttr) {
        addSubParagraph(this.getString(resString), marginAttr);
    }

    /**
     * Builds the heading by formatting sectionIdx into the resource string and then passing the
     * result and version through formatSymbolByLanguage. Bold comes from the paint's fake bold,
     * not from a span, so it always covers the whole heading.
     */
    public final void addSubHead(int resString, int sectionIdx) {
        if (container == null) {
            LogUtil.warnMessage(TAG, "addSubHead, mContainer is null, returns.");
            return;
        }

        TextView textView = new TextView(this);
        container.addView(textView);
        textView.setText(LanguagePatternUtils.formatSymbolByLanguage(formatIntArg(resString, sectionIdx), version));
        textView.getPaint().setFakeBoldText(true);

        addPrimaryAttribute(textView, 33620200, 33620181);
    }

    /**
     * Fills the layout's date view from a format string whose argument is
     * AgreementUtils.formatDate applied to version. If the view is missing, it logs and skips.
     */
    public final void addUpdateDate() {
        TextView textView = (TextView) this.findViewById(R.id.update_date);
        if (textView == null) {
            LogUtil.warnMessage(TAG, "addTime, textView is null, returns.");
            return;
        }

        textView.setText(
                String.format(
                        Locale.ROOT,
                        this.getString(R.string.norvovel_user_agreement_update_time),
                        AgreementUtils.formatDate(this.version)
                )
        );
    }

    /**
     * Makes the stop panel visible and wires its button only when AgreementUtils.isUserAgreed is
     * true. Otherwise the panel is set to GONE, so it takes no space.
     */
    public final void updateStopServiceVisibility() {
        View stopService = this.findViewById(R.id.stop_service_layout);
        if (stopService == null) {
            LogUtil.warnMessage(TAG, "checkIfAgreementAgreed, stopService is null, returns.");
            return;
        }

        if (AgreementUtils.isUserAgreed(this)) {
            stopService.setVisibility(View.VISIBLE);
            View button = this.findViewById(R.id.stop_service);
            if (button == null) {
                LogUtil.warnMessage(TAG, "checkIfAgreementAgreed, button is null, returns.");
                return;
            }
            button.setOnClickListener(view -> onStopServiceClick(view));
        } else {
            stopService.setVisibility(View.GONE);
        }
    }

    private void onStopServiceClick(View view) {
        // The dialog comes from AgreementUtils.showStopDialog. Its confirm callback receives
        // dialog and which, ignores both, and runs exitApp.
        AgreementUtils.showStopDialog(this, (dialog, which) -> onStopConfirmed(dialog, which));
    }

    private void onStopConfirmed(DialogInterface dialog, int which) {
        exitApp();
        LogUtil.errorMessage(TAG, "checkIfAgreementAgreed clickToStop, user clicked stop the user agreement.");
    }

    /**
     * Paragraphs and headings share this primary-color variant.
     */
    public final void addPrimaryAttribute(TextView textView, int sizeAttr, int marginAttr) {
        addAttribute(textView, sizeAttr, marginAttr, android.R.attr.textColorPrimary);
    }

    /**
     * Each attribute id is resolved through the theme. The size and margin attributes belong to
     * the phone OS theme; where the theme lacks them, the TextView keeps its default size and
     * margin. The one TypedValue is overwritten by each successful resolveAttribute call.
     */
    public final void addAttribute(TextView textView, int sizeAttr, int marginAttr, int colorAttr) {
        if (textView == null) {
            LogUtil.warnMessage(TAG, "addAttribute, textView is null, returns.");
            return;
        }
        // 行距
        textView.setLineSpacing(0, 1.1f);
        // 颜色
        TypedValue value = new TypedValue();
        // A single TypedValue is reused. After each resolveAttribute call its resourceId holds the
        // new result, so each value is read before the next lookup.
        getTheme().resolveAttribute(colorAttr, value, true);
        textView.setTextColor(getColor(value.resourceId));
        if (getTheme().resolveAttribute(sizeAttr, value, true)) {
            // The size is applied in raw pixels. getDimensionPixelSize rounds the dimension and
            // keeps any non-zero size at least one pixel.
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(value.resourceId));
        }

        ViewGroup.LayoutParams paraParams = textView.getLayoutParams();
        // The margin needs LinearLayout params, which exist once the view is in the container.
        // Calling setLayoutParams again makes the changed bottomMargin take effect.
        if (paraParams instanceof LinearLayout.LayoutParams && getTheme().resolveAttribute(marginAttr, value, true)) {
            ((LinearLayout.LayoutParams) paraParams).bottomMargin = getResources()
                    .getDimensionPixelOffset(value.resourceId);
            textView.setLayoutParams(paraParams);
        }
    }

    /**
     * Bolds the first occurrence of the target. A null text or an empty target returns an empty
     * spannable, so the original text is dropped rather than returned.
     */
    public final CharSequence makeBold(CharSequence text, String textNeedToBeBold) {
        // 参数合法性检查
        if (text == null || TextUtils.isEmpty(textNeedToBeBold)) {
            LogUtil.warnMessage(TAG, "addBold, text textNeedToBeBold are null or empty, returns.");
            return new SpannableString("");
        }
        return makeBold(text, textNeedToBeBold, true);
    }

    public final CharSequence makeBold(CharSequence text, String textNeedToBeBold, boolean firstFlag) {
        // 参数合法性检查
        if (text == null || TextUtils.isEmpty(textNeedToBeBold)) {
            LogUtil.warnMessage(TAG, "addBold text textNeedToBeBold are null or empty, returns.");
            return new SpannableString("");
        }

        // The builder copies the text together with its existing spans, so calls can be chained to
        // bold several words in one string.
        SpannableStringBuilder spannableBuilder = new SpannableStringBuilder(text);

        // 查找字符位置
        int textNeedToBeBoldIdx = firstFlag ? text.toString().indexOf(textNeedToBeBold)
                : text.toString().lastIndexOf(textNeedToBeBold);

        if (textNeedToBeBoldIdx < 0) {
            LogUtil.warnMessage(TAG, "addBold, textNeedToBeBold not found, returns.");
            return spannableBuilder;
        }

        // 应用加粗样式
        spannableBuilder.setSpan(
                new StyleSpan(Typeface.BOLD),
                textNeedToBeBoldIdx,
                textNeedToBeBoldIdx + textNeedToBeBold.length(),
                Spannable.SPAN_INCLUSIVE_EXCLUSIVE
        );

        return spannableBuilder;
    }

    /**
     * Uses the first id's string as the format and the second id's string as its only argument.
     * Locale.ROOT keeps the formatting independent of the device locale.
     */
    public final String formatText(int stringResId, int argumentResId) {
        return String.format(Locale.ROOT, getResourceString(stringResId), getResourceString(argumentResId));
    }

    /**
     * argumentResIds must hold at least three entries. Only the first three are used, and a
     * shorter array throws ArrayIndexOutOfBoundsException.
     */
    public final String formatTextWithArgs(int stringResId, int[] argumentResIds) {
        return String.format(
                Locale.ROOT,
                getResourceString(stringResId),
                getResourceString(argumentResIds[0]),
                getResourceString(argumentResIds[1]),
                getResourceString(argumentResIds[2])
        );
    }

    /**
     * Used for headings: the int is formatted into the resource string, so a string containing %d
     * with argument 3 shows "3".
     */
    public final String formatIntArg(int stringResId, int argument) {
        return String.format(Locale.ROOT, getResourceString(stringResId), argument);
    }

    public final String getResourceString(int stringResId) {
        return getResources().getString(stringResId);
    }

    public final String formatVersionText(int firstNumber, int secondNumber) {
        return String.format(
                Locale.ROOT,
                getResourceString(R.string.norvovel_user_agreement_text_3_1),
                firstNumber,
                secondNumber
        );
    }

    /**
     * Formats text_1_1 with three argument strings, then bolds each argument in turn. Each
     * makeBold call copies the previous result, so bold spans from earlier passes survive.
     */
    public final CharSequence buildIntroSpannable() {
        int[] introArgResIds = new int[]{
                R.string.norvovel_user_agreement_text_1_1_services,
                R.string.norvovel_user_agreement_text_1_1_company,
                R.string.norvovel_user_agreement_text_1_1_name
        };

        CharSequence introText = formatTextWithArgs(R.string.norvovel_user_agreement_text_1_1, introArgResIds);

        // The last argument is bolded at its last occurrence, the others at their first
        for (int i = 0; i < introArgResIds.length; i++) {
            introText = makeBold(introText, getResources().getString(introArgResIds[i]), i != 2);
        }
        return introText;
    }

    /**
     * Formats text_2_1 with the agreement string, then appends text_2_2. text_2_2 is bolded
     * against itself, so the whole appended part is bold.
     */
    public final CharSequence buildIntroLinkText() {
        SpannableStringBuilder linkSpannableBuilder = new SpannableStringBuilder(
                formatText(R.string.norvovel_user_agreement_text_2_1,
                        R.string.norvovel_user_agreement_text_2_1_agreement)
        );

        CharSequence lastIntroText = getResourceString(R.string.norvovel_user_agreement_text_2_2);

        // 应用加粗
        CharSequence boldSpan = makeBold(lastIntroText, getResourceString(R.string.norvovel_user_agreement_text_2_2));

        return linkSpannableBuilder.append(new SpannableStringBuilder(boldSpan));
    }

    /**
     * Writes an empty value under the key vr_handle_user_agree through SharedPreferenceUtil,
     * disconnects the device through the VrDeviceManager singleton, and then calls finishAffinity.
     */
    public final void exitApp() {
        SharedPreferenceUtil.setSharedPreference(
                this,
                Integer.toString(10000),
                "vr_handle_user_agree",
                ""
        );

        VrDeviceManager.getInstance().disconnectVrDevice();
        try {
            // finishAffinity finishes this activity and those below it in the task that share its
            // affinity. A BadParcelableException thrown here is logged, not rethrown.
            finishAffinity();
        } catch (BadParcelableException exception) {
            LogUtil.warnMessage(TAG, "clickToStop, finish activity parcelable exception.");
        }
    }

    public final void addAllSections() {
        // The number starts at 1 and each builder returns the next free one, so the headings are
        // numbered 1–5, 6–7, 8–11 and 12–16.
        int sectionIdx = 1;
        sectionIdx = addIntroSection(sectionIdx);
        sectionIdx = addTermsSection(sectionIdx);
        sectionIdx = addPrivacySection(sectionIdx);
        addContactSection(sectionIdx);
    }

    /**
     * Shows the up arrow handled in onOptionsItemSelected and hides the title. A theme without an
     * action bar only logs.
     */
    public final void initActionBar() {
        ActionBar actionBar = this.getActionBar();
        if (actionBar == null) {
            LogUtil.warnMessage(TAG, "initActionBar, actionBar is null, returns.");
            return;
        }
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
    }
}
