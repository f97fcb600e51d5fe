/*
 * The statuses of a draft bill (draftbillstatus), by the value stored on the bill.
 */
package kd.tmc.cdm.common.enums;

public enum DraftBillStatusEnum {

    REGISTERED("registered"),
    ENDORSED("endorsed"),
    PLEDGED("pledged"),
    COLLOCATED("collocated"),
    SPLITED("splited"),
    COLLECTED("collected"),
    DISCOUNTED("discounted");

    private final String value;

    DraftBillStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
