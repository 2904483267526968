package app.cable.util;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.text.TextUtils;

import app.util.IoUtil;
import app.util.LogUtil;
import ota.handler.StatusListener;
import ota.FirmwareFileUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Map;

/**
 * <p>
 * the util used to implement cable upgrading
 */
public class CableUpgradeUtils {

    public static final String logTag = CableUtils.generateCommonTag("CableUpgradingUtils");

    /**
     * Same vendor and product IDs as in CableUsbUtils; findVliDevice matches on both, so the
     * device granted permission there is the one opened here.
     */
    private static final int VID_BES = 0x2109; // vid_bes

    private static final int PID_BES = 0x0105;  // pid_bes

    /**
     * register read to tell firmware mode from ROM mode
     */
    private static final short REG_OP = (short) 0xf7;

    /*
     * Version
     * get version constants below
     */
    private static final byte VERSION_0 = (byte) -0x80;

    private static final byte VERSION_1 = (byte) -0x1e;

    private static final byte VERSION_2 = 0x1;

    private static final byte VERSION_6 = 4;

    /**
     * Written only by fetchVersion. It stays 0 until that runs, and it is returned unchanged when
     * the device or its connection is unavailable.
     */
    public static int cachedVersion = 0;

    /**
     * State codes returned by queryDeviceState. An absent device gives STATE_UNKNOWN, and so does
     * a failed register read on an opened device.
     */
    private static class Finals {
        // [getDeviceState] 0 unknown state
        static final int STATE_UNKNOWN = 0;

        // [getDeviceState] 1 usb connected fail
        static final int STATE_CONNECT_FAIL = 1;

        // [getDeviceState] 2 ROM mode (FirmwareUpgrader flashes the image)
        static final int STATE_ROM = 2;

        // [getDeviceState] 3 firmware mode (FirmwareUpgrader jumps to ROM code first)
        static final int STATE_FIRMWARE = 3;

        static final byte DEFAULT_BYTE = 0;
    }

    /**
     * send version constants to read version
     * support 8 bytes
     *
     * @param mConnection connection to the vli device
     * @return 4 byte version
     */
    public static int readVersion(UsbDeviceConnection mConnection) {
        // Stays 0 when the command fails, so 0 also means no answer.
        int version = 0;
        byte[] buffer = new byte[8];
        Arrays.fill(buffer, Finals.DEFAULT_BYTE);
        // The layout follows sendVendorCommand. Byte 0 of 0x80 selects the read path, byte 1 is
        // the request (0xE2), bytes 2-3 give wValue 0x0001, and byte 6 asks for 4 bytes back.
        buffer[0] = VERSION_0;
        buffer[1] = VERSION_1;
        buffer[2] = VERSION_2;
        buffer[6] = VERSION_6;

        if (sendVendorCommand(mConnection, buffer)) {
            // The reply overwrites the command buffer, and bytes 0-3 form the version big-endian:
            // 01 02 03 04 gives 0x01020304. Each term is masked after the shift, so byte sign
            // extension cannot reach other bits. A top byte of 0x80 or more makes the result
            // negative.
            version += buffer[0] << 24 & 0xff000000;
            version += buffer[1] << 16 & 0x00ff0000;
            version += buffer[2] << 8 & 0x0000ff00;
            version += buffer[3] & 0x000000ff;
        }

        return version;
    }

