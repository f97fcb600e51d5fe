/*
 * Checks the payable bill summary report, which splits each group of pay bills into opening,
 * issued, cashed or refunded, and closing phases for a date window, each with surety and net
 * parts. load seeds fixed bills for companies 2 and 4. For company 3 it adds one pair of bills per
 * date-range code, dated relative to today. dump builds a FilterInfo from a base window plus
 * override pairs, runs the plugin through ReportForm.query and turns the rows into sorted text.
 * Some tests then read the plugin's group, name and amount field lists from the same instance
 * after its query.
 */
package kd.tmc.cdm.report;

import static org.junit.Assert.assertEquals;

import java.io.StringReader;
import java.math.BigDecimal;
import java.sql.Date;
import java.time.LocalDate;
import java.time.temporal.IsoFields;
import java.util.Arrays;
import java.util.stream.Collectors;

import org.junit.BeforeClass;
import org.junit.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.report.FilterInfo;
import kd.bos.report.ReportForm;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.cdm.report.plugin.PayableBillSumReportListDataPlugin;

public class PayableBillSumReportTest {

    /**
     * The date-range codes, in the same order as starts in load. Index i also selects bill type 11
     * + i, so each code is checked only against its own bill pair.
     */
    private static final String[] RANGES = {"thismonth", "thisquarter", "sixmonth", "oneyear", "twoyear"};

    @BeforeClass
    public static void load() {
        LocalDate t = LocalDate.now();
        // The start of each range as the test expects the plugin to compute it: first day of the
        // month, first day of the quarter, then six months, one year and two years back from
        // today.
        LocalDate[] starts = {t.withDayOfMonth(1), t.with(IsoFields.DAY_OF_QUARTER, 1), t.minusMonths(6), t.minusYears(1), t.minusYears(2)};
        StringBuilder ranged = new StringBuilder();
        for (int i = 0; i < starts.length; i++) {
            // For i = 0 this inserts bill type 11, bill 1200 of amount 1 issued on the start, and
            // bill 1201 of amount 2 issued the day before. %1$d reuses 11 + i as the
            // draftbilltype. LocalDate.toString prints the dates in ISO form.
            ranged.append(String.format("INSERT INTO cdm_billtype(id) VALUES(%d);INSERT INTO cdm_payablebill(id,rptype,company,currency,draftbilltype,"
                    + "amount,draftbillstatus,issuedate) VALUES(%d,'paybill',3,1,%1$d,1,'registered','%s'),(%d,'paybill',3,1,%1$d,2,'registered','%s');",
                    11 + i, 1200 + 2 * i, starts[i], 1201 + 2 * i, starts[i].minusDays(1)));
        }
        // Company 2's bills are built for tracing. 1109 is issued after the window and 1110 is a
        // receive bill, so neither appears, and 1104 was paid off before the window. Surety counts
        // by entry amount (30, 20, 40, 300, 500), not by the surety bill's surplus. The 999 entry
        // has debttype cdm_receivablebill and adds nothing to 1103. 1107's entry with suretysource
        // linkgen places it under pay bill type linkgen.
        DB.runScript(new StringReader("INSERT INTO bos_org(id,name) VALUES(2,'Co'),(3,'Br'),(4,'D');"
                + "INSERT INTO bd_currency(id,name) VALUES(1,'CNY'),(2,'USD');"
                + "INSERT INTO bd_exratetable(id) VALUES(1);"
                + "INSERT INTO bd_exrate(id,exratetable,orgcur,cur,excval,effectdate) VALUES(1,1,2,1,5,'2020-01-01');"
                + "INSERT INTO bd_finorginfo(id) VALUES(1);"
                + "INSERT INTO cdm_billtype(id,name,billmedium) VALUES(1,'Bank','1'),(2,'Comm','2');"
                + "INSERT INTO cdm_payablebill(id,rptype,company,currency,draftbilltype,amount,draftbillstatus,issuedate,paybilltype,guarantee,acceptername,accepterfinorg) VALUES"
                + "(1101,'paybill',2,1,1,100,'registered','2024-12-10','credit',NULL,NULL,1),(1102,'paybill',2,1,1,200,'payoffed','2024-12-15','credit',NULL,NULL,NULL),"
                + "(1103,'paybill',2,1,1,400,'registered','2025-01-05','credit',NULL,'ACME',NULL),(1104,'paybill',2,1,1,800,'payoffed','2024-11-01','credit',NULL,NULL,NULL),"
                + "(1105,'paybill',2,1,1,80,'registered','2024-12-01','credit',NULL,NULL,NULL),(1106,'paybill',2,1,2,1000,'registered','2025-01-06','guarantee','2,4',NULL,NULL),"
                + "(1107,'paybill',2,1,1,2000,'registered','2025-01-07','guarantee','4',NULL,NULL),(1108,'paybill',2,2,1,30,'registered','2025-01-08','credit',NULL,NULL,NULL),"
                + "(1109,'paybill',2,1,1,3000,'registered','2025-02-01','credit',NULL,NULL,NULL),(1110,'receivebill',2,1,1,5000,'registered','2025-01-09','credit',NULL,NULL,NULL),"
                + "(1301,'paybill',4,1,1,1,'payoffed','2024-12-01','credit',NULL,NULL,NULL),(1302,'paybill',4,1,1,2,'payoffed','2025-01-02','credit',NULL,NULL,NULL),"
                + "(1303,'paybill',4,1,1,4,'registered','2024-12-02','credit',NULL,NULL,NULL);"
                + "INSERT INTO cdm_drafttradebill(id,tradetype,company,bizdate,bizfinishdate) VALUES(2102,'payoff',2,'2025-01-10','2025-01-10'),"
                + "(2104,'payoff',2,'2024-12-20','2024-12-20'),(2105,'refund',2,'2025-01-20','2025-01-20'),"
                + "(2301,'payoff',4,'2025-02-10','2025-02-10'),(2302,'payoff',4,'2025-01-03','2025-01-03'),(2303,'refund',4,'2024-12-20','2024-12-20');"
                + "INSERT INTO cdm_drafttradebill_entrys(id,parentid,draftbill) VALUES(1,2102,1102),(2,2104,1104),(3,2105,1105),(4,2301,1301),(5,2302,1302),(6,2303,1303);"
                + "INSERT INTO fbd_suretybill(id,surplusamount) VALUES(4001,30),(4002,20),(4005,10),(4006,300),(4007,500),(4008,999);"
                + "INSERT INTO fbd_suretybill_entry(id,parentid,debtbillid,debttype,suretyamount,suretysource) VALUES(1,4001,1101,'cdm_payablebill',30,''),"
                + "(2,4002,1102,'cdm_payablebill',20,''),(3,4005,1105,'cdm_payablebill_ap_manual',40,''),(4,4006,1106,'cdm_payablebill',300,''),"
                + "(5,4007,1107,'cdm_payablebill',500,'linkgen'),(6,4008,1103,'cdm_receivablebill',999,'');" + ranged));
        RequestContext.set(1L, 2L);
    }

