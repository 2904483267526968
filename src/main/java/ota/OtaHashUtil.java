/*
 * Hashing and byte helpers for OTA files. computeFileHash streams a file through MessageDigest,
 * and bytesToHex formats the digest as uppercase hex. isFileCorrupted wraps both, compares the
 * result with the server's hash and logs only the last four characters of each. stripToXml trims a
 * downloaded change log buffer so the XML parser starts at the first '<'.
 */
package ota;

import android.text.TextUtils;

import app.util.IoUtil;
import app.util.LogUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Optional;

public class OtaHashUtil {
    // Returns true when the parameters are invalid or the local hash differs from the expected one.
    public static boolean isFileCorrupted(String filePath, String algorithm, String expectedHash) {
        if (TextUtils.isEmpty(filePath) || TextUtils.isEmpty(algorithm) || TextUtils.isEmpty(expectedHash)) {
            LogUtil.warn("ota_OtaCommonUtil", () -> "checkIfFileUncorrupted, params invalid");
            return true;
        }
        // An empty result from computeFileHash (missing file, zero length, I/O error or unknown
        // algorithm) never equals a non-empty expected hash. Each of those cases therefore counts
        // as corrupted.
        String computedHash = computeFileHash(filePath, algorithm);
        LogUtil.info("ota_OtaCommonUtil", () -> "local computed hash : " + lastFourChars(computedHash)
                + System.lineSeparator() + "hash from server : " + lastFourChars(expectedHash));
        // Case is ignored, so a lowercase expected hash still matches the uppercase output of
        // bytesToHex.
        return !expectedHash.equalsIgnoreCase(computedHash);
    }

    // Skips any bytes before the first '<' so parsing starts at the XML content.
    public static Optional<ByteArrayInputStream> stripToXml(byte[] data) {
        int totalBytes = data.length;
        if (totalBytes == 0) {
            return Optional.empty();
        }

        // When no '<' exists, startIndex remains 0 and the whole buffer is passed on. Example: the
        // bytes "xy<root/>" give a start of 2 and a 7-byte copy.
        int startIndex = 0;
        for (int p = 0; p < totalBytes; p++) {
            if (data[p] == (byte) '<') {
                startIndex = p;
                break;
            }
            if (p == totalBytes - 1) {
                startIndex = 0;
            }
        }

        int cleanLen = totalBytes - startIndex;
        byte[] xmlBytes = new byte[cleanLen];
        System.arraycopy(data, startIndex, xmlBytes, 0, cleanLen);
        return Optional.of(new ByteArrayInputStream(xmlBytes));
    }

    /**
     * Returns "" for a missing file, an empty file, an unsupported algorithm name or a read error.
     * Otherwise it returns the uppercase hex digest.
     */
    public static String computeFileHash(String filePath, String algorithm) {
        File targetFile = new File(filePath);
        if (!targetFile.exists()) {
            LogUtil.warn("ota_OtaCommonUtil", () -> "file " + filePath + " not exist");
            return "";
        }

        FileInputStream inputStream = null;
        try {
            MessageDigest digest = MessageDigest.getInstance(algorithm);
            inputStream = new FileInputStream(targetFile);
            // Reads in 1 KB chunks, so memory stays constant even for large firmware images.
            byte[] fileBuffer = new byte[1024];
            int totalRead = 0;
            int bytesRead;

            while ((bytesRead = inputStream.read(fileBuffer)) != -1) {
                digest.update(fileBuffer, 0, bytesRead);
                totalRead += bytesRead;
            }

            if (totalRead == 0) {
                LogUtil.warn("ota_OtaCommonUtil", () -> "total length is 0");
                return "";
            }

            byte[] rawHash = digest.digest();
            return bytesToHex(rawHash);
        } catch (IOException | NoSuchAlgorithmException e) {
            LogUtil.warn("ota_OtaCommonUtil", () -> "compute file hash exception, msg = " + e.getMessage());
            return "";
        } finally {
            // Closing in finally also covers the zero-length early return and the exception paths.
            IoUtil.closeQuietly(inputStream);
        }
    }

    /**
     * Shortens hashes for logging. Values shorter than 4 characters log as "".
     */
    public static String lastFourChars(String value) {
        if (value != null && value.length() >= 4) {
            return value.substring(value.length() - 4);
        }
        return "";
    }

    public static String bytesToHex(byte[] bytes) {
        if (bytes == null) {
            LogUtil.warn("ota_OtaCommonUtil", () -> "convertByteArrayToHex, byteArray is null");
            return "";
        }

        final char[] lookup = "0123456789ABCDEF".toCharArray();
        int length = bytes.length;
        char[] hexChars = new char[length * 2];
        int writeIndex = 0;

        for (byte b : bytes) {
            // The & 0xFF mask removes sign extension, so byte -1 becomes 255 and then "FF". Each
            // byte yields two characters, high nibble first: 0x3A gives "3A".
            int value = b & 0xFF;
            hexChars[writeIndex++] = lookup[value >>> 4];
            hexChars[writeIndex++] = lookup[value & 0x0F];
        }

        return new String(hexChars);
    }
}
