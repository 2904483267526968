/*
 * Builds upgrade status reports and posts them to the version-check server over HTTPS. Callers
 * start from createCableReportInfo or createBandReportInfo, which both build on
 * createBaseReportInfo, set the remaining fields and then call reportOtaStatus. That method skips
 * the report when there is no network; otherwise it runs a ReportTask on the shared thread pool.
 * The task calls doReport, which resolves the URL, serializes the body, configures the connection
 * and hands it to sendReportRequest. Every failure is logged and dropped, and no result or retry
 * reaches the caller.
 */
package ota.report;

import android.content.Context;
import android.text.TextUtils;

import app.cable.util.CableUpgradeUtils;
import app.util.StringUtils;
import app.util.IoUtil;
import app.util.LogUtil;
import app.util.NetworkUtil;
import app.util.VrThreadPoolManager;
import app.vr.VrDeviceManager;
import app.norvovel.grs.GrsManager;
import app.valrovia.ota.VersionCheckUtil;
import ota.http.HttpUtil;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 上报升级状态给服务器的工具类
 *
 */
public class OtaReportUtil {

    private static final String TAG = "ota_OtaReportUtil";

    private static final String PACKAGE_NAME = "com.example.norvovel";

    private static final String UPGRADE_REPORT_PATH = "/vr/v2/UpdateReport.action";
    
    /**
     * Milliseconds: 20 * 1000 = 20 000, applied separately to connecting and to reading the
     * response.
     */
    private static final int TIME_OUT = 20 * 1000;

    /**
     * Keys inside the updateLog object, sent exactly as spelled here with their mixed case, such
     * as appid, versionID and dlSize.
     */
    private static final String LOG_FIELD_DEVICE_NAME = "deviceName";
    private static final String LOG_FIELD_DEVICE_ID = "deviceId";
    private static final String LOG_FIELD_APP_ID = "appid";
    private static final String LOG_FIELD_CLIENT_VERSION = "clientversion";
    private static final String LOG_FIELD_VERSION_ID = "versionID";
    private static final String LOG_FIELD_START_TIME = "startTime";
    private static final String LOG_FIELD_END_TIME = "endTime";
    private static final String LOG_FIELD_DOWNLOAD_SIZE = "dlSize";
    private static final String LOG_FIELD_DESCRIPTION = "descinfo";
    private static final String LOG_FIELD_INTERRUPTED = "interrupt";
    /**
     * Top-level keys: operateType sits beside the nested updateLog object.
     */
    private static final String LOG_FIELD_OPERATION_TYPE = "operateType";
    private static final String LOG_FIELD_UPDATE_LOG = "updateLog";

    /**
     * 基于电脑线升级创建上报信息对象
     *
     * @param context 上下文
     * @return OtaReportInfo
     */
    public static OtaReportInfo createCableReportInfo(Context context) {
        OtaReportInfo result = createBaseReportInfo();
        result.setDeviceName("C-CV10-Cable-C2C01");
        // The int version is sent as its decimal string; for example 7 becomes "7".
        int currVersion = CableUpgradeUtils.fetchVersion(context);
        LogUtil.infoMessage(TAG, "currVersion = " + currVersion);
        result.setClientVersion("" + currVersion);
        result.setDeviceId(StringUtils.getDeviceId(context));
        return result;
    }

    /**
     * Sets only appId, to the package-name constant; every other field keeps its default until the
     * caller fills it.
     */
    public static OtaReportInfo createBaseReportInfo() {
        OtaReportInfo result = new OtaReportInfo();
        result.setAppId(PACKAGE_NAME);
        return result;
    }

    /**
     * 基于设备固件升级创建上报信息对象
     *
     * @param context 上下文
     * @return OtaReportInfo
     */
    public static OtaReportInfo createBandReportInfo(Context context) {
        OtaReportInfo reportInfo = createBaseReportInfo();
        reportInfo.setDeviceName("EXAMPLE CF20");
        String currVersion = VrDeviceManager.getInstance().getBandVersion();
        // A null band version is replaced by an empty string, so the key is still sent, because
        // putOpt drops only nulls.
        reportInfo.setClientVersion(currVersion != null ? currVersion : "");
        reportInfo.setDeviceId(VersionCheckUtil.getDeviceAddress(context));
        return reportInfo;
    }

