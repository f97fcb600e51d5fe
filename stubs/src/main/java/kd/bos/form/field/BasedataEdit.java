/*
 * Stand-in for the host platform: the control of a basedata or multi-basedata field, with the
 * listeners run before its F7 list of the base entity opens.
 */
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.field.events.BeforeF7SelectListener;

public class BasedataEdit {

    private final String entity;
    private final List<BeforeF7SelectListener> listeners = new ArrayList<>();

    public BasedataEdit(String entity) {
        this.entity = entity;
    }

    /** The base entity that the F7 lists. */
    public String getEntity() {
        return entity;
    }

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        listeners.add(listener);
    }

    public List<BeforeF7SelectListener> getBeforeF7SelectListeners() {
        return listeners;
    }
}
