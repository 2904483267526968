/*
 * Holds one long time value with a getter and a setter.
 */
package app.common.tlv;

public class Timestamp {
    public long time;


    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public void noteElapsed(long elapsed) {
    }
}
