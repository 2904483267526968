/*
 * Formats byte counts and percentages into localized display strings. formatFileSize divides the
 * size by 1024 for each unit step and picks a plural string resource for the unit. The formatted
 * number is passed both as the quantity that selects the plural form and as the text argument.
 * formatPercent uses the default locale's percent format.
 */
package app.util;

import android.content.Context;
import android.content.res.Resources;

import com.huawei.norvovel.R;

import java.text.NumberFormat;
import java.util.Locale;

public class FormatUtil {
    public static final String TAG = LogUtil.buildTag("FormatUtil");

    /**
     * 字节大小转换为字符串
     *
     * @param context 上下文
     * @param size 文件大小
     * @return 大小字符串
     */
    public static String formatFileSize(Context context, long size) {
        if (context == null) {
            LogUtil.warn(TAG, () -> "formatFileSize, context is null");
            return "";
        }
        float fileSize = (float) size;
        int resId = R.plurals.IDS_hwh_size_byteShort;
        // A step happens only above 900, so 901 to 1023 already show in the next unit below 1,
        // e.g. 950 bytes become "0.93" KB; the chain stops at petabytes however large the size.
        if (fileSize > 900) {
            resId = R.plurals.IDS_device_upgrade_file_size_kb;
            fileSize /= 1024;
        }
        if (fileSize > 900) {
            resId = R.plurals.IDS_device_upgrade_file_size_mb;
            fileSize /= 1024;
        }
        if (fileSize > 900) {
            resId = R.plurals.IDS_hwh_size_gigabyteShort;
            fileSize /= 1024;
        }
        if (fileSize > 900) {
            resId = R.plurals.IDS_hwh_size_terabyteShort_unit;
            fileSize /= 1024;
        }
        if (fileSize > 900) {
            resId = R.plurals.IDS_hwh_size_petabyteShort_unit;
            fileSize /= 1024;
        }

        // 小于100保留2位小数，否则取整
        String numString = String.format(Locale.ROOT, fileSize < 100 ? "%.2f" : "%.0f", fileSize);
        try {
            Resources resources = context.getResources();
            if (resources == null) {
                LogUtil.warn(TAG, () -> "formatFileSize, resources is null");
                return "";
            }
            // The quantity is the shown number rounded: 1,500,000 bytes become 1464.84 KB, then
            // 1.43 MB, shown "1.43" with quantity 1. Locale.ROOT formatting keeps a dot separator
            // so parseFloat accepts it.
            return resources.getQuantityString(resId, Math.round(Float.parseFloat(numString)), numString);
        } catch (Resources.NotFoundException | NumberFormatException e) {
            LogUtil.warn(TAG, () -> "formatFileSize exception, message = " + e.getMessage());
            return "";
        }
    }

    /**
     * 将百分比格式化为指定格式字符串
     *
     * @param value 百分比数值
     * @return 指定格式字符串
     */
    public static String formatPercent(int value) {
        NumberFormat percentFormat = NumberFormat.getPercentInstance();
        percentFormat.setMinimumFractionDigits(0);
        // The input is a whole percent divided by 100, e.g. 45 becomes 0.45 and prints as "45%" in
        // an English locale; other locales may place the sign differently.
        return percentFormat.format(value / 100D);
    }
}
