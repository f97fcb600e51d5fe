/*
 * Status and trade type values of the draft bill stock queries: the payable bill statuses that are
 * counted, the trade types that end a payable bill, and the trade types a receivable bill's trade
 * history leaves out.
 */
package kd.tmc.cdm.report.constant;

import java.util.List;

public class BillDynamicQueryDetailProp {

    /** Payable bill statuses counted in stock. */
    public static final List<String> PAY_BILL_STAT_STATUS = List.of("registered", "payoffed");

    /** Trade types that end a payable bill. */
    public static final List<String> PAY_BILL_TRADE_TYPE = List.of("payoff");

    /** Trade types not read for receivable bills. */
    public static final List<String> RECEIVE_BILL_TRADE_TYPE = List.of("payinterest");
}