    /**
     * 构建上报到服务器的请求体
     * 格式：{"operateType":"2","updateLog":{"deviceName":"reportDeviceName","deviceId":"deviceId","clientversion":"clientVersion","appid":"packageName","versionID":"fileVn","startTime":"downloadStartTime","endTime":"downloadEndTime","dlSize":"downloadSize","descinfo":"","interrupt":"0"}}
     *
     * @param reportInfo 上报信息的封装类
     * @return byte[] 上报数据的二进制形式
     */
    public static byte[] createReportBody(OtaReportInfo reportInfo) {
        // putOpt skips null values, so an unset string field is missing from updateLog instead of
        // being sent as null. Example: operateType 2 with downloadInterrupted false gives
        // {"operateType":"2","updateLog":{...,"interrupt":"0"}}.
        try {
            JSONObject reportLog = new JSONObject();
            reportLog.putOpt(LOG_FIELD_DEVICE_NAME, reportInfo.getDeviceName());
            reportLog.putOpt(LOG_FIELD_DEVICE_ID, reportInfo.getDeviceId());
            reportLog.putOpt(LOG_FIELD_CLIENT_VERSION, reportInfo.getClientVersion());
            reportLog.putOpt(LOG_FIELD_APP_ID, reportInfo.getAppId());
            reportLog.putOpt(LOG_FIELD_VERSION_ID, reportInfo.getVersionId());
            reportLog.putOpt(LOG_FIELD_START_TIME, reportInfo.getDownloadStartTime());
            reportLog.putOpt(LOG_FIELD_END_TIME, reportInfo.getDownloadEndTime());
            reportLog.putOpt(LOG_FIELD_DOWNLOAD_SIZE, reportInfo.getDownloadSize());
            reportLog.putOpt(LOG_FIELD_DESCRIPTION, reportInfo.getDescriptionInfo());
            reportLog.putOpt(LOG_FIELD_INTERRUPTED, reportInfo.isDownloadInterrupted() ? "1" : "0");

            JSONObject jsonObejct = new JSONObject();
            jsonObejct.putOpt(LOG_FIELD_OPERATION_TYPE, String.valueOf(reportInfo.getOperateType()));
            jsonObejct.putOpt(LOG_FIELD_UPDATE_LOG, reportLog);
            // The body is encoded as UTF-8; on any failure an empty array is returned, and
            // doReport treats that length as nothing to send.
            return jsonObejct.toString().getBytes("UTF-8");
        } catch (JSONException | UnsupportedEncodingException e) {
            LogUtil.warn(TAG, () -> "createReportData fail, msg = " + e.getMessage());
            return new byte[0];
        }
    }

