/*
 * Tests of the bill trade summary report's rows (BillTradeQueryHelper through the report's
 * list-data plug-in): receivable, payable and bill pool layouts, by dates or periods.
 */
package kd.tmc.cdm.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.StringReader;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.Supplier;

import org.junit.BeforeClass;
import org.junit.Test;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.report.ReportForm;
import kd.tmc.cdm.report.helper.BillTradeQueryHelper;
import kd.tmc.cdm.report.plugin.BillTradeReportListDataPlugin;

public class BillTradeReportTest {

    @BeforeClass
    public static void load() {
        // The two UPDATE statements must follow their inserts. They give every receivable an
        // original sub-bill amount equal to its amount, and every trade a modify time equal to its
        // finish date. Bill 25 and pool entry 37 are dated tomorrow through CURRENT_DATE, so they
        // stay in the future whenever the tests run. Bill 19 (org 4) and bill 20 (settlement type
        // 7) sit outside the default org and category filters of query.
        DB.runScript(new StringReader("""
            INSERT INTO bos_org (id, name, fisbankroll) VALUES (2, 'East Co', TRUE), (3, 'East Branch', TRUE), (4, 'West Co', TRUE);
            INSERT INTO bd_currency (id, name, amtprecision) VALUES (1, 'CNY', 2), (2, 'USD', 3);
            INSERT INTO bd_exratetable (id, name) VALUES (1, 'Base');
            INSERT INTO bd_exrate (id, exratetable, orgcur, cur, excval, effectdate) VALUES (1, 1, 2, 1, 7, '2025-01-01'), (2, 1, 1, 2, 0.1437, '2025-01-01');
            INSERT INTO bd_period (id, name, begindate, enddate) VALUES (202503, '2025-03', '2025-03-01', '2025-03-31'), (209912, '2099-12', '2099-12-01', '2099-12-31');
            INSERT INTO cdm_billtype (id, name, settlementtype) VALUES (1, 'Bank acceptance', '5'), (2, 'Commercial acceptance', '6'), (3, 'Other', '7');
            INSERT INTO cdm_billpool (id, name) VALUES (1, 'Pool One'), (2, 'Pool Two'), (3, 'Pool Three');
            INSERT INTO cdm_receivablebill (id, rptype, company, currency, draftbilltype, amount, draftbillstatus, bizdate, bizfinishdate, billpool) VALUES
              (11, 'receivebill', 2, 1, 1, 1000, 'endorsed', '2025-02-10', NULL, NULL), (12, 'receivebill', 2, 1, 1, 500, 'registered', '2025-03-10', NULL, 1),
              (13, 'receivebill', 2, 2, 1, 100, 'discounted', '2025-01-15', '2025-03-20', NULL), (14, 'receivebill', 2, 1, 2, 300, 'registered', '2025-03-12', NULL, NULL),
              (15, 'receivebill', 2, 1, 2, 200, 'registered', '2025-02-01', NULL, NULL), (16, 'receivebill', 3, 1, 1, 800, 'pledged', '2025-03-01', NULL, NULL),
              (17, 'receivebill', 3, 1, 1, 60, 'registered', '2025-02-20', NULL, NULL), (18, 'receivebill', 3, 1, 1, 40, 'collected', '2025-02-05', '2025-03-18', NULL),
              (19, 'receivebill', 4, 1, 1, 999, 'registered', '2025-03-05', NULL, NULL), (20, 'receivebill', 2, 1, 3, 777, 'registered', '2025-03-05', NULL, NULL),
              (21, 'receivebill', 2, 1, 1, 250, 'registered', '2025-01-05', NULL, NULL), (22, 'receivebill', 2, 1, 1, 120, 'registered', '2025-03-03', NULL, 1),
              (23, 'receivebill', 2, 1, 1, 70, 'registered', '2025-01-07', NULL, NULL), (24, 'receivebill', 2, 1, 1, 90, 'endorsed', '2025-01-20', NULL, NULL),
              (25, 'receivebill', 2, 1, 1, 10, 'registered', DATEADD('DAY', 1, CURRENT_DATE), NULL, NULL),
              (41, 'paybill', 2, 1, 1, 3000, 'registered', '2025-02-10', NULL, NULL), (42, 'paybill', 2, 1, 1, 4000, 'registered', '2025-03-01', NULL, NULL),
              (43, 'paybill', 2, 1, 1, 2500, 'payoffed', '2025-01-10', NULL, NULL), (45, 'paybill', 2, 2, 2, 600, 'payoffed', '2025-03-06', NULL, NULL),
              (47, 'paybill', 3, 1, 1, 900, 'registered', '2025-03-25', NULL, NULL),
              (51, 'receivebill', 4, 1, 1, 100, 'registered', '2025-03-02', NULL, 2), (52, 'receivebill', 4, 1, 1, 30, 'registered', '2025-03-02', NULL, 3),
              (53, 'receivebill', 4, 1, 1, 40, 'registered', '2025-01-02', NULL, NULL), (54, 'receivebill', 4, 1, 1, 30, 'registered', '2025-01-02', NULL, NULL);
            UPDATE cdm_receivablebill SET originalsubbillamount = amount;
            INSERT INTO cdm_drafttradebill (id, tradetype, company, currency, drafttype, amount, bizfinishdate) VALUES
              (21, 'endorse', 2, 1, 1, 1000, '2025-03-05'), (23, 'discount', 2, 2, 1, 100, '2025-03-20'), (25, 'refund', 2, 1, 2, 200, '2025-03-15'),
              (26, 'pledge', 3, 1, 1, 800, '2025-03-08'), (27, 'trusteeship', 3, 1, 1, 60, '2025-03-09'), (28, 'retrieve', 3, 1, 1, 60, '2025-03-25'),
              (29, 'collect', 3, 1, 1, 40, '2025-03-18'), (30, 'rlspledge', 3, 1, 1, 800, '2025-03-28'), (32, 'endorse', 2, 1, 1, 90, '2025-02-15'),
              (44, 'payoff', 2, 1, 1, 2500, '2025-03-20'), (46, 'payoff', 2, 2, 2, 600, '2025-04-05');
            UPDATE cdm_drafttradebill SET modifytime = bizfinishdate;
            INSERT INTO cdm_drafttradebill_entrys (id, parentid, draftbill, billamt) VALUES (1, 21, 11, 1000), (2, 23, 13, 100), (3, 25, 15, 200),
              (4, 26, 16, 800), (5, 27, 17, 60), (6, 28, 17, 60), (7, 29, 18, 40), (8, 30, 16, 800), (9, 32, 24, 90), (10, 44, 43, 2500), (11, 46, 45, 600);
            INSERT INTO cdm_billpoolbiz (id, businesstype, billpool, company, currency, bizdate, amount) VALUES
              (31, 'join', 1, 2, 1, '2025-03-11', 500), (32, 'out', 1, 2, 1, '2025-04-10', 250), (33, 'join', 1, 2, 1, '2025-01-06', 250),
              (34, 'join', 1, 2, 1, '2025-05-01', 120), (35, 'join', 1, 2, 1, '2025-01-08', 70), (36, 'out', 1, 2, 1, '2025-03-15', 70),
              (37, 'join', 1, 2, 1, DATEADD('DAY', 1, CURRENT_DATE), 10), (61, 'join', 2, 4, 1, '2025-03-02', 100),
              (62, 'join', 3, 4, 1, '2025-03-02', 30), (63, 'out', 3, 4, 1, '2025-04-02', 70);
            INSERT INTO cdm_billpoolbiz_entryentity (id, parentid, e_draftbill) VALUES (1, 31, 12), (2, 32, 21), (3, 33, 21), (4, 34, 22), (5, 35, 23), (6, 36, 23), (7, 37, 25),
              (8, 61, 51), (9, 62, 52), (10, 63, 53), (11, 63, 54);
            """));
        // Set once, after the data load and before any report form is built, so every test queries
        // under the same context.
        RequestContext.set(1L, 2L);
    }

