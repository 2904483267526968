/*
 * Downloads the firmware package described by the shared BandInfo into the app's private files
 * directory, asking for a byte range that starts at the local file size and appending to that
 * file. run calls doDownload, which builds the request and streams the body through
 * executeDownload; mIsDownloadFailed stays true unless the written size reaches the expected byte
 * size. run then branches to processDownloadException or processDownloadFinish. Progress, success
 * and failure reach the handler as message types 2, 1 and 0. Both branches clear the shared
 * running flag and write the state DownloadService polls: 3 to retry, 1 when done.
 */
package com.huawei.vrhandle.versionmanager.utils.thread;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.huawei.norvovel.BluetoothManager;
import com.huawei.norvovel.commonutil.IoUtil;
import com.huawei.norvovel.commonutil.LogUtil;
import com.huawei.norvovel.commonutil.VrThreadPoolManager;
import com.huawei.vrhandle.versionmanager.utils.BandVersionDownloadUtil;
import com.huawei.vrhandle.versionmanager.utils.Md5Calculator;
import com.huawei.norvovel.versionmanager.versioninfo.BandDownloadInfo;
import com.huawei.norvovel.versionmanager.versioninfo.BandInfo;
import com.huawei.norvovel.versionmanager.versioninfo.BandStatusReportInfo;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Optional;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpParams;

/**
 * 下载任务线程，用于下载手环固件安装包到本地
 *
 */
public class DownloadThread implements Runnable {
    private static final String TAG = LogUtil.generateTag ("DownloadThread");
    /**
     * Volatile, so a cancel set from another thread is seen by the read loop on its next pass.
     */
    private static volatile boolean sIsCancelDownload = false;
    private Context mContext;
    private Handler mHandler;
    private String mMd5 = "";
    private String mSourcePath = "";
    private String mDownloadUrl = "";
    private String mStoragePath = "";
    private String mVersionCode = "";
    private String mVersionId = "";
    private long mByteSize = 0;
    private long mCurrentDownloadSize = 0;

    //本地已下载文件的大小，作为断点续传的起始位置
    private long mAlreadyDownloadedFileSize = 0;
    private long mFileTotalSize = 0;

    /**
     * Starts true, so every early return from doDownload counts as a failure: null context,
     * missing BandInfo, empty URL, null response or entity, or an IOException. Only
     * executeDownload reaching the full size clears it.
     */
    private boolean mIsDownloadFailed = true;

    /**
     * One instance is reused for every message, so the handler receives the same object for each
     * progress update and for the final result.
     */
    private BandDownloadInfo mBandDownloadInfo = new BandDownloadInfo ();

    public DownloadThread (Context context, Handler handler) {
        mContext = context;
        mHandler = handler;
    }

    private static boolean isCancelDownload () {
        return sIsCancelDownload;
    }

    /**
     * 设置是否开启取消下载任务标识
     *
     * @param isCancelDownload 是否取消手环固件下载
     */
    public static void setCancelDownload (boolean isCancelDownload) {
        DownloadThread.sIsCancelDownload = isCancelDownload;
    }

    @Override
    public void run () {
        //开始下载
        doDownload ();

        //下载失败进行重试
        if (mIsDownloadFailed) {
            // Because executeDownload resets the retry count on each chunk, a failure after any
            // data was read always finds the count below 3 and is retried.
            processDownloadException ();
        } else {
            processDownloadFinish ();
        }
    }

    private void doDownload () {
        LogUtil.i (TAG, () -> "enter doDownload");
        if (mContext == null) {
            LogUtil.w (TAG, () -> "mContext is null");
            return;
        }
        //获取手环版本信息
        BandInfo bandInfo = BandVersionDownloadUtil.getBandInfo ();
        if (bandInfo == null) {
            LogUtil.w (TAG, () -> "bandInfo is null");
            return;
        }

        //初始化手环固件安装包下载所需参数
        initDownloadParameters (mContext, bandInfo);
        Optional<HttpGet> httpRequester = initHttpParameters (mDownloadUrl);
        httpRequester.ifPresent (requester -> {
            InputStream inputStream = null;
            OutputStream outputStream = null;
            // A new client is created for each run; closeHttp shuts down its connection manager in
            // the finally block.
            HttpClient httpClient = new DefaultHttpClient ();

            try {
                HttpResponse httpResponse = httpClient.execute (requester);
                if (httpResponse == null) {
                    LogUtil.w (TAG, () -> "httpResponse is null");
                    return;
                }
                HttpEntity httpEntity = httpResponse.getEntity ();
                if (httpEntity == null) {
                    LogUtil.w (TAG, () -> "httpEntity is null");
                    return;
                }
                inputStream = httpEntity.getContent ();
                if (inputStream == null) {
                    return;
                }
                // MODE_APPEND continues the existing file. The name is resolved under the files
                // directory, so it is the same file as mStoragePath.
                outputStream = mContext.openFileOutput (mSourcePath, Context.MODE_PRIVATE | Context.MODE_APPEND);

                //以追加方式写入文件，从已下载位置继续下载
                executeDownload (inputStream, outputStream);
            } catch (IOException e) {
                LogUtil.w (TAG, () -> "download fail, IOException, message = " + e.getMessage ());
            } finally {
                closeHttp (httpClient);
                // 关闭流
                IoUtil.closeIo (inputStream);
                IoUtil.closeIo (outputStream);
            }
        });
    }

