/*
 * Stand-in for the host's treasury framework: emptiness checks. Besides what ObjectUtils counts as
 * empty, a blank text and a number equal to zero (an unset id) are empty.
 */
package kd.tmc.fbp.common.util;

import kd.bos.dataentity.utils.ObjectUtils;

public class EmptyUtil {

    public static boolean isEmpty(Object value) {
        if (value instanceof CharSequence) {
            return value.toString().isBlank();
        }
        if (value instanceof Number) {
            return ((Number) value).doubleValue() == 0;
        }
        return ObjectUtils.isEmpty(value);
    }

    public static boolean isNoEmpty(Object value) {
        return !isEmpty(value);
    }
}
