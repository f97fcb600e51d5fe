/*
 * Stand-in for the host platform: a report column or column group, keyed by its field.
 */
package kd.bos.entity.report;

public abstract class AbstractReportColumn {

    private String fieldKey;

    public String getFieldKey() {
        return fieldKey;
    }

    public void setFieldKey(String fieldKey) {
        this.fieldKey = fieldKey;
    }
}
