/*
 * Checks the endorsement summary report end to end. load seeds a database once with orgs in two
 * structure views, CNY and USD with one USD rate of 5, suppliers and customers with and without an
 * internal company, bills, endorse and interest trades, and fee bills. Each test then calls query,
 * which fills the report's filter fields and runs BillEndorseReportListDataPlugin. Most tests
 * compare a sorted text dump of the rows with an expected string; tree also checks the parent
 * links, and hidden lists the columns the report hid. Every test reads the same seeded rows, so a
 * change to the script can move expected values in several tests.
 */
package kd.tmc.cdm.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.StringReader;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.BeforeClass;
import org.junit.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.report.ReportColumn;
import kd.bos.report.ReportForm;
import kd.tmc.cdm.report.plugin.BillEndorseReportListDataPlugin;

public class EndorseReportTest {

    @BeforeClass
    public static void load() {
        // The seed amounts are chosen so results can be traced. Failed trade 2003 (90000) is
        // absent from every expected row. Fee bills 3 (app source cas) and 4 (status A) stay out
        // of the 5000 fee. Trades 2011 to 2017 of org 4 carry the amounts 1, 2, 4 up to 64, so
        // each amount names a single trade.
        DB.runScript(new StringReader("INSERT INTO bos_org(id,name,fisbankroll) VALUES(9,'Root',FALSE),(1,'HQ',TRUE),(2,'Co',TRUE),(3,'Br',TRUE),(4,'X',TRUE);"
                + "INSERT INTO bos_org_structure(id,view,org,parent) VALUES(1,100,9,NULL),(2,100,1,9),(3,100,2,1),(4,100,3,2),(5,200,4,NULL),(6,200,2,4),(7,200,3,4);"
                + "INSERT INTO bd_currency(id,name) VALUES(1,'CNY'),(2,'USD');"
                + "INSERT INTO bd_exratetable(id) VALUES(1);"
                + "INSERT INTO bd_exrate(id,exratetable,orgcur,cur,excval,effectdate) VALUES(1,1,2,1,5,'2020-01-01');"
                + "INSERT INTO bd_supplier(id,internal_company) VALUES(501,3),(502,0);"
                + "INSERT INTO bd_customer(id,internal_company) VALUES(601,4),(602,0);"
                + "INSERT INTO cdm_receivablebill(id,billno,draftbillno,ispayinterest,supperbillid) VALUES(1001,'A','DA',TRUE,0),(1002,'B','DB',TRUE,1001),(1003,'C','DC',TRUE,1001),(1004,'D','DD',FALSE,0);"
                + "INSERT INTO cdm_drafttradebill(id,tradetype,company,currency,amount,beendorsor,beendorsortext,payeetypetext,draftbilltranstatus) VALUES"
                + "(2001,'endorse',3,2,20000,501,'Sup In','bd_supplier','success'),(2002,'endorse',2,1,50000,502,'Sup Out','bd_supplier','success'),"
                + "(2003,'endorse',3,2,90000,501,'Sup In','bd_supplier','fail'),(2009,'payinterest',3,2,0,NULL,NULL,NULL,'success'),(2010,'payinterest',3,2,0,NULL,NULL,NULL,'success'),"
                + "(2011,'endorse',4,1,1,601,'Cus In','bd_customer','success'),(2012,'endorse',4,1,2,602,'Cus Out','bd_customer','success'),"
                + "(2013,'endorse',4,1,4,1,'Org','bos_org','success'),(2014,'endorse',4,1,8,NULL,'Other','other','success'),"
                + "(2015,'endorse',4,1,16,7,'User','bos_user','success'),(2016,'endorse',4,1,32,501,'Sup In','bd_supplier','success'),"
                + "(2017,'endorse',4,1,64,502,'Sup Out','bd_supplier','success');"
                + "INSERT INTO cdm_drafttradebill_entrys(id,parentid,draftbill) VALUES(1,2001,1001),(2,2009,1001),(3,2009,1002),(4,2009,1003),(5,2010,1004);"
                + "INSERT INTO cdm_drafttradebill_discountentry(id,parentid,dis_selectbillid,dis_interest) VALUES(1,2009,1001,4000),(2,2009,1002,2000),(3,2009,1003,2000),(4,2010,1002,1000);"
                + "INSERT INTO cfm_feebill(id,appsource,billstatus,payamt) VALUES(1,'cdm','C',3000),(2,'cdm','C',2000),(3,'cas','C',700),(4,'cdm','A',700);"
                + "INSERT INTO cfm_feebill_entry(id,parentid,srcbillid) VALUES(1,1,2001),(2,2,2001),(3,3,2001),(4,4,2001);"));
        RequestContext.set(1L, 2L);
    }

