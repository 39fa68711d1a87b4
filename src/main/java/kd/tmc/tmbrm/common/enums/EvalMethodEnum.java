/*
 * How an evaluation item is scored; AUTO items are scored by their auto-score scheme.
 */
package kd.tmc.tmbrm.common.enums;

public enum EvalMethodEnum {
    AUTO("auto");

    private final String value;

    EvalMethodEnum(String value) {
        this.value = value;
    }

    /**
     * @return 存储值
     */
    public String getValue() {
        return value;
    }
}