    /**
     * 执行具体的上报逻辑
     *
     * @param context 当前的运行环境
     * @param reportInfo 上报信息的封装类
     */
    public static void doReport(Context context, OtaReportInfo reportInfo) {
        if (context == null || reportInfo == null) {
            LogUtil.warn(TAG, () -> "doReport, param invalid");
            return;
        }
        // An empty URL ends the report before any connection is opened.
        String reportUrl = getReportUrl(context);
        if (TextUtils.isEmpty(reportUrl)) {
            LogUtil.warn(TAG, () -> "doReport, reportUrl is empty");
            return;
        }
        byte[] reportData = createReportBody(reportInfo);
        if (reportData.length == 0) {
            LogUtil.warn(TAG, () -> "doReport, reportData is empty");
            return;
        }
        HttpsURLConnection urlConnection = null;
        try {
            // The URL must use https; any other scheme raises ClassCastException, which the
            // IOException handler below does not catch.
            urlConnection = (HttpsURLConnection) new URL(reportUrl).openConnection();
            if (urlConnection == null) {
                LogUtil.warn(TAG, () -> "doReport, urlConnection is null");
                return;
            }

            // Returning here still runs the finally block, so the opened connection is
            // disconnected.
            SSLSocketFactory factory = HttpUtil.getSecureSocketFactory(context);
            if (factory == null) {
                LogUtil.warn(TAG, () -> "doReport, factory is null");
                return;
            }
            urlConnection.setSSLSocketFactory(factory);
            urlConnection.setHostnameVerifier(c.a.d.a.a.b.b.i);

            // POST with output enabled and caching off; these settings and both timeouts must be
            // in place before sendReportRequest connects.
            urlConnection.setRequestMethod("POST");
            urlConnection.setDoOutput(true);
            urlConnection.setUseCaches(false);
            urlConnection.setConnectTimeout(TIME_OUT);
            urlConnection.setReadTimeout(TIME_OUT);
            urlConnection.setRequestProperty("Content-Type", "application/json; charset=utf8");
            // The status code is only logged; -1 means sendReportRequest hit an IOException.
            int statusCode = sendReportRequest(urlConnection, reportData);
            LogUtil.info(TAG, () -> "doReport, statusCode = " + statusCode);
        } catch (IOException e) {
            LogUtil.warn(TAG, () -> "doReport exception, message = " + e.getMessage());
        } finally {
            // Disconnect runs for every outcome, including the early returns inside the try.
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
    }

    /**
     * Appends the report path straight onto the base from GrsManager with no separator, so a base
     * ending in a slash yields a double slash. Returns "" for a null context or an empty base, and
     * doReport treats "" as no target.
     */
    public static String getReportUrl(Context context) {
        if (context == null) {
            return "";
        }
        String baseReportUrl = GrsManager.getInstance().getVersionCheckUrl();
        LogUtil.info(TAG, () -> "getReportUrl, baseReportUrl = " + baseReportUrl);
        if (TextUtils.isEmpty(baseReportUrl)) {
            return "";
        }
        return baseReportUrl + UPGRADE_REPORT_PATH;
    }

    /**
     * 上报升级状态
     *
     * @param context    上下文
     * @param reportInfo 上报信息的封装对象
     */
    public static void reportOtaStatus(Context context, OtaReportInfo reportInfo) {
        if (context == null || reportInfo == null) {
            LogUtil.warn(TAG, () -> "reportOtaStatus, param invalid");
            return;
        }
        // Checked before queuing, so no pool work is spent while offline; if the network drops
        // later, doReport only logs the failure.
        if (!NetworkUtil.isNetworkAvailable(context)) {
            LogUtil.info(TAG, () -> "no network, skip report : " + reportInfo.getOperateType());
            return;
        }
        LogUtil.info(TAG, () -> "reportOtaStatus, reportContent = " + reportInfo);
        // The upload runs on the pool, so this method returns before the request is sent.
        ReportTask reportTask = new ReportTask(context, reportInfo);
        VrThreadPoolManager.getInstance().execute(reportTask);
    }

    /**
     * 发送构建好的上报数据到服务器
     *
     * @param urlConnection urlConnection
     * @param reportData    上报升级状态的数据
     * @return int 响应码，出现异常时返回-1
     */
    public static int sendReportRequest(HttpsURLConnection urlConnection, byte[] reportData) {
        // Calls connect(), writes the body, then calls getResponseCode(), which waits for the
        // server's reply. The output stream is closed in finally whether or not writing succeeded;
        // disconnecting is left to doReport.
        OutputStream output = null;
        try {
            urlConnection.connect();
            output = urlConnection.getOutputStream();
            output.write(reportData);
            output.flush();
            return urlConnection.getResponseCode();
        } catch (IOException e) {
            LogUtil.warn(TAG, () -> "sendReportRequest exception, msg = " + e.getMessage());
        } finally {
            IoUtil.closeQuietly(output);
        }
        // Reached only after an IOException.
        return -1;
    }
}