    /**
     * Column order of the receivable layout: received, endorsed, discounted, collected, pledged,
     * released, pool in, pool out, opening (reportamount) and closing (repamountenddate).
     */
    private static final String REC = "companyname,billtype,currencyname,repamountrecbill,repamountendorse,repamountdiscount,repamountcollect,"
            + "repamountpledge,repamountrlspledge,repamountenterpool,repamountoutpool,reportamount,repamountenddate";

    // Receivable layout, March 2025: received = ledger + refunds, trades by type, pool in/out, opening/closing stock, subtotals
    @Test
    public void receivableRows() throws Throwable {
        // Only the data type is set here, so the base filter of query applies: orgs 2 and 3,
        // settlement types 5 and 6, CNY statistics, 2025-03-01 to 2025-03-31.
        DynamicObjectCollection rows = query(BillTradeReportListDataPlugin::new, "filter_datatype", "A");
        // East Co bank acceptance CNY, traced: received 620 is bills 12 and 22, dated in March.
        // Opening 1320 is bills 11, 21 and 23 from before March; bill 24 left with its February
        // endorsement. Closing is 940 = 1320 + 620 - 1000 endorsed, so pool in and out do not move
        // it. The USD 700 is 100 USD at rate 7. East Branch pledged 860 is trade 26's 800 plus
        // trusteeship 60, and released 860 is trade 30's 800 plus retrieve 60.
        assertEquals("""
                East Branch,Bank acceptance,CNY,800,0,0,40,860,860,0,0,100,860
                East Branch,Bank acceptance票据类型小计,null,800,0,0,40,860,860,0,0,100,860
                East Branch资金组织小计,null,null,800,0,0,40,860,860,0,0,100,860
                East Co,Bank acceptance,CNY,620,1000,0,0,0,0,500,70,1320,940
                East Co,Bank acceptance,USD,0,0,700,0,0,0,0,0,700,0
                East Co,Bank acceptance票据类型小计,null,620,1000,700,0,0,0,500,70,2020,940
                East Co,Commercial acceptance,CNY,500,0,0,0,0,0,0,0,200,500
                East Co,Commercial acceptance票据类型小计,null,500,0,0,0,0,0,0,0,200,500
                East Co资金组织小计,null,null,1120,1000,700,0,0,0,500,70,2220,1440
                总计,null,null,1920,1000,700,40,860,860,500,70,2320,2300
                """, table(rows, REC));
        // Row 4 is the USD line, and its original-currency columns stay in USD: 100 discounted,
        // 100 opening and 0 closing. The converted 700 appears only in the statistics columns, and
        // text prints the currency object as its key, 2.
        assertEquals("2,100,100,0", table(rows.subList(4, 5), "orginalcurrency,oriamountdiscount,originalamount,oriamountenddate").trim());
    }

