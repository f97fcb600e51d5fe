/*
 * Small helpers shared by the report helpers: closing data sets, and the select text of a report's
 * leading column named by its statistics dimension.
 */
package kd.tmc.cdm.report.helper;

import java.util.Map;

import kd.bos.algo.DataSet;
import kd.tmc.fbp.common.util.EmptyUtil;

public class ReportCommonHelper {

    /** Closes each data set given, skipping nulls. */
    public static void closeDataSet(DataSet... dataSets) {
        for (DataSet dataSet : dataSets) {
            if (dataSet != null) {
                dataSet.close();
            }
        }
    }

    /**
     * ",<filter_statdim>.<suffix> as firstcolumn", e.g. ",company.name as firstcolumn", or "" when
     * the map has no filter_statdim.
     */
    public static String getFirstColumnText(Map<String, Object> map, String suffix) {
        Object statDim = map.get("filter_statdim");
        return EmptyUtil.isEmpty(statDim) ? "" : "," + statDim + "." + suffix + " as firstcolumn";
    }
}
