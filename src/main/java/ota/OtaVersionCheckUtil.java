/*
 * Runs the OTA version check: requestVersionInfo builds a JSON body holding one component object
 * from the device info, posts it over HTTPS to a URL built from the GRS-supplied base, reads the
 * whole reply as UTF-8 text and parses it into a ServerVersionInfo. Each step signals failure by
 * returning an empty string, an empty array or an empty Optional rather than throwing, so a
 * failure at any stage ends as Optional.empty() or as an object with only some fields set.
 * configureConnection must run before getServerResponseStream, because it sets the method, output
 * flag and headers that the write depends on. The status helpers map a null result to "-1", so a
 * missing result counts as unknown. requestStreamBytes is a separate GET path that returns the
 * body of a 200 response as bytes.
 */
package ota;

import android.content.Context;
import android.text.TextUtils;

import app.norvovel.grs.GrsManager;
import ota.http.HttpUtil;
import ota.version.info.RequestVersionInfo;
import ota.version.info.ServerVersionInfo;
import app.util.IoUtil;
import app.util.LogUtil;
import com.vendor.common.net.secure.ssl.SslUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.Optional;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Queries the OTA server for version information and parses its response.
 */
public class OtaVersionCheckUtil {
    private static final String TAG = "ota_OtaVersionCheckUtil";

    /**
     * JSON keys read from the server reply; "components" is also the top-level key of the request
     * body built by buildRequestParams.
     */
    private static final String TAG_STATUS = "status";
    private static final String TAG_COMPONENTS = "components";
    private static final String TAG_COMPONENTS_NAME = "name";
    private static final String TAG_COMPONENTS_VERSION = "version";
    private static final String TAG_COMPONENTS_VERSION_ID = "versionID";
    private static final String TAG_COMPONENTS_DESCRIPTION = "description";
    private static final String TAG_COMPONENTS_URL = "url";
    private static final String TAG_COMPONENTS_SIZE = "size";

    /**
     * post request
     *
     * @param context       Context
     * @param url           String
     * @param requestParams String
     * @return String
     */
    public static String postRequest(Context context, String url, String requestParams) {
        // Both are declared outside the try so the finally block can disconnect and close them on
        // every exit path, early returns included.
        HttpsURLConnection urlConn = null;
        Optional<InputStream> serverResponse = Optional.empty();

        try {
            // Params are empty when buildRequestParams caught a JSONException, and no connection
            // is opened in that case.
            if (TextUtils.isEmpty(requestParams)) {
                LogUtil.warn(TAG, () -> "requestServerResponse, requestParams is empty");
                return "";
            }

            // An empty or malformed URL, such as the "" that buildCheckUrl returns when GRS has no
            // base, throws MalformedURLException, an IOException, so the call ends in the catch
            // and returns "".
            urlConn = (HttpsURLConnection) new URL(url).openConnection();
            if (urlConn == null) {
                LogUtil.warn(TAG, () -> "requestServerResponse, urlConn is null");
                return "";
            }
            // configureConnection returns an empty array when it gives up, and
            // getServerResponseStream then returns empty without connecting, so the result is "".
            byte[] requestData = configureConnection(context, urlConn, requestParams);
            serverResponse = getServerResponseStream(urlConn, requestData);
            // readStreamToString closes the stream itself; the ifPresent close in the finally
            // block repeats that quietly.
            return serverResponse.map(stream -> readStreamToString(stream)).orElse("");
        } catch (IOException e) {
            LogUtil.warn(TAG, () -> "requestServerResponse, url exception, msg = " + e.getMessage());
            return "";
        } finally {
            if (urlConn != null) {
                urlConn.disconnect();
            }
            serverResponse.ifPresent(IoUtil::closeQuietly);
        }
    }

