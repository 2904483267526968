/*
 * Downloads one firmware file described by the server version info into app-private storage,
 * resuming from any bytes already saved, and reports the outcome through the update callback. run
 * checks the inputs and any saved file against the expected size and SHA-256 hash. It then calls
 * downloadFirmwareFile, which builds a ranged GET with createDownloadRequest, opens the output
 * file in append or replace mode according to the HTTP status, applies a file security policy and
 * hands both streams to transferFirmware. transferFirmware copies the body in 8192-byte chunks,
 * reports rising percentages, stops when cancel is requested and checks the hash at the end.
 * Results are coded 0 for success, 2 for cancellation and 1 for failure.
 */
package ota;

import android.content.Context;
import android.text.TextUtils;

import app.fileprotect.FilePolicyInfo;
import app.fileprotect.FileProtectUtil;
import app.util.FileUtil;
import app.util.IoUtil;
import app.util.LogUtil;
import ota.handler.UpdateCallback;
import ota.version.info.ServerVersionInfo;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpParams;

public class OtaFirmwareDownloader implements Runnable {
    private static final String TAG = "ota_OtaFirmwareDownloader";
    private static final int DEFAULT_BUFFER_SIZE = 8192;
    private static final int SOCKET_TIME_OUT = 20000;
    /**
     * Step for the debug log: a percentage is logged when it is a multiple of 5.
     */
    private static final int HTTP_PROGRESS_NORMAL = 5;
    private static final String HTTP_PARAM_RANGE = "Range";
    private static final int HTTP_PARTIAL_CONTENT = 206;

    public Context context;
    public UpdateCallback callback;
    public ServerVersionInfo params;
    public String downloadUrl;
    public String firmwareFileName;
    public String expectedSha256;
    public String localFilePath;

    public long totalSize;
    public long downloadedSize;
    /**
     * Highest percentage passed to onProgress so far; because it starts at 0, a reading of 0 is
     * never reported.
     */
    public int lastReportedProgress = 0;
    /**
     * Passed to onError on every failure path and never changed in this class.
     */
    public int errorCode = 1;
    /**
     * Volatile so that a cancel issued from another thread is seen by the copy loop after its
     * current chunk.
     */
    public volatile boolean cancelled = false;
    /**
     * Lets only the first out-of-range percentage be logged and skipped; later out-of-range values
     * go through the normal reporting.
     */
    public boolean firstReport = true;


    /**
     * Derives the URL, name, hash, path and sizes once, so run and the download methods read
     * fields instead of recomputing them.
     */
    public OtaFirmwareDownloader(Context context, ServerVersionInfo params, UpdateCallback callback) {
        this.context = context;
        this.callback = callback;
        this.params = params;

        this.downloadUrl = FirmwareFileUtil.buildFirmwareUrl(params);
        this.firmwareFileName = FirmwareFileUtil.getFirmwareFileName(params);
        this.expectedSha256 = FirmwareFileUtil.getFirmwareSha256(params);
        this.localFilePath = FirmwareFileUtil.getFirmwarePath(context, firmwareFileName);
        this.totalSize = FirmwareFileUtil.getFirmwareSize(params);
        // This is the resume offset. It must match what is already in the file, because the Range
        // header starts here and a 206 answer is appended to the file.
        this.downloadedSize = FirmwareFileUtil.getDownloadedFileSize(context, firmwareFileName);

    }

    /**
     * Shutting down the connection manager releases the client's connections; downloadFirmwareFile
     * calls this in its finally block, so it happens on every exit.
     */
    public final void shutdownClient(HttpClient httpClient) {
        if (httpClient != null) {
            ClientConnectionManager httpConnectionManager = httpClient.getConnectionManager();
            if (httpConnectionManager != null) {
                httpConnectionManager.shutdown();
            }
        }
    }

