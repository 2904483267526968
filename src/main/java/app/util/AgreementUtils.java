package app.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.icu.text.SimpleDateFormat;
import android.widget.Button;

import com.huawei.norvovel.R;

import java.text.ParseException;
import java.util.Date;
import java.util.Locale;

public class AgreementUtils {
    public static final String logTag = LogUtil.buildTag("AgreementUtils");

    /**
     * Boolean value type, means the user has agreed the process or not
     *
     * @param context caller context
     * @return is the user agreed the process ("statement" in resource files)
     */
    public static boolean isUserAgreed(Context context) {
        if (context == null) {
            LogUtil.warnMessage(logTag, "checkAgreement, context is null, returns.");
            return false;
        }
        // Only the exact stored string "agree" counts. A missing value reads as "" and gives
        // false.
        boolean hasAgreed = "agree".equals(
            SharedPreferenceUtil.getSharedPreferenceValue(context,
                Integer.toString(10000),
                "vr_handle_user_agree"));
        LogUtil.infoMessage(logTag, "checkAgreement, if user agree with agreement (true means agree) = "
            + hasAgreed);
        return hasAgreed;
    }

    /**
     * format the fixed date 20210305 with the date pattern resolved from destPattern
     *
     * @param destPattern the pattern of the output date
     * @return the formatted date, or "" if parsing fails
     */
    public static String formatDate(String destPattern) {
        try {
            // Both formats use the default time zone, so the parsed midnight stays on the same day
            // when formatted.
            String date = String.valueOf(20210305);
            SimpleDateFormat sdf1 = new SimpleDateFormat("yyyyMMdd");
            Date date2 = sdf1.parse(date);
            String pattern = LanguagePatternUtils.getDatePattern(destPattern);
            // Locale.ROOT keeps digits and names independent of the device locale, so only the
            // resolved pattern varies.
            SimpleDateFormat sdf2 = new SimpleDateFormat(pattern, Locale.ROOT);
            return sdf2.format(date2);
        } catch (ParseException e) {
            LogUtil.warnMessage(logTag, "generateDate, parse exception, returns.");
        }
        return "";
    }

    /**
     * show statement tips
     *
     * @param context caller context
     * @param stopClickListener onclick function
     */
    public static void showStopDialog(Context context, DialogInterface.OnClickListener stopClickListener) {
        if (context == null) {
            LogUtil.warnMessage(logTag, "showStopDialog, context is null, returns.");
            return;
        }
        if (stopClickListener == null) {
            LogUtil.warnMessage(logTag, "showStopDialog, stopClickListener is null, returns.");
            return;
        }
        // A null negative listener just dismisses the dialog.
        AlertDialog alertDialog = new AlertDialog.Builder(context)
            .setMessage(R.string.norvovel_user_agreement_stop_dialog_statement)
            .setNegativeButton(R.string.norvovel_user_agreement_stop_dialog_cancel_button, null)
            .setPositiveButton(R.string.norvovel_user_agreement_stop_dialog_stop_button, stopClickListener)
            .create();
        // The buttons exist only once the dialog is shown, so getButton must come after show().
        alertDialog.show();
        Button button = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
        if (button != null) {
            // Opaque red in ARGB.
            button.setTextColor(0xFFFF0000);
        }
    }
}