    /**
     * requestServerVersionInfo
     *
     * @param context    Context
     * @param deviceInfo versionInfo
     * @return Optional<ServerVersionInfo>
     */
    public static Optional<ServerVersionInfo> requestVersionInfo(Context context, RequestVersionInfo deviceInfo) {
        if (context == null || deviceInfo == null) {
            LogUtil.warn(TAG, () -> "requestServerVersionInfo, params invalid");
            return Optional.empty();
        }

        String url = getCheckUrl(context);
        LogUtil.debug(TAG, () -> "version check url = " + url);
        String requestParams = buildRequestParams(deviceInfo);
        String serverResponse = postRequest(context, url, requestParams);
        LogUtil.debug(TAG, () -> "serverResponse = " + serverResponse);
        return parseVersionInfo(serverResponse);
    }

    /**
     * RequestStreamBytes
     *
     * @param serverUrl String
     * @return byte[]
     */
    public static byte[] requestStreamBytes(String serverUrl) {
        LogUtil.info(TAG, () -> "requestStreamBytesFromServer, serverUrl = " + serverUrl);
        // The empty array is the result on every failure path: empty URL, missing params, missing
        // status line, non-200 status, missing entity or IOException.
        byte[] responseBytes = {};
        if (TextUtils.isEmpty(serverUrl)) {
            return responseBytes;
        }
        HttpGet httpRequest = new HttpGet(serverUrl);
        DefaultHttpClient httpClient = new DefaultHttpClient();
        ByteArrayOutputStream buffer = null;
        try {
            HttpParams httpParams = httpRequest.getParams();
            if (httpParams == null) {
                LogUtil.warn(TAG, () -> "requestStreamBytes, httpParams is null");
                return responseBytes;
            }
            // Both timeouts are 20 seconds, given in milliseconds, and they are set on the request
            // params before execute.
            httpParams.setIntParameter("http.socket.timeout", 20000);
            httpParams.setIntParameter("http.connection.timeout", 20000);
            HttpResponse httpResponse = httpClient.execute(httpRequest);
            StatusLine statusLine = httpResponse.getStatusLine();
            if (statusLine == null) {
                LogUtil.warn(TAG, () -> "requestStreamBytes, statusLine is null");
                return responseBytes;
            }
            int statusCode = statusLine.getStatusCode();
            LogUtil.info(TAG, () -> "statusCode : " + statusCode);
            // Any other status, for example 304 or 404, leaves responseBytes empty, and only the
            // status code is logged.
            if (statusCode == 200) {
                HttpEntity httpEntity = httpResponse.getEntity();
                if (httpEntity == null) {
                    LogUtil.warn(TAG, () -> "requestStreamBytes, entity is null");
                    return responseBytes;
                }

                buffer = new ByteArrayOutputStream();
                httpEntity.writeTo(buffer);
                responseBytes = buffer.toByteArray();
            }
        } catch (IOException e) {
            LogUtil.warn(TAG, () -> "requestStreamBytes, io exception, msg = " + e.getMessage());
        } finally {
            // The request is aborted and the connection manager shut down whether or not the body
            // was read; a new client is created for each call, so each client is shut down here.
            httpRequest.abort();
            httpClient.getConnectionManager().shutdown();
            IoUtil.closeQuietly(buffer);
        }
        return responseBytes;
    }

    public static String getStatusOrDefault(ServerVersionInfo serverVersionInfo) {
        // The "-1" default matches neither "0" nor "1", so a null info is treated as unknown by
        // isStatusUnknown.
        return serverVersionInfo == null ? "-1" : serverVersionInfo.getStatus();
    }

    public static byte[] configureConnection(
            Context context, HttpsURLConnection urlConn, String requestParams)
            throws UnsupportedEncodingException, ProtocolException {
        // The params are encoded first so that the exact byte count can be written into the
        // Content-Length header.
        byte[] requestData = requestParams.getBytes("UTF-8");
        if (requestData.length == 0) {
            LogUtil.warn(TAG, () -> "buildConnectionData, requestData length is 0");
            return new byte[0];
        }

        SSLSocketFactory sslFactory = HttpUtil.getSecureSocketFactory(context);
        // Returning an empty array here leaves the connection unconfigured; the caller sees length
        // 0 and never connects.
        if (sslFactory == null) {
            LogUtil.warn(TAG, () -> "buildConnectionData, factory is null");
            return new byte[0];
        }

        urlConn.setSSLSocketFactory(sslFactory);
        urlConn.setHostnameVerifier(SslUtil.hostnameVerifier);
        urlConn.setRequestMethod("POST");
        // Output must be enabled before getServerResponseStream writes the body.
        urlConn.setDoOutput(true);
        urlConn.setConnectTimeout(20000);
        urlConn.setReadTimeout(20000);
        urlConn.setRequestProperty("Content-Type", "application/json; charset=utf8");
        urlConn.setRequestProperty("Connection", "keep-alive");
        // Requests an uncompressed reply, which readStreamToString then decodes directly as UTF-8.
        urlConn.setRequestProperty("Accept-Encoding", "identity");
        urlConn.setRequestProperty("Content-Length", String.valueOf(requestData.length));
        return requestData;
    }

