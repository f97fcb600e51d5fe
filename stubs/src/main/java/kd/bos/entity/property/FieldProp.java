/*
 * Stand-in for the host platform: a field of a form, from the form's metadata. A basedata or
 * multi-basedata field names its base entity.
 */
package kd.bos.entity.property;

public class FieldProp {

    private final String name;
    private final String entity;
    private final boolean multi;

    public FieldProp(String name, String entity, boolean multi) {
        this.name = name;
        this.entity = entity;
        this.multi = multi;
    }

    public String getName() {
        return name;
    }

    /** The base entity, or null for a plain field. */
    public String getEntity() {
        return entity;
    }

    /** True for a multi-basedata field. */
    public boolean isMulti() {
        return multi;
    }
}
