/*
 * Static helpers that derive firmware download details from a ServerVersionInfo and manage the
 * local copy in the app's files directory. Each accessor returns "" or 0 instead of throwing when
 * version info, file info or a field is missing, so callers must test for those values.
 * buildFirmwareUrl and getFirmwarePath both rely on getFirmwareFileName. Its source path names the
 * file both on the server and locally.
 */
package ota;

import android.content.Context;
import android.text.TextUtils;

import ota.version.info.OtaFileInfo;
import ota.version.info.ServerVersionInfo;
import app.util.LogUtil;

import java.io.File;
import java.io.IOException;

public class FirmwareFileUtil {
    public static String buildFirmwareUrl(ServerVersionInfo versionInfo) {
        if (versionInfo == null) {
            return "";
        }

        String versionUrl = versionInfo.getDownloadUrl();
        String firmwareFileName = getFirmwareFileName(versionInfo);
        if (TextUtils.isEmpty(versionUrl) || TextUtils.isEmpty(firmwareFileName)) {
            return "";
        }

        // Uses the same full/ subfolder as the change log. No separator is added, so the download
        // URL must end with one.
        String url = versionUrl + "full/" + firmwareFileName;
        LogUtil.debug("ota_OtaFirmwareDownloadUtil",
                () -> "firmware download url = " + url);
        return url;
    }

    /**
     * Returns false for an empty path, a missing file or a failed delete.
     */
    public static boolean deleteFile(String internalDownloadPath) {
        if (TextUtils.isEmpty(internalDownloadPath)) {
            return false;
        }
        File f = new File(internalDownloadPath);
        if (!f.exists()) {
            LogUtil.warn("ota_OtaFirmwareDownloadUtil",
                    () -> "file not exist, path = " + internalDownloadPath);
            return false;
        }
        boolean isSuccess = f.delete();
        LogUtil.info("ota_OtaFirmwareDownloadUtil", () -> "delete file " + internalDownloadPath +
                (isSuccess ? " success" : " failed"));
        return isSuccess;
    }

    public static String getFirmwareFileName(ServerVersionInfo versionInfo) {
        if (versionInfo == null) {
            return "";
        }
        OtaFileInfo info = versionInfo.getFirmwareInfo();
        if (info == null) {
            return "";
        }
        String firmwareFileName = info.getSourcePath();
        return firmwareFileName == null ? "" : firmwareFileName;
    }

    public static String getFirmwareSha256(ServerVersionInfo versionInfo) {
        if (versionInfo == null) {
            return "";
        }
        OtaFileInfo info = versionInfo.getFirmwareInfo();
        if (info == null) {
            return "";
        }
        String hash = info.getSha256();
        return hash == null ? "" : hash;
    }

    /**
     * The size arrives as a decimal string. Empty or non-numeric text such as "12MB" yields 0, as
     * does a missing info object.
     */
    public static long getFirmwareSize(ServerVersionInfo versionInfo) {
        if (versionInfo == null) {
            return 0L;
        }
        OtaFileInfo info = versionInfo.getFirmwareInfo();
        if (info == null) {
            return 0L;
        }
        String sizeStr = info.getSize();
        if (TextUtils.isEmpty(sizeStr)) {
            return 0L;
        }
        try {
            return Long.parseLong(sizeStr);
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    /**
     * Gives the bytes already on disk under that name, or 0 when the path cannot be built or the
     * file is absent. The value can be compared with getFirmwareSize.
     */
    public static long getDownloadedFileSize(Context context, String firmwareFileName) {
        String path = getFirmwarePath(context, firmwareFileName);
        if (TextUtils.isEmpty(path)) {
            return 0L;
        }
        File f = new File(path);
        return f.exists() ? f.length() : 0L;
    }

    /**
     * Rejects names that would resolve outside getFilesDir and returns "" for them, as for the
     * other failure cases.
     */
    public static String getFirmwarePath(Context context, String firmwareFileName) {
        if (context == null) {
            return "";
        }
        if (TextUtils.isEmpty(firmwareFileName)) {
            return "";
        }
        File dir = context.getFilesDir();
        if (dir == null) {
            return "";
        }
        if (!isInsideDir(dir, firmwareFileName)) {
            LogUtil.warn("ota_OtaFirmwareDownloadUtil",
                    () -> "firmware file name resolves outside files dir, name = " + firmwareFileName);
            return "";
        }
        // Built from the unresolved name; isInsideDir has already confirmed that its canonical
        // form stays inside dir.
        String path = dir + File.separator + firmwareFileName;
        LogUtil.info("ota_OtaFirmwareDownloadUtil", () -> "firmware download path = " + path);
        return path;
    }

    /**
     * Compares canonical paths with a trailing separator added, so a sibling such as "files2" does
     * not pass as a child of "files". A name like "../x" canonicalizes above dir and fails the
     * prefix test. Any canonicalization error counts as outside.
     */
    private static boolean isInsideDir(File dir, String name) {
        try {
            String base = dir.getCanonicalPath();
            String target = new File(dir, name).getCanonicalPath();
            return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }
}
