/*
 * Tests of the bill trade report form (BillTradeReportViewPlugin): defaults on open, F7 filters,
 * field changes, query checks, column groups and the drill-downs from amount cells.
 */
package kd.tmc.cdm.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ObjectInputStream;
import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.TreeMap;
import java.util.TreeSet;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.form.FormShowParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportForm;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cdm.report.plugin.BillTradeReportListDataPlugin;
import kd.tmc.cdm.report.plugin.BillTradeReportViewPlugin;

/**
 * Every test reads the rows that load() inserts once for the class. Most tests query org 3 in
 * March 2025, where row 0 is org 3, bill type base 1 and currency 1, which is the row the detail
 * filters below name. Bill 104 (type 2) and bill 108 (currency 2) fall in other rows, and bill 107
 * (org 2) falls outside the default org selection.
 */
public class BillTradeFormTest {

    /**
     * Parses filter dates and formats drill-down dates at day precision, so results compare as
     * yyyy-MM-dd text.
     */
    private static final SimpleDateFormat DAY = new SimpleDateFormat("yyyy-MM-dd");

    @BeforeClass
    public static void load() {
        // Orgs 2 to 5 are fund orgs and org 1 is not. Org 3's cash init is finished, org 2's is
        // not, org 5's has no currency, and org 4 has none. Trades carry bizfinishdate and pool
        // entries carry bizdate, and the drill tests compare these against the March window. Pool
        // exit 303 falls in April, outside that window.
        DB.runScript(new StringReader("""
            INSERT INTO bos_org (id, name, fisbankroll) VALUES (1, 'Group HQ', FALSE), (2, 'East Co', TRUE), (3, 'East Branch', TRUE), (4, 'West Co', TRUE), (5, 'South Co', TRUE);
            INSERT INTO bd_currency (id, name) VALUES (1, 'CNY'), (2, 'USD');
            INSERT INTO bd_exratetable (id, name) VALUES (1, 'Base'), (2, 'Alt');
            INSERT INTO bd_periodtype (id, name) VALUES (1, 'Month'), (2, 'Quarter'), (3, 'Year');
            INSERT INTO bd_period (id, name, periodtype, begindate, enddate) VALUES (202503, '2025-03', 1, '2025-03-01', '2025-03-31'),
              (209912, '2099-12', 1, '2099-12-01', '2099-12-31'), (20251, '2025Q1', 2, '2025-01-01', '2025-03-31'), (2025, '2025', 3, '2025-01-01', '2025-12-31');
            INSERT INTO cas_cashmgtinit (id, org, isfinishinit, currency, exratetable, periodtype, currentperiod) VALUES
              (1, 3, TRUE, 1, 1, 1, 202503), (2, 2, FALSE, 2, 2, 2, 20251), (3, 5, TRUE, NULL, 1, 3, 2025), (4, 1, TRUE, 1, 1, 1, 202503);
            INSERT INTO bd_accountingsys_base (id, baseacctorg, basecurrrency, exratetable) VALUES (1, 5, 2, 2);
            INSERT INTO cdm_billtype (id, name, settlementtype) VALUES (1, 'Bank acceptance', '5'), (2, 'Commercial acceptance', '6'), (3, 'Other', '7');
            INSERT INTO cdm_billpool (id, name) VALUES (1, 'Pool One');
            INSERT INTO cdm_receivablebill (id, rptype, company, currency, draftbilltype, amount, draftbillstatus, bizdate) VALUES
              (101, 'receivebill', 3, 1, 1, 1000, 'endorsed', '2025-02-10'), (102, 'receivebill', 3, 1, 1, 500, 'registered', '2025-03-10'),
              (103, 'receivebill', 3, 1, 1, 200, 'registered', '2025-02-01'), (104, 'receivebill', 3, 1, 2, 300, 'registered', '2025-03-12'),
              (105, 'receivebill', 3, 1, 1, 80, 'pledged', '2025-02-15'), (106, 'receivebill', 3, 1, 1, 60, 'registered', '2025-02-20'),
              (107, 'receivebill', 2, 1, 1, 700, 'registered', '2025-03-10'), (108, 'receivebill', 3, 2, 1, 400, 'registered', '2025-03-11'),
              (111, 'paybill', 3, 1, 1, 4000, 'registered', '2025-03-05'), (112, 'paybill', 3, 1, 1, 2500, 'payoffed', '2025-01-10');
            INSERT INTO cdm_drafttradebill (id, tradetype, rptype, company, currency, drafttype, amount, bizfinishdate) VALUES
              (201, 'endorse', 'receivebill', 3, 1, 1, 1000, '2025-03-05'), (203, 'refund', 'receivebill', 3, 1, 1, 200, '2025-03-15'),
              (205, 'pledge', 'receivebill', 3, 1, 1, 80, '2025-03-08'), (206, 'trusteeship', 'receivebill', 3, 1, 1, 60, '2025-03-09'),
              (207, 'endorse', 'receivebill', 3, 1, 2, 300, '2025-03-20'), (212, 'payoff', 'paybill', 3, 1, 1, 2500, '2025-03-20');
            INSERT INTO cdm_drafttradebill_entrys (id, parentid, draftbill, billamt) VALUES
              (1, 201, 101, 1000), (2, 203, 103, 200), (3, 205, 105, 80), (4, 206, 106, 60), (5, 207, 104, 300), (6, 212, 112, 2500);
            INSERT INTO cdm_billpoolbiz (id, businesstype, billpool, company, currency, bizdate) VALUES
              (301, 'join', 1, 3, 1, '2025-03-11'), (302, 'join', 1, 3, 1, '2025-03-12'), (303, 'out', 1, 3, 1, '2025-04-02');
            INSERT INTO cdm_billpoolbiz_entryentity (id, parentid, e_draftbill, e_billamt) VALUES (1, 301, 102, 500), (2, 302, 104, 300), (3, 303, 102, 500);
            """));
    }

