/*
 * Picks locale-dependent date patterns and punctuation from a language string, such as the one
 * getCurrentLanguage builds from the first configured Locale. getDatePattern tests the string
 * against a few fixed codes and then four lookup arrays using case-sensitive substring matching,
 * so the order of the checks decides which pattern wins. formatSymbolByLanguage replaces every '.'
 * with the character getChineseSymbol returns, but only when the string contains zh. All members
 * are static and keep no mutable state.
 */
package app.util;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Locale;

/**
 * Used to replace the format of symbols in some language environments.
 *
 *
 */
public class LanguagePatternUtils {
    /**
     * The constant for TAG.
     */
    public static final String tag = LogUtil.buildTag("LanguagePatternUtils");

    /**
     * Substrings for which getDatePattern returns dd/MM/yyyy. Entries are tested with contains, so
     * pt_BR matches only a string that carries that exact country suffix.
     */
    public static final String[] slashDayFirstLanguages = {"as", "az", "be", "da",
            "kn", "ml", "mr", "pt_BR", "pa", "ta", "th", "nl", "es"};

    /**
     * This array is checked first among the four, and a match gives dd-MM-yyyy.
     */
    public static final String[] dashDayFirstLanguages = {"gu", "ca", "gl", "et"};

    /**
     * A match gives dd.MM.yyyy; it is checked before both slash arrays.
     */
    public static final String[] dotDayFirstLanguages = {"mk", "bs", "bg", "ro", "sl", "pl"};

    /**
     * This array is checked last, and a match gives MM/dd/yyyy.
     */
    public static final String[] slashMonthFirstLanguages = {"or", "si", "sw"};

    public static char getChineseSymbol(char symbol) {
        try {
            // The result is the char for code point 0x3001 whatever symbol is passed in; symbol is
            // returned only if the parse throws.
            return Character.toChars(Integer.parseInt("3001", 16))[0];
        }catch (NumberFormatException e){
            LogUtil.warnMessage(tag, "getChineseSymbol parseInt exception.");
            return symbol;
        }
    }

    public static String formatSymbolByLanguage(String stringToBeFormatted, String language) {
        if (stringToBeFormatted == null) {
            LogUtil.warnMessage(tag, "formatSymbolByLanguage, stringToBeFormatted is null, returns.");
            return null;
        }
        if (language == null) {
            LogUtil.warnMessage(tag, "formatSymbolByLanguage, language is null, returns.");
            return null;
        }
        String result = stringToBeFormatted;
        // contains matches zh anywhere, so zh_CN and zh_TW both qualify. Every '.' in the string
        // is replaced, not only a trailing one.
        if (language.contains("zh")) {
            char symbol = ".".charAt(0);
            result = result.replace(symbol, getChineseSymbol(symbol));
        }
        return result;
    }

    /**
     * 获取当前使用语言环境
     * @param context
     * @return 语言环境字符串
     */
    public static String getCurrentLanguage(Context context) {
        if (context == null) {
            LogUtil.warnMessage(tag, "getLanguageChanged, context is null, returns.");
            return null;
        }
        Resources resources = context.getResources();
        if (resources == null) {
            LogUtil.warnMessage(tag, "getLanguageChanged, resources is null, returns.");
            return null;
        }
        Configuration configuration = resources.getConfiguration();
        if (configuration == null) {
            LogUtil.warnMessage(tag, "getLanguageChanged, configuration is null, returns.");
            return null;
        }
        // Only the first, highest-priority locale is used. Locale.toString gives forms such as
        // pt_BR, which are the strings the lookup arrays are matched against.
        Locale locale = configuration.getLocales().get(0);
        if (locale == null) {
            LogUtil.warnMessage(tag, "getLanguageChanged, locale is null, returns.");
            return null;
        }
        String res = locale.toString();
        LogUtil.infoMessage(tag, "getLanguageChanged, current language is : " + res);
        return res;
    }

    /**
     * Get date pattern by language.
     *
     * @return date pattern.
     */
    public static String getDatePattern(String language) {
        // A null language gets the same pattern as a string that matches nothing.
        if (language == null) {
            return "yyyy-MM-dd";
        }
        if (language.contains("fa")) {
            return "yyyy/MM/dd";
        }
        if (language.contains("hu")) {
            return "yyyy.MM.dd";
        }
        if (language.contains("cs")) {
            return "dd:MM:yyyy";
        }
        // Order matters here. For example, pl_PL fails the fa, hu and cs checks and the dash
        // array, then hits pl in dotDayFirstLanguages and yields dd.MM.yyyy. By contrast, pt_PT
        // matches no entry at all and falls through to yyyy-MM-dd.
        for (String val : LanguagePatternUtils.dashDayFirstLanguages) {
            if (language.contains(val)) {
                return "dd-MM-yyyy";
            }
        }
        for (String val : LanguagePatternUtils.dotDayFirstLanguages) {
            if (language.contains(val)) {
                return "dd.MM.yyyy";
            }
        }
        for (String val : LanguagePatternUtils.slashDayFirstLanguages) {
            if (language.contains(val)) {
                return "dd/MM/yyyy";
            }
        }
        for (String val : LanguagePatternUtils.slashMonthFirstLanguages) {
            if (language.contains(val)) {
                return "MM/dd/yyyy";
            }
        }
        return "yyyy-MM-dd";
    }
}
