/*
 * Builds the base filter of the endorsement report from its filter values: the organisation
 * filter always applies, and each other mapped filter applies when it has a value.
 */
package kd.tmc.cdm.report.helper;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.util.EmptyUtil;

public class BillEndorseHelper {

    /**
     * The mapped property of "filter_org" in the org ids, and-ed with, for each other mapped
     * filter key that has a value, its property in the selected ids (a collection, records giving
     * their ids) or equal to the value.
     */
    public static QFilter initEndorseFilter(Map<String, Object> paramMap, Map<String, String> propertyMapping, List<Long> orgIds) {
        QFilter filter = new QFilter(propertyMapping.get("filter_org"), "in", orgIds);
        for (Map.Entry<String, String> mapping : propertyMapping.entrySet()) {
            Object value = paramMap.get(mapping.getKey());
            if ("filter_org".equals(mapping.getKey()) || EmptyUtil.isEmpty(value)) {
                continue;
            }
            if (value instanceof Collection) {
                List<Object> ids = ((Collection<?>) value).stream()
                        .map(v -> v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v).collect(Collectors.toList());
                filter.and(mapping.getValue(), "in", ids);
            } else {
                filter.and(mapping.getValue(), "=", value);
            }
        }
        return filter;
    }
}