    @Before
    public void signIn() {
        // defaults() changes the current org, so each test starts again from org 3.
        RequestContext.set(1L, 3L);
    }

    // Opening with a current fund org that finished cash init: that org, its rate table, current period and base currency
    @Test
    public void opensWithCurrentFundOrgDefaults() {
        // Org 3's finished init supplies rate table 1, current period 202503 (used as both start
        // and end) and currency 1.
        assertEquals("[3] 1 202503 202503 1 []", defaults(3L));
    }

    // A current org without finished init gives the first finished authorised org; no base currency falls back to the accounting system
    @Test
    public void defaultFallbacks() {
        // Org 2's init is unfinished, so the defaults come from org 3. Org 1 is skipped because it
        // is not a fund org.
        assertEquals("[3] 1 202503 202503 1 []", defaults(2L));
        // Org 5's init has no currency, so rate table 2 and currency 2 come from its accounting
        // system row. Its year period type gives period 2025 for both start and end.
        assertEquals("[5] 2 2025 2025 2 []", defaults(5L));
    }

    // F7s: orgs authorised with any cash init; base types by the category and periods by the orgs' period types, both as set before open
    @Test
    public void f7ListsFiltered() {
        // The category and orgs are set before open, so the F7 lists are built from them.
        ReportForm form = open("filter_billtype", "5,6", "filter_org", new Object[]{2L, 3L});
        // Org 4 has no cash init and org 1 is not a fund org, so neither is offered.
        assertEquals("[2, 3, 5]", ids(form.openF7("filter_org")));
        assertEquals("[1, 2]", ids(form.openF7("filter_billtypebase")));
        // Org 2 uses quarters (20251) and org 3 uses months (202503, 209912), so the year period
        // 2025 is left out.
        assertEquals("[20251, 202503, 209912]", ids(form.openF7("filter_startperiod")));
        assertEquals("[20251, 202503, 209912]", ids(form.openF7("filter_endperiod")));
        // With nothing set before open, every base type and every period is offered, even though
        // filter_org still takes its default.
        ReportForm plain = open();
        assertEquals("[1, 2, 3]", ids(plain.openF7("filter_billtypebase")));
        assertEquals("[2025, 20251, 202503, 209912]", ids(plain.openF7("filter_startperiod")));
    }

