/*
 * The transaction statuses of a draft bill or trade entry (draftbilltranstatus, transtatus).
 */
package kd.tmc.cdm.common.enums;

public enum DraftTranStatusEnum {

    SUCCESS("success");

    private final String value;

    DraftTranStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
