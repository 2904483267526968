/*
 * Lists the page states of the cable upgrade screens: PAGE_ values for the plug, local check and
 * update check flow, DETAILED_ values for the detail page from before the upgrade through
 * download, install and result. Callers pass them to FirmwareHandler.setPageType, as
 * CableUsbManager and CableVersionCheckManager do.
 */
package cable.upgrade.state;

public enum UpgradeState {
    /**
     * 页面等待插入线缆
     */
    PAGE_WAIT_FOR_PLUG,

    /**
     * 页面检查本地版本中
     */
    PAGE_PLUGGED_VERSION_CHECKING,

    /**
     * 页面检查本地版本失败
     */
    PAGE_LOCAL_VERSION_CHECK_FAILED,

    /**
     * 页面检查更新中
     */
    PAGE_UPDATE_CHECKING,

    /**
     * 页面发现新版本
     */
    PAGE_NEW_FOUND,

    /**
     * 页面已经是最新版本
     */
    PAGE_VERSION_NEWEST,

    /**
     * 页面升级最终失败
     */
    PAGE_UPDATE_FINAL_FAILED,

    /**
     * 页面检查更新失败
     */
    PAGE_UPDATE_CHECK_FAILED,

    /**
     * 详情页点击升级之前展示页面
     */
    DETAILED_BEFORE_UPDATE,

    /**
     * 详情页升级页面固件包下载中
     */
    DETAILED_DOWNLOADING,

    /**
     * 详情页升级页面固件包下载完成
     */
    DETAILED_DOWNLOAD_SUCCESS,

    /**
     * 详情页升级页面固件包升级中
     */
    DETAILED_UPGRADING,

    /**
     * 详情页升级页面固件包升级成功
     */
    DETAILED_UPDATE_SUCCESS,

    /**
     * 详情页升级页面版本已经是最新版本
     */
    DETAILED_IS_LATEST,

    /**
     * 详情页升级页面转RomCode升级
     */
    DETAILED_FIRMWARE_TO_ROM_CODE,

    /**
     * 详情页升级页面进行自动插拔状态
     */
    DETAILED_DEVICES_AUTO_PLUG
}