    // Category change clears base types; org change clears periods; query way org makes filter_org must-input; base type without category warns
    @Test
    public void fieldChanges() {
        ReportForm form = open();
        set(form, "filter_billtype", "5", "filter_billtypebase", new Object[]{1L});
        // A base type that belongs to the chosen category survives the category being set.
        assertEquals(1, ((List<?>) form.getModel().getValue("filter_billtypebase")).size());
        set(form, "filter_billtype", "6", "filter_org", new Object[]{2L});
        // Both values are changed in one call. The base type and both periods are cleared.
        assertNull(form.getModel().getValue("filter_billtypebase"));
        assertNull(form.getModel().getValue("filter_startperiod"));
        assertNull(form.getModel().getValue("filter_endperiod"));
        set(form, "filter_queryway", "org");
        assertEquals("[filter_org]", form.getView().getMustInputs().toString());
        set(form, "filter_queryway", "orgview");
        assertEquals("[[], []]", List.of(form.getView().getMustInputs(), form.getView().getTips()).toString());
        // This form is never opened and has no list-data plug-in. A base type set without a
        // category produces exactly one tip.
        ReportForm fresh = new ReportForm("cdm_report_billstrade", new BillTradeReportViewPlugin(), null);
        set(fresh, "filter_billtypebase", new Object[]{1L});
        assertEquals("[请先选择业务类别！]", fresh.getView().getTips().toString());
    }

    // beforeQuery appends the statistics currency and the unit to the query's filter
    @Test
    public void beforeQueryPassesCurrencyAndUnit() throws Throwable {
        // The list plug-in instance is kept so the query parameter it received can be read
        // afterwards.
        BillTradeReportListDataPlugin list = new BillTradeReportListDataPlugin();
        ReportForm form = new ReportForm("cdm_report_billstrade", new BillTradeReportViewPlugin(), () -> list);
        query(form.open(), "A", "filter_currencyunit", "1000");
        List<FilterItemInfo> items = list.getQueryParam().getFilter().getFilterItems();
        // The currency and unit are the last two filter items, appended after the form's own
        // items.
        FilterItemInfo currency = items.get(items.size() - 2);
        FilterItemInfo unit = items.get(items.size() - 1);
        assertEquals("filter_statcurrency filter_currencyunit 1000", currency.getPropName() + " " + unit.getPropName() + " " + unit.getValue());
        // assertSame shows the model's own statistics currency object is passed on, not an equal
        // copy.
        assertSame(form.getModel().getValue("filter_statcurrency"), currency.getValue());
    }

