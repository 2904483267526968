/*
 * Sends one status report for a device to a server as a Runnable. run checks its inputs, turns the
 * BandStatusReportInfo into UTF-8 JSON bytes held in an in-memory stream, posts that stream with
 * HwOucHttpsUtil.doReportStatus to the URL in the report_url resource, logs the returned status
 * code and closes the stream. JSON and IO failures are logged, not passed on.
 */
package com.huawei.vrhandle.versionmanager.utils.thread;

import android.content.Context;

import com.huawei.norvovel.R;
import com.huawei.norvovel.commonutil.IoUtil;
import com.huawei.norvovel.commonutil.LogUtil;
import com.huawei.vrhandle.versionmanager.utils.HwOucHttpsUtil;
import com.huawei.norvovel.versionmanager.versioninfo.BandStatusReportInfo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Band Watch Status Report Thread
 *
 */
public class BandStatusReportThread implements Runnable {
    private static final String TAG = LogUtil.generateTag("BandStatusReportThread");
    /**
     * Both fields are set only by the constructor; if either is null, run returns at once without
     * sending.
     */
    private Context mContext;
    private BandStatusReportInfo mBandStatusReportInfo;

    /**
     * constructor
     *
     * @param context              context
     * @param bandStatusReportInfo device status report information
     */
    public BandStatusReportThread(Context context, BandStatusReportInfo bandStatusReportInfo) {
        mContext = context;
        mBandStatusReportInfo = bandStatusReportInfo;
    }

    @Override
    public void run() {
        LogUtil.i(TAG, () -> "enter run");
        if (mContext == null || mBandStatusReportInfo == null) {
            LogUtil.w(TAG, () -> "mContext or mBandStatusReportInfo is null");
            return;
        }
        // Declared outside the try so the finally block can close it even when conversion fails.
        OutputStream testStream = null;
        try {
            testStream = convertAppStatusReportInfoToStream(mBandStatusReportInfo);
            String url = mContext.getResources().getString(R.string.report_url);
            int statusCode =
                HwOucHttpsUtil.doReportStatus(url, testStream);
            LogUtil.i(TAG, () -> "statusCode = " + statusCode);
        } catch (JSONException | IOException exception) {
            LogUtil.w(TAG, () -> "catch exception, message = " + exception.getMessage());
        } finally {
            IoUtil.closeIo(testStream);
        }
    }

    private OutputStream convertAppStatusReportInfoToStream(BandStatusReportInfo appStatusReportInfo)
        throws IOException, JSONException {
        // The payload has the form {"operateType": "<number as text>", "updateLog": {"IMEI",
        // "versionID", "clientversion", "descinfo"}}.
        JSONObject result = new JSONObject();
        JSONObject updateLogValues = new JSONObject();
        result.put("operateType",
            String.valueOf(appStatusReportInfo.getOperateType()));
        // In org.json, put with a null value removes the key, so a null getter leaves that entry
        // out of updateLog.
        updateLogValues.put("IMEI", appStatusReportInfo.getImei());
        updateLogValues.put("versionID", appStatusReportInfo.getVersionId());
        updateLogValues.put("clientversion",
            appStatusReportInfo.getClientVersion());
        updateLogValues.put("descinfo", appStatusReportInfo.getDestinationInfo());
        result.putOpt("updateLog", updateLogValues);
        byte[] testByte = result.toString().getBytes("UTF-8");
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        baos.write(testByte);
        baos.flush();
        // The buffer is returned already filled, so doReportStatus gets the whole encoded payload.
        return baos;
    }
}