    /**
     * Send command to Vli chip
     *
     * @param buffer Vendor Request command, length need to be 8
     * @return false send command error, otherwise true
     */
    public static boolean sendVendorCommand(UsbDeviceConnection mConnection, byte[] buffer) {
        // The buffer must hold at least 8 bytes. [0] is the direction (0x80 reads from the device,
        // any other value writes), [1] is bRequest, and [2..3] wValue, [4..5] wIndex and [6..7]
        // wLength are each stored low byte first.
        boolean status;
        byte bmRequestType;
        byte bRequest;
        byte value0, value1;
        byte index0, index1;
        byte length0, length1;

        byte request = buffer[1];

        byte[] data = new byte[8];
        bRequest = buffer[1];
        value0 = buffer[2];
        value1 = buffer[3];
        index0 = buffer[4];
        index1 = buffer[5];
        length0 = buffer[6];
        length1 = buffer[7];

        // Pairs are little-endian: value0 0x01 with value1 0x00 gives 0x0001.
        int value = (value1 & 0xff) << 8;
        value |= value0 & 0xff;
        int index = (index1 & 0xff) << 8;
        index |= index0 & 0xff;
        int length = (length1 & 0xff) << 8;
        length |= length0 & 0xff;

        int recvLen;
        // 0xC0 and 0x40 are the USB vendor request types for device-to-host and host-to-device,
        // addressed to the device. The timeout is 1000 ms.
        if (buffer[0] == (byte) 0x80) {
            bmRequestType = (byte) 0xc0;
            recvLen = mConnection.controlTransfer(
                bmRequestType & 0xff, bRequest & 0xff, value, index, data, length, 1000);
            if (recvLen >= 0) {
                // On success the reply replaces the start of the command buffer, so callers read
                // results from the array they sent.
                copyReadData(length, buffer, data);
            }
        } else {
            bmRequestType = (byte) 0x40;
            // The write path sends a copy of the command bytes as payload. With wLength 0, as in
            // jumpToRom and restartFirmware, nothing is sent.
            recvLen = mConnection.controlTransfer(
                bmRequestType & 0xff, bRequest & 0xff, value, index,
                Arrays.copyOf(buffer, buffer.length), length, 1000);
        }

        if (recvLen < 0) {
            status = false;
            // vli vdr command may return a negative value even when it worked, so log the request value
            LogUtil.info(logTag, () -> "genericVDR Fail, status is false, although failure is showing, it's normal, set by vli, details please see comment in code. " + request);
        } else {
            status = true;
        }

        return status;
    }

    /**
     * copy at most 8 bytes of read data back into the command buffer
     *
     * @param length number of bytes to copy
     * @param buffer command buffer
     * @param data   data read from the device
     */
    public static void copyReadData(int length, byte[] buffer, byte[] data) {
        // Capped at 8, the size of both the command buffer and the receive array.
        for (int i = 0; i < length && i < 8; ++i) {
            buffer[i] = data[i];
        }
    }

    /**
     * open connection to usb manager
     *
     * @param device UsbDevice
     * @return UsbDeviceConnection
     */
    public static UsbDeviceConnection openConnection(Context context, UsbDevice device) {
        // Null when the USB service is missing or openDevice gives no connection; callers treat
        // null as a connection failure.
        UsbDeviceConnection usbDeviceConnection = null;

        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        if (usbManager != null) {
            usbDeviceConnection = usbManager.openDevice(device);
        }

        return usbDeviceConnection;
    }

    /**
     * find VLI device, 2109:0105
     *
     * @param context context
     * @return find -> vliDevice, not find -> null
     */
    public static UsbDevice findVliDevice(Context context) {
        UsbDevice vliDevice = null;
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        if (usbManager == null) {
            LogUtil.warnMessage(logTag, "usbManager is null, returns");
            return null;
        }

        Map<String, UsbDevice> deviceList = usbManager.getDeviceList();
        // The first match wins. With several matching devices, the choice depends on the map's
        // iteration order.
        for (UsbDevice device : deviceList.values()) {
            if (device.getVendorId() == VID_BES && device.getProductId() == PID_BES) {
                vliDevice = device;
                break;
            }
        }

        return vliDevice;
    }

    /**
     * get the vli device state, including: unknown state, connect failed state,
     * firmware mode, rom mode
     *
     * @param context context
     * @return constants {STATE_UNKNOWN} {STATE_CONNECT_FAIL} {STATE_FIRMWARE} {STATE_ROM}
     */
    public static int queryDeviceState(Context context) {
        int state = Finals.STATE_UNKNOWN;
        UsbDevice vliDevice = findVliDevice(context);
        if (vliDevice == null) {
            return state;
        }

        UsbDeviceConnection connection = openConnection(context, vliDevice);
        if (connection == null) {
            state = Finals.STATE_CONNECT_FAIL;
            return state;
        }

        // The register read runs with interface 0 claimed, and the connection is released
        // afterwards whatever the read returns.
        UsbInterface usbInterface = claimVliInterface(vliDevice, connection);
        byte[] readBuffer = new byte[8];
        if (readRegister(connection, REG_OP, readBuffer)) {
            // Bit 7 decides the mode: 0x12 means firmware mode, 0x92 means ROM mode. A failed read
            // leaves STATE_UNKNOWN.
            state = (readBuffer[0] & 0x80) == 0 ? Finals.STATE_FIRMWARE : Finals.STATE_ROM;
        }
        releaseConnection(connection, usbInterface);

        return state;
    }

