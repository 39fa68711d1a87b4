/*
 * Status of a bill; only the audited status is read.
 */
package kd.tmc.fbp.common.enums;

public enum BillStatusEnum {
    AUDIT("C");

    private final String value;

    BillStatusEnum(String value) {
        this.value = value;
    }

    /**
     * @return 存储值
     */
    public String getValue() {
        return value;
    }
}
