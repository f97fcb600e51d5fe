/*
 * The trade types of a draft trade bill (tradetype), by the value stored on the trade.
 */
package kd.tmc.cdm.common.enums;

public enum DraftTradeTypeEnum {

    REFUND("refund"),
    ENDORSE("endorse"),
    DISCOUNT("discount"),
    COLLECT("collect"),
    PLEDGE("pledge"),
    TRUSTEESHIP("trusteeship"),
    RLSPLEDGE("rlspledge"),
    RETRIEVE("retrieve"),
    PAYOFF("payoff");

    private final String value;

    DraftTradeTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
