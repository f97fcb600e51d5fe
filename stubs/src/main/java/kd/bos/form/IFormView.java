/*
 * Stand-in for the host platform: the view of an open form. It holds the form's model, show
 * parameter and controls, and records what the plug-in shows: tips, shown forms and the fields
 * marked must-input.
 */
package kd.bos.form;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.entity.datamodel.IDataModel;

public class IFormView {

    private final IDataModel model;
    private final FormShowParameter formShowParameter;
    private final Map<String, Object> controls;
    private final List<String> tips = new ArrayList<>();
    private final List<FormShowParameter> shownForms = new ArrayList<>();
    private final Set<String> mustInputs = new LinkedHashSet<>();

    public IFormView(IDataModel model, FormShowParameter formShowParameter, Map<String, Object> controls) {
        this.model = model;
        this.formShowParameter = formShowParameter;
        this.controls = controls;
    }

    public IDataModel getModel() {
        return model;
    }

    public FormShowParameter getFormShowParameter() {
        return formShowParameter;
    }

    /** The control of that key: a BasedataEdit for a basedata field, the ReportList for reportlistap. */
    public Object getControl(String key) {
        return controls.get(key);
    }

    public void showTipNotification(String message, int delay) {
        tips.add(message);
    }

    public void showForm(FormShowParameter parameter) {
        shownForms.add(parameter);
    }

    public List<String> getTips() {
        return tips;
    }

    public List<FormShowParameter> getShownForms() {
        return shownForms;
    }

    /** The fields marked must-input, changed in place by the marks. */
    public Set<String> getMustInputs() {
        return mustInputs;
    }
}
