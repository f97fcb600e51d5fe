/*
 * Tests of the draft bill stock queries (DraftDynamicQueryReportHelper): the bills held at the end
 * date 2026-06-30, receivable (latest trades, pledges, chains of equal sub-bills) and payable.
 */
package kd.tmc.cdm.report;

import static org.junit.Assert.assertEquals;

import java.io.StringReader;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.BeforeClass;
import org.junit.Test;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cdm.report.helper.DraftDynamicQueryReportHelper;

/**
 * Each assertion compares ids sorted or as a set, so the helpers' row order is not tested.
 */
public class DraftStockQueryTest {

    /**
     * End date for every query here; the JSON helper passes the same day as text.
     */
    private static final Date END = Date.valueOf("2026-06-30");

    // Bills of org 1, type 1, amount 100, bizdate 2026-01-10 unless updated; trade n has entry n.
    // 102/103: two trades, the later modifytime decides; 104/105: endorse on / after the end date;
    // 107/108: collected after / before; 111: type of settlement type 1; 113: bizdate later; 114: org 2;
    // 120/123/124: differing amounts, 120 with sub-bills 121, 125 pointing back; 127 refers to the pledge
    // of split 128; 131 refers to a later trade of root 130; 134, 135, 138, 139 climb to 121, 130, 106, 127.
    private static final String SQL = "INSERT INTO bos_org (id, name) VALUES (1, 'A'), (2, 'B');"
            + "INSERT INTO bos_org_structure (id, view, org) VALUES (1, 9, 2);"
            + "INSERT INTO bd_currency (id, name) VALUES (1, 'CNY');"
            + "INSERT INTO cdm_billtype (id, name, settlementtype) VALUES (1, 'T5', '5'), (2, 'T6', '6'), (3, 'T1', '1');"
            + "INSERT INTO cdm_receivablebill (id, draftbillstatus) VALUES (101, 'registered'), (102, 'endorsed'),"
            + " (103, 'registered'), (104, 'endorsed'), (105, 'endorsed'), (106, 'pledged'), (111, 'registered'),"
            + " (112, 'registered'), (113, 'registered'), (114, 'registered'), (128, 'splited'), (130, 'registered'),"
            + " (301, 'registered'), (302, 'payoffed'), (303, 'payoffed');"
            + "INSERT INTO cdm_receivablebill (id, draftbillstatus, bizfinishdate) VALUES (107, 'collected', '2026-07-05'),"
            + " (108, 'collected', '2026-06-20');"
            + "INSERT INTO cdm_receivablebill (id, draftbillstatus, originalsubbillamount) VALUES (120, 'registered', 40),"
            + " (123, 'endorsed', 50), (124, 'pledged', 50);"
            + "INSERT INTO cdm_receivablebill (id, draftbillstatus, isequalbill, supperbillid, equaltradebillid) VALUES"
            + " (121, 'endorsed', TRUE, 120, 220), (125, 'registered', TRUE, 120, 220), (127, 'pledged', TRUE, 128, 228),"
            + " (131, 'registered', TRUE, 130, 231), (134, 'registered', TRUE, 121, 0), (135, 'registered', TRUE, 131, 0),"
            + " (138, 'registered', TRUE, 106, 0), (139, 'registered', TRUE, 127, 0);"
            + "UPDATE cdm_receivablebill SET rptype = CASE WHEN id > 300 THEN 'paybill' ELSE 'receivebill' END, company = 1,"
            + " draftbilltype = 1, currency = 1, amount = 100, bizdate = '2026-01-10',"
            + " originalsubbillamount = COALESCE(originalsubbillamount, 100);"
            + "UPDATE cdm_receivablebill SET draftbilltype = 3 WHERE id = 111;"
            + "UPDATE cdm_receivablebill SET draftbilltype = 2, bizdate = '2026-03-01' WHERE id = 112;"
            + "UPDATE cdm_receivablebill SET company = 2, draftbilltype = 2 WHERE id = 114;"
            + "UPDATE cdm_receivablebill SET bizdate = '2026-07-01' WHERE id = 113;"
            + "UPDATE cdm_receivablebill SET bizdate = '2026-02-28 23:00' WHERE id = 101;"
            + "UPDATE cdm_receivablebill SET bizdate = '2026-03-31 18:00' WHERE id = 105;"
            + "INSERT INTO cdm_drafttradebill (id, tradetype, bizfinishdate) VALUES (202, 'endorse', '2026-02-01'),"
            + " (203, 'pledge', '2026-03-01'), (204, 'endorse', '2026-02-01'), (205, 'retrieve', '2026-03-01'),"
            + " (206, 'endorse', '2026-06-30 15:00'), (207, 'endorse', '2026-07-01'), (208, 'pledge', '2026-02-01'),"
            + " (220, 'endorse', '2026-02-01'), (223, 'endorse', '2026-02-01'), (224, 'pledge', '2026-02-01'),"
            + " (225, 'rlspledge', '2026-03-01'), (228, 'pledge', '2026-02-01'), (231, 'endorse', '2026-07-10'),"
            + " (402, 'payoff', '2026-07-05'), (403, 'payoff', '2026-06-10'), (404, 'payoff', '2026-07-06');"
            + "UPDATE cdm_drafttradebill SET company = 1, drafttype = 1,"
            + " modifytime = CASE id WHEN 202 THEN '2026-03-01' WHEN 203 THEN '2026-02-01' ELSE bizfinishdate END;"
            + "INSERT INTO cdm_drafttradebill_entrys (id, parentid, draftbill) VALUES (202, 202, 102), (203, 203, 102),"
            + " (204, 204, 103), (205, 205, 103), (206, 206, 104), (207, 207, 105), (208, 208, 106), (220, 220, 120),"
            + " (223, 223, 123), (224, 224, 124), (225, 225, 125), (228, 228, 128), (231, 231, 130), (402, 402, 302),"
            + " (403, 403, 303), (404, 404, 302);";