    /**
     * Statistics currency and rate table are fixed at id 1, so USD amounts are reported at 5 per
     * unit: 20000 becomes 100000. A null unit keeps the original amounts, and orgs arrive as an
     * array of ids.
     */
    private static ReportForm query(String sum, String way, Object view, String flow, String unit, Object... orgs) throws Throwable {
        ReportForm form = new ReportForm("cdm_report_cheque_sum", null, BillEndorseReportListDataPlugin::new);
        IDataModel m = form.getModel();
        m.setValue("summethod", sum);
        m.setValue("filter_queryway", way);
        m.setValue("companyviewnum", view);
        m.setValue("endorseflow", flow);
        m.setValue("filter_currencyunit", unit);
        m.setValue("filter_org", orgs);
        m.setValue("filter_statcurrency", 1L);
        m.setValue("filter_exratetable", 1L);
        // This runs only after every filter value has been set on the model.
        form.query();
        return form;
    }

    private static String dump(ReportForm form, String fields) {
        // Each row becomes its chosen fields joined by ':'. A BigDecimal drops trailing zeros in
        // plain notation (50000.00 gives 50000, not 5E+4). A DynamicObject gives its primary key,
        // so currency 2 prints as 2. Anything else goes through String.valueOf, so null prints as
        // null. Rows are sorted before the space join, so the expected text does not depend on row
        // order.
        return form.getRows().stream().map(r -> Arrays.stream(fields.split(",")).map(k -> {
            Object v = r.get(k);
            return v instanceof BigDecimal ? ((BigDecimal) v).stripTrailingZeros().toPlainString()
                    : v instanceof DynamicObject ? String.valueOf(((DynamicObject) v).getPkValue()) : String.valueOf(v);
        }).collect(Collectors.joining(":"))).sorted().collect(Collectors.joining(" "));
    }

    /** The dump, once every rowid is found distinct and every pid but 0 names a group row. */
    private static String tree(ReportForm form, String fields) {
        // The rowid of each group row; every pid other than 0 must be one of these.
        Set<Object> groups = form.getRows().stream().filter(r -> r.getBoolean("isgroupnode")).map(r -> r.get("rowid")).collect(Collectors.toSet());
        // The row count must equal the distinct rowid count, so no two rows share an id.
        assertEquals(form.getRows().size(), form.getRows().stream().map(r -> r.get("rowid")).distinct().count());
        form.getRows().forEach(r -> assertTrue(r.getLong("pid") == 0 || groups.contains(r.get("pid"))));
        return dump(form, fields);
    }

    private static String hidden(ReportForm form) {
        // Field keys of the hidden columns are concatenated with no separator: an empty string
        // means none is hidden, and a single hidden companyname gives exactly companyname.
        return form.getColumns().stream().filter(c -> ((ReportColumn) c).isHide()).map(c -> c.getFieldKey()).collect(Collectors.joining());
    }