    /**
     * Returns 0, 1 or 2 as transferFirmware does; every early exit and any IOException give 1, and
     * the finally block closes the client and both streams on every path.
     */
    public final int downloadFirmwareFile() {
        HttpClient httpClient = new DefaultHttpClient();
        InputStream serverStream = null;
        FileOutputStream fosStream = null;

        try {
            HttpGet requester = createDownloadRequest();
            if (requester == null) {
                LogUtil.warn(TAG, () -> "downloadFirmwareFile, requester is null");
                return 1;
            }

            HttpResponse response = httpClient.execute(requester);
            if (response == null) {
                LogUtil.warn(TAG, () -> "downloadFirmwareFile, response is null");
                return 1;
            }

            HttpEntity entity = response.getEntity();
            if (entity == null) {
                LogUtil.warn(TAG, () -> "downloadFirmwareFile, entity is null");
                return 1;
            }

            serverStream = entity.getContent();
            if (serverStream == null) {
                LogUtil.warn(TAG, () -> "downloadFirmwareFile, serverStream is null");
                return 1;
            }

            if (TextUtils.isEmpty(firmwareFileName)) {
                LogUtil.warn(TAG, () -> "downloadFirmwareFile, mFirmwareFileName is empty");
                return 1;
            }

            Context context = this.context;
            if (context == null) {
                LogUtil.warn(TAG, () -> "downloadFirmwareFile, mContext is empty");
                return 1;
            }

            // Only a 206 answer starts at the Range offset; MODE_APPEND then makes its bytes follow
            // the bytes already saved. Any other answer carries the file from its first byte, so
            // it replaces the saved part and progress counts from 0. Opening the file also creates
            // it before the security policy is applied.
            StatusLine statusLine = response.getStatusLine();
            boolean isResumed = statusLine != null && statusLine.getStatusCode() == HTTP_PARTIAL_CONTENT;
            // A 200 is taken as a full download and a 206 as a resume; anything else, such as 404
            // or a missing status line, gives 1.
            if (!isResumed && (statusLine == null || statusLine.getStatusCode() != HttpStatus.SC_OK)) {
                LogUtil.warn(TAG, () -> "downloadFirmwareFile, unexpected status line = " + statusLine);
                return 1;
            }
            if (!isResumed) {
                // Example: 3000 bytes are saved but the server answers 200 with the whole file, so
                // downloadedSize becomes 0 and percentages count only the new bytes.
                downloadedSize = 0;
            }
            fosStream = context.openFileOutput(firmwareFileName,
                isResumed ? Context.MODE_APPEND : Context.MODE_PRIVATE);
            markFileSecurityLevel();

            return transferFirmware(serverStream, fosStream);
        } catch (IOException e) {
            LogUtil.warn(TAG, () -> "downloadFirmwareFile, io exception, msg = " + e.getMessage());
        } finally {
            shutdownClient(httpClient);
            IoUtil.closeQuietly(serverStream);
            IoUtil.closeQuietly(fosStream);
        }
        return 1;
    }

    public final int transferFirmware(InputStream inputStream, OutputStream outputStream)
        throws IOException {
        byte[] buffer = new byte[DEFAULT_BUFFER_SIZE];
        int numRead;
        long numWritten = 0;
        // read returns -1 at the end of the body; each chunk is written and flushed before
        // progress is counted, so the bytes on disk keep up with numWritten.
        while ((numRead = inputStream.read(buffer)) != -1) {
            outputStream.write(buffer, 0, numRead);
            outputStream.flush();
            numWritten += numRead;

            // Computed in long, multiplying before dividing: with 3000 bytes saved, a first chunk
            // of 8192 and totalSize 100000, (11192 * 100) / 100000 = 11.
            int progress = (int) (((downloadedSize + numWritten) * 100) / totalSize);

            // A value outside 0 to 100 appears when the counted bytes exceed totalSize or the sum
            // overflows.
            boolean abnormalData = (progress < 0 || progress > 100);
            if (abnormalData && firstReport) {
                firstReport = false;
                LogUtil.warn(TAG, () -> progressAbnormalMessage(progress));
                continue;
            }

            // Chunks can be smaller than one percent, so the same multiple of 5 may be logged
            // several times.
            if (progress % HTTP_PROGRESS_NORMAL == 0) {
                LogUtil.debug(TAG, () -> "execute download, progress = " + progress);
            }
            // Only a strictly higher percentage reaches the callback, so each value is reported at
            // most once per object.
            if (progress > lastReportedProgress) {
                callback.onProgress(progress);
                lastReportedProgress = progress;
            }
            // Cancellation is checked after a chunk is written, so the partial file stays on disk
            // and a later run resumes from its length.
            if (cancelled) {
                LogUtil.info(TAG, () -> "user cancelled download");
                callback.onProgress(progress);
                return 2;
            }
        }

        // 校验文件
        String hashAlgorithm = "SHA-256";
        // The hash covers the whole file at localFilePath; a mismatch deletes it, so the next
        // attempt starts from offset 0.
        if (OtaHashUtil.isFileCorrupted(localFilePath, hashAlgorithm, expectedSha256)) {
            boolean deleted = FirmwareFileUtil.deleteFile(localFilePath);
            LogUtil.warn(TAG, () -> "firmware file corrupted, is deleted = " + deleted);
            return 1;
        }
        return 0;
    }