    /**
     * get version, when handle not available keep returns cached one
     *
     * @param context context
     * @return version
     */
    public static int fetchVersion(Context context) {
        UsbDevice vliDevice = findVliDevice(context);
        if (vliDevice == null) {
            return cachedVersion;
        }

        UsbDeviceConnection connection = openConnection(context, vliDevice);
        if (connection == null) {
            return cachedVersion;
        }

        UsbInterface usbInterface = claimVliInterface(vliDevice, connection);
        // readVersion gives 0 when the command fails, and that 0 replaces the cached value.
        cachedVersion = readVersion(connection);
        releaseConnection(connection, usbInterface);

        return cachedVersion;
    }

    /**
     * Before use usb device, this is used to claim interface
     *
     * @return UsbInterface device after claim
     */
    public static UsbInterface claimVliInterface(UsbDevice device, UsbDeviceConnection connection) {
        // Always interface 0. With force set to true, Android detaches a kernel driver holding it.
        // The claim result is not checked.
        UsbInterface usbInterface = device.getInterface(0);
        connection.claimInterface(usbInterface, true);
        return usbInterface;
    }

    /**
     * release VLI UsbDeviceConnection
     */
    public static void releaseConnection(UsbDeviceConnection connection, UsbInterface usbInterface) {
        // Release comes before close, because releaseInterface needs an open connection.
        connection.releaseInterface(usbInterface);
        connection.close();
    }

    /**
     * Enters vli rom mode
     *
     * @param context context
     * @return success true
     */
    public static boolean jumpToRom(Context context) {
        UsbDevice vliDevice = findVliDevice(context);
        if (vliDevice == null) {
            return false;
        }

        UsbDeviceConnection connection = openConnection(context, vliDevice);
        if (connection == null) {
            return false;
        }

        UsbInterface usbInterface = claimVliInterface(vliDevice, connection);

        byte[] buffer = new byte[8];
        Arrays.fill(buffer, Finals.DEFAULT_BYTE);
        // Both commands take the write path with zero wValue, wIndex and wLength: request 0xA0
        // first, then 0xB0, which is also what restartFirmware sends. Their results are only
        // logged.
        buffer[1] = (byte) 0xa0;
        boolean status = sendVendorCommand(connection, buffer);
        LogUtil.infoMessage(logTag, "genericVendorCommand status : " + status);

        Arrays.fill(buffer, Finals.DEFAULT_BYTE);
        buffer[1] = (byte) 0xb0;
        status = sendVendorCommand(connection, buffer);

        // Released before polling. Presence is then checked through fresh device-list lookups, not
        // through this connection.
        releaseConnection(connection, usbInterface);

        // poll up to 10 times, 500 ms apart, until the device is found again
        boolean hasDevice = false;
        for (int i = 0; i < 10; i++) {
            hasDevice = isDevicePresent(context);
            if (hasDevice) {
                break;
            }

            // Worst case is 10 misses with a sleep after each, about 5 s. An interrupt is logged
            // and polling goes on.
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                LogUtil.warnMessage(logTag, "jumpToRom exception" + e.getMessage());
            }
        }

