/*
 * The list-data plug-in of the bill trade summary report (cdm_report_billstrade): its rows are
 * BillTradeQueryHelper's, in the layout of the filter's data category.
 */
package kd.tmc.cdm.report.plugin;

import kd.bos.algo.DataSet;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.ReportQueryParam;
import kd.tmc.cdm.report.helper.BillTradeQueryHelper;

public class BillTradeReportListDataPlugin extends AbstractReportListDataPlugin {

    @Override
    public DataSet queryDataSet(ReportQueryParam queryParam) {
        return BillTradeQueryHelper.query(queryParam, false);
    }
}
