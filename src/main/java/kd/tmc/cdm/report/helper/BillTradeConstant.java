/*
 * The column group keys of the bill trade report: the groups shown for receivable bills and for
 * payable bills. The report form's column groups use these keys.
 */
package kd.tmc.cdm.report.helper;

public class BillTradeConstant {

    /**
     * Receivable: opening, received, endorsed, discounted, collected, pledged, pledge released,
     * pool in, pool out, closing.
     */
    public static final String[] fieldArr_rec_key = {"originalgroup", "recbillgroup", "endorsegroup", "discountgroup",
            "collectgroup", "pledgegroup", "rlspledgegroup", "enterpoolgroup", "outpoolgroup", "enddategroup"};

    /** Payable: opening, issued, paid off, closing. */
    public static final String[] fieldArr_pay_key = {"originalgroup", "billinggroup", "payoffgroup", "enddategroup"};
}
