package cable.ui.adapter;

/**
 * Row model for VersionAdapter: text fills the first line, subText the second. highlighted marks
 * the row styled as the new version.
 */
public class VersionItem {
    public String text;
    public String subText;
    public boolean highlighted = false;

    /**
     * 构造
     *
     * @param text text
     * @param subText subText
     * @param highlighted highlighted
     */
    public VersionItem(String text, String subText, boolean highlighted) {
        this.text = text;
        this.subText = subText;
        this.highlighted = highlighted;
    }

    /**
     * 构造
     *
     * @param text text
     * @param subText subText
     */
    public VersionItem(String text, String subText) {
        this.text = text;
        this.subText = subText;
        this.highlighted = false;
    }
}
