/*
 * Fetches the change log XML that sits next to the current firmware package and turns the section
 * for the device language into a list of titled detail items for a Handler. run derives the
 * changelog.xml address from the download URL stored in BandVersionDownloadUtil and fetches the
 * body over HTTP. It drops any bytes before the first '<' and feeds the rest to a pull parser. The
 * start-tag and end-tag handlers build a ChangeLog tree through shared instance fields (open
 * language, open module, collected feature text), so they depend on being called in document
 * order. The result is sent as message what 1 with the item list, or what 0 on any failure, unless
 * the run was cancelled.
 */
package com.huawei.vrhandle.versionmanager.utils.thread;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.huawei.norvovel.commonutil.CommonUtil;
import com.huawei.norvovel.commonutil.IoUtil;
import com.huawei.norvovel.commonutil.LogUtil;
import com.huawei.vrhandle.versionmanager.utils.BandVersionDownloadUtil;
import com.huawei.norvovel.versionmanager.versioninfo.BandInfo;
import com.huawei.vrhandle.versionmanager.versioninfo.BandUpgradeDetailItem;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class BandChangeLogThread implements Runnable {
    private static final String TAG = LogUtil.generateTag("BandChangeLogThread");

    private Context mContext;

    private Handler mHandler;

    /**
     * Root of the tree being built: created on the root start tag, and returned only when parsing
     * ends on the root end tag.
     */
    private ChangeLog mChangeLog = null;

    /**
     * Language element that is currently open; each closing features element attaches its module
     * to this language.
     */
    private ChangeLog.Language mLanguage = null;

    /**
     * Module for the open features element; it receives its text list when that element closes.
     */
    private ChangeLog.FeatureModule mFeatureModule = null;

    private List<String> mFeatureList = null;

    /**
     * Every closed language in document order; the indexes kept in ChangeLog point into this list,
     * and the list becomes mLanguageList at the root end tag.
     */
    private List<ChangeLog.Language> mFeatureLanguageList = null;

    /**
     * The name here and mDefaultLanguageCode below come from the default-language element; a
     * language counts as the default only when both its name and its code match them.
     */
    private String mDefaultLanguageName = "";

    /**
     * Text of every feature in the open features element, each followed by the platform line
     * separator.
     */
    private String mFeatureContent  = "";

    /**
     * Checked only at the moment a message would be sent, so the download and parse still run to
     * the end after cancelling.
     */
    private boolean mIsCancelPullChangeLog = false;

    private int mDefaultLanguageCode = -1;

    private static class ChangeLog {
        private List<Language> mLanguageList = null;

        /**
         * Index into mLanguageList of the language whose name matches the device language, or -1
         * if none matched; it takes priority over defaultLanguage.
         */
        private int mCurrentLanguage = -1;

        /**
         * Index of the language that matches both the default name and the default code, or -1 if
         * none did.
         */
        private int defaultLanguage = -1;

        private static class FeatureModule {
            /**
             * Holds one entry: the joined text of all features in the module.
             */
            private List<String> mFeatureList = null;

            /**
             * Value of the module attribute, or "" when absent; it becomes the item title.
             */
            private String mFeatureModule = "";
        }

        private static class Language {
            private List<FeatureModule> mFeatureModuleList = null;

            private String mName = "";

            /**
             * Stays -1 when the code attribute is missing or is not a decimal integer.
             */
            private int mCode = -1;
        }
    }

    public BandChangeLogThread(Context context, Handler handler) {
        this.mContext = context;
        this.mHandler = handler;
    }

    public void setCancelPullChangeLog(boolean isCancelPullChangeLog) {
        this.mIsCancelPullChangeLog = isCancelPullChangeLog;
    }

    @Override
    public void run() {
        LogUtil.i(TAG, () -> "enter run");
        if (this.mContext == null) {
            LogUtil.w(TAG, () -> "mContext is null");
        } else {
            Optional<ChangeLog> changeLog = Optional.empty();
            BandInfo bandInfo = BandVersionDownloadUtil.getBandInfo();
            if (bandInfo != null && bandInfo.getDownloadUrl() != null) {
                // Example: a download URL "a/b/full/pkg.zip" splits into "a/b/" and "pkg.zip",
                // giving "a/b/full/changelog.xml". If "full/" does not occur, urlArray[0] is the
                // whole URL, and "full/changelog.xml" is appended after it.
                String[] urlArray = bandInfo.getDownloadUrl().split("full/");
                String downloadUrl = urlArray[0] + "full/" + "changelog.xml";
                changeLog = getChangeLogFromServer(mContext, downloadUrl);
            }
            // Empty when there is no band info or download URL, when the request did not return
            // 200, or when parsing did not finish on the root end tag.
            if (!changeLog.isPresent()) {
                LogUtil.w(TAG, () -> "changeLog is null");
                sendMessage(0, null);
            } else {
                Optional<ChangeLog.Language> changeLogLanguage = getFeatureWhenPullChangeLogSuccess(changeLog);
                // If neither the device language nor the default language matched, what 0 is
                // sent.
                if (!changeLogLanguage.isPresent()) {
                    LogUtil.w(TAG, () -> "changeLogLanguage is empty");
                    sendMessage(0, null);
                }
                changeLogLanguage.ifPresent(language -> {
                    // Only the modules of the chosen language are turned into items.
                    List<BandUpgradeDetailItem> updateDetails = getFeatures(language.mFeatureModuleList);
                    // A language without usable modules is reported as a failure (what 0) rather
                    // than as an empty list.
                    if (updateDetails.size() == 0) {
                        LogUtil.w(TAG, () -> "updateDetails size is 0");
                        sendMessage(0, null);
                    } else {
                        sendMessage(1, updateDetails);
                    }
                });
            }
        }
    }

    /**
     * what 0 signals failure; what 1 carries a List of BandUpgradeDetailItem in obj.
     */
    private void sendMessage(int what, Object object) {
        if (mHandler == null) {
            LogUtil.w(TAG, () -> "sendMessage, mHandler is null");
        } else {
            Message message = mHandler.obtainMessage();
            message.what = what;
            message.obj = object;

            // Cancelling blocks only delivery: the message is still built but never sent.
            if (!this.mIsCancelPullChangeLog) {
                mHandler.sendMessage(message);
            }
        }
    }

    private Optional<ChangeLog> getChangeLogFromServer(Context context, String serverUrl) {
        Optional<ChangeLog> changeLog = Optional.empty();
        ByteArrayOutputStream changeLogOutputStream = new ByteArrayOutputStream();
        InputStream changeLogInputStream = null;
        // The whole body is buffered in memory; a status of -1 means the request itself failed.
        int statusCode = getXmlStreamFromServer(serverUrl, changeLogOutputStream);
        LogUtil.i(TAG, () -> "getChangeLogFromServer, statusCode = " + statusCode);
        if (statusCode == HttpURLConnection.HTTP_OK) {
            byte[] changeLogData = changeLogOutputStream.toByteArray();
            // Example: if the body has 3 bytes before its first '<', dataIndex is 3 and the buffer
            // holds the remaining length - 3 bytes. If there is no '<' at all, dataIndex equals
            // the length, the buffer is empty, and the parse yields an empty result.
            int dataIndex = 0;
            for (; dataIndex < changeLogData.length; dataIndex++) {
                if (changeLogData[dataIndex] == '<') {
                    break;
                }
            }
            byte[] buffer = new byte[changeLogData.length - dataIndex];
            System.arraycopy(changeLogData, dataIndex, buffer, 0, changeLogData.length - dataIndex);
            changeLogInputStream = new ByteArrayInputStream(buffer);
            changeLog = buildChangeLog(context, changeLogInputStream);
        }
        // Both streams are closed for every status; the input stream is still null when the status
        // was not 200.
        IoUtil.closeIo(changeLogOutputStream);
        IoUtil.closeIo(changeLogInputStream);
        return changeLog;
    }

    private int getXmlStreamFromServer(String url, OutputStream outputStream) {
        HttpGet request = new HttpGet(url);
        HttpParams httpParams = request.getParams();
        // Both timeouts are in milliseconds, 20 seconds each.
        httpParams.setIntParameter("http.socket.timeout", 20000);
        httpParams.setIntParameter("http.connection.timeout", 20000);
        HttpProtocolParams.setUserAgent(httpParams, BandVersionDownloadUtil.getUserAgent());
        HttpClient httpClient = new DefaultHttpClient();
        int statusCode = executeGetXmlStreamFromServer(httpClient, request, outputStream);
        LogUtil.i(TAG, () -> "getXmlStreamFromServer, statusCode = " + statusCode);
        // A new client is created for each fetch; it is aborted and shut down once the body has
        // been copied.
        request.abort();
        httpClient.getConnectionManager().shutdown();
        return statusCode;
    }

    private int executeGetXmlStreamFromServer(HttpClient httpClient, HttpGet request, OutputStream outputStream) {
        // -1 is returned on IOException or on a missing status line, and callers treat it like any
        // other non-200 status.
        int statusCode = -1;
        try {
            HttpResponse response = httpClient.execute(request);
            StatusLine statusLine = response.getStatusLine();
            if (statusLine == null) {
                LogUtil.w(TAG, () -> "executeGetXmlStreamFromServer, statusLine is null");
            } else {
                statusCode = statusLine.getStatusCode();
                // The body is copied for every status code; callers decide by the returned status
                // whether to use it.
                if (outputStream != null) {
                    response.getEntity().writeTo(outputStream);
                }
            }
        } catch (IOException e) {
            LogUtil.w(TAG, () -> "executeGetXmlStreamFromServer, catch IOException");
        }
        return statusCode;
    }

    private Optional<ChangeLog> buildChangeLog(Context context, InputStream inputStream) {
        try {
            boolean isBuildXmlSuccess = false;
            XmlPullParserFactory pullParserFactory = XmlPullParserFactory.newInstance();
            XmlPullParser pullParser = pullParserFactory.newPullParser();
            if (pullParser == null) {
                LogUtil.w(TAG, () -> "buildChangeLog, pullParser is null");
                return Optional.empty();
            }
            pullParser.setInput(inputStream, "UTF-8");
            int eventType = pullParser.getEventType();
            // Events that have no name, such as text and the document start, are skipped.
            while (eventType != XmlPullParser.END_DOCUMENT) {
                String nodeName = pullParser.getName();
                if (nodeName == null) {
                    eventType = pullParser.next();
                    continue;
                }
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        processStartPullParse(pullParser, nodeName);
                        break;
                    case XmlPullParser.END_TAG:
                        // Overwritten at every end tag, so only a root end tag that is the last
                        // closing tag handled leaves it true. End tags of default-language,
                        // feature and cleardata-flag never reach here, because their start
                        // handlers advance the parser past them or their text.
                        isBuildXmlSuccess = processFinishPullParse(context, nodeName);
                        break;
                    default:
                        break;
                }
                eventType = pullParser.next();
            }
            if (isBuildXmlSuccess && this.mChangeLog != null) {
                return Optional.of(this.mChangeLog);
            }
        } catch (XmlPullParserException | IOException e) {
            LogUtil.w(TAG, () -> "buildChangeLog, exception, message = " + e.getMessage());
        }
        return Optional.empty();
    }

    private void processStartPullParse(XmlPullParser pullParser, String nodeName)
            throws XmlPullParserException, IOException {
        // Tag names are matched after lower-casing with the default locale; unknown tags are only
        // logged.
        switch (nodeName.toLowerCase(Locale.getDefault())) {
            case "root":
                processStartParseRootTag();
                break;
            case "cleardata-flag":
                processStartParseClearDataTag(pullParser);
                break;
            case "default-language":
                processStartParseDefaultLanguageTag(pullParser);
                break;
            case "language":
                processStartParseLanguageTag(pullParser);
                break;
            case "features":
                processStartParseFeaturesTag(pullParser);
                break;
            case "feature":
                processStartParseFeatureTag(pullParser);
                break;
            default:
                LogUtil.w(TAG, () -> "processStartPullParse, switch default");
                break;
        }
    }

    /**
     * Returns true only for the root end tag.
     */
    private boolean processFinishPullParse(Context context, String nodeName) {
        boolean isBuildXmlSuccess = false;
        switch (nodeName.toLowerCase(Locale.getDefault())) {
            case "root":
                processFinishParseRootTag();
                isBuildXmlSuccess = true;
                break;
            case "language":
                processFinishParseLanguageTag(context);
                break;
            case "features":
                processFinishParseFeaturesTag();
                break;
            default:
                LogUtil.w(TAG, () -> "processFinishPullParse, switch default");
                break;
        }
        return isBuildXmlSuccess;
    }

    private void processStartParseRootTag() {
        this.mChangeLog = new ChangeLog();
    }

    private void processStartParseClearDataTag(XmlPullParser pullParser)
            throws XmlPullParserException, IOException {
        // Advances one event past the start tag, so the element's text is consumed here and not
        // seen by the main loop.
        pullParser.next();
    }

    private void processStartParseDefaultLanguageTag(XmlPullParser pullParser)
            throws XmlPullParserException, IOException {
        int length = pullParser.getAttributeCount();
        // Only the first name attribute is taken.
        for (int i = 0; i < length; i++) {
            if ("name".equals(pullParser.getAttributeName(i))) {
                this.mDefaultLanguageName = pullParser.getAttributeValue(i);
                break;
            }
        }
        // nextText reads the element text and leaves the parser on its end tag, which the main
        // loop then steps over. Example: name "en" with text "1" gives name "en" and code 1; text
        // that is not a decimal integer leaves the code at -1.
        String languageCode = pullParser.nextText();
        if (CommonUtil.tryParseStringToDecimalInteger(languageCode)) {
            this.mDefaultLanguageCode = Integer.parseInt(languageCode);
        }
    }

    private void processStartParseLanguageTag(XmlPullParser pullParser) {
        // A language element that appears before the root element is ignored.
        if (this.mChangeLog == null) {
            LogUtil.w(TAG, () -> "processStartParseLanguageTag, mChangeLog is null");
        } else {
            this.mLanguage = new ChangeLog.Language();
            this.mLanguage.mFeatureModuleList = new ArrayList<>(5);
            int length = pullParser.getAttributeCount();
            for (int i = 0; i < length; i++) {
                String attributeKey = pullParser.getAttributeName(i);
                String attributeValue = pullParser.getAttributeValue(i);
                if ("name".equals(attributeKey)) {
                    this.mLanguage.mName = (attributeValue == null) ? "" : attributeValue;
                } else if ("code".equals(attributeKey)
                        && CommonUtil.tryParseStringToDecimalInteger(attributeValue)) {
                    this.mLanguage.mCode = Integer.parseInt(attributeValue);
                }
            }
        }
    }

    private void processStartParseFeaturesTag(XmlPullParser pullParser) {
        // The feature list and text are reset first, even when mChangeLog is null.
        this.mFeatureList = new ArrayList<>(5);
        this.mFeatureContent  = "";
        if (this.mChangeLog == null) {
            LogUtil.w(TAG, () -> "processStartParseFeaturesTag, mChangeLog is null");
        } else {
            this.mFeatureModule = new ChangeLog.FeatureModule();
            int attributeCount = pullParser.getAttributeCount();
            if (attributeCount <= 0) {
                this.mFeatureModule.mFeatureModule = "";
            } else {
                // Only the first attribute is examined, so "module" must come first; otherwise the
                // module name stays "".
                String featureModuleName = pullParser.getAttributeName(0);
                String featureModuleValue = pullParser.getAttributeValue(0);
                if ("module".equals(featureModuleName) && featureModuleValue != null) {
                    this.mFeatureModule.mFeatureModule = featureModuleValue;
                }
            }
        }
    }

    private void processStartParseFeatureTag(XmlPullParser pullParser)
            throws XmlPullParserException, IOException {
        // Example: two feature elements with texts "A" and "B" give "A" + separator + "B" +
        // separator.
        this.mFeatureContent  += pullParser.nextText() + System.lineSeparator();
    }

    private void processFinishParseRootTag() {
        if (this.mChangeLog != null) {
            // Languages are attached only here; if none was closed the list stays null, and run
            // reports a failure.
            this.mChangeLog.mLanguageList = this.mFeatureLanguageList;
        }
    }

    private void processFinishParseLanguageTag(Context context) {
        if (this.mLanguage == null || this.mLanguage.mName == null) {
            LogUtil.w(TAG, () -> "processFinishParseLanguageTag, mLanguage invalid");
        } else {
            if (this.mChangeLog == null) {
                LogUtil.w(TAG, () -> "processFinishParseLanguageTag, mChangeLog invalid");
            } else {
                if (this.mFeatureLanguageList == null) {
                    this.mFeatureLanguageList = new ArrayList<>(5);
                }
                this.mFeatureLanguageList.add(this.mLanguage);
                String languageName = this.mLanguage.mName;
                // The index recorded is the position of the language just added; for example, the
                // third language closed gives 2. A later match overwrites an earlier one.
                if (languageName.equalsIgnoreCase(this.mDefaultLanguageName)
                        && this.mLanguage.mCode == mDefaultLanguageCode) {
                    this.mChangeLog.defaultLanguage = this.mFeatureLanguageList.size() - 1;
                }
                // The device language is compared by name only, case-insensitively; the code is
                // not checked.
                if (languageName.equalsIgnoreCase(CommonUtil.getLanguage(context))) {
                    this.mChangeLog.mCurrentLanguage = this.mFeatureLanguageList.size() - 1;
                }
            }
        }
    }

    private void processFinishParseFeaturesTag() {
        if (this.mLanguage == null || this.mLanguage.mFeatureModuleList == null) {
            LogUtil.w(TAG, () -> "mLanguage or mLanguage.featureModules is null");
        } else {
            if (this.mFeatureModule == null || this.mFeatureList == null) {
                LogUtil.w(TAG, () -> "mFeatureModule or mFeatureList is null");
            } else {
                // The whole features element becomes a single list entry; mFeatureList is the list
                // created at that element's start, so each module gets its own one-entry list.
                this.mLanguage.mFeatureModuleList.add(this.mFeatureModule);
                this.mFeatureList.add(this.mFeatureContent );
                this.mFeatureModule.mFeatureList = this.mFeatureList;
            }
        }
    }

    /**
     * A device-language match wins; the default language is used only when there is no device
     * match, and the result is empty when neither was recorded.
     */
    private Optional<ChangeLog.Language> getFeatureWhenPullChangeLogSuccess(Optional<ChangeLog> changeLog) {
        return changeLog.flatMap(bandChangeLog -> {
            List<ChangeLog.Language> languages = bandChangeLog.mLanguageList;
            if (languages == null) {
                LogUtil.w(TAG, () -> "getFeatureWhenPullChangeLogSuccess, languages is null");
                return Optional.empty();
            } else {
                int currentLanguage = bandChangeLog.mCurrentLanguage;
                if (currentLanguage != -1) {
                    return Optional.ofNullable(languages.get(currentLanguage));
                } else {
                    int defaultLanguage = bandChangeLog.defaultLanguage;
                    if (defaultLanguage != -1) {
                        return Optional.ofNullable(languages.get(defaultLanguage));
                    }
                }
            }
            return Optional.empty();
        });
    }

    /**
     * Each module becomes one item, titled by its module attribute, with its texts joined as
     * content. Null modules and modules without a list are skipped, so the result may be empty.
     */
    private List<BandUpgradeDetailItem> getFeatures(List<ChangeLog.FeatureModule> featureModuleList) {
        List<BandUpgradeDetailItem> updateDetails;
        if (featureModuleList == null) {
            LogUtil.w(TAG, () -> "getFeatures, featureModuleList is null");
            updateDetails = new ArrayList<>(0);
        } else {
            int length = featureModuleList.size();
            updateDetails = new ArrayList<>(length);
            for (ChangeLog.FeatureModule featureModule : featureModuleList) {
                if (featureModule != null && featureModule.mFeatureList != null) {
                    List<String> featureList = featureModule.mFeatureList;
                    BandUpgradeDetailItem bandUpgradeDetailItem = new BandUpgradeDetailItem();
                    bandUpgradeDetailItem.setTitle(featureModule.mFeatureModule);
                    StringBuilder content = new StringBuilder("");
                    for (String featureContent : featureList) {
                        // Null entries add nothing to the content.
                        content.append((featureContent == null) ? "" : featureContent);
                    }
                    bandUpgradeDetailItem.setContent(content.toString());
                    updateDetails.add(bandUpgradeDetailItem);
                }
            }
        }
        return updateDetails;
    }
}
