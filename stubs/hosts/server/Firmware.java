/*
 * Stand-in for the update server's firmware catalogue entry: one firmware file and what the server publishes
 * about it, all read from the file itself: size and SHA-256 from its bytes, the version and the package from its
 * name ("HwCF20_4.0.12.bin" is version 4.0.12 of the CF20 controller package, "HwC2C_13.bin" version 13 of the
 * cable package).
 */
package server;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** One firmware file the server offers. */
public final class Firmware {
    /** Package of the Bluetooth controller (CF20) firmware. */
    public static final String CF20_PACKAGE = "com.huawei.norvovel.cf20.firmware";

    /** Package of the USB cable (C2C, type 6) firmware. */
    public static final String C2C_PACKAGE = "com.huawei.norvovel.c2c.firmware.6";

    /** "<prefix>_<dotted version>.<extension>". */
    private static final Pattern NAME = Pattern.compile("(.+)_(\\d+(?:\\.\\d+)*)\\.[^.]+");

    final Path file;

    final String fileName;

    final String packageName;

    final String version;

    final long size;

    final String sha256;

    private Firmware(Path file, String packageName, String version) throws IOException {
        this.file = file;
        this.fileName = file.getFileName().toString();
        this.packageName = packageName;
        this.version = version;
        this.size = Files.size(file);
        this.sha256 = sha256(file);
    }

    /**
     * Reads a firmware file whose name tells its package and version ("HwCF20_..." or "HwC2C_...").
     *
     * @param file the firmware file
     * @return the entry
     * @throws IOException when the file cannot be read
     * @throws IllegalArgumentException when the name tells no known package or no version
     */
    public static Firmware of(Path file) throws IOException {
        Matcher name = NAME.matcher(file.getFileName().toString());
        if (!name.matches()) {
            throw new IllegalArgumentException("no version in the name " + file.getFileName());
        }
        switch (name.group(1)) {
            case "HwCF20":
                return new Firmware(file, CF20_PACKAGE, name.group(2));
            case "HwC2C":
                return new Firmware(file, C2C_PACKAGE, name.group(2));
            default:
                throw new IllegalArgumentException("no known package for " + file.getFileName());
        }
    }

    /**
     * Reads a firmware file for a given package; the version still comes from the name ("<any>_<version>.<ext>").
     *
     * @param packageName the package the server offers it under
     * @param file the firmware file
     * @return the entry
     * @throws IOException when the file cannot be read
     */
    public static Firmware of(String packageName, Path file) throws IOException {
        Matcher name = NAME.matcher(file.getFileName().toString());
        if (!name.matches()) {
            throw new IllegalArgumentException("no version in the name " + file.getFileName());
        }
        return new Firmware(file, packageName, name.group(2));
    }

    /** The firmware's version, as in its file name. */
    public String version() {
        return version;
    }

    /** The SHA-256 of the file, lower-case hex. */
    public String sha256() {
        return sha256;
    }

    /** The size of the file in bytes. */
    public long size() {
        return size;
    }

    /**
     * Compares two dotted versions part by part as numbers; a missing part counts as 0 and a part that is not a
     * number counts as -1.
     */
    static int compareVersions(String left, String right) {
        String[] a = left.trim().split("\\.");
        String[] b = right.trim().split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            long x = i < a.length ? part(a[i]) : 0;
            long y = i < b.length ? part(b[i]) : 0;
            if (x != y) {
                return Long.compare(x, y);
            }
        }
        return 0;
    }

    private static long part(String text) {
        try {
            return Long.parseLong(text.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private static String sha256(Path file) throws IOException {
        try (InputStream in = Files.newInputStream(file)) {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                digest.update(buffer, 0, count);
            }
            StringBuilder hex = new StringBuilder();
            for (byte b : digest.digest()) {
                hex.append(String.format(Locale.ROOT, "%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
