package app.device.callback;

/**
 * 进度回调接口
 * 
 */
public interface ProgressCallback {
    /**
     * 接收当前进度的回调
     *
     * @param lastTransferSize 当前进度
     */
    void onProgress(int lastTransferSize);
}
