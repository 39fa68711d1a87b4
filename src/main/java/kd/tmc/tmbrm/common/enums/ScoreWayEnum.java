/*
 * How an auto-score scheme scores: by condition rows, otherwise by its scoring plug-in.
 */
package kd.tmc.tmbrm.common.enums;

public enum ScoreWayEnum {
    CONDITION("condition");

    private final String value;

    ScoreWayEnum(String value) {
        this.value = value;
    }

    /**
     * @return 存储值
     */
    public String getValue() {
        return value;
    }
}