    private void initDownloadParameters (Context context, BandInfo bandInfo) {
        mSourcePath = bandInfo.getSourcePath ();
        mStoragePath = context.getFilesDir () + File.separator + mSourcePath;
        mByteSize = bandInfo.getByteSize ();
        mVersionCode = bandInfo.getVersionCode ();
        mMd5 = bandInfo.getMd5 ();
        mVersionId = bandInfo.getVersionId ();
        //删除已存在的同名文件
        BandVersionDownloadUtil.deleteFile (mStoragePath);

        //获取已下载文件大小，用于设置请求的起始位置
        mAlreadyDownloadedFileSize = getDownloadedFileSize (mStoragePath);
        mDownloadUrl = bandInfo.getDownloadUrl ();
    }

    /**
     * An empty result, for an empty URL or missing params, makes doDownload do nothing, and run
     * then treats the attempt as failed.
     */
    private Optional<HttpGet> initHttpParameters (String downloadUrl) {
        if (TextUtils.isEmpty (downloadUrl)) {
            LogUtil.w (TAG, () -> "initHttpParameters, downloadUrl is empty");
            return Optional.empty ();
        }
        //现在的工作就是通过HttpClient来获取一个HttpResponse对象，这时候我们需要一个GET请求对象
        HttpGet httpRequester = new HttpGet (downloadUrl);
        HttpParams params = httpRequester.getParams ();
        if (params == null) {
            LogUtil.w (TAG, () -> "initHttpParameters, params is null");
            return Optional.empty ();
        }
        //设置超时时间为20s，分别为socket超时时间、连接超时时间及缓冲区大小
        params.setIntParameter ("http.socket.timeout", 20000);
        params.setIntParameter ("http.connection.timeout", 20000);
        params.setIntParameter ("http.socket.buffer-size", 8192);
        //设置请求起始位置
        httpRequester.addHeader ("Range", "bytes=" + mAlreadyDownloadedFileSize + "-");
        return Optional.of (httpRequester);
    }

    /**
     * Counts from the local size up to the byte size from BandInfo, not the response length. For
     * example, with a byte size of 20000 and full 8192-byte reads: 8192 sends progress (count 0),
     * 16384 sends none (count 1), and 24576 is past 20000, so the download completes.
     */
    private void executeDownload (InputStream inputStream, OutputStream outputStream) throws IOException {
        mBandDownloadInfo.setTotalSize (mByteSize);
        mFileTotalSize = mByteSize;
        mCurrentDownloadSize = mAlreadyDownloadedFileSize;
        LogUtil.i (TAG, () -> "executeDownload, mFileTotalSize = " + mFileTotalSize
            + ", mCurrentDownloadSize = " + mCurrentDownloadSize);
        byte[] buffer = new byte[8192];
        int len = 0;
        int count = 0;
        while (!isCancelDownload ()) {
            //重置重试次数，使得下载中途失败，重试几次后可以继续下载
            BandVersionDownloadUtil.setRetryNum (0);
            len = inputStream.read (buffer);
            // End of stream before the expected size returns with mIsDownloadFailed still true, so
            // run schedules a retry.
            if (len < 0) {
                //数据流提前结束，按下载失败处理
                LogUtil.w (TAG, () -> "download stream ended before completion");
                return;
            }
            outputStream.write (buffer, 0, len);
            outputStream.flush ();
            mCurrentDownloadSize = mCurrentDownloadSize + len;
            // The >= test also ends the loop when the server sends more bytes than expected;
            // success is then decided by the MD5 check.
            if (mCurrentDownloadSize >= mFileTotalSize) {
                LogUtil.i (TAG, () -> "download completed");
                mBandDownloadInfo.setCurrentProgress (mCurrentDownloadSize);
                //即使没到10次也要更新进度，处理文件大小不够10次的情况
                sendMessage (2, mBandDownloadInfo);
                BandVersionDownloadUtil.setCurrentDownloadingState (1);
                BandVersionDownloadUtil.setDownloadThreadRunningFlag (false);
                mIsDownloadFailed = false;
                return;
            }

            //每下载10次才更新通知下载进度
            if (count % 10 == 0) {
                mBandDownloadInfo.setCurrentProgress (mCurrentDownloadSize);
                sendMessage (2, mBandDownloadInfo);
            }
            count++;
        }
        // A cancel leaves mIsDownloadFailed true, so run goes on to processDownloadException.
        LogUtil.w (TAG, () -> "download canceled");
    }

