/*
 * Stand-in for the host's treasury framework: loading one whole record.
 */
package kd.tmc.fbp.common.helper;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class TmcDataServiceHelper {

    /** The first record matching the filters, its references loaded, or null. */
    public static DynamicObject loadSingleFromCache(String entityName, QFilter[] filters) {
        Map<Object, DynamicObject> records = BusinessDataServiceHelper.loadFromCache(entityName, filters);
        return records.isEmpty() ? null : records.values().iterator().next();
    }
}
