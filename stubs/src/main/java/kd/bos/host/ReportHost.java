/*
 * Stand-in for the host platform: the start. It does the host's part and no more: opens the
 * database, loads the data script named on the command line, signs in, runs the endorsement report,
 * the payable summary and the bill trade report form, and prints their rows, tips and shown forms.
 */
package kd.bos.host;

import java.io.FileReader;
import java.io.Reader;
import java.text.SimpleDateFormat;
import java.util.List;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.form.FormShowParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.report.ReportForm;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.cdm.report.plugin.BillEndorseReportListDataPlugin;
import kd.tmc.cdm.report.plugin.BillTradeReportListDataPlugin;
import kd.tmc.cdm.report.plugin.BillTradeReportViewPlugin;
import kd.tmc.cdm.report.plugin.PayableBillSumReportListDataPlugin;

public class ReportHost {

    public static void main(String[] args) throws Throwable {
        try (Reader script = new FileReader(args[0])) {
            DB.runScript(script);
        }
        RequestContext.set(1L, 2L);
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");

        System.out.println("== Endorsement report, summed by organisation (query way org)");
        ReportForm endorse = new ReportForm("cdm_report_cheque_sum", null, new BillEndorseReportListDataPlugin());
        endorse.getModel().setValue("summethod", "1");
        endorse.getModel().setValue("filter_queryway", "org");
        endorse.getModel().setValue("endorseflow", "all");
        endorse.getModel().setValue("filter_org", new Object[]{1L, 2L, 3L});
        endorse.getModel().setValue("filter_statcurrency", 1L);
        endorse.getModel().setValue("filter_exratetable", 1L);
        endorse.query();
        print(endorse.getRows(), endorse.getColumns());
        System.out.println("== Endorsement report, external endorsees, in thousands");
        endorse.getModel().setValue("summethod", "0");
        endorse.getModel().setValue("endorseflow", "external");
        endorse.getModel().setValue("filter_currencyunit", "1000");
        endorse.query();
        print(endorse.getRows(), endorse.getColumns());

        System.out.println("== Payable bill summary, December 2026, by payable bill type");
        FilterInfo payable = new FilterInfo();
        DynamicObjectCollection orgs = new DynamicObjectCollection();
        orgs.add(load("bos_org", 2L));
        payable.addFilterItem("filter_org", orgs);
        payable.addFilterItem("filter_dateranges", "custom");
        payable.addFilterItem("filter_querydate_start", day.parse("2026-12-01"));
        payable.addFilterItem("filter_querydate_end", day.parse("2026-12-31"));
        payable.addFilterItem("filter_sumtype", "paybilltype");
        payable.addFilterItem("filter_statcurrency", load("bd_currency", 1L));
        payable.addFilterItem("filter_exratetable", load("bd_exratetable", 1L));
        print(ReportForm.query(new PayableBillSumReportListDataPlugin(), payable), null);

        System.out.println("== Bill trade report form: defaults");
        ReportForm trade = new ReportForm("cdm_report_billstrade", new BillTradeReportViewPlugin(), new BillTradeReportListDataPlugin()).open();
        for (String field : new String[]{"filter_org", "filter_exratetable", "filter_startperiod", "filter_statcurrency"}) {
            System.out.println(field + " = " + trade.getModel().getValue(field));
        }
        System.out.println("must input: " + trade.getView().getMustInputs());
        trade.getModel().setValue("filter_billtypebase", new Object[]{1L});
        trade.getModel().setValue("filter_billtype", "5,6");
        trade.getModel().setValue("filter_datatype", "A");
        trade.getModel().setValue("filter_rangequeryway", "A");
        trade.getModel().setValue("filter_startdate", day.parse("2026-12-01"));
        trade.getModel().setValue("filter_enddate", day.parse("2026-12-31"));
        trade.getModel().setValue("filter_currencyunit", "1");
        System.out.println("query ran: " + trade.query());
        System.out.println("== Bill trade report rows, receivable bills, December 2026");
        print(trade.getRows(), trade.getColumns());
        trade.click(0, "oriamountendorse");
        trade.click(0, "originalamount");
        System.out.println("tips: " + trade.getView().getTips());
        for (FormShowParameter shown : trade.getView().getShownForms()) {
            System.out.println("shown form: " + shown.getFormId() + " " + JSON.toJSONStringWithDateFormat(shown.getCustomParams(), "yyyy-MM-dd")
                    + (shown instanceof ListShowParameter ? " list of " + ((ListShowParameter) shown).getBillFormId()
                    + " filtered by " + ((ListShowParameter) shown).getListFilterParameter().getQFilters() : ""));
        }
    }

    private static DynamicObject load(String entity, Long id) {
        return BusinessDataServiceHelper.loadSingleFromCache(id, EntityMetadataCache.getDataEntityType(entity));
    }

    private static void print(DynamicObjectCollection rows, List<AbstractReportColumn> columns) {
        if (columns != null) {
            StringBuilder hidden = new StringBuilder();
            for (AbstractReportColumn column : columns) {
                if (column instanceof ReportColumn && ((ReportColumn) column).isHide()) {
                    hidden.append(' ').append(column.getFieldKey());
                }
            }
            System.out.println("hidden columns:" + hidden);
        }
        for (DynamicObject row : rows) {
            System.out.println(row);
        }
    }
}
