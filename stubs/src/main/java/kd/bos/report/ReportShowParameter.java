/*
 * Stand-in for the host platform: the parameter of a report form to show.
 */
package kd.bos.report;

import kd.bos.form.FormShowParameter;

public class ReportShowParameter extends FormShowParameter {
}
