package com.huawei.norvovel.commonutil;

import android.content.Context;
import android.content.res.Resources;

import com.huawei.norvovel.R;

import java.text.NumberFormat;

/**
 * FormatUtil is used to format the given value.
 *
 */
public class FormatUtil {
    /**
     * It specifies the format of value greater or equal to 100
     */
    private static final String FORMAT_OF_VALUE_GREATER_THAN_BENCHMARK = "%.0f";

    /**
     * It specifies the format of value less than 100
     */
    private static final String FORMAT_OF_VALUE_LOWER_THAN_BENCHMARK = "%.2f";

    private static final String TAG = LogUtil.generateTag(FormatUtil.class.getSimpleName());

    /**
     * FormatFileSize is used to format file size.
     *
     * @param context    Context of activity or application
     * @param fileLength The file size need to be formatted.
     * @return The formatted file size
     */
    public static String formatFileSize(final Context context, long fileLength) {
        LogUtil.i(TAG, () -> "enter formatFileSize");
        String fileSizeString = "";
        if (context == null) {
            LogUtil.w(TAG, () -> "context is null");
            return fileSizeString;
        }

        float fileSize = fileLength;
        int id = R.plurals.IDS_hwh_size_byteShort;
        // Each step divides by 1024 once the value exceeds 900. For example, 950 bytes become 0.93
        // KB. Anything still above 900 after the last step stays in PB.
        if (fileSize > 900) {
            fileSize /= 1024;
            id = R.plurals.IDS_device_upgrade_file_size_kb;
        }
        if (fileSize > 900) {
            fileSize /= 1024;
            id = R.plurals.IDS_device_upgrade_file_size_mb;
        }
        if (fileSize > 900) {
            fileSize /= 1024;
            id = R.plurals.IDS_hwh_size_gigabyteShort;
        }
        if (fileSize > 900) {
            fileSize /= 1024;
            id = R.plurals.IDS_hwh_size_terabyteShort_unit;
        }
        if (fileSize > 900) {
            fileSize /= 1024;
            id = R.plurals.IDS_hwh_size_petabyteShort_unit;
        }
        // Below 100 the value gets two decimals, otherwise none. For example, 0.9277 gives "0.93"
        // and 512.0 gives "512".
        String formatSize = String.format(fileSize < 100 ? FORMAT_OF_VALUE_LOWER_THAN_BENCHMARK
                : FORMAT_OF_VALUE_GREATER_THAN_BENCHMARK, fileSize);
        Resources resources = null;
        try {
            resources = context.getResources();
            if (resources == null) {
                LogUtil.w(TAG, () -> "resources is null");
                return fileSizeString;
            }
            // The plural form is chosen from the rounded shown value, so "0.93" uses quantity 1.
            // Parse or lookup failures are caught and leave the result empty.
            fileSizeString = resources.getQuantityString(id, Math.round(fileSize), formatSize);
        } catch (Resources.NotFoundException | NumberFormatException exception) {
            LogUtil.w(TAG, () -> "catch exception, message = " + exception.getMessage());
        }
        return fileSizeString;
    }

    /**
     * transitNumToPercent is used to formatPercent
     *
     * @param number the number to be changed
     * @return the format of a percent
     */
    public static String transitNumToPercent(int number) {
        NumberFormat numberFormat = NumberFormat.getPercentInstance();
        numberFormat.setMinimumFractionDigits(0);
        // The input is in percent points. For example, 45 becomes 0.45 and is shown as 45% in the
        // default locale's style.
        return numberFormat.format(number / 100.0);
    }
}
