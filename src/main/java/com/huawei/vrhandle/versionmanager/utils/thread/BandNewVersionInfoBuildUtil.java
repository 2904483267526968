/*
 * Turns the JSON answer of a version check into an Optional<BandInfo>. packageNewVersionInfo reads
 * "status": 1 gives a BandInfo holding only that status, and any other integer goes to
 * processNewVersionAvailable. That method fills a BandInfo from the first entry of "components"
 * through handleComponentJson and handleRuleAttribute, then reads "config.forceRemind" and the
 * top-level "autoPollingCycle". Unparsable JSON, a missing or non-integer status, or missing or
 * empty components all yield Optional.empty(), while a missing optional field just leaves the
 * BandInfo default in place.
 */
package com.huawei.vrhandle.versionmanager.utils.thread;

import android.text.TextUtils;

import com.huawei.norvovel.commonutil.CommonUtil;
import com.huawei.norvovel.commonutil.LogUtil;
import com.huawei.norvovel.versionmanager.versioninfo.BandInfo;
import com.huawei.vrhandle.versionmanager.versioninfo.RuleAttributeInfoParser;

import java.util.Optional;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Band Watch New Version Info Build Util
 *
 */
public class BandNewVersionInfoBuildUtil {
    private static final String TAG = LogUtil.generateTag("BandNewVersionInfoBuildUtil");

    /**
     * get create instance
     *
     * @param newVersionInfo source information
     * @return instance of create instance
     */
    public static Optional<BandInfo> packageNewVersionInfo(String newVersionInfo) {
        // A null response yields an empty result before any parsing is tried.
        if (newVersionInfo == null) {
            LogUtil.w(TAG, () -> "packageNewVersionInfo, newVersionInfo is null");
            return Optional.empty();
        }
        try {
            JSONObject resultObject = new JSONObject(newVersionInfo);
            // A missing "status" key makes getString throw JSONException, which the catch below
            // turns into an empty result.
            String statusString = resultObject.getString("status");
            // Integer.parseInt is reached only for text that CommonUtil accepts, so a value such
            // as "abc" ends here instead of throwing NumberFormatException.
            if (!CommonUtil.tryParseStringToDecimalInteger(statusString)) {
                LogUtil.w(TAG, () -> "packageNewVersionInfo, statusString is invalid");
                return Optional.empty();
            }
            int status = Integer.parseInt(statusString);
            LogUtil.i(TAG, () -> "check new version status = " + status);

            // no new version
            if (status == 1) {
                return processNoNewVersion();
            } else {
                // Every status other than 1, for example 0 or 2, is treated as an update and
                // parsed in full.
                return processNewVersionAvailable(resultObject, status);
            }
        } catch (JSONException exception) {
            LogUtil.w(TAG, () -> "catch exception, message = " + exception.getMessage());
            return Optional.empty();
        }
    }

    private static Optional<BandInfo> processNoNewVersion() {
        BandInfo bandInfo = new BandInfo();
        bandInfo.setStatus(1);
        return Optional.of(bandInfo);
    }