    // Payable layout in thousands, converted into USD at its precision 3: issued, paid off, opening, closing
    @Test
    public void payableRowsInThousandsOfStatCurrency() throws Throwable {
        // USD as the statistics currency and unit 1000 override the base CNY and unit 1, so CNY
        // amounts convert at 0.1437 and divide by 1000.
        DynamicObjectCollection rows = query(BillTradeReportListDataPlugin::new, "filter_datatype", "B",
                "filter_statcurrency", 2L, "filter_currencyunit", "1000");
        // East Co bank CNY, in thousands at three decimals: issued 4000 × 0.1437 = 574.8 → 0.575;
        // paid off 2500 → 359.25 → 0.359; opening 3000 + 2500 = 5500 → 790.35 → 0.79; closing 5500
        // + 4000 - 2500 = 7000 → 1005.9 → 1.006. Subtotal and total rows hold null in the original
        // issued column. The USD payoff trade 46 falls in April, so that bill closes at its full
        // 0.6.
        assertEquals("""
                East Branch,Bank acceptance,CNY,0.9,0.129,0,0,0.129
                East Branch,Bank acceptance票据类型小计,null,null,0.129,0,0,0.129
                East Branch资金组织小计,null,null,null,0.129,0,0,0.129
                East Co,Bank acceptance,CNY,4,0.575,0.359,0.79,1.006
                East Co,Bank acceptance票据类型小计,null,null,0.575,0.359,0.79,1.006
                East Co,Commercial acceptance,USD,0.6,0.6,0,0,0.6
                East Co,Commercial acceptance票据类型小计,null,null,0.6,0,0,0.6
                East Co资金组织小计,null,null,null,1.175,0.359,0.79,1.606
                总计,null,null,null,1.304,0.359,0.79,1.735
                """, table(rows, "companyname,billtype,currencyname,oriamountbilling,repamountbilling,repamountpayoff,reportamount,repamountenddate"));
    }

    /**
     * Pool layout columns: pool, org, bill type, currency, pool in, pool out, opening, closing.
     */
    private static final String POOL = "billpoolname,companyname,billtype,currencyname,repamountenterpool,repamountoutpool,reportamount,repamountenddate";

    // Pool layout: closing = today's in-pool stock + out after end - in after end; opening = closing + out - in; the total row's levels
    @Test
    public void poolRows() throws Throwable {
        // The base orgs 2 and 3 and the March 2025 range apply; of their bills, only 12 and 22
        // point at a pool.
        DynamicObjectCollection rows = query(BillTradeReportListDataPlugin::new, "filter_datatype", "C");
        // Pool One traced: today's stock is bills 12 and 22, 500 + 120 = 620. The April out of 250
        // is added back and the May join of 120 removed, giving closing 750. Entry 37, dated
        // tomorrow, is not counted; with it, closing would be 740. Opening = 750 + 70 out - 500 in
        // = 320.
        assertEquals("""
                Pool One,East Co,Bank acceptance,CNY,500,70,320,750
                Pool One,East Co,Bank acceptance票据类型小计,null,500,70,320,750
                Pool One,East Co资金组织小计,null,null,500,70,320,750
                Pool One票据池小计,null,null,null,500,70,320,750
                null,总计,null,null,500,70,320,750
                """, table(rows, POOL));
        // Row 4 is the grand total row, with a null pool name and the total label in the org
        // column; its two level columns are checked apart from the amounts.
        assertEquals("4,5", table(rows.subList(4, 5), "poolsumlevel,totalsumlevel").trim());
    }

