/*
 * Asks a server whether a new version exists, copies version records and downloads content over
 * HTTP. getResponse picks the check URL, a string resource in debug builds and otherwise a path
 * built on the address from GrsManager, then posts the caller's payload through HwOucHttpsUtil.
 * getBandNewVersionInfo copies sixteen fields of a BandInfo into a new instance.
 * getStreamFromServer performs a GET with 20-second timeouts, writes the response body into the
 * caller's stream and returns the HTTP status code, or -1 when a precondition or the response is
 * missing. All methods are static and share no state.
 */
package com.huawei.vrhandle.versionmanager.utils.thread;

import android.content.Context;
import android.text.TextUtils;

import com.huawei.norvovel.R;
import com.huawei.norvovel.commonutil.CommonUtil;
import com.huawei.norvovel.commonutil.LogUtil;
import com.huawei.norvovel.grsmanager.GrsManager;
import com.huawei.vrhandle.versionmanager.utils.BandVersionDownloadUtil;
import com.huawei.vrhandle.versionmanager.utils.HwOucHttpsUtil;
import com.huawei.norvovel.versionmanager.versioninfo.BandInfo;

import java.io.IOException;
import java.io.OutputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

/**
 * Band Watch New Version Check Thread Util
 *
 */
public class BandNewVersionCheckThreadUtil {
    private static final String TAG = LogUtil.generateTag("BandNewVersionCheckThreadUtil");

    /**
     * HTTP request to get client version and other message
     *
     * @param context  context
     * @param sendData translate object
     * @return string with client version and other message
     */
    public static String getResponse(Context context, String sendData) {
        // A missing context or payload yields an empty string rather than null, and no request is
        // sent.
        if (context == null || sendData == null) {
            LogUtil.w(TAG, () -> "context or sendData is null");
            return "";
        }

        String url;
        // In release builds the URL may be an empty string when no service address is known; see
        // getVersionCheckUrl.
        if (CommonUtil.isDebugVersion()) {
            url = context.getResources().getString(R.string.check_new_version_test_environment_url);
        } else {
            url = getVersionCheckUrl();
        }

        return HwOucHttpsUtil.doHttpsPost(url, sendData);
    }

    /**
     * get BandInfo instance
     *
     * @param bandInfo BandInfo instance
     * @return BandInfo instance
     */
    public static BandInfo getBandNewVersionInfo(BandInfo bandInfo) {
        // A null argument still yields a default-constructed BandInfo, never null. Fields not
        // listed below, such as status, file size and component id, are not carried over to the
        // copy.
        BandInfo bandInfoResult = new BandInfo();
        if (bandInfo == null) {
            LogUtil.w(TAG, () -> "getBandNewVersionInfo, bandInfo is null");
            return bandInfoResult;
        }
        bandInfoResult.setName(bandInfo.getName());
        bandInfoResult.setVersionName(bandInfo.getVersionName());
        bandInfoResult.setByteSize(bandInfo.getByteSize());
        bandInfoResult.setCreateTime(bandInfo.getCreateTime());
        bandInfoResult.setDescription(bandInfo.getDescription());
        bandInfoResult.setVersionCode(bandInfo.getVersionCode());
        bandInfoResult.setDestinationPath(bandInfo.getDestinationPath());
        bandInfoResult.setMd5(bandInfo.getMd5());
        bandInfoResult.setUrl(bandInfo.getUrl());
        bandInfoResult.setVersion(bandInfo.getVersion());
        bandInfoResult.setVersionId(bandInfo.getVersionId());
        bandInfoResult.setForceRemind(bandInfo.getForceRemind());
        bandInfoResult.setAutoPollyInCycle(bandInfo.getAutoPollyInCycle());
        bandInfoResult.setMinAppCode(bandInfo.getMinAppCode());
        bandInfoResult.setAppForcedUpdate(bandInfo.getAppForcedUpdate());
        bandInfoResult.setForcedUpdate(bandInfo.getForcedUpdate());
        return bandInfoResult;
    }

    /**
     * get one stream from server through port and push to stream
     *
     * @param context      context
     * @param uri          source path
     * @param outputStream output data stream
     * @return HTTP request result
     * @throws IOException EXCEPTION with IO
     */
    public static int getStreamFromServer(Context context, String uri, OutputStream outputStream)
        throws IOException {
        LogUtil.i(TAG, () -> "enter getStreamFromServer");
        // Every early failure returns -1, a value no HTTP status takes, so callers can tell it
        // apart from a real status code.
        if (context == null) {
            LogUtil.w(TAG, () -> "context is null");
            return -1;
        }
        if (uri == null || outputStream == null) {
            LogUtil.w(TAG, () -> "uri or stream is null");
            return -1;
        }
        HttpGet httpGet = new HttpGet(uri);
        HttpParams httpParams = httpGet.getParams();
        // The timeouts and user agent below are all set on this params object, so nothing can be
        // configured without it.
        if (httpParams == null) {
            LogUtil.w(TAG, () -> "httpParams is null");
            return -1;
        }

        // set the connection timeout and read timeout
        httpParams.setIntParameter("http.socket.timeout", 20000);
        // Both values are in milliseconds: 20000 means 20 seconds to connect and 20 seconds of
        // read inactivity.
        httpParams.setIntParameter("http.connection.timeout", 20000);
        HttpProtocolParams.setUserAgent(httpParams, BandVersionDownloadUtil.getUserAgent());

        // A new client is made on every call; the finally block shuts its connection manager down
        // on each exit path, including the early returns and an IOException thrown by execute or
        // writeTo.
        HttpClient httpClient = new DefaultHttpClient();
        try {
            // get httpReponse from httpClient
            HttpResponse httpReponse = httpClient.execute(httpGet);

            // get the HTTP response state
            StatusLine status = httpReponse.getStatusLine();
            // A missing status line or entity returns -1 even though the server answered.
            if (status == null) {
                LogUtil.w(TAG, () -> "statusLine is null");
                return -1;
            }

            HttpEntity httpEntity = httpReponse.getEntity();
            if (httpEntity == null) {
                LogUtil.w(TAG, () -> "httpEntity is null");
                return -1;
            }

            // The body is written whatever the status, so a 404 response still puts its body into
            // outputStream and returns 404; callers must check the returned code before using the
            // data.
            httpEntity.writeTo(outputStream);
            httpGet.abort();
            return status.getStatusCode();
        } finally {
            httpClient.getConnectionManager().shutdown();
        }
    }

    /**
     * get version check url
     *
     * @return version check url
     */
    private static String getVersionCheckUrl() {
        // An empty service address gives an empty URL instead of a bare path; otherwise the fixed
        // path and query are appended, so a base X becomes X +
        // "/vr/v2/CheckEx.action?ruleAttr=true&lastest=true".
        String platformUrl = GrsManager.getInstance().acquireVersionCheckServiceUrl();
        return TextUtils.isEmpty(platformUrl) ? ""
            : platformUrl + "/vr/v2/CheckEx.action?ruleAttr=true&lastest=true";
    }
}