    // verifyQuery stops at the first gap in this order, one tip each; range A checks dates, range B periods
    @Test
    public void verifyQueryOrder() throws Throwable {
        // The form is not opened, so it has no defaults, and each step fills exactly the gap the
        // previous tip named.
        ReportForm form = new ReportForm("cdm_report_billstrade", new BillTradeReportViewPlugin(), BillTradeReportListDataPlugin::new);
        // Step 1 and step 3 share a tip: once the query way and org are filled, the category check
        // comes back. The date steps give start 2025-03-31 after end 2025-03-01. Switching to
        // range B then drops the date check in favour of the period checks. Period 209912 starts
        // on 2099-12-01, after 202503 ends.
        Object[][] steps = {{"filter_currencyunit", "1", "业务类别不能为空。"}, {"filter_queryway", "org", "资金组织不能为空。"},
                {"filter_org", new Object[]{3L}, "业务类别不能为空。"}, {"filter_billtype", "5,6", "数据分类不能为空！"},
                {"filter_datatype", "A", "汇率表条件不能为空！"}, {"filter_exratetable", 1L, "统计币种不能为空！"},
                {"filter_statcurrency", 1L, "查询方式不能为空。"}, {"filter_rangequeryway", "A", "开始日期不能为空。"},
                {"filter_startdate", DAY.parse("2025-03-31"), "结束日期不能为空！"}, {"filter_enddate", DAY.parse("2025-03-01"), "开始日期不能晚于结束日期！"},
                {"filter_rangequeryway", "B", "开始期间不能为空！"}, {"filter_startperiod", 209912L, "结束期间不能为空！"},
                {"filter_endperiod", 202503L, "开始期间的开始日期不能晚于结束期间的结束日期！"}};
        // The tips list is read once and keeps growing, so its size counts the tips added so far.
        List<String> tips = form.getView().getTips();
        for (int i = 0; i < steps.length; i++) {
            set(form, steps[i][0], steps[i][1]);
            assertFalse(form.query());
            assertEquals(i + 1, tips.size());
            assertEquals(steps[i][2], tips.get(i));
        }
        set(form, "filter_startperiod", 202503L);
        // With a valid start period the query passes and adds no tip.
        assertTrue(form.query());
        assertEquals(steps.length, tips.size());
    }

    // Data category A shows the receipt column groups, any other the payment groups
    @Test
    public void columnGroupsByDataCategory() throws Throwable {
        // The groups and their order match BillTradeConstant.fieldArr_rec_key for A and
        // fieldArr_pay_key for B, and the same form switches layout when queried again.
        ReportForm form = query(open(), "A");
        assertEquals("[originalgroup, recbillgroup, endorsegroup, discountgroup, collectgroup, pledgegroup, rlspledgegroup, enterpoolgroup, "
                + "outpoolgroup, enddategroup]", shownGroups(form));
        query(form, "B");
        assertEquals("[originalgroup, billinggroup, payoffgroup, enddategroup]", shownGroups(form));
    }

    // An endorsed-amount cell lists the row's endorsed bills with their amounts, the filterMap holding org, rptype and dates
    @Test
    public void drillEndorsedToBillList() throws Throwable {
        ReportForm form = query(open(), "A");
        // Trade 201 endorsed bill 101 for 1000 on 2025-03-05. Trade 207 endorsed bill 104 but is
        // not included, because bill 104 is type 2 and so belongs to another row.
        assertEquals("[101] {101=1000}", drill(form, "oriamountendorse"));
        ListShowParameter shown = (ListShowParameter) last(form);
        // The drill opens a plain list of cdm_billdetail, not a report.
        assertEquals("bos_list cdm_billdetail", shown.getFormId() + " " + shown.getBillFormId());
        Map<?, ?> filterMap = (Map<?, ?>) shown.getCustomParams().get("filterMap");
        // The bizdate range is the query's start and end dates.
        assertEquals("[3] receivebill [2025-03-01, 2025-03-31]", filterMap.get("company") + " " + filterMap.get("rptype") + " "
                + Arrays.toString((Object[]) filterMap.get("bizdate")));
    }

    // Opening and closing cells open the detail report with the row's filter, ending the day before the start or at the end
    @Test
    public void drillOpeningAndClosingToDetailReport() throws Throwable {
        ReportForm form = query(open(), "A");
        String filter = "filter_org=[3] filter_rptype=receivebill filter_billtype=5,6 filter_billtypebase=[1] filter_currency=[1] "
                + "filter_queryenddate=%s filter_exratetable=1 filter_reportcurrency=1";
        // The opening cell ends the day before the 2025-03-01 start, and the closing cell ends on
        // the end date. filter_reportcurrency carries the statistics currency.
        assertEquals(String.format(filter, "2025-02-28"), detail(form, "originalamount"));
        assertEquals(String.format(filter, "2025-03-31"), detail(form, "oriamountenddate"));
    }

