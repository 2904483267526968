/*
 * Fetches the server's file list XML, parses it into OtaFileInfo entries and picks the firmware
 * entry that fits a device package. requestFirmwareFileInfo checks the package name and calls
 * requestFileList, which downloads the list from the version's download URL, strips the bytes to
 * XML and parses them; it then matches source paths with a regex chosen by the package. Parsing
 * keeps its state in the fileList and currentFile fields: a files start tag creates the list, a
 * file start tag creates an entry, child tags fill that entry and a file end tag appends it. A
 * second parse on the same instance starts from the list and entry left by the first, until a
 * files tag replaces the list.
 */
package ota;

import android.text.TextUtils;

import app.util.LogUtil;
import ota.version.info.OtaFileInfo;
import ota.version.info.ServerVersionInfo;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.regex.Pattern;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class OtaRequestFileListHelper {
    private static final String TAG = "ota_OtaRequestFileListHelper";
    private static final String TAG_FILE = "file";
    private static final String TAG_FILES = "files";
    private static final String TAG_SPATH = "spath";
    private static final String TAG_VERSION_NAME = "versionName";
    private static final String TAG_VERSION_CODE = "versionCode";
    private static final String TAG_PACKAGE_NAME = "packageName";
    private static final String TAG_SIZE = "size";
    private static final String TAG_SHA256 = "sha256";
    private static final String SUFFIX = "full/filelist.xml";
    private static final String CF20_ENCODE = "UTF-8";
    /**
     * Pattern.matches needs the whole path to match, so a path must begin with the literal prefix
     * and end in bin; a directory before the prefix stops the match.
     */
    private static final String C2C_REGEX = "HwC2C_.*bin";
    private static final String CF20_REGEX = "HwCF20_.*bin";
    /**
     * A package equal to this name, or any name containing CF20_3DOF, is matched with CF20_REGEX;
     * only the C2C6 package uses C2C_REGEX.
     */
    private static final String PACKAGE_NAME_CF20 = "com.huawei.norvovel.cf20.firmware";
    private static final String CF20_3DOF = "CF20_3DOF";
    private static final String PACKAGE_NAME_C2C6 = "com.huawei.norvovel.c2c.firmware.6";

    /**
     * Null until a files start tag; each files tag replaces it with a new empty list.
     */
    public List<OtaFileInfo> fileList;
    /**
     * Entry being filled; it stays set after its end tag, so child tags that follow still write
     * into the last entry.
     */
    public OtaFileInfo currentFile;

    /**
     * 解析文件列表
     *
     * @param bais 文件输入流
     * @return 文件信息列表
     */
    private List<OtaFileInfo> parseFileListBytes(ByteArrayInputStream bais) {
        return parseFileList(bais);
    }

    /**
     * 添加文件
     *
     * @param tagName 标签名
     */
    public final void addFileEntry(String tagName) {
        // A file end tag is ignored unless a files tag has created the list and a file tag has
        // created the entry.
        if (TAG_FILE.equals(tagName) && fileList != null && currentFile != null) {
            fileList.add(currentFile);
        }
    }

    /**
     * 根据正则匹配文件中的固件
     *
     * @param fileList 文件列表
     * @param regex    正则表达式
     * @return 文件信息
     */
    public final Optional<OtaFileInfo> findFileByPattern(List<OtaFileInfo> fileList, String regex) {
        // Returns the first match in list order, skipping null entries and null paths.
        int size = fileList.size();
        for (int i = 0; i < size; i++) {
            OtaFileInfo fileInfo = fileList.get(i);
            if (fileInfo == null) {
                continue;
            }
            String sourcePath = fileInfo.getSourcePath();
            if (sourcePath == null) {
                continue;
            }
            if (Pattern.matches(regex, sourcePath)) {
                return Optional.of(fileInfo);
            }
        }
        return Optional.empty();
    }

    /**
     * 解析文件列表
     *
     * @param inputStream 文件输入流
     * @return 文件信息列表
     */
    public final List<OtaFileInfo> parseFileList(InputStream inputStream) {
        XmlPullParser parser;
        try {
            // A failure to create the parser, or an XML or IO error, gives a new empty list, and
            // entries parsed before an error are not returned.
            parser = XmlPullParserFactory.newInstance().newPullParser();
            if (parser == null) {
                LogUtil.warn(TAG, () -> "parseFileListStream, parser is null");
                return new ArrayList<>(0);
            }
            parser.setInput(inputStream, CF20_ENCODE);
            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                String tagName = parser.getName();
                // getName is null for text and document events, so those are skipped without
                // handling.
                if (tagName == null) {
                    eventType = parser.next();
                    continue;
                }
                if (eventType == XmlPullParser.START_TAG) {
                    parseStartTag(parser, tagName);
                } else if (eventType == XmlPullParser.END_TAG) {
                    addFileEntry(tagName);
                }
                eventType = parser.next();
            }
            // Returns the field itself, so the caller gets the same list object this instance
            // holds.
            return (fileList == null) ? new ArrayList<>(0) : fileList;
        } catch (XmlPullParserException | IOException e) {
            LogUtil.warn(TAG, () -> "parseFileListStream exception, msg = " + e.getMessage());
        }

        return new ArrayList<>(0);
    }

    /**
     * 请求文件列表信息
     *
     * @param serverVersionInfo 服务器版本信息
     * @return 文件信息列表
     */
    public final List<OtaFileInfo> requestFileList(ServerVersionInfo serverVersionInfo) {
        String versionUrl = serverVersionInfo.getDownloadUrl();
        if (TextUtils.isEmpty(versionUrl)) {
            LogUtil.warn(TAG, () -> "requestFileListInfo, versionUrl is empty");
            return new ArrayList<>(0);
        }
        // No separator is added: a URL ending in /v1/ becomes /v1/full/filelist.xml.
        String url = versionUrl + SUFFIX;
        byte[] bytes = OtaVersionCheckUtil.requestStreamBytes(url);
        Optional<ByteArrayInputStream> xmlStream = OtaHashUtil.stripToXml(bytes);
        // If stripToXml finds no XML, the result is an empty list.
        return xmlStream.map(this::parseFileListBytes).orElse(new ArrayList<>(0));
    }

    /**
     * 获取固件文件信息
     *
     * @param serverVersionInfo 服务器版本信息
     * @return 文件信息
     */
    public Optional<OtaFileInfo> requestFirmwareFileInfo(ServerVersionInfo serverVersionInfo) {
        // A null info object or an empty package name returns empty before any request is made.
        if (serverVersionInfo == null) {
            LogUtil.warn(TAG, () -> "requestFirmwareFileInfo, params invalid");
            return Optional.empty();
        }
        String packageName = serverVersionInfo.getPkgName();
        if (TextUtils.isEmpty(packageName)) {
            LogUtil.warnMessage(TAG, "requestFirmwareFileInfo, packageName is empty");
            return Optional.empty();
        }
        LogUtil.infoMessage(TAG, "current package name : " + packageName);

        List<OtaFileInfo> fileList = requestFileList(serverVersionInfo);
        // The list is fetched before the package is checked, so an unknown package still makes the
        // request and then returns empty.
        if (packageName.equals(PACKAGE_NAME_CF20) || packageName.contains(
            CF20_3DOF)) {
            return findFileByPattern(fileList, CF20_REGEX);
        } else if (packageName.equals(PACKAGE_NAME_C2C6)) {
            return findFileByPattern(fileList, C2C_REGEX);
        } else {
            return Optional.empty();
        }
    }

    /**
     * nextText reads an element's text and leaves the parser on that element's end tag, so the
     * loop's next call moves past the element; values are stored as strings without parsing.
     */
    public final void parseStartTag(XmlPullParser parser, String tagName)
        throws IOException, XmlPullParserException {

        switch (tagName) {
            case TAG_FILES:
                // Starts with capacity 2; the list grows as needed.
                fileList = new ArrayList<>(2);
                break;
            case TAG_FILE:
                currentFile = new OtaFileInfo();
                break;
            case TAG_PACKAGE_NAME:
                if (currentFile != null) {
                    currentFile.setPkgName(parser.nextText());
                }
                break;
            case TAG_VERSION_CODE:
                if (currentFile != null) {
                    currentFile.setVersionCode(parser.nextText());
                }
                break;
            case TAG_VERSION_NAME:
                if (currentFile != null) {
                    currentFile.setVersionName(parser.nextText());
                }
                break;
            case TAG_SPATH:
                if (currentFile != null) {
                    currentFile.setSourcePath(parser.nextText());
                }
                break;
            case TAG_SIZE:
                if (currentFile != null) {
                    currentFile.setSize(parser.nextText());
                }
                break;
            case TAG_SHA256:
                if (currentFile != null) {
                    currentFile.setSha256(parser.nextText());
                }
                break;
            default:
                break;
        }
    }
}
