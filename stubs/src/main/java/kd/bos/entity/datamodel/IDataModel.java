/*
 * Stand-in for the host platform: the data model of an open form, its values held by field. A
 * basedata field holds the loaded record; a multi-basedata field holds a collection of entries,
 * each with the loaded record as fbasedataid. Every setValue reports the change to the listener,
 * the form's plug-in.
 */
package kd.bos.entity.datamodel;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.FieldProp;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class IDataModel {

    private final DynamicObjectType type;
    private final Map<String, FieldProp> fields = new HashMap<>();
    private final Map<String, Object> values = new HashMap<>();
    private final Consumer<PropertyChangedArgs> listener;

    public IDataModel(String formId, List<FieldProp> fields, Consumer<PropertyChangedArgs> listener) {
        this.type = new DynamicObjectType(formId);
        fields.forEach(field -> this.fields.put(field.getName(), field));
        this.listener = listener;
    }

    /** The type of the form's data, named as the form. */
    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public Object getValue(String name) {
        return values.get(name);
    }

    /** A basedata field takes an id, a multi-basedata field an Object[] of ids; null clears. */
    public void setValue(String name, Object value) {
        FieldProp field = fields.get(name);
        Object oldValue = values.get(name);
        Object newValue = value == null || field.getEntity() == null ? value : load(field, value);
        values.put(name, newValue);
        listener.accept(new PropertyChangedArgs(field, new ChangeData[]{new ChangeData(oldValue, newValue)}));
    }

    private static Object load(FieldProp field, Object value) {
        DynamicObjectType baseType = EntityMetadataCache.getDataEntityType(field.getEntity());
        if (!field.isMulti()) {
            return BusinessDataServiceHelper.loadSingleFromCache(value, baseType);
        }
        DynamicObjectCollection entries = new DynamicObjectCollection();
        for (Object id : (Object[]) value) {
            DynamicObject entry = new DynamicObject(new DynamicObjectType(field.getName()));
            entry.set("fbasedataid", BusinessDataServiceHelper.loadSingleFromCache(id, baseType));
            entries.add(entry);
        }
        return entries;
    }
}
