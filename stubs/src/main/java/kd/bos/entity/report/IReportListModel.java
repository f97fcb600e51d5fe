/*
 * Stand-in for the host platform: the rows of a report list.
 */
package kd.bos.entity.report;

import kd.bos.dataentity.entity.DynamicObject;

public interface IReportListModel {

    /** The result row, its basedata columns loaded as records. */
    DynamicObject getRowData(int rowIndex);
}