    // Pools of one org, type and currency keep their own movements; a two-bill document after the end counts each bill once
    @Test
    public void poolsKeptApart() throws Throwable {
        // Org 4 replaces the base orgs. Pool Three traced: today's stock is bill 52 (30). Document
        // 63 moves bills 53 and 54 out in April for 70, and that 70 is added back once, so closing
        // is 100 rather than 170; opening = 100 - 30 in = 70. Pool Two has only its March join of
        // 100, so it opens at 0.
        assertEquals("""
                Pool Three,West Co,Bank acceptance,CNY,30,0,70,100
                Pool Three,West Co,Bank acceptance票据类型小计,null,30,0,70,100
                Pool Three,West Co资金组织小计,null,null,30,0,70,100
                Pool Three票据池小计,null,null,null,30,0,70,100
                Pool Two,West Co,Bank acceptance,CNY,100,0,0,100
                Pool Two,West Co,Bank acceptance票据类型小计,null,100,0,0,100
                Pool Two,West Co资金组织小计,null,null,100,0,0,100
                Pool Two票据池小计,null,null,null,100,0,0,100
                null,总计,null,null,130,0,70,200
                """, table(query(BillTradeReportListDataPlugin::new, "filter_org", new Object[]{4L}, "filter_datatype", "C"), POOL));
    }

    // isPool forces the pool layout; by periods the end is clamped to today, so tomorrow's pool entry is left out
    @Test
    public void poolByPeriodsUpToToday() throws Throwable {
        // The plug-in built here skips BillTradeReportListDataPlugin and hands the query
        // parameters straight to the helper.
        DynamicObjectCollection rows = query(() -> new AbstractReportListDataPlugin() {
            @Override
            public DataSet queryDataSet(ReportQueryParam param) {
                return BillTradeQueryHelper.query(param, true);
            }
        }, "filter_datatype", "A", "filter_rangequeryway", "B", "filter_startperiod", 202503L, "filter_endperiod", 209912L);
        // By periods the range runs from 2025-03-01 to today. In = 500 (March) + 120 (May) = 620;
        // out = 70 + 250 (April) = 320. Closing is today's stock, 620, with nothing after the end
        // to undo, and opening = 620 + 320 - 620 = 320.
        assertEquals("Pool One,East Co,Bank acceptance,CNY,620,320,320,620", table(rows.subList(0, 1), POOL).trim());
    }

    // query(Map, orgIds): future periods collapse to today; the map carries orgs, range and the last stock date; other data types give null
    @Test
    public void queryMapByFuturePeriods() throws Throwable {
        // The form only turns the raw period and currency keys into the values its model stores;
        // those values go into the map in the form the helper is given them.
        ReportForm form = new ReportForm("cdm_report_billstrade", null, null);
        Map<String, Object> map = new HashMap<>();
        for (Object[] item : new Object[][]{{"filter_startperiod", 209912L}, {"filter_endperiod", 209912L}, {"filter_statcurrency", 2L}, {"filter_exratetable", 1L}}) {
            form.getModel().setValue((String) item[0], item[1]);
            map.put((String) item[0], form.getModel().getValue((String) item[0]));
        }
        // The map gets no org filter, so orgs reach the helper only through the orgIds argument.
        map.putAll(Map.of("filter_datatype", "B", "filter_rangequeryway", "B", "filter_billtype", "5,6", "filter_currencyunit", "1"));
        List<Long> orgIds = List.of(2L);
        // The helper writes derived keys into the map it is passed, and the asserts below read
        // them back.
        DataSet result = BillTradeQueryHelper.query(map, orgIds);
        // Expected bounds: the start of today, and one millisecond before tomorrow starts, both in
        // the system time zone.
        Date today = Date.from(LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant());
        Date endOfToday = new Date(Date.from(LocalDate.now().plusDays(1).atStartOfDay(ZoneId.systemDefault()).toInstant()).getTime() - 1);
        assertEquals(today, map.get("bizstartdate"));
        assertEquals(endOfToday, map.get("bizenddate"));
        assertEquals(endOfToday, map.get("filter_queryenddate"));
        assertEquals(orgIds, map.get("orgIdList"));
        // radixStr and reportAmtprecision are static fields read after the query: unit "1" gives
        // "/1", and USD's amtprecision of 3 gives 3.
        assertEquals("/1", BillTradeQueryHelper.radixStr);
        assertEquals(3, BillTradeQueryHelper.reportAmtprecision);
        // With the range collapsed to today, org 2 still holds payables 41 and 42, 3000 + 4000 =
        // 7000; bill 43 was paid off in March. Nothing is issued today, so issued is 0. Only the
        // first row is read.
        assertEquals("7000,0", text(result.iterator().next().get("oriamountenddate")) + "," + text(result.iterator().next().get("oriamountbilling")));
        // An unrecognised data type makes the helper return null instead of a data set.
        map.put("filter_datatype", "X");
        assertNull(BillTradeQueryHelper.query(map, orgIds));
    }

