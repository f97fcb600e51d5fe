/*
 * Stand-in for the host platform: the start. It does the host's part and no more: opens the
 * database, loads the data script named on the command line, signs in, opens the bill trade report
 * form, runs the endorsement report and the payable summary with the form's defaults (orgs,
 * statistics currency, rate table, current period), queries the form and clicks two cells, and
 * prints the rows, tips and shown forms.
 */
package kd.bos.host;

import java.io.FileReader;
import java.io.Reader;
import java.util.List;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.form.FormShowParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.report.ReportForm;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cdm.report.helper.BillTradeQueryHelper;
import kd.tmc.cdm.report.helper.OrgHelper;
import kd.tmc.cdm.report.plugin.BillEndorseReportListDataPlugin;
import kd.tmc.cdm.report.plugin.BillTradeReportListDataPlugin;
import kd.tmc.cdm.report.plugin.BillTradeReportViewPlugin;
import kd.tmc.cdm.report.plugin.PayableBillSumReportListDataPlugin;

public class ReportHost {

    /** Arguments: the data script, then optionally the signed-in user's current org (else the first org). */
    public static void main(String[] args) throws Throwable {
        try (Reader script = new FileReader(args[0])) {
            DB.runScript(script);
        }
        long orgId = args.length > 1 ? Long.parseLong(args[1])
                : QueryServiceHelper.query(null, "bos_org", "id", null, "id").get(0).getLong("id");
        RequestContext.set(1L, orgId);

        System.out.println("== Bill trade report form: defaults");
        ReportForm trade = new ReportForm("cdm_report_billstrade", new BillTradeReportViewPlugin(), BillTradeReportListDataPlugin::new).open();
        for (String field : new String[]{"filter_org", "filter_exratetable", "filter_startperiod", "filter_statcurrency"}) {
            System.out.println(field + " = " + trade.getModel().getValue(field));
        }
        System.out.println("must input: " + trade.getView().getMustInputs());
        DynamicObject period = (DynamicObject) trade.getModel().getValue("filter_startperiod");
        DynamicObject currency = (DynamicObject) trade.getModel().getValue("filter_statcurrency");
        DynamicObject rateTable = (DynamicObject) trade.getModel().getValue("filter_exratetable");
        DynamicObjectCollection orgs = BillTradeQueryHelper.beforeBindData();

        System.out.println("== Endorsement report, summed by organisation (query way org)");
        ReportForm endorse = new ReportForm("cdm_report_cheque_sum", null, BillEndorseReportListDataPlugin::new);
        endorse.getModel().setValue("summethod", "1");
        endorse.getModel().setValue("filter_queryway", "org");
        endorse.getModel().setValue("endorseflow", "all");
        endorse.getModel().setValue("filter_org", OrgHelper.getIdList(orgs).toArray());
        endorse.getModel().setValue("filter_statcurrency", currency.getPkValue());
        endorse.getModel().setValue("filter_exratetable", rateTable.getPkValue());
        endorse.query();
        print(endorse.getRows(), endorse.getColumns());
        System.out.println("== Endorsement report, external endorsees, in thousands");
        endorse.getModel().setValue("summethod", "0");
        endorse.getModel().setValue("endorseflow", "external");
        endorse.getModel().setValue("filter_currencyunit", "1000");
        endorse.query();
        print(endorse.getRows(), endorse.getColumns());

        System.out.println("== Payable bill summary over the current period, by payable bill type");
        FilterInfo payable = new FilterInfo();
        payable.addFilterItem("filter_org", orgs);
        payable.addFilterItem("filter_dateranges", "custom");
        payable.addFilterItem("filter_querydate_start", period.getDate("begindate"));
        payable.addFilterItem("filter_querydate_end", period.getDate("enddate"));
        payable.addFilterItem("filter_sumtype", "paybilltype");
        payable.addFilterItem("filter_statcurrency", currency);
        payable.addFilterItem("filter_exratetable", rateTable);
        print(ReportForm.query(new PayableBillSumReportListDataPlugin(), payable), null);

        System.out.println("== Bill trade report, receivable bills over the current period");
        trade.getModel().setValue("filter_billtypebase", new Object[]{});
        trade.getModel().setValue("filter_billtype", QueryServiceHelper.query("cdm_billtype", "settlementtype", null).stream()
                .map(type -> type.getString("settlementtype")).distinct().collect(Collectors.joining(",")));
        trade.getModel().setValue("filter_datatype", "A");
        trade.getModel().setValue("filter_rangequeryway", "A");
        trade.getModel().setValue("filter_startdate", period.getDate("begindate"));
        trade.getModel().setValue("filter_enddate", period.getDate("enddate"));
        trade.getModel().setValue("filter_currencyunit", "1");
        System.out.println("query ran: " + trade.query());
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