    private static Optional<BandInfo> processNewVersionAvailable(JSONObject resultObject, int status)
        throws JSONException {
        // Even when the status reports an update, a missing or empty components array yields an
        // empty result rather than a partly filled BandInfo.
        if (!resultObject.has("components")) {
            LogUtil.w(TAG, () -> "resultObject not contain components tag");
            return Optional.empty();
        }

        JSONArray jsonArray = resultObject.getJSONArray("components");
        int length = jsonArray.length();
        if (length <= 0) {
            LogUtil.w(TAG, () -> "jsonArray length is 0");
            return Optional.empty();
        }

        // Only the first component is read; any further entries are ignored.
        JSONObject componentJson = jsonArray.getJSONObject(0);
        if (componentJson == null) {
            LogUtil.w(TAG, () -> "componentJson is null");
            return Optional.empty();
        }
        LogUtil.d(TAG, () -> "componentJson = " + componentJson.toString());
        BandInfo bandInfo = new BandInfo();
        bandInfo.setStatus(status);
        handleComponentJson(bandInfo, componentJson);
        // ruleAttr is parsed only when the key exists and its text is non-empty.
        if (componentJson.has("ruleAttr")) {
            String ruleAttribute = componentJson.getString("ruleAttr");
            if (!TextUtils.isEmpty(ruleAttribute)) {
                handleRuleAttribute(bandInfo, ruleAttribute);
            }
        }
        // Returning here also skips the top-level autoPollingCycle read below, so a response
        // without config never sets the polling cycle.
        if (!resultObject.has("config")) {
            LogUtil.w(TAG, () -> "resultObject not contain config tag");
            return Optional.of(bandInfo);
        }

        JSONObject jsonConfig = resultObject.getJSONObject("config");
        if (jsonConfig != null && jsonConfig.has("forceRemind")) {
            String forceRemindTagValue = jsonConfig.getString("forceRemind");
            // A non-integer forceRemind is ignored and the field keeps its default.
            if (CommonUtil.tryParseStringToDecimalInteger(forceRemindTagValue)) {
                bandInfo.setForceRemind(Integer.parseInt(forceRemindTagValue));
            }
        }

        if (resultObject.has("autoPollingCycle")) {
            String pollingTagValue = resultObject.getString("autoPollingCycle");
            if (CommonUtil.tryParseStringToDecimalInteger(pollingTagValue)) {
                bandInfo.setAutoPollyInCycle(Integer.parseInt(pollingTagValue));
            }
        }
        return Optional.of(bandInfo);
    }

    private static void handleComponentJson(BandInfo bandInfo, JSONObject componentJson)
        throws JSONException {
        if (componentJson.has("name")) {
            bandInfo.setName(componentJson.getString("name"));
        }

        if (componentJson.has("version")) {
            bandInfo.setVersion(componentJson.getString("version"));
        }

        if (componentJson.has("versionID")) {
            bandInfo.setVersionId(componentJson.getString("versionID"));
        }

        if (componentJson.has("description")) {
            bandInfo.setDescription(componentJson.getString("description"));
        }

        if (componentJson.has("url")) {
            bandInfo.setUrl(componentJson.getString("url"));
        }

        if (componentJson.has("createTime")) {
            bandInfo.setCreateTime(componentJson.getString("createTime"));
        }

        if (componentJson.has("size")) {
            // The "size" text goes to the file size field, which getBandNewVersionInfo in
            // BandNewVersionCheckThreadUtil does not copy.
            bandInfo.setFileSize(componentJson.getString("size"));
        }

        if (componentJson.has("componentID")) {
            String componentId = componentJson.getString("componentID");
            // A componentID that is not integer text is dropped silently.
            if (CommonUtil.tryParseStringToDecimalInteger(componentId)) {
                bandInfo.setComponentId(Integer.parseInt(componentId));
            }
        }
    }

    private static void handleRuleAttribute(BandInfo bandInfo, String ruleAttribute) {
        RuleAttributeInfoParser ruleAttributeInfoParser = new RuleAttributeInfoParser();
        ruleAttributeInfoParser.parseRuleAttribute(ruleAttribute);
        int minAppCode = ruleAttributeInfoParser.getMinAppCode();
        String appForcedUpdate = ruleAttributeInfoParser.getAppForcedUpdate();
        String forcedUpdate = ruleAttributeInfoParser.getForcedUpdate();
        // Only non-default results are stored: a minAppCode of 0 or any flag other than "true"
        // leaves the matching field untouched, so "false" is never written explicitly.
        if (minAppCode != 0) {
            bandInfo.setMinAppCode(minAppCode);
        }
        if ("true".equals(appForcedUpdate)) {
            bandInfo.setAppForcedUpdate(appForcedUpdate);
        }
        if ("true".equals(forcedUpdate)) {
            bandInfo.setForcedUpdate(forcedUpdate);
        }
    }
}
