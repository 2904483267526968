/*
 * Wraps a list of byte-array packets, and keeps and returns the caller's list object itself rather
 * than a copy.
 */
package com.huawei.norvovel.datatype;

import java.util.ArrayList;

/**
 * 标识VR设备的通信命令
 */
public class VrDeviceLinkCommand {
    private ArrayList<byte[]> mPacketsList;

    public VrDeviceLinkCommand(ArrayList<byte[]> packetsList) {
        mPacketsList = new ArrayList<byte[]>(10);
        this.mPacketsList = packetsList;
    }

    public ArrayList<byte[]> getPacketsList() {
        return mPacketsList;
    }
}
