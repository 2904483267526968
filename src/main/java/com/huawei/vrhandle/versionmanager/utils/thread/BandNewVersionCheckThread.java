/*
 * Asks the version server whether a newer package exists for the given package name, reports the
 * answer to a Handler and stores the result in BandVersionDownloadUtil. BandChangeLogThread later
 * derives its change-log URL from the download URL stored here. When the server reports status 0,
 * the file list in the "full/" folder is fetched and parsed to complete the version info. The
 * cancel flag is static, so it affects every instance. Messages use what 0 for failure and what 2
 * for a result.
 */
package com.huawei.vrhandle.versionmanager.utils.thread;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.huawei.norvovel.commonutil.IoUtil;
import com.huawei.norvovel.commonutil.LogUtil;
import com.huawei.vrhandle.versionmanager.utils.BandVersionDownloadUtil;
import com.huawei.norvovel.versionmanager.versioninfo.BandInfo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.Optional;

public class BandNewVersionCheckThread implements Runnable {
    private static final String TAG = LogUtil.generateTag("BandNewVersionCheckThread");

    private Context mContext;

    private Handler mHandler;

    private String mPackageName;

    private String mImei = "";

    private PackageInfo mPackageInfo = null;

    /**
     * Static and shared by all instances; it suppresses message delivery and, on failure, the
     * clearing of stored band info.
     */
    private static boolean sIsCancelCheckVersion = false;

    public BandNewVersionCheckThread(Context context, String packageName, Handler handler) {
        this.mContext = context;
        this.mPackageName = packageName;
        this.mHandler = handler;
    }

    private static boolean isCancelCheckVersion() {
        return sIsCancelCheckVersion;
    }

    public static void setCancelCheckVersion(boolean isCancelCheckVersion) {
        sIsCancelCheckVersion = isCancelCheckVersion;
    }

    /**
     * set package info
     *
     * @param packageInfo package info
     */
    public void setPackageInfo(PackageInfo packageInfo) {
        // When set before run, the request body is built from this info together with mImei;
        // otherwise only the package name is used.
        this.mPackageInfo = packageInfo;
    }

    /**
     * set imei
     *
     * @param imei imei
     */
    public void setImei(String imei) {
        this.mImei = imei;
    }

    @Override
    public void run() {
        if (this.mContext == null || this.mPackageName == null) {
            LogUtil.w(TAG, () -> "run, mContext or mPackageName is null");
        } else {
            // The package name is stored globally before the request is made.
            BandVersionDownloadUtil.setPackageName(this.mPackageName);
            OutputStream versionFilterOutputStream;
            if (this.mPackageInfo != null) {
                versionFilterOutputStream = JsonToStreamConvertUtil.convertVersionFilterJsonToStream(
                        this.mContext, this.mPackageInfo, this.mImei);
            } else {
                versionFilterOutputStream = JsonToStreamConvertUtil
                        .convertVersionFilterJsonToStream(this.mContext, this.mPackageName);
            }
            LogUtil.i(TAG, () -> "send json to server");
            String receive = BandNewVersionCheckThreadUtil.
                    getResponse(this.mContext, versionFilterOutputStream.toString());
            LogUtil.d(TAG, () -> "receive json from server = " + receive);
            // A null or empty reply is treated as a failed check.
            if (TextUtils.isEmpty(receive)) {
                processVersionCheckFail();
            } else {
                processCheckVersionSuccess(this.mContext, receive);
            }
        }
    }

    private void processVersionCheckFail() {
        boolean cancelCheckFlag = BandNewVersionCheckThread.isCancelCheckVersion();
        LogUtil.i(TAG, () -> "processVersionCheckFail, cancelCheckFlag = " + cancelCheckFlag);
        if (!cancelCheckFlag) {
            if (this.mHandler != null) {
                this.mHandler.sendMessage(this.mHandler.obtainMessage(0));
            }
            // Clearing the stored info means later readers, such as the change-log thread, find no
            // download URL; this is skipped when cancelled.
            BandVersionDownloadUtil.setBandInfo(null);
        }
    }

