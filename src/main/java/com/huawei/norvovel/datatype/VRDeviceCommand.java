/*
 * Carries one command for a device: a target identifier, a payload with a separately stored
 * declared length, a priority, ack and encrypt flags, and type, service and command numbers. The
 * payload array is copied on the way in and on the way out, so callers never share it with the
 * object. In the parcel form the byte array follows the length only when that length is between 1
 * and 100. Both writeToParcel and CREATOR apply this same test, which keeps the reader aligned
 * with the writer.
 */
package com.huawei.norvovel.datatype;

import android.os.Parcel;
import android.os.Parcelable;

import app.util.LogUtil;

import java.util.Arrays;

/**
 * VR device command data type
 */
public class VRDeviceCommand implements Parcelable {
    public static final Creator<VRDeviceCommand> CREATOR = new Creator<VRDeviceCommand>() {
        @Override
        public VRDeviceCommand createFromParcel(Parcel source) {
            if (source == null) {
                LogUtil.warn(TAG, () -> "createFromParcel, source is null");
                return null;
            }

            String identify = source.readString();
            int dataLength = source.readInt();
            byte[] dataContent;
            // For example, a declared length of 150 is written, but no array is written after it.
            // The reader sees 150, skips the array read and goes straight to the priority int,
            // with the payload left empty.
            if (dataLength > 0 && dataLength <= DATA_ALLOW_LENGTH) {
                dataContent = new byte[dataLength];
                source.readByteArray(dataContent);
            } else {
                dataContent = new byte[0];
            }
            int devicePriority = source.readInt();
            // Flags travel as single bytes, and any nonzero byte reads back as true.
            boolean needAck = source.readByte() != 0;
            boolean needEncrypt = source.readByte() != 0;
            int commandType = source.readInt();
            int serviceId = source.readInt();
            int commandId = source.readInt();

            VRDeviceCommand command = new VRDeviceCommand();
            command.setIdentify(identify);
            // The declared length is kept as read even when the payload was dropped, so
            // getDataLength can differ from getDataContent().length, for example 150 versus 0.
            command.setDataLength(dataLength);
            command.setDataContent(dataContent);
            command.setDevicePriority(devicePriority);
            command.setNeedAck(needAck);
            command.setNeedEncrypt(needEncrypt);
            command.setCommandType(commandType);
            command.setServiceId(serviceId);
            command.setCommandId(commandId);

            return command;
        }

        @Override
        public VRDeviceCommand[] newArray(int size) {
            return new VRDeviceCommand[size];
        }
    };

    /**
     * Upper bound on the payload length that is carried through a parcel. Zero and negative
     * lengths also carry no payload.
     */
    private static final int DATA_ALLOW_LENGTH = 100;
    private static final int NO_NEED_ENCRYPT = 0;
    private static final int NEED_ENCRYPT = 1;
    private static final int NO_NEED_ACK = 0;
    private static final int NEED_ACK = 1;
    private static final String TAG = LogUtil.buildTag("VRDeviceCommand");

    /**
     * 设备唯一标识
     */
    private String mIdentify;

    /**
     * 发送指令的数据长度
     */
    private int mDataLength;

    /**
     * 发送指令的数据
     */
    private byte[] mDataContent;

    /**
     * 优先级
     */
    private int mPriority;

    /**
     * 是否需要ACK
     */
    private boolean mNeedAck;

    /**
     * 是否需要加密
     */
    private boolean mNeedEncrypt;

    /**
     * 命令类型
     */
    private int mCommandType = 1;

    /**
     * 业务类型
     */
    private int mServiceId = 0;

    /**
     * 命令编号
     */
    private int mCommandId = 0;

    public int getCommandId() {
        return mCommandId;
    }

    public int getCommandType() {
        return mCommandType;
    }

    /**
     * get byte array copy
     */
    public byte[] getDataContent() {
        // A new instance has null content until setDataContent runs, and here that case gives an
        // empty array instead of null.
        return mDataContent != null ? Arrays.copyOf(mDataContent, mDataContent.length) : new byte[0];
    }

    public int getDataLength() {
        return mDataLength;
    }

    public String getIdentify() {
        return mIdentify;
    }

    public boolean getNeedAck() {
        return mNeedAck;
    }

    public boolean getNeedEncrypt() {
        return mNeedEncrypt;
    }

    public int getPriority() {
        return mPriority;
    }

    public int getServiceId() {
        return mServiceId;
    }

    public void setCommandId(int commandId) {
        mCommandId = commandId;
    }

    public void setCommandType(int commandType) {
        mCommandType = commandType;
    }

    /**
     * data setter copy
     */
    public void setDataContent(byte[] dataContent) {
        // A null argument is ignored, so any earlier payload stays in place.
        if (dataContent != null) {
            mDataContent = Arrays.copyOf(dataContent, dataContent.length);
        }
    }

    public void setDataLength(int dataLength) {
        mDataLength = dataLength;
    }

    public void setDevicePriority(int priority) {
        mPriority = priority;
    }

    public void setIdentify(String identify) {
        mIdentify = identify;
    }

    public void setNeedAck(boolean needAck) {
        mNeedAck = needAck;
    }

    public void setNeedEncrypt(boolean needEncrypt) {
        mNeedEncrypt = needEncrypt;
    }

    public void setServiceId(int serviceId) {
        mServiceId = serviceId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        if (dest == null) {
            LogUtil.warn(TAG, () -> "writeToParcel, parcel is null");
            return;
        }

        dest.writeString(mIdentify);
        dest.writeInt(mDataLength);
        if (mDataLength > 0 && mDataLength <= DATA_ALLOW_LENGTH) {
            // Arrays.copyOf cuts or zero-pads the payload to exactly mDataLength. For example, 3
            // stored bytes with a length of 5 become 5 bytes, the last two zero. The written array
            // then always has the length the reader will allocate.
            dest.writeByteArray(Arrays.copyOf(getDataContent(), mDataLength));
        }
        dest.writeInt(mPriority);
        // True is written as 1 and false as 0, which the reader decodes as any value other than 0.
        dest.writeByte((byte) (mNeedAck ? NEED_ACK : NO_NEED_ACK));
        dest.writeByte((byte) (mNeedEncrypt ? NEED_ENCRYPT : NO_NEED_ENCRYPT));
        dest.writeInt(mCommandType);
        dest.writeInt(mServiceId);
        dest.writeInt(mCommandId);
    }
}
