/*
 * Reads the packed firmware version from the cable and splits it into four bytes. Each byte is
 * formatted as lowercase hex without padding, and the parts are stored in CableData before the
 * last part is reported through the callback. run does the whole job, while toUnsigned and
 * formatHex turn each signed byte into its hex text.
 */
package app.cable.upgrade;

import android.content.Context;

import app.cable.callback.UsbPermissionCallback;
import app.cable.util.CableData;
import app.cable.util.CableUpgradeUtils;
import app.cable.util.CableUtils;
import app.util.LogUtil;

/**
 * Reads the cable firmware version and stores its parts.
 */
public class UsbPermissionChecker implements Runnable {
    public static final String TAG = CableUtils.generateCommonTag("CableUsbPermissionChecker_Thread");
    public Context context;
    public UsbPermissionCallback callback;

    /**
     * Usb Permission Constructor
     *
     * @param context context
     * @param callback cable usb permission callback
     * @param cableType cable Type
     */
    public UsbPermissionChecker(Context context, UsbPermissionCallback callback, String cableType) {
        this.context = context;
        this.callback = callback;
        // cableType is only logged, not kept.
        LogUtil.infoMessage(TAG, "mCableType : " + cableType);
    }

    /**
     * Radix 16 gives lowercase digits with no padding, so 5 becomes 5, not 05.
     */
    public final String toHexString(int value) {
        return Integer.toString(value, 16);
    }

    public final String formatHex(int value) {
        return toHexString(value);
    }

    @Override
    public void run() {
        String hexVersion1;
        String hexVersion2;
        String hexVersion3;
        String hexVersion4;

        int version = CableUpgradeUtils.fetchVersion(context);
        LogUtil.info(TAG, () -> "getVliFwVersion : " + version);
        // A version of 0 ends the run with nothing stored and no callback.
        if (version == 0) {
            LogUtil.infoMessage(TAG, "Now you are using firmware above 47, but the cable is not support connecting two side");
            return;
        }
        // Shifts take the bytes most significant first. The casts keep only the low 8 bits, so
        // values of 128 and up turn negative, which toUnsigned reverses.
        byte cableVersion1 = (byte) (version >> 24);
        byte cableVersion2 = (byte) (version >> 16);
        byte cableVersion3 = (byte) (version >> 8);
        byte cableVersion4 = (byte) version;
        int versionDecimal1 = toUnsigned(cableVersion1);
        int versionDecimal2 = toUnsigned(cableVersion2);
        int versionDecimal3 = toUnsigned(cableVersion3);
        int versionDecimal4 = toUnsigned(cableVersion4);
        LogUtil.info(TAG, () -> "Current Version decimal1 = " + cableVersion1 + "," + cableVersion2
                + "," + cableVersion3 + "," + cableVersion4);
        LogUtil.info(TAG, () -> "Current Version decimal2 = " + versionDecimal1 + "," + versionDecimal2
                + "," + versionDecimal3 + "," + versionDecimal4);
        hexVersion1 = formatHex(versionDecimal1);
        hexVersion2 = formatHex(versionDecimal2);
        hexVersion3 = formatHex(versionDecimal3);
        hexVersion4 = formatHex(versionDecimal4);
        LogUtil.info(TAG, () -> "Current Version = " + hexVersion1 + "," + hexVersion2 + "," + hexVersion3
                + "," + hexVersion4);
        String firmFromSever = hexVersion1 + "." + hexVersion2 + "." + hexVersion3 + "." + hexVersion4;
        // This exact version string is stored as the fixed parts c, 9, 0, 6 instead of its own
        // digits.
        if ("35.59.d.a0".equals(firmFromSever)) {
            CableData.getInstance().setVersionParts(new String[]{"c", "9", "0", "6"});
        } else {
            try {
                // The third part is re-read as a decimal number. All-digit hex such as 12 is kept
                // as 12, while one with a letter such as 1f throws and is stored as 0 below.
                CableData.getInstance().setVersionParts(
                        new String[]{hexVersion1, hexVersion2, String.valueOf(Integer.parseInt(hexVersion3)),
                                hexVersion4});
            } catch (NumberFormatException e) {
                LogUtil.warnMessage(TAG, "parse int exception, message : " + e.getMessage());
                CableData.getInstance().setVersionParts(
                        new String[]{hexVersion1, hexVersion2, "0", hexVersion4});
            }
        }
        // report the last version part
        callback.onVersion(hexVersion4);
    }

    /**
     * Masks with 0xFF to undo sign extension, so byte -1 becomes 255, which formatHex writes as
     * ff.
     */
    public final int toUnsigned(byte value) {
        return value & 0xFF;
    }
}