    private static DynamicObject load(String entity, long id) {
        // Loads one record by id through its entity's metadata, for filters that take a full
        // object.
        return BusinessDataServiceHelper.loadSingleFromCache(id, EntityMetadataCache.getDataEntityType(entity));
    }

    private static DynamicObjectCollection coll(String entity, long id) {
        // Filters such as filter_org take a collection, so the single record is wrapped in one.
        DynamicObjectCollection c = new DynamicObjectCollection();
        c.add(load(entity, id));
        return c;
    }

    /** The rows of a query (January 2025 by currency for company 2, overridden by the pairs), sorted, as field values. */
    private static String dump(PayableBillSumReportListDataPlugin p, String fields, Object... pairs) throws Throwable {
        FilterInfo f = new FilterInfo();
        Object[] base = {"filter_org", coll("bos_org", 2), "filter_dateranges", "custom", "filter_querydate_start", Date.valueOf("2025-01-01"),
                "filter_querydate_end", Date.valueOf("2025-01-31"), "filter_sumtype", "currency",
                "filter_statcurrency", load("bd_currency", 1), "filter_exratetable", load("bd_exratetable", 1)};
        // Base pairs are added first and the caller's pairs after. Each array is walked two items
        // at a time as key and value, so an odd-length pairs array throws
        // ArrayIndexOutOfBoundsException.
        for (Object[] items : new Object[][]{base, pairs}) {
            for (int i = 0; i < items.length; i += 2) {
                f.addFilterItem((String) items[i], items[i + 1]);
            }
        }
        // The same text form as in the endorse test, but without DynamicObject handling, so every
        // non-decimal value goes through String.valueOf.
        return ReportForm.query(p, f).stream().map(r -> Arrays.stream(fields.split(",")).map(k -> {
            Object v = r.get(k);
            return v instanceof BigDecimal ? ((BigDecimal) v).stripTrailingZeros().toPlainString() : String.valueOf(v);
        }).collect(Collectors.joining(":"))).sorted().collect(Collectors.joining(" "));
    }

    /** J3: opening, issued, cashed/refunded, closing with surety and net parts per pay bill type class, bill type and currency. */
    @Test
    public void summaryByPayBillType() throws Throwable {
        PayableBillSumReportListDataPlugin p = new PayableBillSumReportListDataPlugin();
        // credit:Bank:1 holds 1101, 1102 and 1105 as opening: 380 = 100 + 200 + 80, surety 90 = 30
        // + 20 + 40, net 290. It also holds 1103, issued for 400 with no surety. Closing is 580 =
        // 380 + 400 − 200 for the payoff of 1102. The refund of 1105 shows as returnamount 80, yet
        // 1105 stays in closing, and pureamount3 is 140 = 120 + 80 − 60 surety. USD bill 1108 of
        // 30 is reported as 150.
        assertEquals("4:Comm:1:0:0:0:1000:300:700:0:0:0:0:1000:300:700:1000:1 "
                + "credit:Bank:1:380:90:290:400:0:400:120:80:60:140:580:30:550:580:1 "
                + "credit:Bank:2:0:0:0:30:0:30:0:0:0:0:30:0:30:150:1 "
                + "linkgen:Bank:1:0:0:0:2000:500:1500:0:0:0:0:2000:500:1500:2000:1",
                dump(p, "paybilltype,draftbilltype,currency,amount,suretyamount,pureamount,amount2,suretyamount2,pureamount2,amount3,"
                        + "returnamount,suretyamount3,pureamount3,amount4,suretyamount4,pureamount4,reportamount4,reportcurrency",
                        "filter_sumtype", "paybilltype"));
        // The group fields follow this instance's last query: summing by paybilltype adds that key
        // after currency.
        assertEquals(Arrays.asList("currency", "paybilltype"), p.groupFields());
    }

