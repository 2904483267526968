/*
 * Static helpers for the cable upgrade screens. Most are setters that do nothing when the view is
 * null. The version list helpers build a VersionAdapter from CableData's current version and, when
 * a server version string is given, a highlighted first row. They record that version, and the
 * last one tapped, under "check_new_version" and "check_version_tips" in SharedPrefUtil;
 * VersionAdapter compares the two to decide whether to draw a dot. checkTurnToMainActivity sends
 * CableActivity or MenuActivity back to MainActivity below Android 10.
 */
package app.cable.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.cable.callback.TransferCallback;
import cable.ui.adapter.VersionAdapter;
import cable.ui.adapter.VersionItem;
import app.util.LogUtil;
import app.util.SharedPrefUtil;
import app.util.StringUtils;

import com.huawei.norvovel.MainActivity;
import com.huawei.norvovel.R;
import com.huawei.norvovel.otaupgrade.cableupgrade.ui.MenuActivity;
import com.huawei.norvovel.otaupgrade.cableupgrade.ui.cable.CableActivity;

/**
 * 线刷界面工具类
 */
public class CableUiUtils {
    public static final String TAG = CableUtils.generateCommonTag("CableUiUtils");

    /**
     * 界面Activity转回MainActivity
     *
     * @param context context
     * @param tag tag
     */
    public static void checkTurnToMainActivity(Context context, String tag) {
        if (context == null) {
            LogUtil.warnMessage(TAG, "checkTurnToMainActivity param null");
            return;
        }
        if (TextUtils.isEmpty(tag)) {
            LogUtil.warnMessage(TAG, "checkTurnToMainActivity param null or empty");
            return;
        }
        // Only these two screens are redirected; any other context returns early.
        if (!(context instanceof CableActivity) && !(context instanceof MenuActivity)) {
            LogUtil.warnMessage(tag, "checkTurnToMainActivity params fail");
            return;
        }
        // On Android 10 or later the current screen is left as it is.
        if (StringUtils.isAndroid10OrAbove()) {
            return;
        }
        LogUtil.infoMessage(tag, "not android q or above, turn to main activity");
        // The main activity is started before the current one is finished.
        Intent intent = new Intent(context, MainActivity.class);
        StringUtils.startActivitySafely(context, intent, false);
        StringUtils.finishActivity((Activity) context);
    }

    /**
     * getLocalizedString
     *
     * @param res resource
     * @return string
     */
    public static String getLocalizedString(int res, Context context) {
        // A null context gives the empty string instead of throwing, so list rows still get a
        // label.
        if (context == null) {
            LogUtil.warnMessage(TAG, "getLanguage param context null");
            return "";
        }
        return context.getResources().getString(res);
    }

    /**
     * Set Title,location of title
     * @param context context
     * @param textView title
     * @param title title text
     */
    public static void setTitleText(Context context, TextView textView, String title) {
        if ((textView == null) || (title == null) || (context == null)) {
            return;
        }
        textView.setText(title);
        // The start margin comes from a dimension resource and is truncated to whole pixels. A
        // view whose layout parameters aren't RelativeLayout ones only gets the text.
        if (textView.getLayoutParams() instanceof RelativeLayout.LayoutParams) {
            RelativeLayout.LayoutParams layoutParams =
                (RelativeLayout.LayoutParams) textView.getLayoutParams();
            layoutParams.setMarginStart((int)
                (context.getResources().getDimension(R.dimen.title_start_margin)));
            textView.setLayoutParams(layoutParams);
        }
    }

    /**
     * setButtonVisibility
     *
     * @param button button
     * @param visibility visibility
     */
    public static void setButtonVisibility(Button button, int visibility) {
        if (button != null) {
            button.setVisibility(visibility);
        }
    }

    /**
     * setButtonText
     *
     * @param button button
     * @param visibility visibility
     * @param string string
     */
    public static void setButtonText(Button button, int visibility, String string) {
        // This always enables the button; use setButtonState to show it disabled.
        setButtonState(button, visibility, string, true);
    }

