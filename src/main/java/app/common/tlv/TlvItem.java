package app.common.tlv;

/**
 * One TLV entry as hex text: a one-byte tag, the value length in bytes and the value.
 */
public class TlvItem {
    private final String tag;

    private final int length;

    private final String value;

    /**
     * Creates an entry.
     *
     * @param tag    the tag as two hex characters
     * @param length the value length in bytes
     * @param value  the value as hex characters, two per byte
     */
    public TlvItem(String tag, int length, String value) {
        this.tag = tag;
        this.length = length;
        this.value = value;
    }

    /**
     * Returns the tag.
     *
     * @return the tag as hex text
     */
    public String getTag() {
        return tag;
    }

    /**
     * Returns the value.
     *
     * @return the value as hex text
     */
    public String getValue() {
        return value;
    }
}
