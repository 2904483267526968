/*
 * Holds process-wide state for the cable upgrade flow: the page the UI is on, the page before it,
 * and the firmware version split into parts. setCurrentPage and swapPage keep a one-step history
 * between the two page fields. getVersionName joins the stored parts with dots, and
 * getThirdVersionPart splits that result again. The single instance comes from the nested Holder.
 */
package app.cable.util;

import cable.upgrade.state.UpgradeState;
import app.util.LogUtil;

import java.util.Arrays;

public class CableData {
    public static final String TAG = CableUtils.generateCommonTag("CableData");

    /**
     * Both page fields start at the waiting-for-plug page, so a swapPage before any page change
     * leaves the state as it is.
     */
    public UpgradeState currentPage = UpgradeState.PAGE_WAIT_FOR_PLUG;
    public UpgradeState previousPage = currentPage;
    /**
     * Set only through setVersionParts, which stores a copy; null means no version is known.
     */
    public String[] versionParts;

    public CableData() {
    }

    /**
     * The JVM initializes Holder, and so builds INSTANCE, once and thread-safely on the first
     * getInstance call.
     */
    public static class Holder {
        public static final CableData INSTANCE = new CableData();

        public static CableData getInstance() {
            return INSTANCE;
        }
    }

    /**
     * 单例函数
     *
     * @return 单例对象
     */
    public static CableData getInstance() {
        return CableData.Holder.getInstance();
    }

    public UpgradeState getCurrentPage() {
        return this.currentPage;
    }

    /**
     * 获取版本第三部分
     *
     * @return 版本号
     */
    public String getThirdVersionPart() {
        String fullVersion = getVersionName();
        LogUtil.infoMessage(TAG, "getThirdInVersionNameHex final : " + fullVersion);
        String[] stringArray = fullVersion.split("\\.");
        LogUtil.infoMessage(TAG, "getThirdInVersionNameHex stringArray length: " + stringArray.length);
        LogUtil.infoMessage(TAG, "getThirdInVersionNameHex stringArray: " + Arrays.toString(stringArray));
        String thirdVersion = "";
        try {
            thirdVersion = stringArray[2];
            LogUtil.infoMessage(TAG, "getThirdInVersionNameHex : " + thirdVersion);
        } catch (ArrayIndexOutOfBoundsException e) {
            LogUtil.warnMessage(TAG, "getThirdInVersionNameHex exception, msg = " + e.getMessage());
        }
        return thirdVersion;
    }

    /**
     * 获取十进制标记的固件版本信息，并去除空格，用于给界面展示设备的版本号
     *
     * @return 可视化的版本名
     */
    public String getVersionName() {
        if (versionParts == null) {
            return "";
        }
        if (versionParts.length >= 4) {
            LogUtil.infoMessage(
                TAG,
                "getVersionNameHex enter: "
                    + versionParts[0]
                    + " "
                    + versionParts[1]
                    + " "
                    + versionParts[2]
                    + " "
                    + versionParts[3]);
        }
        StringBuilder versionNameBuilder = new StringBuilder();

        // Every part except the last is followed by a dot, so {"10","0"} gives "10.0"; a single
        // part gets no dot, and an empty array gives the empty string.
        for (int versionIndex = 0; versionIndex < versionParts.length; versionIndex++) {
            if (versionIndex < versionParts.length - 1) {
                versionNameBuilder.append(versionParts[versionIndex]).append(".");
            } else {
                versionNameBuilder.append(versionParts[versionIndex]);
            }
        }
        String finalVersionName = versionNameBuilder.toString();
        LogUtil.infoMessage(TAG, "getVersionNameHex final : " + finalVersionName);
        return finalVersionName;
    }

    /**
     * swapPage
     */
    public void swapPage() {
        UpgradeState cache;
        // 如果是一个多次回退功能, 应该使用栈.
        cache = currentPage;
        currentPage = previousPage;
        previousPage = cache;
    }

    /**
     * setCurrentPage
     *
     * @param nextPage nextPage
     */
    public void setCurrentPage(UpgradeState nextPage) {
        // Ignoring a repeat of the current page stops previousPage from becoming equal to
        // currentPage, which would turn swapPage into a no-op.
        if (this.currentPage == nextPage) {
            LogUtil.infoMessage(
                    TAG,
                    "setCurrentCablePage new cablePageType equals old cablePageType,"
                            + " do not change mCablePageType");
            return;
        }
        // 如果是一个多次回退功能, 应该使用栈.
        previousPage = this.currentPage;
        currentPage = nextPage;
    }

    public void setVersionParts(String[] parts) {
        if (null != parts) {
            // Cloning the array means later changes to the caller's array don't reach the stored
            // parts.
            versionParts = parts.clone();
        } else {
            versionParts = null;
        }
    }
}
