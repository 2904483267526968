/*
 * Holds one byte payload together with ready, valid and enabled flags and a sequence number. A new
 * frame starts not ready, valid and enabled, with null data.
 */
package app.common.tlv;

public class Frame {
    public byte[] data;
    public boolean ready = false;
    public boolean valid = true;
    public boolean enabled = true;
    public int sequence;

    /**
     * Returns a copy, so changing the result leaves the frame's data untouched. With no data yet,
     * an empty array is returned.
     */
    public byte[] getData() {
        if (this.data != null) {
            return this.data.clone();
        }
        return new byte[0];
    }

    public int getSequence() {
        return this.sequence;
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    public boolean isValid() {
        return this.valid;
    }

    public boolean isReady() {
        return this.ready;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * A null argument is ignored and the current data is kept.
     */
    public void setData(byte[] data) {
        if (data != null) {
            this.data = data.clone();
        }
    }

    public void setValid(boolean valid) {
        this.valid = valid;
    }

    public void setReady(boolean ready) {
        this.ready = ready;
    }

    public void setSequence(int sequence) {
        this.sequence = sequence;
    }
}
