package app.device.callback;

/**
 * 获取设备版本信息的回调
 * 
 */
public interface VersionCallback {
    /**
     * 回调设备版本号等信息
     * 
     * @param versionInfo 设备版本号等信息
     */
    void onVersion(String versionInfo);
}
