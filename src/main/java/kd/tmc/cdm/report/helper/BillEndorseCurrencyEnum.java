/*
 * The currency units of the endorsement report, each with its divisor (radix) as text.
 */
package kd.tmc.cdm.report.helper;

public enum BillEndorseCurrencyEnum {

    BILLION("100000000"),
    MILLION("1000000"),
    TENTHOUSAND("10000"),
    THOUSAND("1000"),
    ORIGINAL("1");

    private final String radix;

    BillEndorseCurrencyEnum(String radix) {
        this.radix = radix;
    }

    public String getRadix() {
        return radix;
    }
}
