/*
 * Status of an evaluation task; a terminated task's entry is not generated.
 */
package kd.tmc.tmbrm.common.enums;

public enum EvaluationTaskStatusEnum {
    TERMINATED("terminated");

    private final String value;

    EvaluationTaskStatusEnum(String value) {
        this.value = value;
    }

    /**
     * @return 存储值
     */
    public String getValue() {
        return value;
    }
}
