/*
 * Stand-in for the host's treasury framework: must-input marks on a form view and the check that
 * marked fields have values.
 */
package kd.tmc.fbp.common.helper;

import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;

public class TmcViewInputHelper {

    /** Marks the fields must-input on the view, or clears their marks. */
    public static void registerMustInput(IFormView view, boolean mustInput, String[] fields) {
        for (String field : fields) {
            if (mustInput) {
                view.getMustInputs().add(field);
            } else {
                view.getMustInputs().remove(field);
            }
        }
    }

    /** False, with a tip naming it, when a field has no value; the flag is not read here. */
    public static boolean checkMustInput(IFormView view, IDataModel model, boolean flag, String[] fields) {
        for (String field : fields) {
            if (ObjectUtils.isEmpty(model.getValue(field))) {
                view.showTipNotification("Please enter " + field + ".", 3000);
                return false;
            }
        }
        return true;
    }
}
