/*
 * Builds and parses link-layer frames made of a 0x5a start byte, a two-byte length field, and a
 * control byte whose low two bits mean whole (0), first (1), middle (2) or last (3) slice. Slices
 * add a sequence byte; every frame then carries the payload and a two-byte CRC. For sending,
 * wrapCommandPackets picks a single frame or slices, depending on maxFrameSize. For receiving,
 * parseResponsePacket decodes a buffer of exactly one frame directly; otherwise
 * parseMultiplePackets walks the buffer and hands each frame to processSingleFsnPackage or
 * processMultipleFsnPackages. Slices collect in slicedPackets across calls, and a cut frame is
 * recorded in pendingHexContent, expectedLength and remainingLength, which assembleResponse uses
 * to join later chunks and reset clears.
 */
package app.scan;

import app.common.tlv.Frame;
import app.util.CrcUtils;
import app.util.HexUtils;
import app.util.LogUtil;
import app.util.StringUtils;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class LinkLayerPacketCodec {
    public static final String LINK_LAYER_TAG = LogUtil.buildTag("VrDeviceLinkLayerDataWrap");

    /**
     * Payloads of slices received so far, kept across calls until a last slice is assembled.
     */
    public List<byte[]> slicedPackets = new ArrayList<>(10);

    /**
     * Replaced by each parseMultiplePackets call; flushIncompleteSlices and the two process
     * helpers append to it, so it has to be set before they run.
     */
    public List<Frame> parsedPackets;

    /**
     * Hex text of a frame whose bytes have not all arrived.
     */
    public String pendingHexContent;

    /**
     * Sum of the byte lengths in slicedPackets, used to size the buffer the slices are joined
     * into.
     */
    public int slicedDataLength = 0;

    /**
     * -1 means unknown, and wrapCommandPackets then refuses to build frames.
     */
    public int maxFrameSize = -1;

    /**
     * Full byte size of the pending frame, the length field plus 5; 0 means nothing is pending.
     * Values below 6 mark a header cut short and hold only the byte count seen.
     */
    public int expectedLength = 0;

    /**
     * Bytes of the pending frame still missing.
     */
    public int remainingLength = 0;

    public LinkLayerPacketCodec(int maxFrameSize) {
        this.maxFrameSize = maxFrameSize;
    }

    // Emits the slices received so far when the last slice never arrived
    public final void flushIncompleteSlices() {
        if (0 < slicedDataLength) {
            LogUtil.info(LINK_LAYER_TAG, () -> "exist sliced package and not receive last package");
            ByteBuffer slicesWithoutLast = ByteBuffer.allocate(slicedDataLength);
            for (byte[] slicePackageData : slicedPackets) {
                if (slicePackageData != null) {
                    slicesWithoutLast.put(slicePackageData);
                }
            }

            // ready true with enabled false marks joined slices that lack their last one, unlike
            // processMultipleFsnPackages, which sets enabled for a finished last slice; sequence
            // holds the byte count.
            Frame slicesData = new Frame();
            slicesData.setReady(true);
            slicesData.setData(slicesWithoutLast.array());
            slicesData.setSequence(slicedDataLength);
            slicesData.setEnabled(false);
            parsedPackets.add(slicesData);
        }
    }

    /**
     * A buffer of exactly length field plus 5 bytes is one frame and is decoded directly; anything
     * else goes through the frame walker. For example, a 16-byte buffer whose bytes 1 and 2 read
     * 11 is one frame.
     */
    public List<Frame> parseResponsePacket(int totalLength, byte[] dataContent) {
        if (0 >= totalLength || dataContent == null) {
            return new ArrayList<>(0);
        }
        String dataContentHex = HexUtils.bytesToHex(dataContent);
        // Fewer than three bytes cannot hold the start byte and the two-byte length, so nothing is
        // returned.
        if (dataContentHex.length() < 6) {
            LogUtil.warn((LINK_LAYER_TAG), () -> "dataContentHex length is invalid with data = " + dataContentHex);
            return new ArrayList<>(0);
        } else if (!StringUtils.isHexString(dataContentHex.substring(2, 6))) {
            LogUtil.warn((LINK_LAYER_TAG), () -> "parseResponsePacket, dataContentHex substring invalid");
            return new ArrayList<>(0);
        }
        int totalLengthFromData = Integer.parseInt(dataContentHex.substring(2, 6), 16);
        if (totalLength == totalLengthFromData + 3 + 2) {
            return processSinglePacket(totalLength, dataContent, totalLengthFromData);
        }
        return parseMultiplePackets(dataContent);
    }

    /**
     * Clears only the pending-frame state; buffered slices and parsedPackets are left as they are.
     */
    public void reset() {
        pendingHexContent = "";
        expectedLength = 0;
        remainingLength = 0;
    }

    /**
     * A command fits one frame when its payload plus 6 framing bytes (start, two length, control,
     * two CRC) is within maxFrameSize. With maxFrameSize 20, for example, 14 payload bytes make
     * one 20-byte frame and 15 are sliced.
     */
    public ArrayList<byte[]> wrapCommandPackets(int totalLength, byte[] dataContent) {
        if (totalLength <= 0 || dataContent == null) {
            LogUtil.warn((LINK_LAYER_TAG), () -> "wrapCommandPackets, dataLength or dataContent is invalid");
            return new ArrayList<>(0);
        }

        if (maxFrameSize == -1) {
            LogUtil.warn((LINK_LAYER_TAG), () -> "wrapCommandPackets, mDeviceMaxFrameSize is invalid");
            return new ArrayList<>(0);
        }

        try {
            if (totalLength + 0x04 + 0x02 <= maxFrameSize) {
                return wrapSinglePacket(totalLength, dataContent);
            }
            return wrapSlicedPackets(totalLength, dataContent);
        } catch (ArrayIndexOutOfBoundsException e) {
            return new ArrayList<>(0);
        }
    }

    /**
     * Joins notification chunks into whole frames as hex: it returns "" while a frame is
     * incomplete and the accumulated hex once the announced size is reached. totalLength is the
     * chunk size used for the countdown, and a null dataContent throws a NullPointerException at
     * the length check.
     */
    public String assembleResponse(int totalLength, byte[] dataContent) {
        if (dataContent.length == 0) {
            return "";
        }

        String dataContentHex = HexUtils.bytesToHex(dataContent);

        // A chunk continues the pending text if a frame is already pending; a chunk lacking the
        // start byte with nothing pending starts new text.
        if (dataContent[0] != 0x5a || expectedLength != 0) {
            pendingHexContent = (expectedLength == 0 ? "" : pendingHexContent) + dataContentHex;
            // Below 6 no frame size is tracked, either because nothing is pending or because only
            // a cut header was stored, so the text so far is returned as is and the state cleared.
            if (expectedLength < 6) {
                LogUtil.info(LINK_LAYER_TAG, () -> "mTotalDataLength less than link header length");
                expectedLength = 0;
                return pendingHexContent;
            } else if (totalLength >= remainingLength) {
                expectedLength = 0;
                remainingLength = 0;
                return pendingHexContent;
            } else {
                // A chunk shorter than what is missing keeps waiting and falls through to return
                // "".
                remainingLength = remainingLength - totalLength;
            }
        } else {
            if (dataContentHex.length() < 6) {
                LogUtil.warn((LINK_LAYER_TAG), () -> "dataContentHex length is invalid, content = " + dataContentHex);
                return "";
            }
            if (!StringUtils.isHexString(dataContentHex.substring(2, 6))) {
                return "";
            }
            int totalDataLengthFromPackage = Integer.parseInt(dataContentHex.substring(2, 6), 16);
            // A chunk shorter than the length field plus 5 starts a pending frame; a chunk at
            // least that long is returned whole, even if it holds more than one frame.
            if (dataContent.length < totalDataLengthFromPackage + 3 + 2) {
                pendingHexContent = dataContentHex;
                expectedLength = totalDataLengthFromPackage + 1 + 2 + 2;
                remainingLength = expectedLength - dataContent.length;
                return "";
            } else {
                return dataContentHex;
            }
        }

        return "";
    }

    /**
     * Each slice carries up to maxFrameSize - 7 payload bytes, the 7 being start, two length,
     * control, sequence and two CRC bytes; maxFrameSize has to exceed 7, or the slice count
     * divides by zero. With maxFrameSize 20 and 30 bytes, slices of 13, 13 and 4 bytes get control
     * values 1, 2, 3 and sequence bytes 0, 1, 2.
     */
    public final ArrayList<byte[]> wrapSlicedPackets(int totalDataLength, byte[] deviceCmd) {
        int contentLength = maxFrameSize - 4 - 1 - 2;
        int amountOfPackages;
        if (totalDataLength % contentLength > 0) {
            amountOfPackages = totalDataLength / contentLength + 1;
        } else {
            amountOfPackages = totalDataLength / contentLength;
        }
        int startByteValue = 0x5a;
        int fsnCursor = 0;
        byte indicatorByteValue;
        // Local list, separate from the slicedPackets field used for received slices.
        ArrayList<byte[]> slicedPackets = new ArrayList<>(amountOfPackages);
        try {
            byte[] calculatedDataLengthHex;
            while (fsnCursor < amountOfPackages) {
                byte[] packageBytes;
                fsnCursor++;
                // Only the last slice may be shorter: 30 - 2 * 13 = 4 in the example above.
                long fsnLength = fsnCursor == amountOfPackages
                        ? totalDataLength - (fsnCursor - 1) * contentLength
                        : contentLength;
                if (fsnCursor == amountOfPackages) {
                    // a lone slice is still flagged as the first one
                    indicatorByteValue = (byte) (fsnCursor == 1 ? 1 : 3);
                    // The length field counts the payload plus the control and sequence bytes, so
                    // a 13-byte slice carries 15.
                    String calculatedDataLengthHexString = HexUtils.longToHex(fsnLength + 1 + 1, 16);
                    calculatedDataLengthHex = HexUtils.hexToBytes(calculatedDataLengthHexString);
                    int last = (int) fsnLength + 4 + 1 + 2;
                    ByteBuffer currentPackage = ByteBuffer.allocate(last);
                    // packageBytes mirrors the frame without its CRC, so the CRC covers start,
                    // length, control, sequence and payload.
                    int totalByteBuffer = last - 2;
                    packageBytes = new byte[totalByteBuffer];
                    currentPackage.put((byte) startByteValue);
                    packageBytes[0] = (byte) startByteValue;
                    currentPackage.put(calculatedDataLengthHex);
                    int bufferLength = calculatedDataLengthHex.length;
                    for (int i = 0, j = 1; i < bufferLength; i++) {
                        packageBytes[j++] = calculatedDataLengthHex[i];
                    }
                    currentPackage.put(indicatorByteValue);
                    // Index 3 assumes the length field filled indexes 1 and 2.
                    packageBytes[3] = indicatorByteValue;
                    // The sequence byte is the zero-based slice index, cut to a byte beyond 255
                    // slices.
                    currentPackage.put((byte) (fsnCursor - 1));
                    packageBytes[4] = (byte) (fsnCursor - 1);
                    int contentCursor = (fsnCursor - 1) * contentLength;
                    // copyOfRange zero-pads when deviceCmd is shorter than totalDataLength, and
                    // throws ArrayIndexOutOfBoundsException when a slice starts beyond its end,
                    // which the catch turns into an empty list.
                    byte[] contents = Arrays.copyOfRange(deviceCmd, contentCursor, (int) (contentCursor + fsnLength));
                    currentPackage.put(contents);
                    for (int i = 0, j = 5; i < contents.length; i++) {
                        packageBytes[j++] = contents[i];
                    }
                    byte[] crcBytes = CrcUtils.calculateCrc(packageBytes);
                    currentPackage.put(crcBytes);
                    currentPackage.flip();
                    // flip does not affect array(), which returns the whole backing array; the
                    // buffer was sized to the frame, so it is filled exactly.
                    slicedPackets.add(currentPackage.array());
                } else {
                    // Every slice before the last gets control 1 if it is the first and 2
                    // otherwise; the rest of this branch builds the frame the same way as the
                    // last-slice branch.
                    indicatorByteValue = (byte) (fsnCursor == 1
                            ? 1
                            : 2);
                    String calculatedDataLengthHexString = HexUtils.longToHex(fsnLength + 1 + 1, 16);
                    calculatedDataLengthHex = HexUtils.hexToBytes(calculatedDataLengthHexString);
                    int last = (int) fsnLength + 4 + 1 + 2;
                    ByteBuffer currentPackage = ByteBuffer.allocate(last);
                    int totalByteBuffer = last - 2;
                    packageBytes = new byte[totalByteBuffer];
                    currentPackage.put((byte) startByteValue);
                    packageBytes[0] = (byte) startByteValue;
                    currentPackage.put(calculatedDataLengthHex);
                    int bufferLength = calculatedDataLengthHex.length;
                    for (int i = 0, j = 1; i < bufferLength; i++) {
                        packageBytes[j++] = calculatedDataLengthHex[i];
                    }
                    currentPackage.put(indicatorByteValue);
                    packageBytes[3] = indicatorByteValue;
                    currentPackage.put((byte) (fsnCursor - 1));
                    packageBytes[4] = (byte) (fsnCursor - 1);
                    int contentCursor = (fsnCursor - 1) * contentLength;
                    byte[] contents = Arrays.copyOfRange(deviceCmd, contentCursor, (int) (contentCursor + fsnLength));
                    currentPackage.put(contents);
                    for (int i = 0, j = 5; i < contents.length; i++) {
                        packageBytes[j++] = contents[i];
                    }
                    byte[] crcBytes = CrcUtils.calculateCrc(packageBytes);
                    currentPackage.put(crcBytes);
                    currentPackage.flip();
                    slicedPackets.add(currentPackage.array());
                }
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            LogUtil.warn((LINK_LAYER_TAG),
                () -> "wrapNeedSlicedPackets exception, message = " + e.getMessage());
            return new ArrayList<>(0);
        }
        return slicedPackets;
    }

    /**
     * Builds the start byte, a length field of payload + 1 (the control byte), control 0, the
     * payload and the CRC; 10 payload bytes give a length field of 11 and a 16-byte frame.
     * deviceCmd is expected to be totalDataLength bytes long.
     */
    public final ArrayList<byte[]> wrapSinglePacket(int totalDataLength, byte[] deviceCmd) {
        int packageStartFlagValue = 0x5a;
        int fsnFlagValue = 0x00;
        String dataLengthHex = HexUtils.longToHex(totalDataLength + 1, 16);
        byte[] calculatedDataLengthHex = HexUtils.hexToBytes(dataLengthHex);
        int last = totalDataLength + 4 + 2;
        ByteBuffer currentPackage = ByteBuffer.allocate(last);
        int totalByteBuffer = last - 2;
        byte[] packageBytes = new byte[totalByteBuffer];
        currentPackage.put((byte) packageStartFlagValue);
        packageBytes[0] = (byte) packageStartFlagValue;
        currentPackage.put(calculatedDataLengthHex);
        for (int i = 0, j = 1; i < calculatedDataLengthHex.length; i++) {
            packageBytes[j++] = calculatedDataLengthHex[i];
        }
        currentPackage.put((byte) fsnFlagValue);
        packageBytes[3] = (byte) fsnFlagValue;
        currentPackage.put(deviceCmd);
        for (int i = 0, j = 4; i < deviceCmd.length; i++) {
            packageBytes[j++] = deviceCmd[i];
        }
        byte[] crcBytes = CrcUtils.calculateCrc(packageBytes);
        currentPackage.put(crcBytes);
        currentPackage.flip();
        ArrayList<byte[]> packageData = new ArrayList<>(1);
        packageData.add(currentPackage.array());
        return packageData;
    }

    /**
     * Walks the hex text frame by frame, sending control value 0 to processSingleFsnPackage and 1
     * to 3 to processMultipleFsnPackages. A helper returning false stops the walk. A frame cut
     * short is stored as pending, and the step then moves past the end of the text. After a walk
     * that reaches the end, slices still buffered are emitted by flushIncompleteSlices.
     */
    public final List<Frame> parseMultiplePackets(byte[] dataContent) {
        String dataContentHex = HexUtils.bytesToHex(dataContent);

        parsedPackets = new ArrayList<>(10);

        int dataContentLength = dataContentHex.length();
        for (int currentContentStartIndex = 0,
             frameTotalLength = 0;
             currentContentStartIndex < dataContentLength;
             currentContentStartIndex += (frameTotalLength + 2) * 2) {
            // Fewer than three bytes left means even the length field is cut; expectedLength
            // stores those 1 or 2 bytes, which assembleResponse treats as a cut header.
            if (dataContentLength < currentContentStartIndex + 6) {
                LogUtil.warn((LINK_LAYER_TAG), () -> "length data's length is invalid");
                pendingHexContent = dataContentHex.substring(currentContentStartIndex, dataContentLength);
                expectedLength = ((pendingHexContent.length()) / 2);
                return parsedPackets;
            } else if (!StringUtils.isHexString(dataContentHex.substring(currentContentStartIndex + 2, currentContentStartIndex + 6))) {
                return parsedPackets;
            }
            frameTotalLength = Integer.parseInt(dataContentHex.substring(currentContentStartIndex + 2, currentContentStartIndex + 6), 16);
            // The length is known but the control byte is missing, so the tail is stored with
            // expectedLength set to the whole frame size.
            if (dataContentLength < currentContentStartIndex + 8) {
                LogUtil.warn((LINK_LAYER_TAG), () -> "control data's length is invalid");
                pendingHexContent = dataContentHex.substring(currentContentStartIndex, dataContentLength);
                expectedLength = frameTotalLength + 3 + 2;
                remainingLength = expectedLength - ((pendingHexContent.length()) / 2);
                return parsedPackets;
            } else if (!StringUtils.isHexString(dataContentHex.substring(currentContentStartIndex + 6, currentContentStartIndex + 8))) {
                return parsedPackets;
            }

            int controlFsnInfo = Integer.parseInt(dataContentHex.substring(currentContentStartIndex + 6, currentContentStartIndex + 8), 16);
            // Only the low two bits select the frame kind; the upper bits of the control byte are
            // ignored.
            controlFsnInfo = controlFsnInfo & 3;

            boolean continuePolling;
            if (controlFsnInfo == 0) {
                continuePolling = processSingleFsnPackage(dataContentHex, frameTotalLength, currentContentStartIndex);
            } else {
                continuePolling = processMultipleFsnPackages(controlFsnInfo, dataContentHex, frameTotalLength, currentContentStartIndex);
            }

            if (!continuePolling) {
                return parsedPackets;
            }

            frameTotalLength = frameTotalLength + 3;
        }

        flushIncompleteSlices();

        return parsedPackets;
    }

    /**
     * Decodes an unsliced frame: the payload runs from byte 4 to just before the CRC, field - 1
     * bytes, and sequence stores that payload length. It returns false, after clearing the pending
     * state, only for a field of 0, which leaves no room for the control byte.
     */
    public final boolean processSingleFsnPackage(String dataContentHex, int totalDataLength, int packStartIndex) {
        LogUtil.info((LINK_LAYER_TAG), () -> "controlFsnInfo is single package");

        int dataContentHexLength = dataContentHex.length();
        Frame singleFrameData = new Frame();
        singleFrameData.setReady(false);
        // Completeness is checked up to the end of the CRC. An
        // incomplete frame is stored with expectedLength = field + 5; for example, field 11 with
        // 10 bytes present leaves remainingLength 6.
        if (packStartIndex + totalDataLength * 2 + 10 > dataContentHexLength) {
            pendingHexContent = dataContentHex.substring(packStartIndex, dataContentHexLength);
            expectedLength = totalDataLength + 3 + 2;
            remainingLength = expectedLength - ((pendingHexContent.length()) / 2);
        } else if (dataContentHexLength < packStartIndex + totalDataLength * 2 + 6
            || packStartIndex + 8 > packStartIndex + totalDataLength * 2 + 6) {
            LogUtil.warn((LINK_LAYER_TAG), () -> "dataContentHex length invalid");
            expectedLength = 0;
            remainingLength = 0;
            pendingHexContent = "";
            return false;
        } else {
            singleFrameData.setData(HexUtils.hexToBytes(dataContentHex.substring(packStartIndex + 8,
                packStartIndex + totalDataLength * 2 + 6)));
            singleFrameData.setValid(true);
            singleFrameData.setSequence(totalDataLength - 1);
            singleFrameData.setEnabled(true);
            parsedPackets.add(singleFrameData);
        }
        return true;
    }

    /**
     * Decodes one slice: its payload starts after the sequence byte at byte 5 and holds field - 2
     * bytes, so field 15 gives 13 bytes. A field below 2 has no room for control and sequence and
     * is rejected. The sequence value is not read, so slices are joined in arrival order.
     */
    public final boolean processMultipleFsnPackages(int controlFsnInfo, String dataContentHex, int totalDataLength, int packStartIndex) {
        LogUtil.info((LINK_LAYER_TAG), () -> "processMultipleFsnPackages, controlFsnInfo is multi packages");

        int dataContentHexLength = dataContentHex.length();
        // Uses the same end-of-frame test as the unsliced case, (field + 5) * 2 hex characters
        // from the frame start; a cut slice becomes the pending frame.
        if (dataContentHexLength < packStartIndex + (totalDataLength + 3) * 2 + 4) {
            pendingHexContent = dataContentHex.substring(packStartIndex, dataContentHexLength);
            expectedLength = totalDataLength + 3 + 2;
            remainingLength = expectedLength - ((pendingHexContent.length()) / 2);
        } else if (dataContentHexLength < packStartIndex + (totalDataLength + 3) * 2
            || packStartIndex + 10 > packStartIndex + (totalDataLength + 3) * 2) {
            LogUtil.warn((LINK_LAYER_TAG), () -> "dataContentHex length invalid");
            pendingHexContent = "";
            expectedLength = 0;
            remainingLength = 0;
            return false;
        } else {
            byte[] singleSlicePackage = HexUtils.hexToBytes(dataContentHex.substring(packStartIndex + 10,
                packStartIndex + (totalDataLength + 3) * 2));
            slicedPackets.add(singleSlicePackage);
            slicedDataLength += singleSlicePackage.length;
        }

        // is lastPackage and all data is received or not
        boolean isLastPackage = (controlFsnInfo == 3 && 0 < slicedDataLength);
        // Assembly waits while expectedLength is nonzero, including a pending frame stored just
        // above, and leaves the buffered slices to flushIncompleteSlices.
        if (isLastPackage && expectedLength == 0) {
            LogUtil.info((LINK_LAYER_TAG), () -> "receive all packages, current is last package");
            ByteBuffer allSlicePackage = ByteBuffer.allocate(slicedDataLength);
            for (byte[] slicePackageData : slicedPackets) {
                if (slicePackageData != null) {
                    allSlicePackage.put(slicePackageData);
                }
            }

            Frame allSlicePackageData = new Frame();
            allSlicePackageData.setData(allSlicePackage.array());
            allSlicePackageData.setReady(true);
            // sequence holds the joined byte count; clearing the buffer afterwards lets the next
            // first slice start fresh.
            allSlicePackageData.setSequence(slicedDataLength);
            allSlicePackageData.setEnabled(packStartIndex + (totalDataLength + 3) * 2 <= dataContentHexLength);
            parsedPackets.add(allSlicePackageData);
            slicedPackets.clear();
            slicedDataLength = 0;
        }
        return true;
    }

    /**
     * Decodes a buffer already known to be exactly one frame, and sliceIndex receives the length
     * field. An unsliced frame yields bytes 4 up to totalLength - 2 with sequence field - 1. A
     * slice yields bytes from 5, with sequence field - 2, ready set, and enabled only for control
     * 3, the last slice. For example, totalLength 16, field 11, control 0 gives 10 payload bytes.
     */
    public final List<Frame> processSinglePacket(int totalLength, byte[] dataContent, int sliceIndex) {
        boolean isReady = false;
        Frame singlePacketData = new Frame();
        // Without the 0x5a start byte no frame is returned.
        if (dataContent[0] != 0x5a) {
            singlePacketData.setValid(false);
            List<Frame> dataFormat = new ArrayList<>(0);
            return dataFormat;
        }

        String dataContentHex = HexUtils.bytesToHex(dataContent);
        if (dataContentHex.length() < 8) {
            LogUtil.warn((LINK_LAYER_TAG), () -> "processSinglePacket, dataContentHex length is invalid");
            return new ArrayList<>(0);
        } else if (!StringUtils.isHexString(dataContentHex.substring(6, 8))) {
            LogUtil.warn((LINK_LAYER_TAG), () -> "processSinglePacket, dataContentHex substring invalid");
            return new ArrayList<>(0);
        }
        int fsnInfo = Integer.parseInt(dataContentHex.substring(6, 8), 16);
        fsnInfo = fsnInfo & 3;
        // The payload start (4, or 5 with a sequence byte) must not pass the start of the CRC, so
        // copyOfRange gets a valid range.
        if (totalLength - 2 < (fsnInfo == 0 ? 4 : 5)) {
            LogUtil.warn((LINK_LAYER_TAG), () -> "processSinglePacket, length value is invalid");
            return new ArrayList<>(0);
        }

        if (fsnInfo == 0) {
            singlePacketData.setReady(isReady);
            singlePacketData.setData(Arrays.copyOfRange(dataContent, 4, totalLength - 2));
            singlePacketData.setValid(true);
            singlePacketData.setSequence(sliceIndex - 1);
            singlePacketData.setEnabled(true);
        } else {
            isReady = true;
            singlePacketData.setReady(isReady);
            singlePacketData.setData(Arrays.copyOfRange(dataContent, 5, totalLength - 2));
            singlePacketData.setValid(true);
            singlePacketData.setSequence(sliceIndex - 1 - 1);
            singlePacketData.setEnabled(fsnInfo == 3);
        }
        List<Frame> formattedDataPacket = new ArrayList<>(1);
        formattedDataPacket.add(singlePacketData);
        return formattedDataPacket;
    }
}
