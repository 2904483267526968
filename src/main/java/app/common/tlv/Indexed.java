/*
 * Holds a count and an index; the index starts at -1 and the count at 0 until they are set.
 */
package app.common.tlv;

public class Indexed {
    public int count;
    public int index = -1;

    public int getIndex() {
        return index;
    }

    public int getCount() {
        return count;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void setCount(int count) {
        this.count = count;
    }
}
