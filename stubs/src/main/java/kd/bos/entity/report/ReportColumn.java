/*
 * Stand-in for the host platform: a report column that can be hidden.
 */
package kd.bos.entity.report;

public class ReportColumn extends AbstractReportColumn {

    private boolean hide;

    public boolean isHide() {
        return hide;
    }

    public void setHide(boolean hide) {
        this.hide = hide;
    }
}
