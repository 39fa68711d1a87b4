/*
 * Where a condition-scored scheme takes its value from: a bill field or a reference quota.
 */
package kd.tmc.tmbrm.common.enums;

public enum AutoScoreValueSourceEnum {
    BILL("bill"),
    QUOTA("quota");

    private final String value;

    AutoScoreValueSourceEnum(String value) {
        this.value = value;
    }

    /**
     * @return 存储值
     */
    public String getValue() {
        return value;
    }
}
