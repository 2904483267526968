// Stand-in for the phone maker's file protection service (com.huawei.fileprotect.HwSfpPolicyManager):
// sets an app's own files to an encryption class (ECE / SECE) and gives them security labels. The
// platform keeps these with the file system; this stand-in keeps them in a private table of the app
// (app_sfp_policy/policy.properties in the app's data directory), one entry per file and key.
package com.huawei.fileprotect;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * File protection policies of the app's own files.
 */
public class HwSfpPolicyManager {
    private static final String TAG = "HwSfpPolicyManager";

    private static final String STORE_DIR = "sfp_policy";

    private static final String STORE_FILE = "policy.properties";

    /**
     * setLabel result: the label was set.
     */
    private static final int RESULT_OK = 0;

    /**
     * setLabel result: the file does not exist or is not the app's own.
     */
    private static final int RESULT_BAD_FILE = 1;

    /**
     * setLabel result: the policy table could not be written.
     */
    private static final int RESULT_STORE_FAILED = 2;

    private static final HwSfpPolicyManager INSTANCE = new HwSfpPolicyManager();

    private HwSfpPolicyManager() {
    }

    /**
     * Tells whether the system supports per-file protection policies. The stand-in keeps its own
     * table, so it always does.
     *
     * @return true
     */
    public static boolean isSupportIudf() {
        return true;
    }

    /**
     * Returns the policy manager.
     *
     * @return the single instance
     */
    public static HwSfpPolicyManager getDefault() {
        return INSTANCE;
    }

    /**
     * Puts a file under the ECE class (readable only while the device is unlocked).
     *
     * @param context the app's context
     * @param filePath file to protect
     * @throws IOException when the file does not exist or the table cannot be written
     * @throws IllegalAccessException when the file is not in the app's own storage
     */
    public void setEcePolicy(Context context, String filePath) throws IOException, IllegalAccessException {
        setPolicy(context, filePath, "ECE");
    }

    /**
     * Puts a file under the SECE class (writable while locked, readable only while unlocked).
     *
     * @param context the app's context
     * @param filePath file to protect
     * @throws IOException when the file does not exist or the table cannot be written
     * @throws IllegalAccessException when the file is not in the app's own storage
     */
    public void setSecePolicy(Context context, String filePath) throws IOException, IllegalAccessException {
        setPolicy(context, filePath, "SECE");
    }

    /**
     * Reads a label of a file.
     *
     * @param context the app's context
     * @param filePath the file
     * @param labelName label name
     * @return the label value, or null when the file has no such label
     * @throws IllegalArgumentException when the file does not exist or is not the app's own
     * @throws IllegalStateException when the policy table cannot be read
     */
    public String getLabel(Context context, String filePath, String labelName) {
        String path = checkedPath(context, filePath);
        return loadTable(context).getProperty(key(path, "label", labelName));
    }

    /**
     * Reads the flag that was set with a label of a file.
     *
     * @param context the app's context
     * @param filePath the file
     * @param labelName label name
     * @return the flag, or -1 when the file has no such label
     * @throws IllegalArgumentException when the file does not exist or is not the app's own
     * @throws IllegalStateException when the policy table cannot be read
     */
    public int getFlag(Context context, String filePath, String labelName) {
        String path = checkedPath(context, filePath);
        String flag = loadTable(context).getProperty(key(path, "flag", labelName));
        return flag == null ? -1 : Integer.parseInt(flag);
    }

    /**
     * Sets a label of a file, with a flag.
     *
     * @param context the app's context
     * @param filePath the file
     * @param labelName label name
     * @param labelValue label value
     * @param flag flag kept with the label
     * @return 0 on success, 1 when the file does not exist or is not the app's own, 2 when the
     *         policy table cannot be written
     */
    public int setLabel(Context context, String filePath, String labelName, String labelValue, int flag) {
        if (labelName == null || labelValue == null) {
            throw new IllegalArgumentException("label name and value are needed");
        }
        String path;
        try {
            path = checkedPath(context, filePath);
        } catch (IllegalArgumentException e) {
            Log.w(TAG, "setLabel, " + e.getMessage());
            return RESULT_BAD_FILE;
        }
        synchronized (this) {
            Properties table = loadTable(context);
            table.setProperty(key(path, "label", labelName), labelValue);
            table.setProperty(key(path, "flag", labelName), String.valueOf(flag));
            try {
                storeTable(context, table);
            } catch (IOException e) {
                Log.w(TAG, "setLabel, " + e.getMessage());
                return RESULT_STORE_FAILED;
            }
        }
        return RESULT_OK;
    }

    private void setPolicy(Context context, String filePath, String policy)
            throws IOException, IllegalAccessException {
        if (context == null || filePath == null) {
            throw new IllegalArgumentException("context and file path are needed");
        }
        File file = new File(filePath);
        if (!file.isFile()) {
            throw new FileNotFoundException(filePath);
        }
        String path = file.getCanonicalPath();
        if (!isOwnFile(context, path)) {
            throw new IllegalAccessException("not a file of this app: " + filePath);
        }
        synchronized (this) {
            Properties table = loadTable(context);
            table.setProperty(key(path, "class", "policy"), policy);
            storeTable(context, table);
        }
        Log.i(TAG, "setPolicy " + policy + " for " + path);
    }

    private static String checkedPath(Context context, String filePath) {
        if (context == null || filePath == null) {
            throw new IllegalArgumentException("context and file path are needed");
        }
        File file = new File(filePath);
        try {
            String path = file.getCanonicalPath();
            if (!file.isFile() || !isOwnFile(context, path)) {
                throw new IllegalArgumentException("not an existing file of this app: " + filePath);
            }
            return path;
        } catch (IOException e) {
            throw new IllegalArgumentException("bad file path: " + filePath, e);
        }
    }

    private static boolean isOwnFile(Context context, String canonicalPath) throws IOException {
        File dataDir = context.getFilesDir().getParentFile();
        if (dataDir != null && canonicalPath.startsWith(dataDir.getCanonicalPath() + File.separator)) {
            return true;
        }
        File externalDir = context.getExternalFilesDir(null);
        return externalDir != null && externalDir.getParentFile() != null
                && canonicalPath.startsWith(externalDir.getParentFile().getCanonicalPath() + File.separator);
    }

    private static String key(String path, String kind, String name) {
        return path + "|" + kind + "|" + name;
    }

    private static File tableFile(Context context) {
        return new File(context.getDir(STORE_DIR, Context.MODE_PRIVATE), STORE_FILE);
    }

    private static Properties loadTable(Context context) {
        Properties table = new Properties();
        File file = tableFile(context);
        if (!file.exists()) {
            return table;
        }
        try (InputStream in = new FileInputStream(file)) {
            table.load(in);
        } catch (IOException e) {
            throw new IllegalStateException("cannot read the policy table", e);
        }
        return table;
    }

    private static void storeTable(Context context, Properties table) throws IOException {
        File file = tableFile(context);
        File temp = new File(file.getPath() + ".tmp");
        try (OutputStream out = new FileOutputStream(temp)) {
            table.store(out, "file protection policies");
        }
        if (!temp.renameTo(file)) {
            throw new IOException("cannot replace " + file);
        }
    }
}