    @BeforeClass
    public static void load() {
        // The script inserts bills with few columns and fills the shared ones by UPDATE, so order
        // matters. The rptype update makes ids above 300 payables, and the per-bill updates after
        // it override type, org and business date. Trade 202 gets modifytime 2026-03-01 and 203
        // gets 2026-02-01, the reverse of their finish order, so bill 102's latest trade is the
        // endorsement.
        DB.runScript(new StringReader(SQL));
        RequestContext.set(1L, 1L);
    }

    // Receivable stock of the inventory JSON query, pledges not counted.
    @Test
    public void stockIdsFromJson() {
        // Traced: 102's latest trade is an endorsement. Bill 104 was endorsed at 15:00 on the end
        // date, 108 was collected before it, 113 is dated after it and 114 is in org 2. Bills 121,
        // 123 and 134 end endorsed. Bill 103 is held again after its retrieve, while 105 and 107
        // leave only after the end. Bill 111 is missing because its settlement type is 1.
        assertEquals(set(101, 103, 105, 107, 112, 120, 125, 130, 131, 135),
                DraftDynamicQueryReportHelper.queryDraftBillIds(json(",\"statPledge\":false")));
    }

    // Pledged bills count with statPledge true or absent; the Map query forces it true and has no bill type fallback.
    @Test
    public void pledgesCounted() {
        // Against the set without pledges, this adds 106, 124 and 127, and bills 138 and 139,
        // which climb to them.
        Set<Long> withPledges = set(101, 103, 105, 106, 107, 112, 120, 124, 125, 127, 130, 131, 135, 138, 139);
        assertEquals(withPledges, DraftDynamicQueryReportHelper.queryDraftBillIds(json(",\"statPledge\":true")));
        assertEquals(withPledges, DraftDynamicQueryReportHelper.queryDraftBillIds(json("")));
        // The Map query is given statpledge false yet returns the pledged bills, and also 111,
        // because it applies no settlement type default.
        assertEquals(list(101, 103, 105, 106, 107, 111, 112, 120, 124, 125, 127, 130, 131, 135, 138, 139),
                ids(DraftDynamicQueryReportHelper.queryDataSet(map("A"))));
    }

    // Payable stock: registered bills, and payoffed ones whose payoff finished after the end date.
    @Test
    public void payableStock() {
        // Bill 302's payoffs finish on 2026-07-05 and 07-06, after the end, so it stays; 303's
        // payoff on 2026-06-10 removes it.
        assertEquals(list(301, 302), ids(DraftDynamicQueryReportHelper.queryDataSet(map("B"))));
    }

    // Report filter: settlement types, org view, and selected orgs before the view.
    @Test
    public void reportQueryOrgs() {
        ReportQueryParam param = new ReportQueryParam();
        FilterInfo filter = param.getFilter();
        filter.addFilterItem("filter_rptype", "receivebill");
        filter.addFilterItem("filter_queryenddate", END);
        filter.addFilterItem("filter_statpledge", true);
        // After the trailing comma only settlement type 6 remains, which is type T6 (bills 112 and
        // 114). View 9 holds org 2 through bos_org_structure, so 114 alone is found.
        filter.addFilterItem("filter_billtype", "6,");
        filter.addFilterItem("filter_orgview", 9L);
        assertEquals(list(114), ids(DraftDynamicQueryReportHelper.queryDataSet(param)));
        // A selected org 1 then takes precedence over the view, giving 112.
        filter.addFilterItem("filter_org", QueryServiceHelper.query("bos_org", "id", new QFilter("id", "=", 1L).toArray()));
        assertEquals(list(112), ids(DraftDynamicQueryReportHelper.queryDataSet(param)));
    }

    // Business-date window: from the start of its first day to the end of its last.
    @Test
    public void bizDateWindow() {
        // Bill 101 at 2026-02-28 23:00 falls before the window and 105 at 2026-03-31 18:00 inside
        // it, so the end bound reaches the last moment of its day. The other receivables dated
        // 2026-01-10 or 2026-07-01 stay outside.
        assertEquals(set(105, 112), DraftDynamicQueryReportHelper.queryDraftBillIds(
                json(",\"statPledge\":false,\"bizStartDate\":\"2026-03-01\",\"bizEndDate\":\"2026-03-31\"")));
    }

    private static String json(String more) {
        // Builds the JSON with end date, receivable type and org 1; more must start with a comma
        // when it is not empty.
        return "{\"queryEndDate\":\"2026-06-30\",\"rpType\":\"receivebill\",\"orgId\":1" + more + "}";
    }

    /**
     * Builds the map for the Map query with end date, pledges off and org 1. As the tests use it,
     * A gives receivables and B payables.
     */
    private static Map<String, Object> map(String dataType) {
        Map<String, Object> map = new HashMap<>();
        map.put("filter_datatype", dataType);
        map.put("filter_queryenddate", END);
        map.put("filter_statpledge", false);
        map.put("orgIdList", Collections.singletonList(1L));
        return map;
    }

    /**
     * Sorting lets lists compare regardless of the order in which the data set yields rows.
     */
    private static List<Long> ids(DataSet ds) {
        List<Long> ids = new ArrayList<>();
        for (Row row : ds) {
            ids.add(row.getLong("id"));
        }
        Collections.sort(ids);
        return ids;
    }

    /**
     * toList returns an unmodifiable list; set copies it into a HashSet for order-free comparison.
     */
    private static List<Long> list(long... ids) {
        return Arrays.stream(ids).boxed().toList();
    }

    private static Set<Long> set(long... ids) {
        return new HashSet<>(list(ids));
    }
}
