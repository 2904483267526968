/*
 * Wraps a list of byte-array packets; the constructor keeps the given list, and getPackets returns
 * that same list.
 */
package app.common.tlv;

import java.util.ArrayList;

public class PacketBatch {
    public ArrayList<byte[]> packets = new ArrayList<>(10);


    public PacketBatch(ArrayList<byte[]> packets) {
        this.packets = packets;
    }

    public ArrayList<byte[]> getPackets() {
        return this.packets;
    }
}