    /**
     * setButtonState
     *
     * @param button button
     * @param visibility visibility
     * @param string string
     * @param isClickEnable isClickEnable
     */
    public static void setButtonState(
        Button button, int visibility, String string, boolean isClickEnable) {
        if (button != null) {
            button.setVisibility(visibility);
            button.setText(string);
            button.setEnabled(isClickEnable);
        }
    }

    /**
     * setVersionTextVisibility
     *
     * @param textView textView
     * @param visibility visibility
     */
    public static void setVersionTextVisibility(TextView textView, int visibility) {
        if (null == textView) {
            LogUtil.warnMessage(TAG, "showCurrentVersion param null");
            return;
        }
        textView.setVisibility(visibility);
    }

    /**
     * setImageViewResource
     *
     * @param imageView imageView
     * @param res res
     */
    public static void setImageViewResource(ImageView imageView, int res) {
        if (imageView != null) {
            imageView.setImageResource(res);
        }
    }

    /**
     * setGroupVisibility
     *
     * @param group group
     * @param visibility visibility
     */
    public static void setGroupVisibility(ViewGroup group, int visibility) {
        if (group != null) {
            group.setVisibility(visibility);
        }
    }

    /**
     * setTextVisibility
     *
     * @param textView textView
     * @param visibility visibility
     */
    public static void setTextVisibility(TextView textView, int visibility) {
        if (textView != null) {
            textView.setVisibility(visibility);
        }
    }

    /**
     * showText
     *
     * @param textView textView
     * @param string string
     */
    public static void showText(TextView textView, String string) {
        // Makes the view visible as well as setting its text.
        setTextAndVisibility(string, textView, View.VISIBLE);
    }

    /**
     * setTextAndVisibility
     *
     * @param textView textView
     * @param string string
     * @param visibility visibility
     */
    public static void setTextAndVisibility(String string, TextView textView, int visibility) {
        if (textView != null) {
            textView.setVisibility(visibility);
            textView.setText(string);
        }
    }

