package app.cable.callback;

/**
 * 升级进度监听
 */
public interface ProgressListener {
    /**
     * 开始时调用
     */
    void onStart();

    /**
     * 消息回调
     *
     * @param status   状态
     * @param progress 进度
     */
    void onMessage(String status, Object progress);

    /**
     * 错误回调
     *
     * @param status   状态
     * @param progress 进度
     * @param message  消息
     */
    void onError(String status, Object progress, Object message);
}