    /**
     * J1: by authorised org tree (Root not a fund org): converted amounts, fees, summary-bill interest (each
     * bill's own, from every interest trade, a trade's entry bills flagged or not); each company's
     * rows under its own group row, group sums upwards over the org's own rows and its children's.
     */
    @Test
    public void orgTreeByQueryWayOrg() throws Throwable {
        // Br's own row comes from trade 2001: 20000 USD, reported as 100000. Its fee is 5000 = fee
        // bill 1 (3000) + fee bill 2 (2000), reported as 25000. Its interest is 9000 = 4000 on
        // 1001 plus 2000 each on 1002 and 1003 from trade 2009, plus 1000 on 1002 from trade 2010
        // although that trade's entry bill 1004 is unflagged; it is reported as 45000. Co's group
        // adds its own 50000 to Br's 100000, giving 150000, and HQ repeats that. Root has no row.
        ReportForm f = query("1", "org", null, "all", null, 1L, 2L, 3L);
        assertEquals("1:0:HQ:null:null:null:150000:null:25000:null:45000:1 "
                + "2:1:Co:null:null:null:150000:null:25000:null:45000:1 "
                + "2:2:Co:Sup Out:1:50000:50000:null:null:null:null:1 "
                + "3:2:Br:null:null:null:100000:null:25000:null:45000:1 "
                + "3:3:Br:Sup In:2:20000:100000:5000:25000:9000:45000:1",
                tree(f, "companyid,pid,companyname,inendorser,currency,amount,reportamount,feeamount,reportfeeamount,payinterest,reportpayinterest,report_currency"));
    }

    /** J2: companyname hidden only when not summing by organisation. */
    @Test
    public void companyColumnHiddenUnlessByOrg() throws Throwable {
        assertEquals("", hidden(query("1", "org", null, "all", null, 1L)));
        // Each call builds a fresh form, so the two checks share no column state.
        assertEquals("companyname", hidden(query("0", "org", null, "all", null, 1L)));
    }

    /** Without orgs: flat rows per endorsee and currency, every amount divided by the unit. */
    @Test
    public void flatRowsInThousands() throws Throwable {
        // Unit 1000 divides every amount: 20000 gives 20, 100000 gives 100, fee 5000 gives 5 and
        // interest 45000 gives 45. Flat rows have pid 0 and are not group nodes. Sup Out has no
        // fee bill or interest, so those fields print null, not 0.
        assertEquals("Sup In:2:0:false:20:100:5:25:9:45 Sup Out:1:0:false:50:50:null:null:null:null",
                dump(query("0", "org", null, "all", "1000", 1L, 2L, 3L),
                        "inendorser,currency,pid,isgroupnode,amount,reportamount,feeamount,reportfeeamount,payinterest,reportpayinterest"));
    }

    /** Internal: internal suppliers/customers and orgs; external: the other suppliers/customers, other and users. */
    @Test
    public void endorseeFlows() throws Throwable {
        // Customer 601 and supplier 501 have a non-zero internal_company and join the bos_org
        // endorsee (4) as internal. 602 and 502 have internal_company 0 and fall under external,
        // together with other (8) and bos_user (16). The query way is null here.
        assertEquals("Cus In:1 Org:4 Sup In:32", dump(query("0", null, null, "internal", null, 4L), "inendorser,amount"));
        assertEquals("Cus Out:2 Other:8 Sup Out:64 User:16", dump(query("0", null, null, "external", null, 4L), "inendorser,amount"));
    }

    /** Org view: the tree follows the view's own links (X over Co and Br), not those of another view. */
    @Test
    public void orgTreeByView() throws Throwable {
        // View 200 links Co and Br directly under X, whereas view 100 puts Br under Co and Co
        // under HQ. X (4) is not in the org filter, yet it heads the tree with 150000 = 50000 +
        // 100000. HQ, which is absent from view 200, gets no row, and both group rows for Co and
        // Br have pid 4.
        assertEquals("2:2:Co:50000:false 2:4:Co:50000:true 3:3:Br:100000:false 3:4:Br:100000:true 4:0:X:150000:true",
                tree(query("1", "view", 200L, "all", null, 1L, 2L, 3L), "companyid,pid,companyname,reportamount,isgroupnode"));
    }
}
