/*
 * Resolves paths inside the app's private files or cache directory and collects every
 * non-directory entry below one of them. dirScope selects the root: 1 for Context.getFilesDir, 2
 * for Context.getCacheDir. getFileFullPath and getFilePathList both start from getFileBaseDir, and
 * the latter then walks the tree with listFilesRecursively. Invalid input never yields null: paths
 * fall back to an empty string and lists to a new empty list.
 */
package app.util;

import android.content.Context;
import android.text.TextUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FileUtil {
    public static final String TAG = LogUtil.buildTag("FileUtil");

    /**
     * 获取文件的根路径
     *
     * @param context  应用程序的上下文环境
     * @param dirScope 文件查询范围，1 为 files 目录，2 为 cache 目录，其他值无效
     * @return 文件根路径的字符串拼接
     */
    public static String getFileBaseDir(Context context, int dirScope) {
        if (context == null) {
            LogUtil.warnMessage(TAG, "getFileBaseDir, param invalid");
            return "";
        }

        // If scope 1 finds a null files directory, the scope-2 check below does not match either,
        // so the result is empty.
        if (dirScope == 1) {
            File filesDir = context.getFilesDir();
            if (filesDir != null) {
                return filesDir.getPath();
            }
        }

        if (dirScope == 2) {
            File cacheDir = context.getCacheDir();
            if (cacheDir != null) {
                return cacheDir.getPath();
            }
        }

        // Reached for any scope other than 1 or 2, such as 0 or 3, and whenever the chosen
        // directory is null.
        return "";
    }

    /**
     * 获取文件的绝对路径
     *
     * @param context  应用程序的上下文环境
     * @param fileName 文件名
     * @param dirScope 文件查询范围，1 为 files 目录，2 为 cache 目录，其他值无效
     * @return 文件的绝对路径
     */
    public static String getFileFullPath(Context context, String fileName, int dirScope) {
        if (context == null || TextUtils.isEmpty(fileName)) {
            LogUtil.warnMessage(TAG, "getFileFullPath, param invalid");
            return "";
        }

        String filePath = getFileBaseDir(context, dirScope);
        // An empty base means an invalid scope, so no bare "/name" path is built; scope 2 with
        // "a.bin" gives the cache path, the separator, then "a.bin".
        return TextUtils.isEmpty(filePath) ? "" : filePath + File.separator + fileName;
    }

    /**
     * 获取目录下所有的文件路径
     *
     * @param context  应用程序的上下文环境
     * @param dirScope 文件查询范围，1 为 files 目录，2 为 cache 目录
     * @return 指定目录下的所有文件的绝对路径列表
     */
    public static List<String> getFilePathList(Context context, int dirScope) {
        // An invalid scope produces an empty base path, which listFilesRecursively turns into an
        // empty list.
        return listFilesRecursively(context, getFileBaseDir(context, dirScope));
    }

    /**
     * 递归获取目录下所有的文件路径
     *
     * @param context  应用程序的上下文环境
     * @param filePath 指定目录
     * @return 指定目录下的所有文件的绝对路径列表
     */
    public static List<String> listFilesRecursively(Context context, String filePath) {
        // context is only checked for null here and is otherwise just passed down the recursion.
        if (context == null || TextUtils.isEmpty(filePath)) {
            LogUtil.warnMessage(TAG, "getFilePathList, param invalid");
            return new ArrayList<>(0);
        }

        File fileDir = new File(filePath);
        if (!fileDir.exists()) {
            LogUtil.warnMessage(TAG, "getFilePathList, file not exist");
            return new ArrayList<>(0);
        }

        // listFiles returns null when the path is not a directory or cannot be read, which ends
        // the walk for that branch.
        File[] files = fileDir.listFiles();
        if (files == null) {
            LogUtil.warnMessage(TAG, "getFilePathList, files is null");
            return new ArrayList<>(0);
        }

        List<String> filePathList = new ArrayList<>(10);
        for (File file : files) {
            if (file == null) {
                continue;
            }
            // Directories are expanded depth-first and are not listed themselves, so an empty
            // directory adds nothing; sibling order follows listFiles, which promises no order.
            if (file.isDirectory()) {
                List<String> tempList = listFilesRecursively(context, file.getPath());
                filePathList.addAll(tempList);
            } else {
                filePathList.add(file.getPath());
            }
        }
        return filePathList;
    }
}
