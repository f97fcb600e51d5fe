/*
 * Stand-in for the host's treasury framework: the ways a report picks its organisations.
 */
package kd.tmc.fbp.common.enums;

public enum ReportOrgQueryWayEnum {

    /** By the selected organisations. */
    ORG("org");

    private final String value;

    ReportOrgQueryWayEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
