package app.fileprotect;

/**
 * 文件保护策略信息类。
 */
public class FilePolicyInfo {
    /**
     * 文件密级标签名称。
     */
    private String labelName;

    /**
     * 文件密级标签值。
     */
    private String labelValue;

    /**
     * 文件标签标志。
     */
    private int flag;

    /**
     * 文件保护策略信息类构造函数。
     *
     * @param name 名称
     * @param value 值
     * @param flag 标志
     */
    public FilePolicyInfo(String name, String value, int flag) {
        // Values are stored as given; a null or empty name or value is only rejected later, when
        // the risk-level strategy applies the policy.
        this.labelName = name;
        this.labelValue = value;
        this.flag = flag;
    }

    /**
     * 获取标志。
     *
     * @return int 标志
     */

    public int getFlag() {
        return flag;
    }

    /**
     * 获取标签名字。
     *
     * @return String 标签名
     */
    public String getLabelName() {
        return labelName;
    }

    /**
     * 获取标签值。
     *
     * @return String 标签值
     */
    public String getLabelValue() {
        return labelValue;
    }

    /**
     * 设置标志。
     *
     * @param value 值
     */
    public void setFlag(int value) {
        // The risk-level strategy calls this to force the flag to 0 for labels other than "S3".
        // That changes the caller's own object.
        this.flag = value;
    }

    @Override
    public String toString() {
        return "FilePolicyInfo { " +
                "mLabelName = " + labelName +
                ", mLabelValue = " + labelValue +
                ", mFlag = " + flag +
                " }";
    }
}
