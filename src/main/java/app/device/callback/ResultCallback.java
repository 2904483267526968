package app.device.callback;

/**
 * 设备交互的结果回调
 * 
 */
public interface ResultCallback {
    /**
     * 回调错误码及错误描述或业务回传结果
     * 
     * @param errorCode 错误码
     * @param errorMsg 错误描述或业务回传的结果
     */
    void onResult(int errorCode, Object errorMsg);
}