    // Two reports run at once, one in units of CNY and one in thousands of USD, each keep their own unit and precision
    @Test
    public void concurrentQueriesKeepTheirOwnUnit() throws Throwable {
        // The second setting matches the payable thousands test; the first keeps the base CNY
        // unit.
        Object[][] settings = {{"filter_datatype", "B"}, {"filter_datatype", "B", "filter_statcurrency", 2L, "filter_currencyunit", "1000"}};
        // Each setting run alone gives the reference output for the concurrent rounds.
        List<String> alone = new ArrayList<>();
        for (Object[] values : settings) {
            alone.add(table(query(BillTradeReportListDataPlugin::new, values), "reportamount"));
        }
        ExecutorService threads = Executors.newFixedThreadPool(2);
        try {
            // Three rounds give the two queries more chances to overlap, and each round must match
            // the sequential results exactly.
            for (int run = 0; run < 3; run++) {
                List<Future<String>> together = new ArrayList<>();
                for (Object[] values : settings) {
                    together.add(threads.submit(() -> {
                        try {
                            return table(query(BillTradeReportListDataPlugin::new, values), "reportamount");
                        } catch (Throwable t) {
                            throw new Exception(t);
                        }
                    }));
                }
                assertEquals(alone, List.of(together.get(0).get(), together.get(1).get()));
            }
        } finally {
            // Shutdown sits in finally so the pool threads end even when an assertion fails.
            threads.shutdown();
        }
    }

    /** Runs the report for orgs 2 and 3, categories 5 and 6, March 2025, CNY, with the given values set over these. */
    private static DynamicObjectCollection query(Supplier<AbstractReportListDataPlugin> plugin, Object... values) throws Throwable {
        // A new SimpleDateFormat per call keeps the two threads of the concurrency test from
        // sharing one, as that class is not thread-safe.
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        ReportForm form = new ReportForm("cdm_report_billstrade", null, plugin);
        Object[] base = {"filter_org", new Object[]{2L, 3L}, "filter_billtype", "5,6", "filter_exratetable", 1L, "filter_statcurrency", 1L,
                "filter_currencyunit", "1", "filter_rangequeryway", "A", "filter_startdate", day.parse("2025-03-01"), "filter_enddate", day.parse("2025-03-31")};
        // Base pairs are set first and the caller's second, so a repeated key such as filter_org
        // or filter_statcurrency ends with the caller's value. Values must come as key/value pairs
        // with a String key.
        for (Object[] items : new Object[][]{base, values}) {
            for (int i = 0; i < items.length; i += 2) {
                form.getModel().setValue((String) items[i], items[i + 1]);
            }
        }
        // A false return fails the test before any rows are read.
        assertTrue(form.query());
        return form.getRows();
    }

    /**
     * Prints one line per row, with columns in the given comma order and each line ended by a
     * newline. Hence the trailing newline in the text blocks and the trim on single-row checks.
     */
    static String table(List<DynamicObject> rows, String columns) {
        StringBuilder out = new StringBuilder();
        for (DynamicObject row : rows) {
            StringJoiner line = new StringJoiner(",");
            for (String column : columns.split(",")) {
                line.add(text(row.get(column)));
            }
            out.append(line).append('\n');
        }
        return out.toString();
    }

    static String text(Object value) {
        // stripTrailingZeros makes 0.790 print as 0.79 and 700.00 as 700, so expected text does
        // not depend on scale. A referenced object prints as its key, and null prints as "null".
        return value instanceof BigDecimal ? ((BigDecimal) value).stripTrailingZeros().toPlainString()
                : value instanceof DynamicObject ? String.valueOf(((DynamicObject) value).getPkValue()) : String.valueOf(value);
    }
}
