/*
 * Tests of the bill trade report's helper statics (BillTradeQueryHelper): bill amounts behind trade
 * bills, rates by table, currency units, authorised orgs and the cash init record.
 */
package kd.tmc.cdm.report;

import static org.junit.Assert.assertEquals;

import java.io.StringReader;
import java.math.BigDecimal;
import java.sql.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.junit.BeforeClass;
import org.junit.Test;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cdm.report.helper.BillTradeQueryHelper;
import kd.tmc.cdm.report.helper.BillTradeQueryHelper.CurrencyUnit;

public class TradeHelpersTest {

    // Log 701 split bill 601 off into 611; logs 702 and 703 are unsplit logs of 602; 603 and 604 have no log.
    private static final String SQL = "INSERT INTO bos_org (id, name, fisbankroll) VALUES (1, 'A', TRUE), (2, 'B', FALSE), (3, 'C', TRUE);"
            + "INSERT INTO bd_currency (id, name) VALUES (1, 'CNY'), (2, 'USD');"
            + "INSERT INTO bd_exratetable (id, name) VALUES (1, 'R1'), (2, 'R2');"
            + "INSERT INTO bd_exrate (id, exratetable, orgcur, cur, excval, effectdate) VALUES (1, 1, 2, 1, 7.1, '2026-01-01'),"
            + " (2, 2, 2, 1, 6.9, '2026-01-01');"
            + "INSERT INTO cas_cashmgtinit (id, org, currency, exratetable) VALUES (1, 1, 1, 1), (2, 3, 2, 2);"
            + "INSERT INTO cdm_receivablebill (id) VALUES (601), (602), (603), (604), (611);"
            + "INSERT INTO cdm_drafttradebill (id) VALUES (500), (501);"
            + "INSERT INTO cdm_drafttradebill_entrys (id, parentid, draftbill, billlogid, billamt) VALUES (1, 500, 601, 701, 30),"
            + " (2, 500, 601, 701, 20), (3, 500, 602, 702, 40), (4, 501, 602, 703, 15), (5, 501, 603, 0, 10),"
            + " (6, 501, 603, 0, 5), (7, 501, 604, 0, 7);"
            + "INSERT INTO cdm_draftbill_log (id, issplit, draftid, splitedsubbillid) VALUES (701, TRUE, 601, 611),"
            + " (702, FALSE, 602, 0), (703, FALSE, 602, 0);";

    private static final Date DAY = Date.valueOf("2026-06-30");

    @BeforeClass
    public static void load() {
        DB.runScript(new StringReader(SQL));
        RequestContext.set(1L, 1L);
    }

    // Bill amounts of trade bills as the drill-down queries them: split logs to the sub-bill, unsplit logs and log-less rows summed per bill.
    @Test
    public void billAmountsOfTradeBills() {
        Map<Long, BigDecimal> amounts = BillTradeQueryHelper.getDraftBillDetailsMapByDraftTradeBills(QueryServiceHelper.query(
                "cdm_drafttradebill", "id,entrys.draftbill.id draftbillid,entrys.billlogid billlogid,entrys.billamt billamt", null));
        assertEquals("{602=55, 603=15, 604=7, 611=50}", new TreeMap<>(amounts.entrySet().stream().collect(Collectors.toMap(
                Map.Entry::getKey, e -> e.getValue().stripTrailingZeros().toPlainString()))).toString());
    }

    // Rate by table: 1 for the same or a missing currency, else the given table's rate; unknown units are the original unit.
    @Test
    public void ratesAndUnits() {
        assertEquals("6.9", BillTradeQueryHelper.getExchangeRateByTable(2L, 1L, 1L, DAY, 2L).stripTrailingZeros().toPlainString());
        assertEquals(BigDecimal.ONE, BillTradeQueryHelper.getExchangeRateByTable(2L, 2L, 1L, DAY, 1L));
        assertEquals(BigDecimal.ONE, BillTradeQueryHelper.getExchangeRateByTable(0L, 1L, 1L, DAY, 1L));
        assertEquals(CurrencyUnit.TENTHOUSAND, BillTradeQueryHelper.getCurrencyUnit("10000"));
        assertEquals(CurrencyUnit.ORIGINAL, BillTradeQueryHelper.getCurrencyUnit("5"));
    }

    // Authorised orgs are the fund orgs in id order; the cash init record is the org's, references loaded.
    @Test
    public void orgsAndCashInit() {
        assertEquals(List.of("A", "C"), BillTradeQueryHelper.beforeBindData().stream().map(o -> o.getString("name")).toList());
        assertEquals("USD", BillTradeQueryHelper.getCasInitInfo(3L).getDynamicObject("currency").getString("name"));
    }
}