    /**
     * 基于下载失败的出错自动重试重联、自动暂停机制，所以此处不发送暂停，等待服务会自动去重试
     */
    private void processDownloadException () {
        // Below 3, the state is set to 3 and DownloadService's disableRetry waits and starts a new
        // thread. At 3 or more, the file is deleted, the state is set to 1 and message 0 ends the
        // download.
        int retryTime = BandVersionDownloadUtil.getRetryNum ();
        LogUtil.i (TAG, () -> "processDownloadException, retryNum = " + retryTime);
        if (retryTime < 3) {
            BandVersionDownloadUtil.setCurrentDownloadingState (3);
            BandVersionDownloadUtil.setDownloadThreadRunningFlag (false);
        } else {
            //下载超过重试次数，通知下载服务，放弃重试下载安装包
            BandVersionDownloadUtil.deleteFile (mStoragePath);
            BandVersionDownloadUtil.setCurrentDownloadingState (1);
            BandVersionDownloadUtil.setDownloadThreadRunningFlag (false);
            sendMessage (0, null);
        }
    }

    private void processDownloadFinish () {
        if (mCurrentDownloadSize >= mFileTotalSize) {
            //判断下载的版本文件是否有效
            if (checkIfFileUncorrupted (mStoragePath, mMd5)) {
                mBandDownloadInfo.setStoragePath (mStoragePath);
                mBandDownloadInfo.setMd5 (mMd5);
                mBandDownloadInfo.setVersionCode (mVersionCode);
                sendMessage (1, mBandDownloadInfo);
                //下载成功，上报状态
                sendDownloadSuccessReport ();
            } else {
                //判定下载校验无效，则删除该版本
                BandVersionDownloadUtil.deleteFile (mStoragePath);
                sendMessage (0, mBandDownloadInfo);
            }
        } else {
            //不完全下载，则删除该版本
            BandVersionDownloadUtil.deleteFile (mStoragePath);
            sendMessage (0, null);
        }

        // The flag and state 1 are written after the result messages, and state 1 makes the
        // DownloadService loop return.
        BandVersionDownloadUtil.setDownloadThreadRunningFlag (false);
        BandVersionDownloadUtil.setCurrentDownloadingState (1);
    }

    /**
     * 获取文件大小
     *
     * @param path 文件在手机上的路径
     * @return 文件大小
     */
    private long getDownloadedFileSize (String path) {
        // Returns 0 for an empty path or a missing file, which makes the range start at byte 0.
        long downloadedFileSize = 0;
        File f;
        if (!TextUtils.isEmpty (path)) {
            f = new File (path);
            if (!f.exists ()) {
                return 0;
            }
            downloadedFileSize = f.length ();
        }
        return downloadedFileSize;
    }

    /**
     * 发送消息
     *
     * @param type    消息类型
     * @param message 消息内容
     * @param <T>     消息加载类型
     */
    private <T> void sendMessage (int type, T message) {
        // With a null handler the message is dropped without error.
        if (mHandler != null) {
            Message msg = mHandler.obtainMessage ();
            msg.what = type;
            msg.obj = message;
            mHandler.sendMessage (msg);
        }
    }

    /**
     * 关闭HttpClient
     *
     * @param httpClient httpClient
     */
    private void closeHttp (HttpClient httpClient) {
        if (httpClient != null) {
            ClientConnectionManager conm = httpClient.getConnectionManager ();
            if (conm != null) {
                // Shutting down the manager releases the connection held for this request.
                conm.shutdown ();
            }
        }
    }

    /**
     * 检查文件的校验码
     *
     * @param filePath:文件路径
     * @param sourceHash:文件的校验码
     * @return 文件校验码是否正确
     */
    private boolean checkIfFileUncorrupted (String filePath, String sourceHash) {
        if (TextUtils.isEmpty (filePath) || TextUtils.isEmpty (sourceHash)) {
            LogUtil.w (TAG, () -> "checkIfFileUncorrupted, filePath or sourceHash is empty");
            return false;
        }
        // The MD5 is computed over the whole file on disk, including any bytes appended by earlier
        // attempts.
        String localHash = Md5Calculator.calculateMd5 (filePath);
        boolean isFileCorrect = sourceHash.equals (localHash);
        LogUtil.w (TAG, () -> "checkIfFileUncorrupted, is file correct = " + isFileCorrect);
        return sourceHash.equals (localHash);
    }

    /**
     * 下载成功后，上报手环状态
     */
    private void sendDownloadSuccessReport () {
        LogUtil.i (TAG, () -> "enter sendDownloadSuccessReport");
        if (mContext == null) {
            return;
        }
        BandStatusReportInfo statueInfo = new BandStatusReportInfo ();
        statueInfo.setOperateType (2);
        statueInfo.setImei (BluetoothManager.getInstance ().getDeviceIdentify ());
        statueInfo.setVersionId (mVersionId);
        statueInfo.setClientVersion (BluetoothManager.getInstance ().getBandVersion ());
        statueInfo.setDestinationInfo ("");
        // The report runs on the shared pool; this thread does not wait for it.
        BandStatusReportThread statusReportThread = new BandStatusReportThread (mContext, statueInfo);
        VrThreadPoolManager.getInstance ().addNewThread (statusReportThread);
    }
}
