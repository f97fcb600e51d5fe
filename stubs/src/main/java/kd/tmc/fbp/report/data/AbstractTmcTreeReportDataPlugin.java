/*
 * Stand-in for the host's treasury framework: the base of a tree report's list-data plug-in, with
 * the hooks that the tree building reads and the filter helpers that the plug-ins call.
 */
package kd.tmc.fbp.report.data;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportQueryParam;

public abstract class AbstractTmcTreeReportDataPlugin extends AbstractReportListDataPlugin {

    /** The filter items as a map, a later item winning. */
    protected Map<String, Object> transQueryParam(ReportQueryParam param) {
        Map<String, Object> map = new HashMap<>();
        for (FilterItemInfo item : param.getFilter().getFilterItems()) {
            map.put(item.getPropName(), item.getValue());
        }
        return map;
    }

    /** The ids of the filter_org selection. */
    protected List<Long> getQueryOrgIds(ReportQueryParam param) {
        List<Long> ids = new ArrayList<>();
        Object orgs = transQueryParam(param).get("filter_org");
        if (orgs instanceof List) {
            for (Object org : (List<?>) orgs) {
                ids.add(((DynamicObject) org).getLong("id"));
            }
        }
        return ids;
    }

    /** Called by the host with the result of queryDataSet. */
    public DataSet reDealResultDataSet(DataSet dataSet, ReportQueryParam queryParam) {
        return dataSet;
    }

    protected boolean isNeedCurrencyUnit() {
        return true;
    }

    protected boolean isNeedDimCurrency() {
        return true;
    }

    public String sumNameField() {
        return null;
    }

    public List<String> groupFields() {
        return new ArrayList<>();
    }

    public List<String> subAmountFields() {
        return new ArrayList<>();
    }

    public List<String> sumAmountFields() {
        return new ArrayList<>();
    }
}