    /**
     * Returns null when there is no URL or no params object; downloadFirmwareFile turns that into
     * 1.
     */
    public final HttpGet createDownloadRequest() {
        if (TextUtils.isEmpty(downloadUrl)) {
            LogUtil.warn(TAG, () -> "initDownloadParams, mFirmwareDownloadUrl is empty");
            return null;
        }
        HttpGet request = new HttpGet(downloadUrl);

        HttpParams params = request.getParams();
        if (params == null) {
            LogUtil.warn(TAG, () -> "initDownloadParams, httpParams is null");
            return null;
        }
        // 20-second limits for both connecting and socket reads.
        params.setIntParameter("http.socket.timeout", SOCKET_TIME_OUT);
        params.setIntParameter("http.connection.timeout", SOCKET_TIME_OUT);
        params.setIntParameter("http.socket.buffer-size", DEFAULT_BUFFER_SIZE);
        // Open-ended range: downloadedSize 3000 gives bytes=3000-, and 0 gives bytes=0-, which
        // asks for the whole file.
        request.addHeader(HTTP_PARAM_RANGE, "bytes=" + downloadedSize + "-");
        return request;
    }

    /**
     * Only sets the flag; a running transfer stops after its current chunk and returns 2.
     */
    public void cancel() {
        cancelled = true;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    /**
     * After the null check, exactly one of onFirmware, onCancelled or onError is called; if
     * context, params or callback is null, it returns without any callback.
     */
    @Override
    public void run() {
        if (context == null || params == null || callback == null) {
            LogUtil.warn(TAG, () -> "exec download, param invalid");
            return;
        }
        LogUtil.info(TAG, () -> totalSizeMessage());

        // Rejecting a size of 0 or less also keeps the percentage division in transferFirmware
        // from dividing by zero.
        if (totalSize <= 0) {
            callback.onError(errorCode);
            return;
        }
        // A file already at full size is delivered with no download once its hash matches;
        // otherwise it is deleted and downloaded again from offset 0.
        if (downloadedSize == totalSize) {
            if (!OtaHashUtil.isFileCorrupted(localFilePath, "SHA-256", expectedSha256)) {
                callback.onFirmware(params);
                return;
            }
            boolean deleted = FirmwareFileUtil.deleteFile(localFilePath);
            if (!deleted) {
                callback.onError(errorCode);
                return;
            }
            downloadedSize = 0;
        } else if (downloadedSize > totalSize) {
            boolean deleted = FirmwareFileUtil.deleteFile(localFilePath);
            if (deleted) {
                downloadedSize = 0;
            } else {
                callback.onError(errorCode);
                return;
            }
        }

        int status = downloadFirmwareFile();

        LogUtil.info(TAG, () -> "exec download, download status = " + status);

        // 0 下载成功，2 用户取消，其他为失败
        if (status == 0) {
            callback.onFirmware(params);
        } else if (status == 2) {
            callback.onCancelled();
        } else {
            callback.onError(errorCode);
        }
    }

    /**
     * Runs on every download, resumed or not, so the policy is applied again to a file that
     * already existed.
     */
    public final void markFileSecurityLevel() {

        String fileFullName = FileUtil.getFileFullPath(context, firmwareFileName, 1);
        final String securityLevelKey = "SecurityLevel";
        final String securityLevelValue = "S2";
        final int securityLevelIndex = 0;
        FilePolicyInfo protectInfo =
            new FilePolicyInfo(securityLevelKey, securityLevelValue, securityLevelIndex);

        FileProtectUtil.applyPolicy(context, fileFullName, protectInfo);
    }

    /**
     * Log text for the expected size and the resume offset, logged at the start of run.
     */
    private String totalSizeMessage() {
        return "mTotalFirmwareSize = " + totalSize + " , mAlreadyDownloadSize = "
            + downloadedSize;
    }

    private String progressAbnormalMessage(int progress) {
        return "progress abnormal, progress = " + progress + ", already download size = "
            + downloadedSize + ", total size = " + totalSize;
    }
}