    // Per column bills and amounts; periods end today for the list but not the detail report; no drill without must-inputs
    @Test
    public void drillFiltersPerColumn() throws Throwable {
        ReportForm rec = query(open(), "A");
        // Bill 102 is dated in March. Bill 103, dated February, comes in through its March refund
        // trade 203, and only that trade supplies a per-bill amount.
        assertEquals("[102, 103] {103=200}", drill(rec, "oriamountrecbill"));
        // Trusteeship trade 206 counts under the pledge column alongside pledge trade 205.
        assertEquals("[105, 106] {105=80, 106=60}", drill(rec, "oriamountpledge"));
        assertEquals("[] {}", drill(rec, "oriamountdiscount"));
        // The amount map holds both March pool joins, including bill 104 (type 2), which the list
        // filter leaves out.
        assertEquals("[102] {102=500, 104=300}", drill(rec, "oriamountenterpool"));
        assertEquals("[] {}", drill(rec, "oriamountoutpool"));
        ReportForm pay = query(open(), "B");
        // Issued payable bills pass no amount map, so the result reads null.
        assertEquals("[111] null", drill(pay, "oriamountbilling"));
        assertEquals("[112] {112=2500}", drill(pay, "oriamountpayoff"));
        assertTrue(detail(pay, "originalamount").contains("filter_rptype=paybill"));
        // With range B, the end period 209912 widens the window enough to reach the April pool
        // exit 303.
        ReportForm periods = query(open(), "A", "filter_rangequeryway", "B", "filter_endperiod", 209912L);
        assertEquals("[102] {102=500}", drill(periods, "oriamountoutpool"));
        Object[] bizdate = (Object[]) ((Map<?, ?>) last(periods).getCustomParams().get("filterMap")).get("bizdate");
        // The list drill caps bizdate at today rather than the end period's 2099-12-31, so this
        // expectation is computed at run time.
        assertEquals("[2025-03-01, " + DAY.format(new Date()) + "]", Arrays.toString(bizdate));
        assertTrue(detail(periods, "oriamountenddate").contains("filter_queryenddate=2099-12-31"));
        int shown = periods.getView().getShownForms().size();
        set(periods, "filter_exratetable", null);
        periods.click(0, "oriamountoutpool");
        assertEquals(shown, periods.getView().getShownForms().size());
    }

    /**
     * Returns the default org ids, the keys of the rate table, the start period, the end period
     * and the statistics currency, followed by the must-inputs.
     */
    private static String defaults(long currentOrg) {
        RequestContext.set(1L, currentOrg);
        ReportForm form = open();
        StringJoiner out = new StringJoiner(" ");
        // filter_org is a multi-value field whose entries hold the org under fbasedataid.
        out.add(ids(((List<DynamicObject>) form.getModel().getValue("filter_org")).stream().map(e -> e.getDynamicObject("fbasedataid")).toList()));
        for (String field : new String[]{"filter_exratetable", "filter_startperiod", "filter_endperiod", "filter_statcurrency"}) {
            out.add(String.valueOf(((DynamicObject) form.getModel().getValue(field)).getPkValue()));
        }
        return out.add(form.getView().getMustInputs().toString()).toString();
    }

    /** A form with the values set before it opens. */
    private static ReportForm open(Object... values) {
        // The values are set before open() so that the open-time defaults and F7 setup see them.
        ReportForm form = new ReportForm("cdm_report_billstrade", new BillTradeReportViewPlugin(), BillTradeReportListDataPlugin::new);
        set(form, values);
        return form.open();
    }

