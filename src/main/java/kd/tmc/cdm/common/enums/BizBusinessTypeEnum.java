/*
 * The business types of a bill pool document (businesstype): bills joining or leaving the pool.
 */
package kd.tmc.cdm.common.enums;

public enum BizBusinessTypeEnum {

    JOIN("join"),
    OUT("out");

    private final String value;

    BizBusinessTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
