/*
 * Stand-in for the host platform: whole entity records, their reference fields loaded as the
 * referenced records.
 */
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.EntityQuery;
import kd.bos.orm.query.QFilter;

/**
 * Each call runs a fresh query and keeps nothing between calls, unlike the platform's helper,
 * which serves records from its cache; results come back keyed by primary key.
 */
public class BusinessDataServiceHelper {

    public static Map<Object, DynamicObject> loadFromCache(String entityName, QFilter[] filters) {
        EntityQuery query = new EntityQuery(entityName);
        List<Object> params = new ArrayList<>();
        String sql = query.sql("*", filters, "id", params);
        Map<Object, DynamicObject> records = new LinkedHashMap<>();
        for (DynamicObject record : QueryServiceHelper.rows(entityName, sql, params)) {
            for (Map.Entry<String, String> column : EntityQuery.columns(query.getTable()).entrySet()) {
                Object id = record.get(column.getKey());
                if (column.getValue() != null && id != null) {
                    record.set(column.getKey(), QueryServiceHelper.queryOne(column.getValue(), "*",
                            new QFilter("id", "=", id).toArray()));
                }
            }
            records.put(record.getPkValue(), record);
        }
        return records;
    }

    public static DynamicObject loadSingleFromCache(Object pk, DynamicObjectType type) {
        Map<Object, DynamicObject> records = loadFromCache(type.getName(), new QFilter("id", "=", pk).toArray());
        return records.isEmpty() ? null : records.values().iterator().next();
    }
}