    private void processCheckVersionSuccess(Context context, String receive) {
        LogUtil.i(TAG, () -> "enter processCheckVersionSuccess");
        // With no handler, nothing is parsed or stored.
        if (this.mHandler != null) {
            Optional<BandInfo> bandInfoOptional = BandNewVersionInfoBuildUtil.packageNewVersionInfo(receive);
            Message message = this.mHandler.obtainMessage();
            if (bandInfoOptional.isPresent()) {
                BandInfo bandInfo = bandInfoOptional.get();
                int status = bandInfo.getStatus();
                LogUtil.i(TAG, () -> "bandInfo.status = " + status);
                // The version is read here because bandInfo may be replaced by the file-list
                // result; it is copied onto the final info below.
                String newVersion = bandInfo.getVersion();
                String fileListUrl = bandInfo.getUrl() + "full/" +
                        "filelist.xml";

                // Only status 0 triggers the file-list fetch; any other status sends what 2 with
                // no obj.
                if (status == 0) {
                    Optional<BandInfo> newInfoOptional = parseFileListXmlFileContentFromServer(context,
                            fileListUrl, bandInfo);
                    if (!newInfoOptional.isPresent()) {
                        // bandInfo keeps the server's info, and it is still stored below.
                        message.what = 0;
                    } else {
                        bandInfo = newInfoOptional.get();
                        // Example: URL "x/" plus source path "pkg.zip" gives "x/full/pkg.zip",
                        // which BandChangeLogThread later splits on "full/".
                        bandInfo.setDownloadUrl(bandInfo.getUrl() + "full/" +
                                bandInfo.getSourcePath());
                        BandInfo info = BandNewVersionCheckThreadUtil.getBandNewVersionInfo(bandInfo);
                        info.setVersion(newVersion);
                        message.what = 2;
                        message.obj = info;
                    }
                } else {
                    message.what = 2;
                }
                // The info is stored even when the run was cancelled.
                BandVersionDownloadUtil.setBandInfo(bandInfo);
            } else {
                LogUtil.w(TAG, () -> "bandInfo is null");
                message.what = 0;
                BandVersionDownloadUtil.setBandInfo(null);
            }

            if (!BandNewVersionCheckThread.isCancelCheckVersion()) {
                this.mHandler.sendMessage(message);
            }
        }
    }

    private Optional<BandInfo> parseFileListXmlFileContentFromServer(Context context, String serverUri,
                                                                     BandInfo newVersionInfo) {
        LogUtil.i(TAG, () -> "enter parseFileListXmlFileContentFromServer");
        ByteArrayOutputStream fileListOutputStream = new ByteArrayOutputStream();
        InputStream fileListInfoInputStream = null;
        Optional<BandInfo> bandInfo = Optional.empty();
        int statusCode = -1;
        try {
            statusCode = BandNewVersionCheckThreadUtil.getStreamFromServer(context, serverUri,
                    fileListOutputStream);
        } catch (IOException e) {
            LogUtil.w(TAG, () -> "catch IOException, message = " + e.getMessage());
        } finally {
            // Runs after an IOException too, but statusCode is then still -1, so nothing is
            // parsed.
            if (statusCode == HttpURLConnection.HTTP_OK) {
                LogUtil.i(TAG, () -> "get file list success");
                byte[] fileList = fileListOutputStream.toByteArray();
                // index stays 0 if there is no '<', and the whole body is then passed to the
                // parser.
                int index = 0;
                for (int i = 0; i < fileList.length; i++) {
                    if (fileList[i] == '<') {
                        index = i;
                        break;
                    }
                }
                byte[] fileContentDatas = new byte[fileList.length - index];
                System.arraycopy(fileList, index, fileContentDatas, 0, fileList.length - index);
                fileListInfoInputStream = new ByteArrayInputStream(fileContentDatas);
                BandVersionFileListParser parser = new BandVersionFileListParser();
                bandInfo = parser.parseFileList(fileListInfoInputStream, newVersionInfo);
            }
            // The input stream is null here unless the status was 200.
            IoUtil.closeIo(fileListOutputStream);
            IoUtil.closeIo(fileListInfoInputStream);
        }
        return bandInfo;
    }
}