        // True only means a device with these IDs is listed again; the mode is not read here.
        return hasDevice;
    }

    /**
     * restart Firmware
     *
     * @return true
     */
    public static boolean restartFirmware(UsbDeviceConnection connection) {
        byte[] restartBuffer = new byte[8];
        Arrays.fill(restartBuffer, Finals.DEFAULT_BYTE);
        restartBuffer[1] = (byte) 0xb0;
        // The send result is only logged; the method returns true either way.
        boolean status = sendVendorCommand(connection, restartBuffer);
        LogUtil.infoMessage(logTag, "restartFirmware status : " + status);
        return true;
    }

    /**
     * Erase bin,Write bin,Read bin,Check bin
     *
     * @param context      context
     * @param firmwarePath firmware file path
     * @param listener     listener
     * @return false if finish failure, otherwise true
     */
    public static boolean doUpgrade(Context context, String firmwarePath, StatusListener listener) {
        if (context == null || listener == null || TextUtils.isEmpty(firmwarePath)) {
            LogUtil.warnMessage(logTag, "doUpgradeProcess param null");
            return false;
        }

        // Failure codes go out through onError: 11-13 here, 21-23 from erasing, 31-33
        // from writing and verifying. Percentages go out through onProgress.
        UsbDevice vliDevice = findVliDevice(context);
        if (vliDevice == null) {
            listener.onError(11);
            LogUtil.warnMessage(logTag, "onUpgradeFailed CODE_FIND_VLI_DEVICE_ERROR 11 occurred");
            return false;
        }

        UsbDeviceConnection connection = openConnection(context, vliDevice);
        if (connection == null) {
            listener.onError(12);
            LogUtil.warnMessage(logTag, "onUpgradeFailed CODE_FIND_VLI_CONNECTION_ERROR 12 occurred");
            return false;
        }

        UsbInterface usbInterface = claimVliInterface(vliDevice, connection);
        LogUtil.infoMessage(logTag, "doUpgradeProcess vliInterface : " + usbInterface);

        // Zero-filled 64 KiB buffer. Only the first 0xC000 bytes are flashed, but verification
        // compares all 0x10000, so file bytes past 0xC000 must be zero or code 33 is reported.
        byte[] buffer = new byte[0x10000];
        Arrays.fill(buffer, Finals.DEFAULT_BYTE);

        boolean status;
        FileInputStream stream = null;
        try {
            String resolvedPath = resolveFirmwarePath(context, firmwarePath);
            stream = new FileInputStream(new File(resolvedPath));
            int length = stream.available();
            // Takes at most 0x10000 bytes, sized by available(); a larger file is cut off at 64
            // KiB.
            int returnCode = stream.read(buffer, 0, length > 0x10000 ? 0x10000 : length);
            LogUtil.infoMessage(logTag, "doUpgradeProcess returnCode : " + returnCode);
        } catch (IOException exception) {
            reportFileReadError(listener, exception);
            releaseConnection(connection, usbInterface);
            return false;
        } finally {
            IoUtil.closeQuietly(stream);
        }

        // Erases 0xC000 bytes, 12 sectors of 0x1000, before writing. An erase failure returns
        // without restarting the firmware.
        status = eraseSpiFlash(connection, 0xC000, listener);
        if (!status) {
            releaseConnection(connection, usbInterface);
            return status;
        }

        // The restart that follows runs whatever this returns.
        status = spiWriteReadCompare(listener, connection, buffer);

        // restart the firmware after upgrade
        restartFirmware(connection);
        releaseConnection(connection, usbInterface);

        return status;
    }

    /**
     * determine whether device exists according to VID PID
     *
     * @param context context
     * @return true exist, false not exist
     */
    public static boolean isDevicePresent(Context context) {
        UsbDevice vliDevice = findVliDevice(context);

        return vliDevice != null;
    }

    /**
     * spi write read compare
     *
     * @param listener  listener
     * @param mConnection   mConnection
     * @param bufferData buffer data
     * @return false if writing or verifying failed, otherwise true
     */
    public static boolean spiWriteReadCompare(StatusListener listener, UsbDeviceConnection mConnection, byte[] bufferData) {
        boolean status = writeAndVerifySpi(mConnection, 0x0, 0xC000, bufferData, listener);
        if (!status) {
            LogUtil.warnMessage(logTag, "spiWrRdCmpProcess failure occurred, " +
                "this will also close vli connection, so it will need usb authentication when next time retry");
        }
        return status;
    }

    /**
     * report percent
     *
     * @param listener listener
     * @param index    index
     * @param length   length
     * @param percent  percent
     * divide into three segments 1/3 2/3 3/3
     * add 10 each segments
     */
    public static void reportProgress(StatusListener listener, int index, int length, int percent) {
        // Milestones need exact equality, so each fires only when a chunk boundary lands on it.
        // For 0xC000 in 0x20 steps, 0x4000, 0x8000 and 0xC000 are all reached, giving percent,
        // percent+10 and percent+20.
        if (index == (length / 3)) {
            listener.onProgress(percent);
        }
        if (index == (length * 2 / 3)) {
            listener.onProgress(percent + 10);
        }
        if (index == length) {
            listener.onProgress(percent + 20);
        }
    }

    /**
     * write up spi
     *
     * @param mConnection       mConnection
     * @param spiStartAddr spi start address
     * @param size          size
     * @param buffer        data buffer
     * @return false ,if write up failure occurred
     * length write and align reading
     */
    public static boolean writeAndVerifySpi(UsbDeviceConnection mConnection, int spiStartAddr,
                                            int size, byte[] buffer, StatusListener listener) {
        // With size 0 no transfer runs and status stays false, so the method returns false.
        boolean status = false;
        // 0x20-byte chunks are the most readSpiData's receive array holds. A size of 0xC000 takes
        // 1536 chunks each way.
        int dataLength = 0x20;
        byte[] copyBuffer = new byte[0x20];
        int length;
        int addrOffset = 0;

        // Each chunk is preceded by a write enable whose result is ignored. A final chunk of 0x20
        // bytes or fewer sends only length bytes, so stale bytes in copyBuffer never go out.
        for (length = size; length != 0; ) {
            if (length > dataLength) {
                // copy data and transfer
                spiWriteEnable(mConnection, (byte) 0x06);
                System.arraycopy(buffer, addrOffset, copyBuffer, 0, dataLength);
                // writeSpiData sends from index 0 of copyBuffer; the flash address carries the
                // offset.
                status = writeSpiData(mConnection, spiStartAddr + addrOffset, 0, dataLength, copyBuffer);
                if (!status) {
                    listener.onError(31);
                    LogUtil.warnMessage(logTag, "onUpgradeFailed CODE_SPI_WRITE_DATA_ERROR 31 occurred");
                    return status;
                }

                length -= dataLength;
                addrOffset += dataLength;
            } else {
                // copy data and transfer
                spiWriteEnable(mConnection, (byte) 0x06);
                System.arraycopy(buffer, addrOffset, copyBuffer, 0, length);
                status = writeSpiData(mConnection, spiStartAddr + addrOffset, 0, length, copyBuffer);
                if (!status) {
                    listener.onError(31);
                    LogUtil.warnMessage(logTag, "onUpgradeFailed CODE_SPI_WRITE_DATA_ERROR 31 occurred");
                    return status;
                }

                addrOffset += length;
                length -= length;
            }
            reportProgress(listener, addrOffset, size, 40);
        }

        // Sized like the doUpgrade buffer, because Arrays.equals also compares lengths. Bytes not
        // read back stay zero.
        copyBuffer = new byte[0x10000];
        Arrays.fill(copyBuffer, Finals.DEFAULT_BYTE);

        length = size;
        addrOffset = 0;
        while (length != 0) {
            if (length > dataLength) {
                // read up data
                status = readSpiData(mConnection, spiStartAddr + addrOffset, addrOffset, dataLength, copyBuffer);
                if (!status) {
                    listener.onError(32);
                    LogUtil.warnMessage(logTag, "onUpgradeFailed CODE_SPI_READ_DATA_ERROR 32 occurred");
                    return status;
                }

                length -= dataLength;
                addrOffset += dataLength;
            } else {
                // read up data
                status = readSpiData(mConnection, spiStartAddr + addrOffset, addrOffset, length, copyBuffer);
                if (!status) {
                    listener.onError(32);
                    LogUtil.warnMessage(logTag, "onUpgradeFailed CODE_SPI_READ_DATA_ERROR 32 occurred");
                    return status;
                }

                addrOffset += length;
                length -= length;
            }
            reportProgress(listener, addrOffset, size, 70);
        }

        if (!Arrays.equals(buffer, copyBuffer)) {
            status = false;
            listener.onError(33);
            LogUtil.warnMessage(logTag, "onUpgradeFailed CODE_SPI_CHECK_DATA_ERROR 33 occurred");
        }

        return status;
    }

    /**
     * write data to spi block
     *
     * @param mConnection       UsbDeviceConnection
     * @param spiStartAddr spi start address
     * @param startIndex    buffer start index
     * @param length        buffer length
     * @param buffer        buffer data
     */
    public static boolean writeSpiData(UsbDeviceConnection mConnection, int spiStartAddr, int startIndex, int length, byte[] buffer) {
        boolean status;
        // low address byte goes into the high byte of value, the remaining address bits into index
        int value = (spiStartAddr & 0xff) << 8 | 0x2;
        // spiStartAddr 0x1234 gives value 0x3402 and index 0x212. readSpiData and spiSectorErase
        // split the address the same way.
        int index = 0x200 + (spiStartAddr >> 8 & 0xffff);

        int result = mConnection.controlTransfer(
            0x40 & 0xff, 0xdc & 0xff, value, index, buffer, length, 3000);

        if (result < 0) {
            status = false;
            LogUtil.warn(logTag, () -> "spi_Write_Data_Error");
        } else {
            status = true;
        }

        return status;
    }

    /**
     * read data form spi block
     *
     * @param mConnection       UsbDeviceConnection
     * @param spiStartAddr spi start address
     * @param startIndex    buffer start index
     * @param length        buffer length
     * @param buffer        buffer data
     */
    public static boolean readSpiData(UsbDeviceConnection mConnection, int spiStartAddr, int startIndex, int length, byte[] buffer) {
        boolean status;
        // The receive array holds 0x20 bytes, so length must not exceed 0x20.
        byte[] readBuff = new byte[0x20];

        int result;

        result = mConnection.controlTransfer(
            0xc0 & 0xff,  // 0xc0
            0xc4 & 0xff,  // 0xc4
            (spiStartAddr & 0xff) << 8 | 0x3,
            0x200 + (spiStartAddr >> 8 & 0xffff),
            readBuff,   // data
            length,     // data len
            3000        // timeout
        );

        if (result < 0) {
            status = false;
            LogUtil.warn(logTag, () -> "spi_Read_Data_Error");
        } else {
            status = true;

            // Copied only on success; on failure buffer keeps its contents.
            System.arraycopy(readBuff, 0, buffer, startIndex, length);
        }

        return status;
    }

    /**
     * spi sector erase
     *
     * @param mConnection   UsbDeviceConnection
     * @param spiCommand   spiCommand
     * @param spiAddr addr
     */
    public static boolean spiSectorErase(UsbDeviceConnection mConnection, byte spiCommand, int spiAddr) {
        // eraseSpiFlash passes sector-aligned addresses, so the low byte is 0 and value is just
        // the command: 0x3000 gives value 0x0020 and index 0x230. The timeout is 4000 ms.
        byte bmRequestType = (byte) 0x40;
        byte bRequest = (byte) 0xd2;
        byte[] data = new byte[2];
        int value = spiCommand & 0xff;

        value |= (spiAddr & 0xff) << 8;
        int index = 0x200 + (spiAddr >> 8 & 0xffff);
        int length = 0;

        int recvLen = mConnection.controlTransfer(
            bmRequestType & 0xff, bRequest & 0xff, value, index, data, length, 4000);

        return recvLen >= 0;
    }

    /**
     * spi Chip Erase
     *
     * @return true or false
     */
    public static boolean eraseSpiFlash(UsbDeviceConnection mConnection, int totalByte, StatusListener listener) {
        // clean spi Status Register
        boolean status = cleanSpiStatusRegister(mConnection);
        if (!status) {
            listener.onError(21);
            LogUtil.warnMessage(logTag, "onUpgradeFailed CODE_SPI_CLEAN_REGISTER_ERROR 21 occurred");
            return status;
        }

        // Overall progress runs 10 after the register clear, 0 to 18 across the 12 sectors, 20
        // after erasing and 30 after the erase check. Writing then reports 40, 50 and 60, and
        // reading back 70, 80 and 90.
        listener.onProgress(10);

        LogUtil.infoMessage(logTag, "spiEraseAllProcess for start, TotalByte : " + totalByte);

        for (int addrOffset = 0; addrOffset < totalByte; addrOffset += 0x1000) {
            // addrOffset 0xB000 of 0xC000 gives 11/12 × 20 = 18.33, cast to 18.
            int percentage = (int) ((addrOffset / (float) totalByte) * 20.0f);
            LogUtil.infoMessage(logTag, "spiEraseAllProcess for AddrOffset : " + addrOffset + ", percentage : " + percentage);
            listener.onProgress(percentage);

            // The enable and erase results are only logged; only the status wait feeds status.
            LogUtil.infoMessage(logTag, "spiWriteEnable status : " + spiWriteEnable(mConnection, (byte) 0x06));
            LogUtil.infoMessage(logTag, "spiSectorErase status : " + spiSectorErase(mConnection, (byte) 0x20, addrOffset));

            status = waitSpiFinish(mConnection, 5, 125) && status;
        }

        LogUtil.infoMessage(logTag, "spiEraseAllProcess for finish");
        listener.onProgress(20);

        if (!status) {
            listener.onError(22);
            LogUtil.warnMessage(logTag, "onUpgradeFailed CODE_SPI_CHIP_ERASE_TIMEOUT_ERROR 22 occurred");
            return status;
        }

        status = verifyEraseResult(totalByte, status, mConnection, listener);
        listener.onProgress(30);
        return status;
    }

    /**
     * Reads 0x20 bytes at the start of each 0x1000 sector (12 reads for 0xC000) and requires the
     * first two bytes to be 0xFF. Anything else reports code 23.
     */
    public static boolean verifyEraseResult(int totalByte, boolean status, UsbDeviceConnection mConnection, StatusListener listener) {
        byte[] generalBuffer = new byte[0x20];
        for (int addrOffset = 0; addrOffset < totalByte; addrOffset += 0x1000) {
            status = readSpiData(mConnection, addrOffset, 0, 0x20, generalBuffer);
            if (!status || generalBuffer[0] != (byte) -1 || generalBuffer[1] != (byte) -1) {
                listener.onError(23);
                LogUtil.warnMessage(logTag, "onUpgradeFailed CODE_SPI_CHIP_ERASE_DATA_ERROR 23 occurred");
                return false;
            }
        }
        return status;
    }

    /**
     * spi Write Enable
     *
     * @param spiCommand spiCommand
     * @return true if write enable command was sent properly, otherwise false
     */
    public static boolean spiWriteEnable(UsbDeviceConnection mConnection, byte spiCommand) {
        byte bmRequestType = (byte) 0x40;
        byte bRequest = (byte) 0xd4;
        byte[] data = new byte[2];
        int value = spiCommand & 0xff;
        int index = 0;
        int length = 0;
        int recvLen = mConnection.controlTransfer(bmRequestType & 0xff, bRequest & 0xff, value, index, data, length, 3000);
        return recvLen >= 0;
    }

    /**
     * wait SpiFinish
     *
     * @param commandType  commandType
     * @param delayedTimer delayedTimer
     * @return true if the spi reported idle twice in a row
     */
    public static boolean waitSpiFinish(UsbDeviceConnection mConnection, int commandType, int delayedTimer) {
        // Sleeps delayedTimer ms after each read that does not finish. With 125 from eraseSpiFlash
        // that is at most about 500 ms, and at least 125 ms before success. A negative delay skips
        // sleeping, and a failed transfer returns false at once.
        byte[] buffer = new byte[2];
        buffer[0] = 0x7f;
        int contTrue = 0;
        boolean status = false;

        // read spi Status register up to 4 times until the busy bits are clear twice in a row
        for (int addr = 0; addr < 4; ++addr) {
            int result = mConnection.controlTransfer(0xc0, 0xc2, commandType & 0xff, 0, buffer, 0x01, 3000);
            if (result < 0) {
                break;
            }

            if ((buffer[0] & 0x03) == 0x0) {
                ++contTrue;
            } else {
                contTrue = 0;
            }

            if (contTrue >= 2) {
                status = true;
                break;
            }

            if (delayedTimer >= 0) {
                try {
                    Thread.sleep(delayedTimer);
                } catch (InterruptedException e) {
                    LogUtil.warnMessage(logTag, "spiWaitFinish exception" + e.getMessage());
                }
            }
        }

        return status;
    }

    /**
     * spi Write Status
     *
     * @param data0 data0
     * @param data1 data1
     * @return boolean
     */
    public static boolean spiWriteStatus(UsbDeviceConnection mConnection, byte data0, byte data1) {
        byte bmRequestType = (byte) 0x40;
        byte bRequest = (byte) 0xd8;
        int value = ((data0 & 0xff) | (data1 << 8)) & 0xff;
        int index = 0;
        int length = 0;
        byte[] data = new byte[2];

        int recvLen = mConnection.controlTransfer(
            bmRequestType & 0xff, bRequest & 0xff, value, index, data, length, 3000);

        return recvLen >= 0;
    }

    /**
     * read spi Status Register
     *
     * @param commandType commandType
     * @param dataBuff    dataBuff
     * @return true or false
     */
    public static boolean readSpiStatusRegister(UsbDeviceConnection mConnection, byte commandType, byte[] dataBuff) {
        // One byte lands in dataBuff[0]; on failure it keeps its old value.
        boolean status;
        byte bmRequestType = (byte) 0xc0;
        byte bRequest = (byte) 0xc2;
        int value = commandType & 0xff;
        int index = 0;
        int length = 1;

        int recvLen = mConnection.controlTransfer(
            bmRequestType & 0xff, bRequest & 0xff, value, index, dataBuff, length, 3000);

        if (recvLen < 0) {
            status = false;
        } else {
            status = true;
        }

        return status;
    }

    /**
     * spi Clean Status Register
     *
     * @return true if spi status register is cleared after all tries, otherwise false
     */
    public static boolean cleanSpiStatusRegister(UsbDeviceConnection mConnection) {
        // spi Write Enable
        spiWriteEnable(mConnection, (byte) 0x06);
        // spi Write Status Register clear init
        spiWriteStatus(mConnection, (byte) 0x01, Finals.DEFAULT_BYTE);

        // read spi Status Register
        byte[] buffer = new byte[2];
        readSpiStatusRegister(mConnection, (byte) 0x05, buffer);

        // Only one retry, after a 1 s pause; the retry's send results are only logged.
        if (buffer[0] != 0) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                LogUtil.warnMessage(logTag, "spiCleanStatusRegProcess InterruptedException, message = " + e.getMessage());
            }
            // spi Write Enable
            boolean status = spiWriteEnable(mConnection, (byte) 0x06);
            LogUtil.infoMessage(logTag, "spiWriteEnable status : " + status);
            // spi Write Status Register
            status = spiWriteStatus(mConnection, (byte) 0x01, Finals.DEFAULT_BYTE);
            LogUtil.infoMessage(logTag, "spiWriteStatus status : " + status);
            status = readSpiStatusRegister(mConnection, (byte) 0x05, buffer);
            LogUtil.infoMessage(logTag, "spiCleanStatusRegProcess status : " + status);
        }

        // Success is judged only by the last status byte read.
        return buffer[0] == 0;
    }

    /**
     * read VLI register through vendor command.
     *
     * @param regAddr register address
     * @return true if the register was read, its value is stored in readData[0]
     */
    public static boolean readRegister(UsbDeviceConnection connection, short regAddr, byte[] readData) {
        int regStatus;
        boolean status;

        short bmRequestType = (short) 0xc0;
        short value;
        byte index;

        // REG_OP 0xF7 gives value 0xF701 and index 0; the high address byte goes into index.
        value = (short) (((short) (regAddr & 0x00ff) << 8) | (short) (0x0001));
        index = (byte) (regAddr >> 8);

        short bRequest = (short) 0xe0;

        byte[] buffer = new byte[2];
        buffer[0] = Finals.DEFAULT_BYTE;
        buffer[1] = Finals.DEFAULT_BYTE;
        // Reads one byte with request 0xE0 and a 1000 ms timeout. readData is written only on
        // success.
        regStatus = connection.controlTransfer(
            (int) bmRequestType & 0xff, (int) bRequest & 0xff, value, index, buffer, 1, 1000);

        if (regStatus < 0) {
            LogUtil.info(logTag, () -> "read_Reg_Fail= " + (byte) regAddr);
            status = false;
        } else {
            status = true;
            readData[0] = buffer[0];
        }

        return status;
    }

    /**
     * resolve file path
     *
     * @param filename filename
     * @return string string
     */
    public static String resolveFirmwarePath(Context context, String filename) {
        LogUtil.info(logTag, () -> "doUpgradeProcess firmwarePath: " + filename);
        String realFilename = FirmwareFileUtil.getFirmwarePath(context, filename);
        LogUtil.info(logTag, () -> "doUpgradeProcess firmwarePath: " + realFilename);
        return realFilename;
    }

    /**
     * report exception
     *
     * @param listener listener
     * @param e        IOException
     */
    public static void reportFileReadError(StatusListener listener, IOException e) {
        LogUtil.warnMessage(logTag, "doUpgradeProcess read file exception " + e.getMessage());
        // Code 13 covers both a file that cannot be opened and a failed read, since
        // FileNotFoundException is an IOException.
        listener.onError(13);
        LogUtil.warnMessage(logTag, "onUpgradeFailed CODE_OPEN_VLI_FIRMWARE_ERROR 13 occurred");
    }
}