    /**
     * setTextViewMarginBottom
     *
     * @param textView textView
     * @param bottom bottomMargin
     */
    public static void setBottomMargin(TextView textView, int bottom) {
        if (null == textView) {
            LogUtil.warnMessage(TAG, "setTextViewMarginBottom param textView is null");
            return;
        }
        // Only RelativeLayout parameters are changed; any other layout keeps its margin, with no
        // warning logged.
        if (textView.getLayoutParams() instanceof RelativeLayout.LayoutParams) {
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) textView.getLayoutParams();
            layoutParams.bottomMargin = bottom;
            textView.setLayoutParams(layoutParams);
        }
    }

    /**
     * setTextViewMarginTop
     *
     * @param textView textView
     * @param top topMargin
     */
    public static void setTopMargin(TextView textView, int top) {
        if (null == textView) {
            LogUtil.warnMessage(TAG, "setTextViewMarginTop param textView is null");
            return;
        }
        ViewGroup.LayoutParams layoutParams = textView.getLayoutParams();
        // As in setBottomMargin, other layout types are left untouched.
        if (layoutParams instanceof RelativeLayout.LayoutParams) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) layoutParams;
            params.topMargin = top;
            textView.setLayoutParams(params);
        }
    }

    /**
     * setListVisibility
     *
     * @param listView listView
     * @param visibility visibility
     */
    public static void setListVisibility(ListView listView, int visibility) {
        if (listView != null) {
            listView.setVisibility(visibility);
        }
    }

    /**
     * showCurrentVersion
     *
     * @param view versionView
     */
    public static void showCurrentVersion(View view) {
        if (null == view) {
            LogUtil.warnMessage(TAG, "showCurrentVersion param null");
            return;
        }
        // Fills the version text from CableData, giving the empty string when no parts are set,
        // then hides the view with GONE, so it holds the value without showing it.
        TextView versionTextView = view.findViewById(R.id.firmwarepage_emui_version_number);
        String currentVersion = CableData.getInstance().getVersionName();
        versionTextView.setText(currentVersion);
        versionTextView.setVisibility(View.GONE);
    }

    /**
     * showLocalAndServerVersionList
     *
     * @param view page
     * @param serverVersion serverVersion
     * @param callback TransferCallBack
     * @param context context
     */
    public static void showLocalAndServerVersionList(
        View view, Object serverVersion, TransferCallback callback, Context context) {
        if (null == view || null == context) {
            LogUtil.warnMessage(TAG, "showLocalAndServerVersionListView param null");
            return;
        }

        VersionAdapter arrayAdapter = new VersionAdapter(context);
        // Only a String server version adds the highlighted row, and it is added first, so it sits
        // at position 0. A null value or any other type leaves just the current-version row. The
        // string is saved under "check_new_version" so the click handler and VersionAdapter can
        // compare it with the last version tapped.
        if (serverVersion instanceof String) {
            SharedPrefUtil.putString(context, "shared_pref_name", "check_new_version",
                serverVersion.toString());
            arrayAdapter.add(
                new VersionItem(
                    getLocalizedString(R.string.cable_ui_newfound_new, context),
                    serverVersion.toString(),
                    true));
        }
        showCurrentVersion(view);
        // The current-version row always comes last and is never highlighted.
        arrayAdapter.add(
            new VersionItem(
                getLocalizedString(R.string.cable_ui_newfound_current, context),
                CableData.getInstance().getVersionName()));
        ListView listView = view.findViewById(R.id.list_view);
        listView.setVisibility(View.VISIBLE);
        listView.setAdapter(arrayAdapter);
        listView.setOnItemClickListener(
            (parent, v, position, id) -> {
                // Every tap, on any row, first reports its position to the callback.
                callback.onProgress(position);
                // Position 0 is the new version only when two rows exist. Tapping it copies
                // "check_new_version" into "check_version_tips", and once they match
                // VersionAdapter stops drawing the dot. Example: new "2.0" with tips "" shows the
                // dot; after the tap both are "2.0" and the dot is gone on the next redraw.
                if (arrayAdapter.getCount() > 1) {
                    if (position == 0) {
                        String newVersion = SharedPrefUtil.getString(context, "shared_pref_name",
                            "check_new_version", "");
                        String oldVersion = SharedPrefUtil.getString(context, "shared_pref_name",
                            "check_version_tips", "");
                        if (!oldVersion.equals(newVersion)) {
                            SharedPrefUtil.putString(context, "shared_pref_name", "check_version_tips",
                                newVersion);
                        }
                    }
                }
            });
    }

    /**
     * onlyShowLocalVersionListView
     *
     * @param view page
     * @param visibility visible
     * @param context context
     * @param callback feedback listener
     */
    public static void showOnlyLocalVersionList(View view, int visibility, Context context,
        TransferCallback callback) {
        if (null == view || null == context) {
            LogUtil.warnMessage(TAG, "showOnlyLocalVersionListView param null");
            return;
        }
        ListView listView = view.findViewById(R.id.list_view);
        // The given visibility is applied to the list before its adapter is set.
        listView.setVisibility(visibility);
        showCurrentVersion(view);
        ArrayAdapter<VersionItem> arrayAdapter = new VersionAdapter(context);
        arrayAdapter.add(
            new VersionItem(
                getLocalizedString(R.string.cable_ui_newfound_current, context),
                CableData.getInstance().getVersionName()));
        listView.setAdapter(arrayAdapter);
        listView.setOnItemClickListener(
            (parent, v, position, id) -> {
                // A null callback is logged and the click is ignored.
                if (callback == null) {
                    LogUtil.infoMessage(TAG, "showOnlyLocalVersionListView uiFeedBackListener is null");
                    return;
                }
                // The single row always reports 1 whatever position was tapped, which matches
                // where the current-version row sits in the two-row list.
                callback.onProgress(1);
            });
    }
}