    /** By currency in tens, then the tree hooks of that query. */
    @Test
    public void byCurrencyInUnitsAndTreeHooks() throws Throwable {
        PayableBillSumReportListDataPlugin p = new PayableBillSumReportListDataPlugin();
        // Unit 10 divides every amount. Bank:1 now merges the credit and linkgen bills, so issued
        // is 240 = (400 + 2000) / 10, issued surety is 50 = 500 / 10 and closing is 258 = (580 +
        // 2000) / 10. USD bill 1108 shows 3 issued and is reported as 15 = 150 / 10.
        assertEquals("Bank:1:38:240:50:12:8:6:14:258:53:205:258 Bank:2:0:3:0:0:0:0:0:3:0:3:15 Comm:1:0:100:30:0:0:0:0:100:30:70:100",
                dump(p, "draftbilltype,currency,amount,amount2,suretyamount2,amount3,returnamount,suretyamount3,pureamount3,"
                        + "amount4,suretyamount4,pureamount4,reportamount4", "filter_currencyunit", "10"));
        assertEquals(Arrays.asList("currency"), p.groupFields());
        assertEquals("draftbilltype", p.sumNameField());
        assertEquals(26, p.subAmountFields().size());
        assertEquals("reportamount,reportsuretyamount,reportpureamount,reportamount2,reportsuretyamount2,reportpureamount2,reportamount3,"
                + "reportreturnamount,reportsuretyamount3,reportpureamount3,reportamount4,reportsuretyamount4,reportpureamount4",
                String.join(",", p.sumAmountFields()));
    }

    /** Acceptor (fin org ids / exact names) and medium filters apply to every phase. */
    @Test
    public void acceptorAndMediumFilters() throws Throwable {
        PayableBillSumReportListDataPlugin p = new PayableBillSumReportListDataPlugin();
        String fields = "draftbilltype,currency,amount,amount2,amount4";
        // Only 1101 has accepterfinorg 1, so only its 100 remains, in opening and in closing.
        assertEquals("Bank:1:100:0:100", dump(p, fields, "filter_acceptortype", "finorg", "filter_acceptororg", coll("bd_finorginfo", 1)));
        // ACME selects 1103 (issued 400); X matches no bill.
        assertEquals("Bank:1:0:400:400", dump(p, fields, "filter_acceptortype", "nonfinorginfo", "filter_acceptortext", "X,ACME"));
        // Medium 2 is bill type Comm and leaves only 1106.
        assertEquals("Comm:1:0:1000:1000", dump(p, fields, "filter_draftmedium", "2"));
        // Medium 1 keeps the Bank bills: issued 2400 = 400 + 2000 and closing 2580 = 580 + 2000,
        // plus the USD 30 in its own row.
        assertEquals("Bank:1:380:2400:2580 Bank:2:0:30:30", dump(p, fields, "filter_draftmedium", "1"));
    }

    /** Payoff after the end stays open; payoff of a bill issued in range nets to zero; a refund before the start is ignored. */
    @Test
    public void phaseBoundaries() throws Throwable {
        // Company 4: 1301 (1) is paid off after the window, so it counts in opening and closing.
        // 1302 (2) is issued and paid off inside the window, giving issued 2, cashed 2 and nothing
        // in closing. 1303 (4) was refunded before the start and still counts in both, so opening
        // is 5 = 1 + 4 and closing is 5.
        assertEquals("5:2:2:0:5", dump(new PayableBillSumReportListDataPlugin(), "amount,amount2,amount3,returnamount,amount4",
                "filter_org", coll("bos_org", 4)));
    }

    /** Each date range code: a bill on its computed start is issued, one a day earlier is opening. */
    @Test
    public void dateRanges() throws Throwable {
        // The assertion message names the range code. 2:1 is opening 2 from the bill a day before
        // the start, and issued 1 from the bill on the start.
        for (int i = 0; i < RANGES.length; i++) {
            assertEquals(RANGES[i], "2:1", dump(new PayableBillSumReportListDataPlugin(), "amount,amount2", "filter_org", coll("bos_org", 3),
                    "filter_dateranges", RANGES[i], "filter_draftbilltype", coll("cdm_billtype", 11 + i)));
        }
    }
}