    /** Queries categories 5 and 6 of the data type in March 2025, with the given values set over these. */
    private static ReportForm query(ReportForm form, String dataType, Object... values) throws Throwable {
        set(form, "filter_billtype", "5,6", "filter_datatype", dataType, "filter_rangequeryway", "A", "filter_currencyunit", "1",
                "filter_startdate", DAY.parse("2025-03-01"), "filter_enddate", DAY.parse("2025-03-31"));
        set(form, values);
        // Values in `values` are set after the March base values, so they override them.
        assertTrue(form.query());
        return form;
    }

    /**
     * Values alternate between field key and value, and a later pair for the same field wins.
     */
    private static void set(ReportForm form, Object... values) {
        for (int i = 0; i < values.length; i += 2) {
            form.getModel().setValue((String) values[i], values[i + 1]);
        }
    }

    private static String ids(List<DynamicObject> records) {
        return records.stream().map(DynamicObject::getPkValue).toList().toString();
    }

    /**
     * Returns the form shown most recently, i.e. the one from the last click.
     */
    private static FormShowParameter last(ReportForm form) {
        List<FormShowParameter> shown = form.getView().getShownForms();
        return shown.get(shown.size() - 1);
    }

    /**
     * A group counts as shown when at least one of its child columns is not hidden. The set keeps
     * the columns' order and drops repeats.
     */
    private static String shownGroups(ReportForm form) {
        Set<String> keys = new LinkedHashSet<>();
        for (AbstractReportColumn column : form.getColumns()) {
            if (column instanceof ReportColumnGroup) {
                for (AbstractReportColumn child : ((ReportColumnGroup) column).getChildren()) {
                    if (!((ReportColumn) child).isHide()) {
                        keys.add(column.getFieldKey());
                    }
                }
            }
        }
        return keys.toString();
    }

    /** Clicks the cell of row 0: the bills the shown list selects, and its per-bill amounts. */
    private static String drill(ReportForm form, String field) {
        form.click(0, field);
        ListShowParameter shown = (ListShowParameter) last(form);
        Set<Long> ids = new TreeSet<>();
        // Runs the list's own filters against cdm_billdetail, sorting ids through the TreeSet so
        // the result is independent of query order.
        for (DynamicObject bill : QueryServiceHelper.query("cdm_billdetail", "id", shown.getListFilterParameter().getQFilters().toArray(new QFilter[0]))) {
            ids.add(bill.getLong("id"));
        }
        // A missing draftBillDetailMap prints as null, which distinguishes it from an empty map.
        Map<?, ?> amounts = (Map<?, ?>) shown.getCustomParams().get("draftBillDetailMap");
        Map<Object, String> text = amounts == null ? null : new TreeMap<>();
        if (amounts != null) {
            // Amounts are keyed and sorted by bill id and turned into text with
            // BillTradeReportTest.text.
            amounts.forEach((id, amount) -> text.put(id, BillTradeReportTest.text(amount)));
        }
        return ids + " " + text;
    }

    /** Clicks the cell of row 0 and decodes the detail report's filter. */
    private static String detail(ReportForm form, String field) throws Exception {
        form.click(0, field);
        FormShowParameter shown = last(form);
        Map<String, Object> params = shown.getCustomParams();
        // The detail report receives its flag and the clicked field key alongside the filter.
        assertEquals("cdm_report_bill_dy_detail true " + field, shown.getFormId() + " " + params.get("queryDetail") + " " + params.get("queryField"));
        // The filter travels as Base64 text of a Java-serialised FilterInfo.
        FilterInfo filter = (FilterInfo) new ObjectInputStream(new ByteArrayInputStream(Base64.getDecoder().decode((String) params.get("filter")))).readObject();
        StringJoiner out = new StringJoiner(" ");
        for (FilterItemInfo item : filter.getFilterItems()) {
            Object value = item.getValue();
            // Arrays print through Arrays.toString, and dates print as days, so the expectations
            // above read as plain text.
            out.add(item.getPropName() + "=" + (value instanceof Object[] ? Arrays.toString((Object[]) value)
                    : value instanceof Date ? DAY.format(value) : value));
        }
        return out.toString();
    }
}
