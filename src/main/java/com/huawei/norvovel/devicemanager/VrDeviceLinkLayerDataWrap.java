/*
 * Frames byte payloads into link-layer packets for a device and parses the device's responses back
 * into payloads. Each frame is a 0x5A byte, a two-byte length field, a control byte whose low two
 * bits mark a whole frame (0) or the first, middle or last slice (1, 2, 3), an SN byte for slices
 * only, the payload and a two-byte CRC. wrapCommandPackets slices outgoing data by the device's
 * maximum frame size. On the receive side, spliceMtuPackage joins reads that split a frame and
 * parseResponsePacket splits bytes into frames, while the instance fields carry a partly received
 * frame and collected slice payloads from one call to the next.
 */
package com.huawei.norvovel.devicemanager;

import app.util.CrcUtils;
import com.huawei.norvovel.commonutil.CommonUtil;
import com.huawei.norvovel.commonutil.HexUtil;
import com.huawei.norvovel.commonutil.LogUtil;
import com.huawei.norvovel.datatype.VrDeviceSliceResponse;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class VrDeviceLinkLayerDataWrap {
    private static final String TAG = LogUtil.generateTag("VrDeviceLinkLayerDataWrap");

    /**
     * Hex text of a frame whose bytes have only partly arrived, cached until the rest comes;
     * ignored by spliceMtuPackage while mTotalDataLength is 0.
     */
    private String mDataContent = "";

    /**
     * Payloads of slice frames gathered across parse calls; emptied only when a last slice
     * (control 3) is merged.
     */
    private List<byte[]> mPayLoadDatasList = new ArrayList<>(10);

    /**
     * Sum of the lengths in mPayLoadDatasList, used to size the merge buffer; 0 means no slices
     * are held.
     */
    private int mSlicedPayloadSize = 0;

    /**
     * Result list of processMultiplePackets, replaced with a new list on every call so each call
     * returns only the responses it found.
     */
    private List<VrDeviceSliceResponse> mSlicedResponseDataList;

    /**
     * Maximum frame length in bytes; -1 marks it unset and makes wrapCommandPackets return an
     * empty list.
     */
    private int mDeviceMaxFrameSize = -1;

    /**
     * Byte size of the pending partial frame (length field + 5); 0 means nothing is pending, and 1
     * or 2 marks a cached tail too short to hold a length field.
     */
    private int mTotalDataLength = 0;

    /**
     * Bytes of the pending frame not yet received, counted down by spliceMtuPackage.
     */
    private int mLeftDataLength = 0;

    public VrDeviceLinkLayerDataWrap(int deviceMaxFrameSize) {
        // The size is stored as given, so passing -1 leaves wrapping disabled.
        mDeviceMaxFrameSize = deviceMaxFrameSize;
    }

    /**
     * 拼接链路层数据包
     *
     * @param dataLength 数据长度（单位：byte）
     * @param dataContent 数据内容
     * @return 拼接好的链路层数据包的集合
     */
    public ArrayList<byte[]> wrapCommandPackets(int dataLength, byte[] dataContent) {
        // dataLength is taken as the content's byte count; bad input yields an empty list rather
        // than an exception.
        if (dataLength <= 0 || dataContent == null) {
            LogUtil.w(TAG, () -> "wrapCommandPackets, dataLength or dataContent is invalid");
            return new ArrayList<>(0);
        }

        // 设备最大帧长未设置
        if (mDeviceMaxFrameSize == -1) {
            LogUtil.w(TAG, () -> "wrapCommandPackets, mDeviceMaxFrameSize is invalid");
            return new ArrayList<>(0);
        }

        // 4: 固定项、长度项、控制项 所占字节的个数，2: 校验码的字节长度
        int linkDataLen = dataLength + 4 + 2;
        // Example: with a maximum frame of 20, 14 content bytes make a 20-byte frame and go out
        // whole, while 15 would need 21 bytes and are sliced.
        if (linkDataLen <= mDeviceMaxFrameSize) {
            return wrapNoNeedSlicedPackets(dataLength, dataContent);
        }
        return wrapNeedSlicedPackets(dataLength, dataContent);
    }

    /**
     * Builds one frame with control 0x00; checkData mirrors every buffer write except the CRC, so
     * the CRC covers all bytes before it. Example: 10 content bytes give a length field of 11 and
     * a 16-byte frame.
     */
    private ArrayList<byte[]> wrapNoNeedSlicedPackets(int dataLength, byte[] dataContent) {
        // 长度项的值 = 数据长度 + 1（控制项）
        byte[] linkLengthInfo = HexUtil.convertHexToByteArray(
                HexUtil.convertIntToUintHex(dataLength + 1, 16));

        // 4: 固定项、长度项、控制项 所占字节的个数，2: 校验码的字节长度
        int linkDataLength = dataLength + 4 + 2;
        ByteBuffer packetBuffer = ByteBuffer.allocate(linkDataLength);

        // 存储计算校验码的字节
        byte[] checkData = new byte[linkDataLength - 2];

        // 放入固定项
        packetBuffer.put((byte) 0x5A);
        checkData[0] = 0x5A;

        // 放入长度项
        packetBuffer.put(linkLengthInfo);
        for (int i = 0; i < linkLengthInfo.length; i++) {
            checkData[i + 1] = linkLengthInfo[i];
        }

        // 放入控制项(0x00: 单一且完整)
        packetBuffer.put((byte) 0x00);
        // Index 3 relies on the length field converting to exactly two bytes, stored at indexes 1
        // and 2.
        checkData[3] = 0x00;

        // 放入内容项
        packetBuffer.put(dataContent);
        int index = 4;
        for (byte data : dataContent) {
            checkData[index] = data;
            index++;
        }

        // 计算检验码
        packetBuffer.put(CrcUtils.calculateCrc(checkData));

        // 切换读写模式
        ((Buffer) packetBuffer).flip();

        // 将拼接好的包放入集合中
        ArrayList<byte[]> packetList = new ArrayList<>(1);
        // array() returns the whole backing array, which is exactly one frame long.
        packetList.add(packetBuffer.array());
        return packetList;
    }

    /**
     * Each slice frame carries at most maxFrame - 7 content bytes; since this path runs only when
     * the content exceeds maxFrame - 6 bytes, there are always at least two slices, so the first
     * is marked 0x01 and the last 0x03.
     */
    private ArrayList<byte[]> wrapNeedSlicedPackets(int dataLength, byte[] dataContent) {
        // 每个分片包中数据内容项的大小: 需要根据设备最大帧长进行分片
        // 4: 固定项、长度项、控制项 所占字节的个数，1: sn项的字节长度，2: 校验码的字节长度
        int maxLength = mDeviceMaxFrameSize - 4 - 1- 2;

        // 计算出需要执行多少次分片
        int packetCount;
        // Ceiling division. Example: a maximum frame of 20 gives 13 bytes per slice; 30 bytes give
        // 2 remainder 4, so three slices of 13, 13 and 4 bytes.
        if (dataLength % maxLength > 0) {
            packetCount = dataLength / maxLength + 1;
        } else {
            packetCount = dataLength / maxLength;
        }

        // 将拼接好的包放入集合中
        ArrayList<byte[]> packetList = new ArrayList<>(packetCount);
        for (int i = 0; i < packetCount; i++) {
            int slicedDataLength = maxLength;
            // 最后一个包分片的操作
            if (i == packetCount - 1) {
                // The last slice takes whatever remains, between 1 and maxLength bytes.
                slicedDataLength = dataLength - i * maxLength;
            }

            // 1: 控制项所占字节的个数, 1: sn项所占字节的个数
            long linkLengthValue = slicedDataLength + 1 + 1;

            try {
                // 计算长度项
                byte[] linkLengthInfo = HexUtil.convertHexToByteArray(
                        HexUtil.convertIntToUintHex(linkLengthValue, 16));

                // 5: 固定项、长度项、控制项、sn项 所占字节的个数，2: 校验码的字节长度
                int linkDataLength = slicedDataLength + 5 + 2;
                // The frame is the slice plus 7 header and CRC bytes, e.g. 20 bytes for a 13-byte
                // slice, matching the maximum frame size.
                ByteBuffer packetBuffer = ByteBuffer.allocate(linkDataLength);

                // 存储计算校验码的字节
                byte[] checkData = new byte[linkDataLength - 2];

                // 放入固定项
                packetBuffer.put((byte) 0x5A);
                checkData[0] = 0x5A;

                // 放入长度项
                packetBuffer.put(linkLengthInfo);
                for (int j = 0; j < linkLengthInfo.length; j++) {
                    checkData[j + 1] = linkLengthInfo[j];
                }

                // 放入控制项
                // 0x01：分片包中的第一个数据包；0x02：分片包中的中间包；0x03：分片包中的最后一个数据包
                byte fieldValue;
                if (i == 0) {
                    fieldValue = (byte) 0x01;
                } else if (i == packetCount - 1) {
                    fieldValue = (byte) 0x03;
                } else {
                    fieldValue = (byte) 0x02;
                }
                packetBuffer.put(fieldValue);
                checkData[3] = fieldValue;

                // 放入sn项
                packetBuffer.put((byte) i);
                // The SN is the slice index, cut to its low 8 bits by the byte cast.
                checkData[4] = (byte) i;

                // 放入内容项
                int startPosition = i * maxLength;
                int endPosition = startPosition + slicedDataLength;
                // Slice i covers content bytes from i * maxLength up to but excluding i *
                // maxLength + slicedDataLength, e.g. 26 to 30 for the last slice in the example
                // above.
                byte[] slicedDataContents = Arrays.copyOfRange(dataContent, startPosition, endPosition);

                packetBuffer.put(slicedDataContents);
                int dataIndex = 5;
                for (byte slicedDataContent : slicedDataContents) {
                    checkData[dataIndex] = slicedDataContent;
                    dataIndex++;
                }

                // 计算检验码
                packetBuffer.put(CrcUtils.calculateCrc(checkData));

                // 切换读写模式
                ((Buffer) packetBuffer).flip();

                packetList.add(packetBuffer.array());
            } catch (ArrayIndexOutOfBoundsException e) {
                LogUtil.w(TAG, () -> "wrapNeedSlicedPackets exception, message = " + e.getMessage());
                // An index error discards the packets already built and returns an empty list.
                return new ArrayList<>(0);
            }
        }

        return packetList;
    }

    /**
     * 解析数据包
     *
     * @param dataLength 数据的字节数
     * @param dataContent 数据内容
     * @return 解析后的所有数据集合
     */
    public List<VrDeviceSliceResponse> parseResponsePacket(int dataLength, byte[] dataContent) {
        if (dataLength <= 0 || dataContent == null) {
            return new ArrayList<>(0);
        }

        // 获取固定项+长度项
        String dataContentHex = HexUtil.convertByteArrayToHex(dataContent);
        // At least three bytes (six hex digits) are needed to read the start byte and the length
        // field.
        if (dataContentHex.length() < 6) {
            LogUtil.w(TAG, () -> "dataContentHex length is invalid with data = " + dataContentHex);
            return new ArrayList<>(0);
        }

        // 检验dataContentHex的substring的有效性
        if (!CommonUtil.tryParseStringToHexInteger(dataContentHex.substring(2, 6))) {
            LogUtil.w(TAG, () -> "parseResponsePacket, dataContentHex substring invalid");
            return new ArrayList<>(0);
        }

        // int linkDataLength: 需要注意这个字段表示内容字段的数据长度+1
        int linkDataLength = Integer.parseInt(dataContentHex.substring(2,6), 16);
        // A buffer exactly one frame long (length field + 3 header bytes + 2 CRC bytes) is read as
        // a single frame; any other size, larger or smaller, goes to the scan, which also caches a
        // short frame. Example: length field 11 with 16 bytes received is one frame.
        if (dataLength == linkDataLength + 3 + 2) {
            // link层单包的情况
            return processSinglePacket(dataLength, dataContent, linkDataLength);
        } else {
            // link层多包的情况
            return processMultiplePackets(dataContent);
        }
    }

    /**
     * 处理link层单包的情况
     *
     * @param dataLength 数据的字节数
     * @param dataContent 数据内容
     * @param linkDataLength 内容字段的数据长度+1
     * @return 分包数据集合
     */
    private List<VrDeviceSliceResponse> processSinglePacket(int dataLength, byte[] dataContent, int linkDataLength) {
        // Extracts the payload of a frame that exactly fills the buffer, returning a one-element
        // list, or an empty list when the start byte, control byte or length is bad.
        VrDeviceSliceResponse sliceResponse = new VrDeviceSliceResponse();
        List<VrDeviceSliceResponse> slicedResponseDataList;
        if (dataContent[0] != 0x5A) {
            sliceResponse.setSliceSuccess(false);
            return new ArrayList<>(0);
        } else {
            //获取控制项
            String dataContentHex = HexUtil.convertByteArrayToHex(dataContent);
            // 检验dataContentHex的substring的有效性
            if (dataContentHex.length() < 8) {
                LogUtil.w(TAG, () -> "processSinglePacket, dataContentHex length is invalid");
                return new ArrayList<>(0);
            }

            // 检验dataContentHex的substring的有效性
            if (!CommonUtil.tryParseStringToHexInteger(dataContentHex.substring(6, 8))) {
                LogUtil.w(TAG, () -> "processSinglePacket, dataContentHex substring invalid");
                return new ArrayList<>(0);
            }

            // Only the low two bits of the control byte decide the frame kind: 0 whole, 1 first
            // slice, 2 middle slice, 3 last slice.
            int controlFsnInfo = Integer.parseInt(dataContentHex.substring(6, 8), 16) & 3;
            // The bytes before the CRC must cover the header: 4 bytes for a whole frame, 5 when an
            // SN byte follows the control byte.
            if (dataLength - 2 < (controlFsnInfo == 0 ? 4 : 5)) {
                LogUtil.w(TAG, () -> "processSinglePacket, length value is invalid");
                return new ArrayList<>(0);
            }
            // controlFsnInfo为0表示单包
            if (controlFsnInfo == 0) {
                sliceResponse.setSliced(false);
                // 数据内容的起始位置：4 = 固定项的长度 + 长度项的长度 + 控制项的长度
                int startPosition = 4;
                // 校验的起始位置：2 = 校验码的字节长度
                int endPosition = dataLength - 2;

                // 获取数据内容的起始位置到校验码前的字节内容
                byte[] payload = Arrays.copyOfRange(dataContent, startPosition, endPosition);
                sliceResponse.setDataBytes(payload);
                sliceResponse.setSliceSuccess(true);
                // The length field counts the control byte too, so the payload is one byte
                // shorter; e.g. 11 gives 10.
                sliceResponse.setTotalLength(linkDataLength - 1);
                sliceResponse.setAllDataReceived(true);
            } else {
                sliceResponse.setSliced(true);

                // 数据内容的起始位置：5 = 固定项的长度 + 长度项的长度 + 控制项的长度 + sn项的长度
                int startPosition = 5;
                // 校验的起始位置：2 = 校验码的字节长度
                int endPosition = dataLength - 2;
                byte[] payload = Arrays.copyOfRange(dataContent, startPosition, endPosition);
                sliceResponse.setDataBytes(payload);
                sliceResponse.setSliceSuccess(true);

                // 需要减去控制项和sn项的长度
                sliceResponse.setTotalLength(linkDataLength - 1 - 1);
                // A lone slice frame is reported complete only when it is the last slice; its
                // payload is not merged with earlier slices here.
                sliceResponse.setAllDataReceived(controlFsnInfo == 3);
            }

            slicedResponseDataList = new ArrayList<>(1);
            slicedResponseDataList.add(sliceResponse);
            return slicedResponseDataList;
        }
    }

    /**
     * 处理link层多包的情况
     *
     * @param dataContent 数据内容
     * @return 分包数据集合
     */
    private List<VrDeviceSliceResponse> processMultiplePackets(byte[] dataContent) {
        // Walks the hex text frame by frame, each step advancing by the size in hex digits of the
        // frame just read. Whole frames become responses at once, slice payloads are gathered in
        // mPayLoadDatasList, and a frame cut off at the end is cached in the receive fields. The
        // early returns skip addSlicedResponse, leaving gathered slices for a later call.
        String dataContentHex = HexUtil.convertByteArrayToHex(dataContent);
        mSlicedResponseDataList = new ArrayList<>(10);
        int linkDataLength;
        int dataContentHexLength = dataContentHex.length();

        // (linkDataLength + 3 + 2) * 2: 一个link包在十六进制串中的长度
        for (int position = 0; position < dataContentHexLength; position += (linkDataLength + 3 + 2) * 2) {
            // 检验dataContentHex的substring的有效性
            if (dataContentHexLength < position + 6) {
                LogUtil.w(TAG, () -> "length data's length is invalid");
                mDataContent = dataContentHex.substring(position, dataContentHexLength);
                // Fewer than three bytes remain, so mTotalDataLength becomes 1 or 2, a value below
                // 6 that spliceMtuPackage treats as having no known frame size.
                mTotalDataLength = mDataContent.length() / 2;
                return mSlicedResponseDataList;
            }

            // 检验dataContentHex的substring的有效性
            if (!CommonUtil.tryParseStringToHexInteger(dataContentHex.substring(position + 2, position + 6))) {
                return mSlicedResponseDataList;
            }

            // Example: length field 0x000B means a 16-byte frame, so the next frame is looked for
            // 32 hex digits further on.
            linkDataLength = Integer.parseInt(dataContentHex.substring(position + 2, position + 6), 16);

            // 检验dataContentHex的substring的有效性
            if (dataContentHexLength < position + 8) {
                LogUtil.w(TAG, () -> "control data's length is invalid");
                mDataContent = dataContentHex.substring(position, dataContentHexLength);
                // mTotalDataLength holds the frame size; mLeftDataLength the bytes still missing.
                mTotalDataLength = linkDataLength + 3 + 2;
                mLeftDataLength = mTotalDataLength - mDataContent.length() / 2;
                return mSlicedResponseDataList;
            }

            // 检验dataContentHex的substring的有效性
            if (!CommonUtil.tryParseStringToHexInteger(dataContentHex.substring(position + 6, position + 8))) {
                return mSlicedResponseDataList;
            }

            int controlFsnInfo = Integer.parseInt(dataContentHex.substring(position + 6, position + 8), 16) & 3;
            boolean processResult;
            if (controlFsnInfo == 0) {
                processResult = processSingleFsnPackage(dataContentHex, linkDataLength, position);
            } else {
                processResult = processMultipleFsnPackages(controlFsnInfo, dataContentHex, linkDataLength, position);
            }

            // 发现长度不匹配，提前退出本次解析。因为解析过程中已经对对象进行赋值，所以此处不用赋值。
            if (!processResult) {
                return mSlicedResponseDataList;
            }
        }

        // 传输完毕后，记录没有收全的分片包数据
        addSlicedResponse();
        return mSlicedResponseDataList;
    }

    /**
     * 处理controlFsnInfo为0的情况
     *
     * @param dataContentHex 数据内容（十六进制制式）
     * @param linkDataLength 内容字段的数据长度+1
     * @param position 当前指针的位置
     * @return 对象被正常赋值返回true，发现长度不匹配返回false
     */
    private boolean processSingleFsnPackage(String dataContentHex, int linkDataLength, int position) {
        // Handles a whole frame at position; endPosition is the hex offset where the payload ends
        // and the CRC begins. Example: at position 0 with length field 11, payload digits run from
        // 8 to 28 and the CRC ends at 32.
        LogUtil.i(TAG, () -> "controlFsnInfo is single package");

        // (position + (linkDataLength + 3) * 2)： 示意当前数据的linkDataLength的终结位置
        // 3: 固定项长度、长度项长度；2: 十六进制制式下每个字节占两位
        int startPosition = position + 8;
        int endPosition = position + (linkDataLength + 3) * 2;
        int dataContentHexLength = dataContentHex.length();
        VrDeviceSliceResponse response = new VrDeviceSliceResponse();
        response.setSliced(false);

        // When the four CRC digits are not all present the frame is cached as partial and true is
        // returned, so the scan steps past the end and stops.
        if (dataContentHexLength < (endPosition + 4)) {
            // 设置当前包总长度
            mTotalDataLength = linkDataLength + 3 + 2;

            // 缓存当前已收到的数据
            mDataContent = dataContentHex.substring(position, dataContentHexLength);

            // 获得剩余未收传数据的字节数
            mLeftDataLength = mTotalDataLength - mDataContent.length() / 2;
        } else if (dataContentHexLength < endPosition || startPosition > endPosition) {
            // With the frame fully present, this case means a length field of 0, leaving no room
            // for the control byte; the pending state is cleared and the scan stops.
            LogUtil.w(TAG, () -> "dataContentHex length invalid");
            mTotalDataLength = 0;
            mLeftDataLength = 0;
            mDataContent = "";
            return false;
        } else {
            // 处理可以从dataContentHex中截取内容
            response.setDataBytes(HexUtil.convertHexToByteArray(dataContentHex.substring(startPosition, endPosition)));
            response.setSliceSuccess(true);
            response.setTotalLength(linkDataLength - 1);
            response.setAllDataReceived(true);
            mSlicedResponseDataList.add(response);
        }
        return true;
    }

    /**
     * 处理controlFsnInfo不为0的情况，即代表需要合包处理
     *
     * @param controlFsnInfo 控制项
     * @param dataContentHex 数据内容（十六进制制式）
     * @param linkDataLength 内容字段的数据长度+1
     * @param position 当前指针的位置
     * @return 对象被正常赋值返回true
     */
    private boolean processMultipleFsnPackages(
            int controlFsnInfo, String dataContentHex, int linkDataLength, int position) {
        // 合包处理需要获取控制项的值，判断当前是否为最后包的情况
        LogUtil.i(TAG, () -> "processMultipleFsnPackages, controlFsnInfo is multi packages");

        // position + (linkDataLength + 3)*2: 示意当前数据的linkDataLength的终结位置
        // 10 = (1固定项 + 2长度项 + 1控制项 + 1sn项) * 2（因为使用Hex制式表示）
        int startPosition = position + 10;
        // Example: at position 0 with length field 15, the 13 payload bytes run from digit 10 to
        // 36 and the CRC ends at 40.
        int endPosition = position + (linkDataLength + 3) * 2;
        int dataContentHexLength = dataContentHex.length();
        // A slice cut off before the end of its CRC is cached as partial and its payload is not
        // collected; the nonzero mTotalDataLength also holds back the merge below.
        if (dataContentHexLength < (endPosition + 4)) {
            // 设置当前包总长度
            // 3 = 固定项（1）+ 长度项（2），2是校验位
            mTotalDataLength = linkDataLength + 3 + 2;

            // 缓存当前已收到的数据
            mDataContent = dataContentHex.substring(position, dataContentHexLength);

            // 获得剩余未收传数据的字节数
            mLeftDataLength = mTotalDataLength - mDataContent.length() / 2;
        } else if (dataContentHexLength < endPosition || startPosition > endPosition) {
            // 此处小于时，表示是不完整的数据
            // 此处大于时，表示是错误数据，故不进行处理
            LogUtil.w(TAG, () -> "dataContentHex length invalid");
            // With the frame fully present, this case means a length field below 2, too small for
            // the control and SN bytes.
            mDataContent = "";
            mTotalDataLength = 0;
            mLeftDataLength = 0;
            return false;
        } else {
            // 保存数据内容
            byte[] payloadDatas = HexUtil.convertHexToByteArray(
                    dataContentHex.substring(startPosition, endPosition));
            mPayLoadDatasList.add(payloadDatas);
            mSlicedPayloadSize += payloadDatas.length;
        }

        // 不完整分片、前边已有数据、当前收包完成 则代表完整的结束
        boolean isAllPackagesReceived = controlFsnInfo == 3 && mSlicedPayloadSize > 0;
        // The merge runs only on a last slice when payload has been collected and no partial frame
        // is pending; payloads are joined in arrival order. Example: slices of 13, 13 and 4 bytes
        // give one 30-byte response.
        if (isAllPackagesReceived && mTotalDataLength == 0) {
            LogUtil.i(TAG, () -> "receive all packages, current is last package");
            ByteBuffer byteBuffer = ByteBuffer.allocate(mSlicedPayloadSize);
            for (byte[] dataBytes : mPayLoadDatasList) {
                if (dataBytes != null) {
                    byteBuffer.put(dataBytes);
                }
            }

            VrDeviceSliceResponse slicedResponse = new VrDeviceSliceResponse();
            slicedResponse.setDataBytes(byteBuffer.array());
            slicedResponse.setSliced(true);
            slicedResponse.setTotalLength(mSlicedPayloadSize);
            // Reaching the merge means this slice's payload was taken in full, so endPosition does
            // not exceed the text length here.
            slicedResponse.setAllDataReceived(endPosition <= dataContentHexLength);
            mSlicedResponseDataList.add(slicedResponse);

            // 清空所有有效数据信息
            mPayLoadDatasList.clear();
            mSlicedPayloadSize = 0;
        }
        return true;
    }

    /**
     * 处理没有收包完成的数据，不完整分片、前边已有数据、不是最后包 则代表不完整的结束
     */
    private void addSlicedResponse() {
        // Reports the gathered slices as one incomplete response but leaves mPayLoadDatasList and
        // mSlicedPayloadSize as they are, so a later last slice merges onto the same payloads.
        if (mSlicedPayloadSize > 0) {
            LogUtil.i(TAG, () -> "exist sliced package and not receive last package");
            ByteBuffer byteBuffer = ByteBuffer.allocate(mSlicedPayloadSize);
            for (byte[] dataBytes : mPayLoadDatasList) {
                if (dataBytes != null) {
                    byteBuffer.put(dataBytes);
                }
            }

            VrDeviceSliceResponse slicedResponse = new VrDeviceSliceResponse();
            slicedResponse.setSliced(true);
            slicedResponse.setDataBytes(byteBuffer.array());
            slicedResponse.setTotalLength(mSlicedPayloadSize);
            slicedResponse.setAllDataReceived(false);
            mSlicedResponseDataList.add(slicedResponse);
        }
    }

    /**
     * 拼接未接收完全的MTU数据
     *
     * @param dataLength 本次收到数据的字节数
     * @param dataContent 响应数据
     * @return 拼接完成的数据（十六进制制式），未拼接完成时返回空字符串
     */
    public String spliceMtuPackage(int dataLength, byte[] dataContent) {
        // Returns the hex of a complete frame, or of data it cannot size, and an empty string
        // while bytes are still missing; dataContent must not be null.
        if (dataContent.length == 0) {
            return "";
        } else {
            String dataContentHex = HexUtil.convertByteArrayToHex(dataContent);
            // Only a read starting with 0x5A while nothing is pending starts a new frame; once a
            // frame is pending every read is appended, even one beginning with 0x5A.
            if (dataContent[0] == 0x5a && mTotalDataLength == 0) {
                // 检验dataContentHex的substring的有效性
                if (dataContentHex.length() < 6) {
                    LogUtil.w(TAG, () -> "dataContentHex length is invalid, content = " + dataContentHex);
                    return "";
                }

                // 检验dataContentHex的substring的有效性
                if (!CommonUtil.tryParseStringToHexInteger(dataContentHex.substring(2, 6))) {
                    return "";
                }

                int linkDataLength = Integer.parseInt(dataContentHex.substring(2, 6), 16);
                // Example: length field 0x0020 means a 37-byte frame; a 20-byte read is cached
                // with 17 bytes left, while a read of 37 bytes or more is returned as is.
                if (dataContent.length >= linkDataLength + 3 + 2) {
                    return dataContentHex;
                } else {
                    mDataContent = dataContentHex;
                    // 1 为固定项的字节，2 为长度项的字节，2 为校验码的字节
                    mTotalDataLength = linkDataLength + 1 + 2 + 2;
                    mLeftDataLength = mTotalDataLength - dataContent.length;
                }
            } else {
                // With nothing pending the old cached text is dropped, so a read not starting with
                // 0x5A is returned on its own just below.
                mDataContent = (mTotalDataLength == 0 ? "" : mDataContent) + dataContentHex;
                // Below 6, no full frame size is known: either nothing is pending or a tail
                // shorter than a header was cached. The appended text is returned for parsing at
                // once and the state cleared.
                if (mTotalDataLength < 6) {
                    LogUtil.i(TAG, () -> "mTotalDataLength less than link header length");
                    mTotalDataLength = 0;
                    return mDataContent;
                }

                // Continuing the example, a 17-byte second read covers the 17 bytes left, so the
                // 37-byte frame is returned and the state reset; a 10-byte read would leave 7 and
                // return an empty string.
                if (dataLength >= mLeftDataLength) {
                    mTotalDataLength = 0;
                    mLeftDataLength = 0;
                    return mDataContent;
                }

                mLeftDataLength -= dataLength;
            }
            return "";
        }
    }

    /**
     * 重置包信息
     */
    public void resetPackageInfo() {
        // Drops a pending partial frame; slice payloads gathered in mPayLoadDatasList are kept.
        mDataContent = "";
        mTotalDataLength = 0;
        mLeftDataLength = 0;
    }
}