    public static String buildRequestParams(RequestVersionInfo deviceInfo) {
        try {
            // The body has the shape {"components":[{...}]} with a single entry; the "IMEI" field
            // carries the value returned by getSha256.
            JSONObject componentObj = new JSONObject();
            componentObj.put("Devicename", deviceInfo.getDeviceName());
            componentObj.put("Firmware", deviceInfo.getFirmware());
            componentObj.put("PackageName", deviceInfo.getPkgName());
            componentObj.put(
                    "PackageVersionName", deviceInfo.getVersionName());
            componentObj.put(
                    "PackageVersionCode", deviceInfo.getVersionCode());
            componentObj.put("IMEI", deviceInfo.getSha256());

            JSONArray componentArray = new JSONArray();
            componentArray.put(componentObj);

            JSONObject jsonObj = new JSONObject();
            jsonObj.put(TAG_COMPONENTS, componentArray);
            return jsonObj.toString();
        } catch (JSONException e) {
            LogUtil.warn(TAG, () -> "buildRequestParams json exception, msg = " + e.getMessage());
            return "";
        }
    }

    public static Optional<ServerVersionInfo> parseVersionInfo(String serverResponse) {
        // An empty reply, which postRequest returns on any network failure, yields Optional.empty,
        // and the caller then reports a failed check.
        if (TextUtils.isEmpty(serverResponse)) {
            LogUtil.warn(TAG, () -> "buildServerVersionInfo, serverResponse is null");
            return Optional.empty();
        }

        try {
            JSONObject serverResponseRoot = new JSONObject(serverResponse);
            ServerVersionInfo serverVersionInfo = new ServerVersionInfo();
            // Status is copied only when the key is present; otherwise the object keeps its
            // default value, which the status helpers then compare against "0" and "1".
            if (serverResponseRoot.has(TAG_STATUS)) {
                serverVersionInfo.setStatus(serverResponseRoot.optString(TAG_STATUS));
            }

            // A reply that holds only a status, for example {"status":"1"}, returns here with no
            // package fields set.
            if (!serverResponseRoot.has(TAG_COMPONENTS)) {
                LogUtil.info(TAG, () -> "server response has no component, directly return status");
                return Optional.of(serverVersionInfo);
            }

            // getJSONArray throws JSONException when the value is not an array, and
            // getJSONObject(0) throws on an empty array; in both cases the catch returns
            // Optional.empty rather than a partial result.
            JSONArray componentArray = serverResponseRoot.getJSONArray(TAG_COMPONENTS);
            if (componentArray == null) {
                LogUtil.warn(TAG, () -> "buildServerVersionInfo, componentArray is null");
                return Optional.of(serverVersionInfo);
            }

            // Only the first component is read, and any further entries are ignored.
            JSONObject components = componentArray.getJSONObject(0);
            if (components == null) {
                LogUtil.warn(TAG, () -> "buildServerVersionInfo, components is null");
                return Optional.of(serverVersionInfo);
            }

            // Each field is copied only if its key exists; optString turns numbers into text, so a
            // size of 1024 becomes "1024".
            if (components.has(TAG_COMPONENTS_NAME)) {
                serverVersionInfo.setPkgName(components.optString(TAG_COMPONENTS_NAME));
            }
            if (components.has(TAG_COMPONENTS_VERSION)) {
                serverVersionInfo.setVersionName(components.optString(TAG_COMPONENTS_VERSION));
            }
            if (components.has(TAG_COMPONENTS_VERSION_ID)) {
                serverVersionInfo.setVersionId(components.optString(TAG_COMPONENTS_VERSION_ID));
            }
            if (components.has(TAG_COMPONENTS_DESCRIPTION)) {
                serverVersionInfo.setDescription(components.optString(TAG_COMPONENTS_DESCRIPTION));
            }
            if (components.has(TAG_COMPONENTS_URL)) {
                serverVersionInfo.setDownloadUrl(components.optString(TAG_COMPONENTS_URL));
            }
            if (components.has(TAG_COMPONENTS_SIZE)) {
                serverVersionInfo.setFullSize(components.optString(TAG_COMPONENTS_SIZE));
            }
            return Optional.of(serverVersionInfo);
        } catch (JSONException e) {
            LogUtil.warn(
                    TAG, () -> "buildServerVersionInfo, json exception, msg = " + e.getMessage());
            return Optional.empty();
        }
    }

