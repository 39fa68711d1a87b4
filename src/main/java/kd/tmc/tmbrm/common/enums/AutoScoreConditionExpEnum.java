/*
 * Comparison of a numeric condition row with a reference-quota value: against numvalue1, or the
 * range [numvalue1, numvalue2); OTHERS scores what no other row matched.
 */
package kd.tmc.tmbrm.common.enums;

public enum AutoScoreConditionExpEnum {
    LARGE(">"),
    LARGE_EQUALS(">="),
    EQUALS("="),
    LESS("<"),
    LESS_EQUALS("<="),
    LARGE_EQUALS_LESS("[,)"),
    OTHERS("others");

    private final String value;

    AutoScoreConditionExpEnum(String value) {
        this.value = value;
    }

    /**
     * @return 存储值
     */
    public String getValue() {
        return value;
    }

    /**
     * 按存储值获取条件
     *
     * @param value 存储值
     * @return 条件，没有则为null
     */
    public static AutoScoreConditionExpEnum getEnumByValue(String value) {
        for (AutoScoreConditionExpEnum exp : values()) {
            if (exp.value.equals(value)) {
                return exp;
            }
        }
        return null;
    }
}
