/*
 * Shows the welcome and user agreement screen: a centred app description, agree and disagree
 * buttons, and an agreement paragraph built from a string template with styled and clickable
 * pieces. onCreate hides the action bar, onCreateView inflates the layout and fills the texts, and
 * buildAgreementText assembles the paragraph. Button taps and taps on the service terms and
 * privacy pieces are passed to the UserAgreementCallback given through setCallback; while that is
 * null, taps are only logged. The span fields are created with the fragment and reused each time
 * the paragraph is built.
 */
package com.huawei.norvovel.fragments;

import android.annotation.SuppressLint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.Nullable;

import app.util.LogUtil;
import app.util.StringUtils;
import app.util.UiUtils;

import com.huawei.norvovel.R;
import com.huawei.norvovel.callback.UserAgreementCallback;

import java.util.Locale;

@SuppressLint("ValidFragment")
public class WelcomeFragment extends BaseFragment implements View.OnClickListener {
    private static final String TAG = LogUtil.buildTag("WelcomeFragment");

    /**
     * Alpha for the plain agreement text on Paint's 0 to 255 scale, so 153 draws it at 60 percent
     * opacity.
     */
    private static final int TEXT_ALPHA = 153;
    /**
     * Receives the user's choice; null until setCallback runs, and every use checks for null
     * first.
     */
    private UserAgreementCallback mCallback;
    /**
     * The link spans have one instance per fragment, created with the fragment. Plain text ranges
     * after the first get their own UserAgreementSpan, as a span instance covers only one range.
     */
    private ClickableSpan mUserAgreementSpan = new UserAgreementSpan();
    private ClickableSpan mServiceTermSpan = new ServiceTermSpan();
    private ClickableSpan mPrivacySpan = new PrivacySpan();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtil.info(TAG, () -> "enter onCreate");
        // Hiding the bar in onCreate rather than onCreateView sets it once per fragment instance,
        // not once for each new view.
        setupActionBar();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With no inflater or container, null is returned before anything is inflated, so the
        // fragment shows no view at all.
        if (inflater == null || container == null) {
            return null;
        }
        LogUtil.info(TAG, () -> "enter onCreateView");
        View rootView = inflater.inflate(R.layout.activity_main_ui_welcome_page, container, false);
        // description of welcome page
        TextView welcomeDescView = rootView.findViewById(R.id.welcome_description_app_name);
        welcomeDescView.setGravity(Gravity.CENTER);
        // Below Android 10 the app name is emboldened by thickening the regular glyphs in the
        // paint; from Android 10 on it keeps the layout's styling.
        if (!StringUtils.isAndroid10OrAbove()) {
            welcomeDescView.getPaint().setFakeBoldText(true);
        }
        TextView welcomeContentView = rootView.findViewById(R.id.welcome_description_content);
        // The app name fills the template's format argument; Locale.ROOT keeps the formatting
        // independent of the device locale.
        welcomeContentView.setText(String.format(Locale.ROOT,
            getResources().getString(R.string.welcome_description_content), getResources().getString(R.string.appname)));
        welcomeContentView.setGravity(Gravity.CENTER);
        Button agreeAgreementButton = rootView.findViewById(R.id.user_agreement_agree);
        agreeAgreementButton.setOnClickListener(this);
        Button disagreeAgreementButton = rootView.findViewById(R.id.user_agreement_disagree);
        disagreeAgreementButton.setOnClickListener(this);
        TextView userAgreementContentView = rootView.findViewById(R.id.user_agreement_description_content);
        // The ClickableSpan pieces only receive taps when LinkMovementMethod is set; without it
        // they are drawn but do not respond.
        userAgreementContentView.setMovementMethod(LinkMovementMethod.getInstance());
        userAgreementContentView.setText(buildAgreementText());
        UiUtils.adaptTextViewSize(getContext(), userAgreementContentView);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        LogUtil.info(TAG, () -> "enter onResume");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LogUtil.info(TAG, () -> "enter onDestroy");
    }

    /**
     * Formats the agreement template with four pieces, then marks each at its first occurrence
     * found by indexOf: the network permission and locator pieces become bold in the theme's
     * primary text colour, and the service terms and privacy pieces become clickable links. The
     * pieces are searched in that order, and the method returns early when one is missing, keeping
     * the spans already set. For example, a network piece starting at 10 and 8 characters long is
     * styled over 10 to 18.
     */
    private SpannableString buildAgreementText() {
        String tmplText = getResources().getString(R.string.norvovel_user_content);
        String permissionNetwork = getResources().getString(R.string.user_agreement_permission_network);
        String locator = getResources().getString(R.string.user_agreement_locator);
        String serviceTerm = getResources().getString(R.string.user_agreement_service_terms);
        String privacy = getResources().getString(R.string.user_agreement_privacy);
        String text = String.format(Locale.ROOT, tmplText, permissionNetwork, locator, serviceTerm, privacy);
        SpannableString clickableString = new SpannableString(text);

        int start = text.indexOf(permissionNetwork);
        if (start < 0) {
            return clickableString;
        }
        int end = start + permissionNetwork.length();
        clickableString.setSpan(new StyleSpan(Typeface.BOLD), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        clickableString.setSpan(new ForegroundColorSpan(StringUtils.getSpecificColor(mActivity,
            android.R.attr.textColorPrimary)), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        int start1 = text.indexOf(locator);
        if (start1 < 0) {
            return clickableString;
        }
        int end1 = start1 + locator.length();
        clickableString.setSpan(new StyleSpan(Typeface.BOLD), start1, end1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        clickableString.setSpan(new ForegroundColorSpan(StringUtils.getSpecificColor(mActivity,
            android.R.attr.textColorPrimary)), start1, end1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        int start2 = text.indexOf(serviceTerm);
        if (start2 < 0) {
            return clickableString;
        }
        int end2 = start2 + serviceTerm.length();
        clickableString.setSpan(mServiceTermSpan, start2, end2, Spanned.SPAN_INCLUSIVE_INCLUSIVE);

        int start3 = text.indexOf(privacy);
        if (start3 < 0) {
            return clickableString;
        }
        int end3 = start3 + privacy.length();
        clickableString.setSpan(mPrivacySpan, start3, end3, Spanned.SPAN_INCLUSIVE_INCLUSIVE);

        // Below Android 10 the text around the pieces is covered by do-nothing UserAgreementSpan
        // instances, which give it the muted colour and alpha. The ranges are 0 to start, end to
        // start2, end2 to start3 and end3 to the end of the text, so the template must place
        // network, service terms and privacy in that order, since setSpan rejects a range whose
        // end is before its start. The second range runs from the network piece to the service
        // terms, so it also covers the locator piece.
        if (!StringUtils.isAndroid10OrAbove()) {
            clickableString.setSpan(mUserAgreementSpan, 0, start, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            clickableString.setSpan(new UserAgreementSpan(), end, start2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            clickableString.setSpan(new UserAgreementSpan(), end2, start3, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            clickableString.setSpan(new UserAgreementSpan(), end3, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return clickableString;
    }

    private void setupActionBar() {
        // mActionBar comes from BaseFragment; when it is null the bar is left as it is and only a
        // warning is logged.
        if (mActionBar == null) {
            LogUtil.warn(TAG, () -> "WelcomeFragment, mActionBar is null");
            return;
        }

        mActionBar.setActionBarVisibility(View.INVISIBLE);
    }

    /**
     * Taps read mCallback when they happen, so a callback set after the view exists still receives
     * later taps.
     */
    public void setCallback(UserAgreementCallback callback) {
        mCallback = callback;
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        // Only the two agreement buttons register this listener, so the default branch is reached
        // only if some other view is given this fragment as its listener.
        switch (view.getId()) {
            case R.id.user_agreement_disagree:
                LogUtil.info(TAG, () -> "user reject agreement");
                if (mCallback != null) {
                    mCallback.onAgreementReject();
                }
                break;
            case R.id.user_agreement_agree:
                LogUtil.info(TAG, () -> "user accept agreement");
                if (mCallback != null) {
                    mCallback.onAgreementAgree();
                }
                break;
            default:
                LogUtil.warn(TAG, () -> "onClick, switch default case");
                break;
        }
    }

    /**
     * Span for the plain agreement text: clicking it does nothing, and it only changes how that
     * text is drawn.
     */
    private class UserAgreementSpan extends ClickableSpan {
        public void onClick(View widget) {
            // do nothing
        }

        public void updateDrawState(TextPaint textPaint) {
            if (textPaint == null) {
                LogUtil.warn(TAG, () -> "mUserAgreementSpan updateDrawState, textPaint is null");
                return;
            }
            // super applies the standard link colour and underline first, and the lines below
            // override both; setAlpha must come after setColor, because setColor replaces the
            // alpha channel as well.
            super.updateDrawState(textPaint);
            textPaint.setColor(getResources().getColor(R.color.text_common_color));
            textPaint.setAlpha(TEXT_ALPHA);
            textPaint.setUnderlineText(false);
        }
    }

    private class ServiceTermSpan extends ClickableSpan {
        /**
         * A tap on the service terms is reported as onClickServiceTerm on mCallback.
         */
        public void onClick(View widget) {
            LogUtil.info(TAG, () -> "user click service term");
            if (mCallback != null) {
                mCallback.onClickServiceTerm();
            }
        }

        public void updateDrawState(TextPaint textPaint) {
            if (textPaint == null) {
                LogUtil.warn(TAG, () -> "mServiceTermSpan updateDrawState, textPaint is null");
                return;
            }
            super.updateDrawState(textPaint);
            // Without an activity the link colour from super stays, but fake bold and no underline
            // still apply.
            if(mActivity != null) {
                textPaint.setColor(StringUtils.getSpecificColor(mActivity, android.R.attr.textColorLink));
            }
            textPaint.setFakeBoldText(true);
            textPaint.setUnderlineText(false);
        }
    }

    private class PrivacySpan extends ClickableSpan {
        @Override
        public void onClick(View widget) {
            // A tap on the privacy text is reported as onClickPrivacy on mCallback.
            LogUtil.info(TAG, () -> "user click privacy");
            if (mCallback != null) {
                mCallback.onClickPrivacy();
            }
        }

        @Override
        public void updateDrawState(TextPaint textPaint) {
            if (textPaint == null) {
                LogUtil.warn(TAG, () -> "mPrivacySpan updateDrawState, textPaint is null");
                return;
            }
            super.updateDrawState(textPaint);
            // Drawn the same way as the service terms link: the theme link colour when an activity
            // is available, fake bold, and no underline.
            if(mActivity != null) {
                textPaint.setColor(StringUtils.getSpecificColor(mActivity, android.R.attr.textColorLink));
            }
            textPaint.setFakeBoldText(true);
            textPaint.setUnderlineText(false);
        }
    }
}