    /**
     * Collects the whole stream in 8192-byte chunks and decodes it once at the end, so multibyte
     * UTF-8 characters split across chunk borders still decode correctly. It always closes the
     * stream it is given, and an IOException in the middle of a read discards the partial data and
     * returns "".
     */
    public static String readStreamToString(InputStream stream) {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        try {
            byte[] readBuffer = new byte[8192];
            int readCount;
            while ((readCount = stream.read(readBuffer)) != -1) {
                buffer.write(readBuffer, 0, readCount);
            }
            return buffer.toString("UTF-8");
        } catch (IOException e) {
            LogUtil.warn(TAG, () -> "getResponseLineFromStream, io exception");
            return "";
        } finally {
            IoUtil.closeQuietly(stream);
            IoUtil.closeQuietly(buffer);
        }
    }

    public static Optional<InputStream> getServerResponseStream(
            HttpsURLConnection urlConn, byte[] requestData) {
        // An empty body means configureConnection gave up, so no connection is made.
        if (requestData.length == 0) {
            return Optional.empty();
        }

        OutputStream outputStream = null;
        try {
            // The body is written before getInputStream is called; getInputStream throws
            // IOException on an HTTP error status such as 500, which leads to an empty result.
            urlConn.connect();
            outputStream = urlConn.getOutputStream();
            outputStream.write(requestData);
            return Optional.ofNullable(urlConn.getInputStream());
        } catch (IOException e) {
            LogUtil.warn(TAG, () -> "getServerResponseStream, msg = " + e.getMessage());
            return Optional.empty();
        } finally {
            // Only the output stream is closed here; the input stream is returned so that the
            // caller can read and close it.
            IoUtil.closeQuietly(outputStream);
        }
    }

    public static String buildCheckUrl() {
        // An empty base from GrsManager yields "", which postRequest later rejects as a malformed
        // URL.
        String versionUrlString = GrsManager.getInstance().getVersionCheckUrl();
        return TextUtils.isEmpty(versionUrlString)
                ? ""
                : versionUrlString + "/vr/v2/CheckEx.action?ruleAttr=true&lastest=true";
    }

    public static String getCheckUrl(Context context) {
        return buildCheckUrl();
    }

    /**
     * status equals to 0
     *
     * @param serverVersionInfo ServerVersionInfo
     * @return boolean
     */
    public static boolean isStatusZero(ServerVersionInfo serverVersionInfo) {
        return "0".equals(getStatusOrDefault(serverVersionInfo));
    }

    /**
     * status equal to 1
     *
     * @param serverVersionInfo ServerVersionInfo
     * @return boolean
     */
    public static boolean isStatusOne(ServerVersionInfo serverVersionInfo) {
        return "1".equals(getStatusOrDefault(serverVersionInfo));
    }

    /**
     * status not equal to 0,1
     *
     * @param serverVersionInfo ServerVersionInfo
     * @return boolean
     */
    public static boolean isStatusUnknown(ServerVersionInfo serverVersionInfo) {
        // A status such as "2", or the "-1" default used for a null info, counts as unknown.
        return !isStatusZero(serverVersionInfo) && !isStatusOne(serverVersionInfo);
    }
}
